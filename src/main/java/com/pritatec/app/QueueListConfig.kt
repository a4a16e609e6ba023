/*
 * Shared list settings for the queue list: fills space, hides scrollbar.
 */
package com.pritatec.app

import com.tencent.kuikly.core.views.ListAttr

internal val QueueListConfig: ListAttr.() -> Unit = {
    flex(1f)
    showScrollerIndicator(false)
}
