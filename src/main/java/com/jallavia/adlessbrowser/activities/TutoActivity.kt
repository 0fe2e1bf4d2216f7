/*
 * Shows a full-screen tutorial pager with a row of dot indicators, one per page. Each page change
 * rebuilds the whole row and applies the scale-and-alpha animator only to the selected page's dot.
 * That animator runs through a reversed interpolator and jumps straight to its end. The adapter's
 * close callback finishes the activity.
 */
package com.jallavia.adlessbrowser.activities

import android.animation.Animator
import android.animation.AnimatorInflater
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Interpolator
import android.widget.LinearLayout
import com.jallavia.adlessbrowser.R
import com.jallavia.adlessbrowser.utils.ViewPagerAdapter

class TutoActivity : AppCompatActivity() {
    private lateinit var lyIndicators: LinearLayout
    private lateinit var mAnimator: Animator
    private lateinit var mViewPagerAdapter: ViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()

        setContentView(R.layout.activity_tuto)

        val viewPager = findViewById<View>(R.id.view_pager_tuto) as ViewPager
        mViewPagerAdapter = ViewPagerAdapter(this)
        // Closing from the pager ends the tutorial by finishing this activity.
        mViewPagerAdapter.setOnClickClose { finish() }
        viewPager.adapter = mViewPagerAdapter

        lyIndicators = findViewById(R.id.linear_layout_indicators)

        mAnimator = AnimatorInflater.loadAnimator(this, R.animator.scale_with_alpha)
        // The reversed interpolator means the animator's end state is the start values defined in
        // the resource.
        mAnimator.interpolator = ReverseInterpolator()

        val pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                createIndicators(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }

        viewPager.removeOnPageChangeListener(pageChangeListener)
        viewPager.addOnPageChangeListener(pageChangeListener)

        // onPageSelected is not called for the initial page, so page 0's dots are built here.
        createIndicators(0)
    }

    private fun createIndicators(positionSelected: Int) {
        lyIndicators.removeAllViews()

        // The animator is stopped before removeAllViews drops the view it targets.
        if (mAnimator.isRunning) {
            mAnimator.end()
            mAnimator.cancel()
        }

        for (i in 0 until mViewPagerAdapter.count) {
            val v = View(this)

            v.setBackgroundResource(R.drawable.circle_white_radius)
            // Each dot is 15 by 15 pixels, because addView's width and height are raw pixel
            // values.
            lyIndicators.addView(v, 15, 15)

            val lp = v.layoutParams as LinearLayout.LayoutParams
            lp.leftMargin = 3
            lp.rightMargin = 3

            v.layoutParams = lp

            // Calling end() right after start() applies the final animated values at once. With
            // the reversed interpolator, the selected dot therefore takes the resource's starting
            // scale and alpha.
            if (positionSelected == i) {
                mAnimator.setTarget(v)
                mAnimator.start()
                mAnimator.end()
                mAnimator.cancel()
            }
        }

        if (mAnimator.isRunning) {
            mAnimator.end()
            mAnimator.cancel()
        }
    }

    private inner class ReverseInterpolator : Interpolator {
        override fun getInterpolation(value: Float): Float {
            // Maps fraction 0 to 1 and 1 to 0, so 0.25 becomes 0.75 and the animation plays
            // backwards.
            return Math.abs(1.0f - value)
        }
    }
}
