package com.jallavia.trackingapp

import java.math.BigInteger
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.io.UnsupportedEncodingException

class Utils {
    companion object {
        // Hex SHA-1 of the phrase; falls back to the phrase itself if hashing fails
        fun SHA1(phrase: String): String{
                var s: String = phrase
                try {
                    val crypt: MessageDigest = MessageDigest.getInstance("SHA-1")
                    crypt.reset()
                    val charset = Charset.forName("UTF-8")
                    crypt.update(phrase.toByteArray(charset))
                    // Signum 1 keeps the value non-negative, and toString(16) drops leading zeros,
                    // so a digest starting with a zero byte yields fewer than 40 hex digits.
                    s = BigInteger(1, crypt.digest()).toString(16)
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                return s
            }
    }
}
