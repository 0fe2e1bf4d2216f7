/*
 * Sends HTTP requests through Volley to one URL per instance and passes results to an optional
 * RequestListener. All instances share one RequestQueue kept in the companion object, built on the
 * first construction with a HurlStack that tries a TLS v1.2 socket factory. Each of get, getJson
 * and post adds one request and returns at once, and the listener is called later with the body or
 * the error text.
 */
package com.jallavia.trackingapp

import android.content.Context
import android.util.Log

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

class Request(
    context: Context,
    url:String,
    callback: RequestListener? = null
) {

    private val nContext = context
    private val urlRequest = url
    private val nCallback = callback

    companion object {
        // One queue, with its worker threads, serves every Request
        private var requestQueue: RequestQueue? = null
    }

    /**
     * The first Request builds the queue during construction and reads nContext, so this must stay
     * declared after nContext or it would see null.
     */
    private var nRequestQueue: RequestQueue? = requestQueue ?: getRequestQueue().also { requestQueue = it }

    fun get(){

        val stringRequest = StringRequest(com.android.volley.Request.Method.GET, urlRequest, Response.Listener { result ->
                nCallback?.onCompleted(result)
            }, Response.ErrorListener { error ->
                error.printStackTrace()
                // Only the error's text reaches the listener, so the status code and response data
                // are not passed on.
                nCallback?.onError(error.toString())
            })

        nRequestQueue?.add(stringRequest)

    }

    fun getJson(){

        // A null body with GET sends no request body, and onCompleted receives a parsed JSONObject
        // instead of a String.
        val jsonRequest = JsonObjectRequest(com.android.volley.Request.Method.GET, urlRequest,null, Response.Listener { result ->
                nCallback?.onCompleted(result)
            }, Response.ErrorListener { error ->
                error.printStackTrace()
                nCallback?.onError(error.toString())
            })

        nRequestQueue?.add(jsonRequest)

    }

    fun post(params: HashMap<String,String>){

        val stringRequest : StringRequest = object :
            StringRequest(Method.POST, urlRequest, Response.Listener { result ->
                Log.d("REQUEST", result)
                nCallback?.onCompleted(result)
            }, Response.ErrorListener { error ->
                error.printStackTrace()
                Log.d("REQUEST", error.toString())
                nCallback?.onError(error.toString())
            }) {

            // Volley reads this map when it builds the form-encoded body, so changes the caller
            // makes before the request runs are sent.
            override fun getParams(): Map<String, String> {
                return params
            }

        }

        nRequestQueue?.add(stringRequest)

    }

    // Uses a TLS v1.2 socket factory, falling back to the default stack if it cannot be created.
    private fun getRequestQueue(): RequestQueue {

        var stack: HurlStack?

        try {
            // The null first argument means no URL rewriter, so the stack only changes how HTTPS
            // connections are opened.
            stack = HurlStack(null, TLSSocketFactory())
        } catch (e: KeyManagementException) {
            e.printStackTrace()
            Log.d("REQUEST", "Could not create new stack for TLS v1.2")
            stack = HurlStack()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            Log.d("REQUEST", "Could not create new stack for TLS v1.2")
            stack = HurlStack()
        }

        // The queue is started before it is returned, so requests added right after construction
        // are processed.
        return Volley.newRequestQueue(nContext, stack)

    }

    /**
     * The response is a String from get and post, or a JSONObject from getJson.
     */
    interface RequestListener {
        fun onCompleted(response: Any)
        fun onError(error: String)
    }

}
