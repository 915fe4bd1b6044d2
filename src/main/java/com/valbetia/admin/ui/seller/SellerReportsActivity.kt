/*
 * Builds an AppState from this activity and renders ReportsScreen with it inside a MaterialTheme;
 * all report content comes from ReportsScreen.
 */
package com.valbetia.admin.ui.seller

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import unnamed.AppState
import unnamed.ReportsScreen

class SellerReportsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appState = AppState(this)
        setContent { MaterialTheme { ReportsScreen(appState) } }
    }
}
