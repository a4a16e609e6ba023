/*
 * Builds the page's top-level views: a boot splash, a boot-failure screen with a retry button, the
 * main scaffold, and shared header and action-row builders. All state comes from MiliPage,
 * including tab, bootError, notice, api, scope, scannedOnce and platform. A TabItem click writes
 * ctx.tab, and the vbind in MainScaffold watches that value and rebuilds only the tab area. Retry
 * closes the current api and then runs bootstrap again on the page's coroutine scope.
 */
package com.pritatec.app

import com.pritatec.app.ui.GlyphIcon
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tab ids are compared against ctx.tab, and MainScaffold sends any value other than the first
 * three to the Mine screen.
 */
const val TAB_TOP = 0
const val TAB_SEARCH = 1
const val TAB_LIBRARY = 2
const val TAB_MINE = 3

const val LYRIC_LINE_HEIGHT = 38f

/**
 * Static splash that reads no page state, so it can be shown before anything has loaded.
 */
internal fun ViewContainer<*, *>.BootScreen() {
    View {
        attr { flex(1f); allCenter(); backgroundColor(MiliColors.bg()) }
        View {
            attr {
                width(78f); height(78f); borderRadius(24f)
                backgroundColor(MiliColors.accent()); allCenter()
            }
            Text { attr { text("米"); fontSize(34f); fontWeightBold(); color(Color(0xFFFFFFFFL)) } }
        }
        Text {
            attr { text("米粒音乐"); fontSize(24f); fontWeightBold(); color(MiliColors.text()); marginTop(20f) }
        }
        Text {
            attr { text("正在启动…"); fontSize(12f); color(MiliColors.text3()); marginTop(8f) }
        }
    }
}

internal fun ViewContainer<*, *>.BootErrorScreen(ctx: MiliPage) {
    View {
        // Horizontal padding only; top and bottom keep their defaults
        attr { flex(1f); allCenter(); padding(left = 34f, right = 34f) }
        Text { attr { text("暂时无法启动"); fontSize(20f); fontWeightBold(); color(MiliColors.text()) } }
        Text {
            attr {
                // The screen's only dynamic content is the failure text from ctx.bootError.
                text(ctx.bootError); fontSize(12.5f); color(MiliColors.text2())
                marginTop(10f); lineHeight(19f); textAlignCenter()
            }
        }
        View { attr { height(20f) } }
        PillButton("重试", { ctx.retryBootstrap() }, true)
    }
}

// Shows the notice and clears it after 4 s unless a newer one replaced it
fun MiliPage.showNotice(message: String) {
    notice = message
    // Equality decides whether to clear, so the same message shown twice shares the earlier timer:
    // "A" at 0 s and "A" again at 3 s is cleared at 4 s, not at 7 s.
    scope.launch { delay(4_000); if (notice == message) notice = "" }
}

private fun MiliPage.retryBootstrap() {
    // The old client is closed and nulled before bootstrap runs again, so the failed instance is
    // released first.
    api?.close(); api = null
    // this@retryBootstrap passes the page itself, not the launch coroutine receiver.
    scope.launch { bootstrap(this@retryBootstrap) }
}

internal fun ViewContainer<*, *>.MainScaffold(ctx: MiliPage) {
    View {
        attr { flex(1f); flexDirectionColumn(); backgroundColor(MiliColors.bg()) }
        // Current tab screen (takes remaining space), fills full width
        View {
            attr { flex(1f) }
            // Only this subtree rebuilds when ctx.tab changes, and the mini player and bottom bar
            // stay mounted.
            vbind({ ctx.tab }) {
                when (ctx.tab) {
                    TAB_TOP -> TopListTab(ctx)
                    TAB_SEARCH -> SearchTab(ctx)
                    TAB_LIBRARY -> LibraryTab(ctx)
                    else -> MineTab(ctx)
                }
            }
        }
        // Mini player just above the bottom nav
        MiniPlayer(ctx)
        // Bottom bar — full width at the very bottom edge
        BottomBar(ctx)
    }
}

