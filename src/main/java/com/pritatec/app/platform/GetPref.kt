package com.pritatec.app.platform

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getPref(key: String): String? = withContext(Dispatchers.IO) {
    // Returns null when the key was never stored.
    AndroidPlatform.appContext.getSharedPreferences("mili", Context.MODE_PRIVATE).getString(key, null)
}
