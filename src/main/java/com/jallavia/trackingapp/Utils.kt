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
                    // Signum 1 keeps the value non-negative; %040x keeps its leading zeros, so the
                    // result always has 40 hex digits.
                    s = String.format("%040x", BigInteger(1, crypt.digest()))
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                return s
            }
    }
}
