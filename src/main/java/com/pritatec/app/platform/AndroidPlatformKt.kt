package com.pritatec.app.platform

/** Resolve the Android platform singleton. */
fun currentPlatform(): MiliPlatform = AndroidPlatform
