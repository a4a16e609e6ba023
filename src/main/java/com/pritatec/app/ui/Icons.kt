/*
 * Maps UI actions and tabs to glyph strings in the icon font named by ICON_FONT, and callers
 * render a constant as text in that font.
 */
package com.pritatec.app.ui

/** 图标字体码点（字体名见 ICON_FONT）。 */
internal object Icons {
    /**
     * Every glyph below depends on this font being applied to the text.
     */
    const val ICON_FONT = "MaterialIcons"
    const val PLAY = "\uE4CB"
    const val PAUSE = "\uE47C"
    const val PREV = "\uE5BE"
    const val NEXT = "\uE5BD"
    const val SHUFFLE = "\uE5A1"
    const val REPEAT = "\uE51F"
    const val REPEAT_ONE = "\uE521"
    const val HEART = "\uE25B"
    const val HEART_EMPTY = "\uE25C"
    const val QUEUE = "\uE4FC"
    const val SEARCH = "\uE567"
    const val MENU = "\uE3DC"
    const val DOWNLOAD = "\uE201"
    const val BACK = "\uE092"
    const val FORWARD = "\uE15F"
    const val CLOSE = "\uE16A"
    const val SCAN = "\uE514"
    const val UPDATE = "\uE67F"
    const val ABOUT = "\uE33C"
    const val NOW_PLAYING = "\uE415"
    const val COLLAPSE = "\uE246"
    /**
     * This is the same code point as SEARCH, so the search tab and the search action draw one
     * glyph.
     */
    const val TAB_SEARCH = "\uE567"
    const val TAB_LIBRARY = "\uE378"
    const val TAB_TOP = "\uE33F"
    const val TAB_MINE = "\uE491"
    const val SETTINGS = "\uE57F"
}
