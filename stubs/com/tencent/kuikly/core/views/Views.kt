// Stand-in for Kuikly's views (com.tencent.kuikly.core.views): View, Text, Image, Input, List,
// Scroller, Switch and Slider builders with their attributes and events, as nodes of the in-memory
// page tree. An Image's src is fetched through krImageAdapter and a Text's fontFamily through
// krFontAdapter; the results are kept on the node.
package com.tencent.kuikly.core.views

import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.InputParams
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.kuiklyGuard
import com.tencent.kuikly.core.base.kuiklyLog
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import android.widget.ImageView as AndroidImageView

/**
 * Builds an in-memory page tree: each attribute setter stores a key and value in the node's
 * attribute map, each event setter stores a handler that casts its argument, and the View, Text,
 * Image and other builders pass a new node and its init block to addChild. TextView and ImageView
 * act in onAttrApplied only when fontFamily or src changes, clearing the old result and asking the
 * registered adapter; a callback's result is kept only if that attribute has not changed again
 * meanwhile.
 */
open class TextAttr : Attr() {
    fun text(v: String) = put("text", v)
    fun fontSize(v: Float) = put("fontSize", v)
    fun color(c: Color) = put("color", c)
    fun fontFamily(v: String) = put("fontFamily", v)
    fun fontWeightBold() = put("fontWeight", "bold")
    fun fontWeightMedium() = put("fontWeight", "medium")
    fun textAlignCenter() = put("textAlign", "center")
    fun lines(v: Int) = put("lines", v)
    fun textOverFlowTail() = put("textOverflow", "tail")
    fun lineHeight(v: Float) = put("lineHeight", v)
}

class InputAttr : TextAttr() {
    fun placeholder(v: String) = put("placeholder", v)
    fun placeholderColor(c: Color) = put("placeholderColor", c)
    fun returnKeyTypeSearch() = put("returnKeyType", "search")
}

class ImageAttr : Attr() {
    fun src(v: String) = put("src", v)
    fun resizeCover() = put("resize", "cover")
}

open class ScrollerAttr : ContainerAttr() {
    fun showScrollerIndicator(v: Boolean) = put("showScrollerIndicator", v)
}

open class ListAttr : ScrollerAttr()

class SwitchAttr : Attr() {
    fun isOn(v: Boolean) = put("isOn", v)
    fun onColor(c: Color) = put("onColor", c)
    fun unOnColor(c: Color) = put("unOnColor", c)
    fun thumbColor(c: Color) = put("thumbColor", c)
}

class SliderAttr : Attr() {
    fun currentProgress(v: Float) = put("currentProgress", v)
    fun progressColor(c: Color) = put("progressColor", c)
    fun trackColor(c: Color) = put("trackColor", c)
    fun thumbColor(c: Color) = put("thumbColor", c)
    fun trackThickness(v: Float) = put("trackThickness", v)
}

class InputEvent : Event() {
    fun textDidChange(handler: (InputParams) -> Unit) { handlers["textDidChange"] = { handler(it as InputParams) } }
    fun inputReturn(handler: (InputParams) -> Unit) { handlers["inputReturn"] = { handler(it as InputParams) } }
}

class SwitchEvent : Event() {
    fun switchOnChanged(handler: (Boolean) -> Unit) { handlers["switchOnChanged"] = { handler(it as Boolean) } }
}

/** Slider handlers receive the progress (0..1). */
class SliderEvent : Event() {
    fun beginDragSlider(handler: (Float) -> Unit) { handlers["beginDragSlider"] = { handler(it as Float) } }
    fun progressDidChanged(handler: (Float) -> Unit) { handlers["progressDidChanged"] = { handler(it as Float) } }
    fun endDragSlider(handler: (Float) -> Unit) { handlers["endDragSlider"] = { handler(it as Float) } }
}

class ViewView : ViewContainer<ContainerAttr, Event>(ContainerAttr(), Event())

