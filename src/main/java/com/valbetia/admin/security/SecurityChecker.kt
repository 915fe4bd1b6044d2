/*
 * Classifies the device by Build.FINGERPRINT: a case-sensitive match on a "generic" prefix or
 * "emulator" anywhere gives false and a message, and anything else gives true with an empty
 * message.
 */
package com.valbetia.admin.security

import android.app.Activity
import android.os.Build

object SecurityChecker {
    /** Refuses emulator builds; the reason is shown to the user. */
    fun performSecurityCheck(activity: Activity): Pair<Boolean, String> {
        val fingerprint = Build.FINGERPRINT ?: ""
        return if (fingerprint.startsWith("generic") || fingerprint.contains("emulator"))
            Pair(false, "Emulator ပေါ်တွင် အသုံးပြုခွင့်မရှိပါ")
        else Pair(true, "")
    }
}
