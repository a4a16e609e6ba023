// Stand-in for Kuikly's reactive core (com.tencent.kuikly.core.reactive): dependency tracking
// between observables and the attr blocks / directives that read them. An [Effect] records the
// [Dep]s it read while running; a change schedules the effects that read it, run together on the
// main looper (or at once by [Reactive.flush], which the test-API fire functions call).
package com.tencent.kuikly.core.reactive

import android.os.Handler
import android.os.Looper
import com.tencent.kuikly.core.base.kuiklyGuard
import com.tencent.kuikly.core.base.kuiklyLog
import java.util.TreeSet

enum class ObservableThreadSafetyMode { NONE }

/** Something effects can read: tracks its readers and schedules them on [changed]. */
class Dep {
    internal val readers = LinkedHashSet<Effect>()
    fun track() {
        val effect = Reactive.current ?: return
        synchronized(Reactive) { readers += effect; effect.deps += this }
    }
    fun changed() = Reactive.schedule(this)
}

/** A block re-run when a [Dep] it read changes; ids grow, so a parent runs before its children. */
class Effect(private val block: () -> Unit) {
    internal val id = Reactive.nextId++
    internal val deps = HashSet<Dep>()
    var disposed = false
        private set

    fun run() {
        if (disposed) return
        untrack()
        val previous = Reactive.current
        Reactive.current = this
        try {
            kuiklyGuard(block)
        } finally {
            Reactive.current = previous
        }
    }

    private fun untrack() = synchronized(Reactive) { deps.forEach { it.readers -= this }; deps.clear() }

    fun dispose() { disposed = true; untrack() }
}

object Reactive {
    internal var nextId = 0L
    /** The effect now running (reads are recorded into it); null while building or in handlers. */
    @Volatile internal var current: Effect? = null
    private val pending = TreeSet<Effect>(compareBy { it.id })
    private var posted = false
    private var flushing = false
    private val main by lazy { Handler(Looper.getMainLooper()) }

    internal fun schedule(dep: Dep) {
        synchronized(this) {
            if (dep.readers.isEmpty()) return
            pending += dep.readers
            if (!posted) { posted = true; main.post { flush() } }
        }
    }

    /** Runs [block] with no effect recording its reads. */
    fun <R> untracked(block: () -> R): R {
        val previous = current
        current = null
        try { return block() } finally { current = previous }
    }

    /** Re-runs every scheduled effect now (on the main thread). */
    fun flush() {
        if (flushing) return
        flushing = true
        try {
            var runs = 0
            while (true) {
                val effect = synchronized(this) { pending.pollFirst() ?: run { posted = false; null } } ?: break
                effect.run()
                if (++runs > 100_000) {
                    kuiklyLog("update loop stopped after $runs runs", error = true)
                    synchronized(this) { pending.clear() }
                }
            }
        } finally {
            flushing = false
        }
    }
}