class TextView : DeclarativeBaseView<TextAttr, Event>(TextAttr(), Event()) {
    private var family: String? = null
    /** The typeface krFontAdapter gave for the fontFamily attribute. */
    var typeface: Typeface? = null
        private set

    override fun onAttrApplied() {
        val name = attrs["fontFamily"] as? String
        if (name == family) return
        family = name
        typeface = null
        val adapter = KuiklyRenderAdapterManager.krFontAdapter
        if (name != null && adapter != null) kuiklyGuard { adapter.getTypeface(name) { if (family == name) typeface = it } }
    }
}

class ImageView : DeclarativeBaseView<ImageAttr, Event>(ImageAttr(), Event()) {
    private var fetched: String? = null
    /** The drawable krImageAdapter delivered for the current src (null until then or on failure). */
    var drawable: Drawable? = null
        private set

    override fun onAttrApplied() {
        val src = attrs["src"] as? String
        if (src == fetched) return
        fetched = src
        drawable = null
        val adapter = KuiklyRenderAdapterManager.krImageAdapter
        if (src.isNullOrEmpty() || adapter == null) return
        val density = Resources.getSystem().displayMetrics.density
        val width = ((attrs["width"] as? Float ?: 0f) * density).toInt()
        val height = ((attrs["height"] as? Float ?: 0f) * density).toInt()
        val scale = if (attrs["resize"] == "cover") AndroidImageView.ScaleType.CENTER_CROP else AndroidImageView.ScaleType.FIT_CENTER
        val option = HRImageLoadOption(src, width > 0 && height > 0, width, height, scale)
        kuiklyGuard {
            adapter.fetchDrawable(option) { result ->
                if (fetched == src) {
                    drawable = result
                    if (result == null) kuiklyLog("image load failed: $src", error = true)
                }
            }
        }
    }
}

class InputView : DeclarativeBaseView<InputAttr, InputEvent>(InputAttr(), InputEvent()) {
    /** True once [blur] was called (the keyboard would have been dismissed). */
    var blurred = false
        private set
    fun blur() { blurred = true }
}

open class ListView<A : ListAttr, E : Event>(a: A, e: E) : ViewContainer<A, E>(a, e) {
    var contentOffsetX = 0f
    var contentOffsetY = 0f
    /** Set by scrollToPosition: the item index and its offset; -1 before any. */
    var scrollIndex = -1
    var scrollIndexOffset = 0f

    /**
     * The animated flag is ignored and both offsets are simply stored at once, unlike Kuikly,
     * where animated = true makes the renderer scroll with an animation.
     */
    fun setContentOffset(offsetX: Float, offsetY: Float, animated: Boolean = false) {
        contentOffsetX = offsetX
        contentOffsetY = offsetY
    }
}

class ScrollerView : ViewContainer<ScrollerAttr, Event>(ScrollerAttr(), Event())
class SwitchView : DeclarativeBaseView<SwitchAttr, SwitchEvent>(SwitchAttr(), SwitchEvent())
class SliderView : DeclarativeBaseView<SliderAttr, SliderEvent>(SliderAttr(), SliderEvent())

fun ViewContainer<*, *>.View(init: ViewView.() -> Unit) = addChild(ViewView(), init)
fun ViewContainer<*, *>.Text(init: TextView.() -> Unit) = addChild(TextView(), init)
fun ViewContainer<*, *>.Image(init: ImageView.() -> Unit) = addChild(ImageView(), init)
fun ViewContainer<*, *>.Input(init: InputView.() -> Unit) = addChild(InputView(), init)
fun ViewContainer<*, *>.List(init: ListView<ListAttr, Event>.() -> Unit) = addChild(ListView(ListAttr(), Event()), init)
fun ViewContainer<*, *>.Scroller(init: ScrollerView.() -> Unit) = addChild(ScrollerView(), init)
fun ViewContainer<*, *>.Switch(init: SwitchView.() -> Unit) = addChild(SwitchView(), init)
fun ViewContainer<*, *>.Slider(init: SliderView.() -> Unit) = addChild(SliderView(), init)
