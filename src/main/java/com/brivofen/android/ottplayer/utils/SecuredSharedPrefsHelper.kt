/*
 * Keeps string values in SharedPreferences encrypted with a password-based cipher and
 * Base64-encoded, so each one fits a plain string entry. Both public methods build the shared
 * encrypt and decrypt ciphers on first use. The key comes from a fixed char array, and the salt is
 * the device's Android ID at 200 iterations. Failures in setup, encryption or decryption are
 * printed and come back as null rather than being thrown.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

object SecuredSharedPrefsHelper {
    val UTF8: String = "utf-8"
    private val MASTER_KEY: CharArray = "Corroborate obfuscation".toCharArray()
    /**
     * Both ciphers stay null until init assigns them, and the public methods call init again only
     * while either one is still null.
     */
    private var ecipher: Cipher? = null
    private var dcipher: Cipher? = null

    private fun init(context: Context) {
        try {
            val paramSpec = PBEKeySpec(MASTER_KEY)
            val key: SecretKey = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY").generateSecret(paramSpec)

            ecipher = Cipher.getInstance(key.algorithm)
            dcipher = Cipher.getInstance(key.algorithm)

            // The device's Android ID is used as the salt
            val parameterSpec = PBEParameterSpec(AndroidID.getAndroidID(context).toByteArray(charset(UTF8)), 200)
            // Both ciphers get the same key and parameter spec, which is what lets dcipher reverse
            // the output of ecipher.
            ecipher?.init(Cipher.ENCRYPT_MODE, key, parameterSpec)
            dcipher?.init(Cipher.DECRYPT_MODE, key, parameterSpec)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * defValue is returned only when no entry is stored; a stored value that fails to decrypt
     * gives null instead.
     */
    fun getSecureString(key: String, defValue: String?, context: Context, sharedPrefs: SharedPreferences): String? {
        if (dcipher == null || ecipher == null) {
            init(context)
        }
        val secureValueEncrypted = sharedPrefs.getString(key, null)
        return if (secureValueEncrypted != null) {
            decrypt(secureValueEncrypted)
        } else defValue
    }

    fun putSecureString(key: String, value: String?, context: Context, sharedPrefs: SharedPreferences) {
        if (dcipher == null || ecipher == null) {
            init(context)
        }
        // A null value, or an encrypt failure, stores null, which putString treats as removing the
        // key.
        val secureValue = if (value != null) encrypt(value) else null
        sharedPrefs.edit().putString(key, secureValue).apply()
    }

    private fun encrypt(value: String): String? {
        var result: String? = null
        try {
            var utf8: ByteArray = value.toByteArray(charset(UTF8))

            // Encrypt
            utf8 = ecipher?.doFinal(utf8)!!

            // Encode bytes to base64 to get a string
            result = Base64.encodeToString(utf8, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun decrypt(value: String): String? {
        var result: String? = null
        try {
            // Decode base64 to get bytes
            var dec: ByteArray = Base64.decode(value, Base64.DEFAULT)

            // Decrypt
            dec = dcipher?.doFinal(dec) ?: return null

            // Decode using utf-8
            result = String(dec, charset(UTF8))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
