// Stand-in for Kuikly's core DSL base (com.tencent.kuikly.core.base): views, attributes, events,
// colours and refs, written from this project's callers. Nothing is drawn: a page is an in-memory
// tree of nodes, each keeping its attributes by name, its event handlers by name and its children.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.reactive.Effect
import com.tencent.kuikly.core.reactive.Reactive
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager

/*
 * Test API (all on [DeclarativeBaseView], so on every node, the Pager included):
 *
 * - Get the page: `BridgeManager.currentPager` (the last page created and not yet destroyed;
 *   `BridgeManager.pagers` maps instance ids to live pages). A Pager is the root node of its tree.
 * - Read a node: `attrs` (attribute name -> value, e.g. attrs["text"], attrs["accessibility"],
 *   attrs["isOn"], attrs["currentProgress"]), `children` (containers), `parent`, `type` ("View",
 *   "Text", "Image", "Input", "List", "Scroller", "Switch", "Slider"; directive holders are
 *   "Condition"/"Directive"). ImageView keeps `drawable`, TextView keeps `typeface`, InputView
 *   `blurred`, ListView `contentOffsetX/Y` and `scrollIndex/scrollIndexOffset`.
 * - Find: `findAll { pred }`, `find { pred }`, `byText(text)` and `byAccessibility(label)` (first
 *   exact match in tree order, else first node containing it; null if none; `exact = true` for
 *   exact only), `texts()` (every Text node's text in tree order). Nodes under a false vif/velse
 *   branch are not in the tree.
 * - Fire (each returns true when a handler ran, then applies pending updates at once):
 *   `fire(name, param)` runs the handler `name` of this node or of its nearest ancestor having
 *   one (so clicking a Text reaches its clickable row); `click()`, `longPress()`,
 *   `input(text)` (sets an Input's text and fires textDidChange), `inputReturn()`,
 *   `switchTo(on)` (sets isOn, fires switchOnChanged), `slide(progress)` (beginDragSlider,
 *   progressDidChanged, endDragSlider).
 * - State changes made outside events are applied on the main looper (idle it), or at once by
 *   `Reactive.flush()`.
 */

/** A page's content builder: runs with the page (or a container) as receiver. */
typealias ViewBuilder = ViewContainer<*, *>.() -> Unit

data class Color(val hexColor: Long) {
    /** [hexColor]'s RGB with [alpha] (0..1) as its alpha byte. */
    constructor(hexColor: Long, alpha: Float) :
        this(((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toLong() shl 24) or (hexColor and 0xFFFFFFL))
}

data class ColorStop(val color: Color, val stop: Float)
enum class Direction { TO_BOTTOM, TO_BOTTOM_RIGHT }
enum class BorderStyle { SOLID }
data class Border(val lineWidth: Float, val lineStyle: BorderStyle, val color: Color)

abstract class BackPressCallback {
    abstract fun handleOnBackPressed()
}

/** Attributes of a node, kept by name in [map]. */
open class Attr {
    val map = LinkedHashMap<String, Any?>()
    fun put(name: String, value: Any?) { map[name] = value }
    private fun sides(prefix: String, top: Float, left: Float, bottom: Float, right: Float) {
        if (!top.isNaN()) put(prefix + "Top", top)
        if (!left.isNaN()) put(prefix + "Left", left)
        if (!bottom.isNaN()) put(prefix + "Bottom", bottom)
        if (!right.isNaN()) put(prefix + "Right", right)
    }

    fun width(v: Float) = put("width", v)
    fun height(v: Float) = put("height", v)
    fun maxWidth(v: Float) = put("maxWidth", v)
    fun flex(v: Float) = put("flex", v)
    fun flexDirectionRow() = put("flexDirection", "row")
    fun flexDirectionColumn() = put("flexDirection", "column")
    fun flexWrapWrap() = put("flexWrap", "wrap")
    fun alignItemsCenter() = put("alignItems", "center")
    fun justifyContentCenter() = put("justifyContent", "center")
    fun justifyContentSpaceBetween() = put("justifyContent", "spaceBetween")
    fun allCenter() { alignItemsCenter(); justifyContentCenter() }
    fun margin(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) =
        sides("margin", top, left, bottom, right)
    fun marginTop(v: Float) = put("marginTop", v)
    fun marginLeft(v: Float) = put("marginLeft", v)
    fun marginBottom(v: Float) = put("marginBottom", v)
    fun marginRight(v: Float) = put("marginRight", v)
    fun padding(all: Float) = sides("padding", all, all, all, all)
    fun padding(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) =
        sides("padding", top, left, bottom, right)
    fun paddingTop(v: Float) = put("paddingTop", v)
    fun paddingLeft(v: Float) = put("paddingLeft", v)
    fun paddingBottom(v: Float) = put("paddingBottom", v)
    fun paddingRight(v: Float) = put("paddingRight", v)
    fun absolutePosition(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) {
        put("position", "absolute"); sides("", top, left, bottom, right)
    }
    fun zIndex(v: Int) = put("zIndex", v)
    fun backgroundColor(c: Color) = put("backgroundColor", c)
    fun backgroundLinearGradient(direction: Direction, vararg stops: ColorStop) =
        put("backgroundLinearGradient", direction to stops.toList())
    fun borderRadius(v: Float) = put("borderRadius", v)
    fun border(b: Border) = put("border", b)
    fun accessibility(label: String) = put("accessibility", label)
}

open class ContainerAttr : Attr()

class ClickParams(val x: Float = 0f, val y: Float = 0f)

/** Event handlers of a node, kept by name in [handlers]. */
open class Event {
    val handlers = HashMap<String, (Any?) -> Unit>()
    fun click(handler: (ClickParams) -> Unit) { handlers["click"] = { handler(it as? ClickParams ?: ClickParams()) } }
    fun longPress(handler: (ClickParams) -> Unit) { handlers["longPress"] = { handler(it as? ClickParams ?: ClickParams()) } }
}

/** A node of the page tree: a view with its attributes ([attrs]) and event handlers. */
abstract class DeclarativeBaseView<A : Attr, E : Event>(private val viewAttr: A, private val viewEvent: E) {
    var parent: ViewContainer<*, *>? = null
        internal set
    var disposed = false
        private set
    internal val effects = ArrayList<Effect>()
    val attrs: Map<String, Any?> get() = viewAttr.map
    val handlers: Map<String, (Any?) -> Unit> get() = viewEvent.handlers
    open val type: String get() = javaClass.simpleName.removeSuffix("View").ifEmpty { "View" }

