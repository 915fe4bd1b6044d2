/*
 * Wraps the given views, in argument order, in a padded vertical LinearLayout set as the
 * activity's content.
 */
package com.valbetia.admin

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** Shows [views] one under another as the screen's content. */
fun AppCompatActivity.setContentColumn(vararg views: View) = setContentView(LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // setPadding takes raw pixels, not dp.
    setPadding(32, 32, 32, 32)
    views.forEach { addView(it) }
})
