/*
 * Shows only a padded fixed message saying the app's licence is not yet activated, with no input
 * or action.
 */
package com.valbetia.admin

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LicenseActivationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "ဤ App ကို License မဖွင့်ရသေးပါ"
            setPadding(48, 48, 48, 48)
        })
    }
}
