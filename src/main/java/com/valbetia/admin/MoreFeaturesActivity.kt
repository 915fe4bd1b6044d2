/*
 * Builds one button per label and screen pair and stacks them with setContentColumn; each tap
 * starts its activity with an explicit Intent, so adding a screen needs only another pair in the
 * list.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MoreFeaturesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val buttons = listOf(
            "ကော်မရှင်" to CommissionActivity::class.java,
            "ဘရိတ်" to BrakeSettingsActivity::class.java,
            "ပိတ်ဂဏန်း" to CloseNumberActivity::class.java,
            "ထိပ်ပိတ်ဂဏန်း" to TopCloseNumberActivity::class.java,
            "License Key" to LicenseGeneratorActivity::class.java
        ).map { (label, screen) ->
            Button(this).apply { text = label; setOnClickListener { startActivity(Intent(context, screen)) } }
        }
        // The spread operator passes the button array as the vararg.
        setContentColumn(*buttons.toTypedArray())
    }
}
