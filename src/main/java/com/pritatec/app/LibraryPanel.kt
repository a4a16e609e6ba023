/*
 * Builds the library tab's view tree from the state held on MiliPage: a header with the local
 * track count and a scan button, a filter field with a sort toggle, and then conditional sections
 * for an error, loading, an empty result or the track list. User input writes into ctx fields
 * first and then calls ctx.applyLibraryFilter, so the visible rows always come from
 * ctx.libraryRows rather than from localTracks directly. Both the error banner and the empty state
 * offer ctx.scanLibrary as their retry action.
 */
package com.pritatec.app

import com.pritatec.app.ui.EmptyState
import com.pritatec.app.ui.Icons
import com.pritatec.app.ui.LocalRow
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.pritatec.app.ui.StatusBanner
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.LibraryTab(ctx: MiliPage) {
    View {
        attr {
            flex(1f)
            flexDirectionColumn()
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                padding(top = 14f, left = 18f, bottom = 6f, right = 16f)
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionColumn()
                }
                Text {
                    attr {
                        text("音乐库")
                        fontSize(27f)
                        fontWeightBold()
                        color(MiliColors.text())
                    }
                }
                Text {
                    attr {
                        // The count uses localTracks, not the filtered libraryRows, so it stays
                        // fixed while the user types a filter.
                        text("${ctx.localTracks.size} 首本地歌曲 · 来自系统媒体库")
                        fontSize(12f)
                        color(MiliColors.text3())
                        marginTop(4f)
                    }
                }
            }
            PillButton(label = "扫描", onTap = { ctx.scanLibrary() })
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                margin(left = 16f, bottom = 8f, right = 16f)
            }
            View {
                attr {
                    flex(1f)
                    height(36f)
                    borderRadius(10f)
                    backgroundColor(MiliColors.elevated())
                    flexDirectionRow()
                    alignItemsCenter()
                    padding(left = 10f, right = 8f)
                }
                Text {
                    attr {
                        text(Icons.SEARCH)
                        fontFamily(Icons.ICON_FONT)
                        fontSize(15f)
                        color(MiliColors.text3())
                        marginRight(6f)
                    }
                }
                Input {
                    attr {
                        flex(1f)
                        height(34f)
                        text(ctx.libraryQuery)
                        fontSize(12.5f)
                        color(MiliColors.text())
                        placeholder("在本地曲库中筛选")
                        placeholderColor(MiliColors.text3())
                    }
                    event {
                        // The query is stored before applyLibraryFilter runs, so the filter sees
                        // the new text; swapping the two lines would filter on the previous
                        // keystroke.
                        textDidChange {
                            ctx.libraryQuery = it.text
                            ctx.applyLibraryFilter()
                        }
                    }
                }
            }
            Text {
                attr {
                    // Sort codes map 1 to the title label and 2 to the artist label; 0 and any
                    // other value fall through to the recent label.
                    text(when (ctx.librarySort) {
                        1 -> "标题"
                        2 -> "歌手"
                        else -> "最近"
                    })
                    fontSize(12f)
                    color(MiliColors.text2())
                    marginLeft(10f)
                    width(54f)
                    height(34f)
                    textAlignCenter()
                    lineHeight(34f)
                    borderRadius(9f)
                    backgroundColor(MiliColors.elevated())
                }
                event {
                    click {
                        // Each tap cycles the code 0, 1, 2 and back to 0; for example, 2 becomes
                        // (2 + 1) % 3 = 0, and the list is re-filtered straight away.
                        ctx.librarySort = (ctx.librarySort + 1) % 3
                        ctx.applyLibraryFilter()
                    }
                }
            }
        }
        // The banner depends only on libraryError, so it can show together with the loading block,
        // the empty state or the list.
        vif({ ctx.libraryError.isNotBlank() }) {
            StatusBanner(ctx.libraryError, error = true) { ctx.scanLibrary() }
        }
        vif({ ctx.libraryLoading }) {
            LoadingBlock("正在扫描系统媒体库…")
        }
        // The empty state is held back while a scan runs. If localTracks is empty it asks the user
        // to scan and offers a scan action label; otherwise the filter matched nothing, and it
        // suggests another keyword with no action label.
        vif({ ctx.libraryRows.isEmpty() && !ctx.libraryLoading }) {
            EmptyState(
                title = if (ctx.localTracks.isEmpty()) "本地曲库还是空的" else "没有匹配的歌",
                hint = if (ctx.localTracks.isEmpty()) "把音乐放进设备后点「扫描」；下载的歌曲也会出现在这里" else "换个关键词试试",
                action = if (ctx.localTracks.isEmpty()) "扫描本地音乐" else "",
                onAction = { ctx.scanLibrary() },
            )
        }
        vif({ ctx.libraryRows.isNotEmpty() }) {
            List {
                attr {
                    flex(1f)
                    showScrollerIndicator(false)
                }
                // The index i is the row's position in the filtered libraryRows, not in
                // localTracks, and it is the value passed to playLocal before the player opens.
                vforIndex({ ctx.libraryRows }) { track, i, _ ->
                    View {
                        LocalRow(track = track, onTap = {
                            ctx.playLocal(i)
                            ctx.openPlayer()
                        })
                    }
                }
            }
        }
    }
}
