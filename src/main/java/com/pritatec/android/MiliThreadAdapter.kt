package com.pritatec.android

import com.tencent.kuikly.core.render.android.adapter.IKRThreadAdapter
import java.util.concurrent.Executors

// Small dedicated pool of daemon threads for Kuikly's sub-thread tasks.
class MiliThreadAdapter : IKRThreadAdapter {
    /**
     * At most three tasks run at once, and further tasks wait in an unbounded queue. Daemon
     * threads do not hold the process open.
     */
    private val pool = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "mili-kuikly-io").apply { isDaemon = true }
    }

    override fun executeOnSubThread(task: () -> Unit) {
        pool.execute(task)
    }
}