/**
 * The single Border value applies the 0.5 line on every side of the bar.
 */
private fun ViewContainer<*, *>.BottomBar(ctx: MiliPage) {
    View {
        attr {
            height(58f); flexDirectionRow()
            backgroundColor(MiliColors.surface())
            border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
        }
        // Each TabItem has flex 1, so the four tabs share the bar width equally.
        TabItem(ctx, TAB_TOP, "\uE33F", "榜单")
        TabItem(ctx, TAB_SEARCH, "\uE567", "搜索")
        TabItem(ctx, TAB_LIBRARY, "\uE378", "音乐库")
        TabItem(ctx, TAB_MINE, "\uE491", "我的")
    }
}

private fun ViewContainer<*, *>.TabItem(ctx: MiliPage, value: Int, glyph: String, label: String) {
    View {
        // The label is combined with a fixed suffix to form each tab's accessibility name.
        attr { flex(1f); allCenter(); accessibility("${label}标签") }
        View {
            attr {
                width(44f); height(28f); borderRadius(14f)
                // The selected tab gets an accent pill, and the rest use a fully transparent
                // colour so the layout stays the same size.
                backgroundColor(if (ctx.tab == value) MiliColors.accent() else Color(0x00000000)); allCenter()
            }
            Text {
                attr {
                    text(glyph); fontFamily("MaterialIcons"); fontSize(15f); fontWeightBold()
                    color(if (ctx.tab == value) Color(0xFFFFFFFFL) else MiliColors.text3())
                }
            }
        }
        Text {
            attr {
                text(label); fontSize(12f); fontWeightMedium()
                color(if (ctx.tab == value) MiliColors.accent() else MiliColors.text3())
                marginTop(3f)
            }
        }
        event {
            click {
                // The tab switch happens first, so the library screen shows even when no scan
                // starts.
                ctx.tab = value
                // First visit to the library triggers a scan when audio access is granted
                if (value == TAB_LIBRARY && !ctx.scannedOnce && ctx.platform.hasAudioPermission()) scanLibrary(ctx, true)
            }
        }
    }
}

// ─── shared UI helpers ─────────────────────────────────────────────────────

fun ViewContainer<*, *>.PageHeader(title: String, subtitle: String) {
    View {
        attr { padding(14f, 18f, 10f, 18f); flexDirectionColumn() }
        Text { attr { text(title); fontSize(27f); fontWeightBold(); color(MiliColors.text()) } }
        Text { attr { text(subtitle); fontSize(12f); color(MiliColors.text3()); marginTop(4f) } }
    }
}

/**
 * A blank glyph omits both the icon and its 11-wide spacer, and a blank subtitle omits the second
 * line. The trailing icon and the whole-row tap handler are always present.
 */
fun ViewContainer<*, *>.ActionRow(title: String, subtitle: String, glyph: String = "", onTap: () -> Unit) {
    View {
        // The accessibility text always joins title and subtitle, even when the subtitle is blank
        // and hidden.
        attr { flexDirectionRow(); alignItemsCenter(); padding(13f, 16f, 13f, 12f); accessibility("${title}，${subtitle}") }
        if (glyph.isNotBlank()) {
            GlyphIcon(glyph)
            View { attr { width(11f) } }
        }
        View {
            attr { flex(1f); flexDirectionColumn() }
            Text { attr { text(title); fontSize(14f); fontWeightMedium(); color(MiliColors.text()) } }
            if (subtitle.isNotBlank()) {
                Text {
                    // Long subtitles are capped at two lines, at a 15 line height.
                    attr { text(subtitle); fontSize(12f); color(MiliColors.text3()); marginTop(3f); lines(2); lineHeight(15f) }
                }
            }
        }
        Text {
            attr { text("\uE15F"); fontFamily("MaterialIcons"); fontSize(22f); color(MiliColors.text3()); marginLeft(8f) }
        }
        event { click { onTap() } }
    }
}
