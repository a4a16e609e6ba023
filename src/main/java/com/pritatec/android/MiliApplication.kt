/*
 * Application entry point that stores itself in a static instance and registers itself with
 * AndroidPlatform at startup.
 */
package com.pritatec.android

import android.app.Application
import com.pritatec.app.platform.AndroidPlatform

class MiliApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AndroidPlatform.attach(this)
    }

    companion object {
        lateinit var instance: MiliApplication
            private set
    }
}
