// Stand-in for Kuikly's observable property delegates (com.tencent.kuikly.core.reactive.handler):
// `observable(mode, initial)` and `observableList<T>(mode)`, whose reads are recorded by the running
// effect and whose changes re-run the effects that read them.
package com.tencent.kuikly.core.reactive.handler

import com.tencent.kuikly.core.reactive.Dep
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property whose change (by `!=`) re-runs the attr blocks and directives that read it. */
fun <T> observable(mode: ObservableThreadSafetyMode, initial: T): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private var value = initial
        private val dep = Dep()
        override fun getValue(thisRef: Any?, property: KProperty<*>): T { dep.track(); return value }
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            if (this.value != value) { this.value = value; dep.changed() }
        }
    }

/** A list property; reading it records a dependency, every change re-runs its readers. */
fun <T> observableList(mode: ObservableThreadSafetyMode): ReadWriteProperty<Any?, ObservableList<T>> =
    object : ReadWriteProperty<Any?, ObservableList<T>> {
        private val list = ObservableList<T>()
        override fun getValue(thisRef: Any?, property: KProperty<*>) = list
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: ObservableList<T>) {
            if (value !== list) { val copy = value.toList(); list.clear(); list.addAll(copy) }
        }
    }

class ObservableList<T> : AbstractMutableList<T>() {
    private val items = ArrayList<T>()
    private val dep = Dep()
    override val size: Int get() { dep.track(); return items.size }
    override fun get(index: Int): T { dep.track(); return items[index] }
    override fun set(index: Int, element: T): T = items.set(index, element).also { dep.changed() }
    override fun add(index: Int, element: T) { items.add(index, element); dep.changed() }
    override fun removeAt(index: Int): T = items.removeAt(index).also { dep.changed() }
    override fun clear() { if (items.isNotEmpty()) { items.clear(); dep.changed() } }
    override fun addAll(elements: Collection<T>): Boolean =
        items.addAll(elements).also { if (it) dep.changed() }
}
