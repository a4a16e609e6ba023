package com.pritatec.android

import com.tencent.kuikly.core.render.android.adapter.IKRRouterAdapter

// The app has a single page, so routing needs nothing beyond the adapter itself.
class MiliRouterAdapter : IKRRouterAdapter