    /** Runs [init] now and again whenever an observable it reads changes. */
    fun attr(init: A.() -> Unit) {
        val effect = Effect { viewAttr.init(); onAttrApplied() }
        effects += effect
        effect.run()
    }

    fun event(init: E.() -> Unit) = kuiklyGuard { viewEvent.init() }

    /** Hands a [ViewRef] to this node to [block]. */
    fun <T : DeclarativeBaseView<*, *>> T.ref(owner: Any? = null, block: (ViewRef<T>) -> Unit) =
        kuiklyGuard { block(ViewRef(this)) }

    /** Called after each run of an attr block. */
    protected open fun onAttrApplied() {}

    internal open fun dispose() {
        disposed = true
        effects.forEach { it.dispose() }
        effects.clear()
    }

    // ---- test API (see the comment at the top of this file) ----
    open fun walk(visit: (DeclarativeBaseView<*, *>) -> Unit) = visit(this)
    fun findAll(pred: (DeclarativeBaseView<*, *>) -> Boolean): List<DeclarativeBaseView<*, *>> =
        ArrayList<DeclarativeBaseView<*, *>>().also { out -> walk { if (pred(it)) out += it } }
    fun find(pred: (DeclarativeBaseView<*, *>) -> Boolean): DeclarativeBaseView<*, *>? = findAll(pred).firstOrNull()
    private fun byAttr(name: String, value: String, exact: Boolean): DeclarativeBaseView<*, *>? =
        find { it.attrs[name] == value } ?: if (exact) null else find { (it.attrs[name] as? String)?.contains(value) == true }
    fun byText(text: String, exact: Boolean = false) = byAttr("text", text, exact)
    fun byAccessibility(label: String, exact: Boolean = false) = byAttr("accessibility", label, exact)
    fun texts(): List<String> = findAll { it.type == "Text" }.mapNotNull { it.attrs["text"] as? String }

    fun fire(name: String, param: Any? = null): Boolean {
        var node: DeclarativeBaseView<*, *>? = this
        while (node != null && node.handlers[name] == null) node = node.parent
        val handler = node?.handlers?.get(name) ?: return false
        kuiklyGuard { handler(param) }
        Reactive.flush()
        return true
    }
    fun click() = fire("click", ClickParams())
    fun longPress() = fire("longPress", ClickParams())
    fun input(text: String): Boolean { viewAttr.put("text", text); return fire("textDidChange", InputParams(text)) }
    fun inputReturn() = fire("inputReturn", InputParams(attrs["text"] as? String ?: ""))
    fun switchTo(on: Boolean): Boolean { viewAttr.put("isOn", on); return fire("switchOnChanged", on) }
    fun slide(progress: Float): Boolean {
        fire("beginDragSlider", progress)
        viewAttr.put("currentProgress", progress)
        return fire("progressDidChanged", progress).also { fire("endDragSlider", progress) }
    }
    override fun toString() = "$type$attrs"
}

/** The parameter of textDidChange and inputReturn handlers. */
class InputParams(val text: String)

/** A node with children. */
abstract class ViewContainer<A : Attr, E : Event>(a: A, e: E) : DeclarativeBaseView<A, E>(a, e) {
    val children = ArrayList<DeclarativeBaseView<*, *>>()

    /** Adds [view] as the last child and runs its builder. */
    fun <V : DeclarativeBaseView<*, *>> addChild(view: V, init: V.() -> Unit) {
        view.parent = this
        children += view
        kuiklyGuard { view.init() }
    }

    internal fun removeChildren() {
        children.forEach { it.dispose() }
        children.clear()
    }

    override fun dispose() {
        super.dispose()
        removeChildren()
    }

    override fun walk(visit: (DeclarativeBaseView<*, *>) -> Unit) {
        visit(this)
        children.toList().forEach { it.walk(visit) }
    }
}

/** A reference to a built node; [view] is null once the node has left the tree. */
class ViewRef<out T : DeclarativeBaseView<*, *>>(private val target: T) {
    val view: T? get() = target.takeIf { !it.disposed }
}

/** Runs page code; what it throws goes to the uncaught-exception adapter (rethrown with none). */
internal inline fun kuiklyGuard(block: () -> Unit) {
    try {
        block()
    } catch (t: Throwable) {
        kuiklyReport(t)
    }
}

internal fun kuiklyReport(t: Throwable) {
    val handler = KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter ?: throw t
    kuiklyLog("page code threw $t", error = true)
    handler.uncaughtException(t)
}

internal fun kuiklyLog(msg: String, error: Boolean = false) {
    val log = KuiklyRenderAdapterManager.krLogAdapter ?: return
    if (error) log.e("KuiklyStandIn", msg) else log.i("KuiklyStandIn", msg)
}
