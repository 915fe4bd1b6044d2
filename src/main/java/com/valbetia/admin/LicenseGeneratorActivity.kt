/*
 * Turns a typed device id into a key with makeKey and shows it in a dialog whose Copy button hands
 * the activity and key to DialogClickHandler mode 3. makeKey upper-cases the id before hashing, so
 * "abc" and "ABC" give the same key. It keeps the first 8 of the 32 digest bytes and prints each
 * as two upper-case hex digits, so a byte of -1 becomes FF. The 16 characters are then split into
 * four dash-joined groups of four.
 */
package com.valbetia.admin

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import unnamed.AlertBuilder
import unnamed.DialogClickHandler
import java.security.MessageDigest

/** Makes the licence key of a seller device from its typed device id. */
class LicenseGeneratorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val etDeviceId = EditText(this).apply { hint = "Device ID" }
        val btnGenerate = Button(this).apply { text = "Key ထုတ်မည်" }
        btnGenerate.setOnClickListener {
            val input = etDeviceId.text.toString().trim()
            // A blank id, after trimming, opens no dialog.
            if (input.isNotEmpty()) {
                val key = makeKey(input)
                AlertBuilder(this).apply {
                    params.title = "License Key"
                    params.message = key
                    setPositiveButton("Copy", DialogClickHandler(3, this@LicenseGeneratorActivity, key))
                    setNegativeButton("ပယ်ဖျက်", null)
                    show()
                }
            }
        }
        setContentColumn(etDeviceId, btnGenerate)
    }

    companion object {
        /** Four groups of four hex digits from the SHA-256 of the device id. */
        fun makeKey(deviceId: String): String =
            MessageDigest.getInstance("SHA-256").digest(deviceId.uppercase().toByteArray()).take(8)
                .joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }
}
