package com.valbetia.admin

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class MoreFeaturesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        listOf(
            "ကော်မရှင်" to CommissionActivity::class.java,
            "ဘရိတ်" to BrakeSettingsActivity::class.java,
            "ပိတ်ဂဏန်း" to CloseNumberActivity::class.java,
            "ထိပ်ပိတ်ဂဏန်း" to TopCloseNumberActivity::class.java,
            "License Key" to LicenseGeneratorActivity::class.java
        ).forEach { (label, screen) ->
            layout.addView(Button(this).apply { text = label; setOnClickListener { startActivity(Intent(context, screen)) } })
        }
        setContentView(layout)
    }
}
