/*
 * Reports activation by reading the activated boolean in license_prefs, which is false when
 * absent.
 */
package com.valbetia.admin.license

import android.content.Context

object LicenseManager {
    /** The activation stored on this device; this app writes none. */
    fun isActivated(ctx: Context): Boolean =
        ctx.getSharedPreferences("license_prefs", Context.MODE_PRIVATE).getBoolean("activated", false)
}
