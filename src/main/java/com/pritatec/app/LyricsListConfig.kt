/*
 * Shared list settings for the lyrics list: fills space, hides scrollbar.
 */
package com.pritatec.app

import com.tencent.kuikly.core.views.ListAttr

internal val LyricsListConfig: ListAttr.() -> Unit = {
    flex(1f)
    showScrollerIndicator(false)
}
