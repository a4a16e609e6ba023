package com.pritatec.app.platform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getPref(key: String): String? = withContext(Dispatchers.IO) {
    // Returns null when the key was never stored. Mode 0 is MODE_PRIVATE.
    AndroidPlatform.appContext.getSharedPreferences("mili", 0).getString(key, null)
}
