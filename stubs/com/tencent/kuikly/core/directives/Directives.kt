// Stand-in for Kuikly's directives (com.tencent.kuikly.core.directives): vif/velseif/velse, vbind,
// vforIndex and ListView.scrollToPosition. Each directive is a holder node in the tree with an
// effect: when the value it reads (condition, bound value, list contents) changes, the holder's
// children are disposed and built again; otherwise they stay as they are.
package com.tencent.kuikly.core.directives

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.kuiklyGuard
import com.tencent.kuikly.core.reactive.Effect
import com.tencent.kuikly.core.reactive.Reactive
import com.tencent.kuikly.core.views.ListView

/** Holder of a vbind / vforIndex. */
open class DirectiveView : ViewContainer<ContainerAttr, Event>(ContainerAttr(), Event())

/** Holder of one branch of a vif / velseif / velse chain; [previous] is the branch before it. */
class ConditionView(private val condition: () -> Boolean, private val previous: ConditionView?) : DirectiveView() {
    private fun anyTrue(): Boolean = condition() || previous?.anyTrue() == true
    internal fun shown(): Boolean = previous?.anyTrue() != true && condition()
}

private val UNSET = Any()

private fun <H : DirectiveView> ViewContainer<*, *>.directive(holder: H, value: () -> Any?, build: H.(Any?) -> Unit) {
    addChild(holder) {}
    var last: Any? = UNSET
    val effect = Effect {
        val now = value()
        if (now != last) {
            last = now
            holder.removeChildren()
            Reactive.untracked { kuiklyGuard { holder.build(now) } }
        }
    }
    holder.effects += effect
    effect.run()
}

private fun ViewContainer<*, *>.branch(condition: () -> Boolean, previous: ConditionView?, creator: ViewContainer<*, *>.() -> Unit) {
    val holder = ConditionView(condition, previous)
    directive(holder, { holder.shown() }) { if (it == true) creator() }
}

private fun ViewContainer<*, *>.lastBranch(name: String): ConditionView =
    children.lastOrNull() as? ConditionView ?: error("$name must follow a vif or velseif")

fun ViewContainer<*, *>.vif(condition: () -> Boolean, creator: ViewContainer<*, *>.() -> Unit) =
    branch(condition, null, creator)

fun ViewContainer<*, *>.velseif(condition: () -> Boolean, creator: ViewContainer<*, *>.() -> Unit) =
    branch(condition, lastBranch("velseif"), creator)

fun ViewContainer<*, *>.velse(creator: ViewContainer<*, *>.() -> Unit) =
    branch({ true }, lastBranch("velse"), creator)

/** Builds the children again whenever [value] gives a different result. */
fun <T> ViewContainer<*, *>.vbind(value: () -> T, creator: ViewContainer<*, *>.() -> Unit) =
    directive(DirectiveView(), value) { creator() }

/** Builds one set of children per item; all of them again when the list's contents change. */
fun <T> ViewContainer<*, *>.vforIndex(list: () -> List<T>, creator: ViewContainer<*, *>.(item: T, index: Int, count: Int) -> Unit) =
    directive(DirectiveView(), { list().toList() }) { items ->
        @Suppress("UNCHECKED_CAST")
        (items as List<T>).forEachIndexed { index, item -> creator(item, index, items.size) }
    }

/** Records that the list was scrolled to item [index] with [offset]. */
fun ListView<*, *>.scrollToPosition(index: Int, offset: Float = 0f, animated: Boolean = false) {
    scrollIndex = index
    scrollIndexOffset = offset
}
