/*
 * Creates an AppState from the application at process start, before any activity's onCreate runs.
 */
package com.valbetia.admin

import android.app.Application
import unnamed.AppState

/** Gives the stores that their callers hand no Context (sellers, sales records) the app's context. */
class AdminApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState(this)
    }
}
