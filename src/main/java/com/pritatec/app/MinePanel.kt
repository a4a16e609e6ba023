/*
 * Builds the "Mine" tab: a fixed page header above a scrolling list with a now-playing card, an
 * optional update notice and rows for downloads, library scan, queue, favorites, settings and
 * about. Every tap is passed to the MiliPage given as ctx, either by calling one of its open or
 * scan methods or by setting a flag or tab field on it. MineHero chooses between a resume card for
 * the current song and an empty-state prompt. MineTab puts the hero and the count rows inside
 * vbind and the update notice inside vif, so those parts follow page state, while the other rows
 * are built only once.
 */
package com.pritatec.app

import com.pritatec.app.ui.Cover
import com.pritatec.app.ui.GlyphIcon
import com.pritatec.app.ui.Icons
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.pritatec.app.ui.SectionHeader
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text

/**
 * The outer column takes the remaining height and the header stays fixed; the scroller's flex(1f)
 * fills the space below it, so only the list scrolls.
 */
fun ViewContainer<*, *>.MineTab(ctx: MiliPage) {
    View {
        attr {
            flex(1f)
            flexDirectionColumn()
        }
        PageHeader("我的", "本地曲库 · 播放 · 设置")
        Scroller {
            attr {
                flex(1f)
                showScrollerIndicator(false)
            }
            // The hero reads currentSong once as it is built, so it is built again when the song changes.
            vbind({ ctx.currentSong?.key }) { MineHero(ctx) }
            // 一行更新提示（有远端版本信息时才出现，点击跳关于页）
            vif({
                // vif checks this again when remoteVersion changes, so the notice card is added or
                // removed without rebuilding the rows around it.
                ctx.remoteVersion != null
            }) {
                View {
                    attr {
                        margin(10f, 16f, right = 16f)
                        padding(12f)
                        borderRadius(12f)
                        backgroundColor(MiliColors.surface())
                        border(Border(0.5f, BorderStyle.SOLID, MiliColors.accent()))
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    GlyphIcon(Icons.UPDATE, 30f, MiliColors.ACCENT)
                    Text {
                        attr {
                            // The vif above already requires remoteVersion to be set, but the
                            // property type is still nullable, so the safe call and the empty
                            // fallback are needed for this to compile.
                            text("发现新版本 ${ctx.remoteVersion?.version ?: ""}")
                            fontSize(12.5f)
                            fontWeightBold()
                            color(MiliColors.accent())
                            // The label takes all free width, which pushes "查看" to the right edge
                            // of the card.
                            flex(1f)
                            marginLeft(10f)
                        }
                    }
                    Text {
                        attr {
                            text("查看")
                            fontSize(12f)
                            color(MiliColors.accent())
                        }
                    }
                    // A tap anywhere on the notice card goes to the same about page as the About
                    // row below.
                    event {
                        click {
                            ctx.openAbout()
                        }
                    }
                }
            }
            SectionHeader("曲库与播放")
            ActionRow("下载管理", "已下载曲目、失败重试与删除", Icons.DOWNLOAD) {
                ctx.openDownloads()
            }
            ActionRow(
                "扫描本地音乐",
                "从系统媒体库刷新，不复制、不改名",
                Icons.SCAN
            ) {
                ctx.scanLibrary()
            }
            // The counts are read as the rows are built, so each row is built again when its count changes.
            vbind({ ctx.queue.size }) {
                ActionRow(
                    "播放队列",
                    "${ctx.queue.size} 首 · 与系统媒体会话共用",
                    Icons.QUEUE
                ) {
                    ctx.openQueue()
                }
            }
            vbind({ ctx.favorites.size }) {
                ActionRow(
                    "收藏",
                    "${ctx.favorites.size} 首 · 点 ♡ 收藏喜欢的歌",
                    Icons.HEART
                ) {
                    // Favorites open through a flag on the page rather than an open call like the
                    // rows above.
                    ctx.showFavorites = true
                }
            }
            SectionHeader("设置与关于")
            ActionRow(
                "播放与歌词",
                "歌词翻译、常亮、上次播放记忆与自动播放",
                Icons.SETTINGS
            ) {
                ctx.showSettings = true
            }
            // clientVersion is read once when this row is built, and this row is not wrapped in
            // vbind.
            ActionRow(
                "关于",
                "版本 ${ctx.clientVersion} · 开源许可",
                Icons.ABOUT
            ) {
                ctx.openAbout()
            }
            // A 24-unit spacer keeps the last row clear of the bottom edge when the list is
            // scrolled to its end.
            View {
                attr {
                    height(24f)
                }
            }
        }
    }
}

/**
 * Draws a rounded card whose gradient runs from a fixed colour at the top left to the surface
 * colour at the bottom right, on top of a plain surface background.
 */
fun ViewContainer<*, *>.MineHero(ctx: MiliPage) {
    View {
        attr {
            margin(4f, 16f, right = 16f)
            padding(16f)
            borderRadius(20f)
            backgroundColor(MiliColors.surface())
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A2350), 0f),
                ColorStop(MiliColors.surface(), 1f)
            )
            border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
        }
        // currentSong is copied into a local once; this card is never updated in place and only
        // changes when MineTab's vbind builds it again.
        val cur = ctx.currentSong
        // Only this branch registers a click, so the empty-state card has no tap handler of its
        // own, and only its pill button acts.
        if (cur != null) {
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Cover(cur.cover, 58f, cur.source, 15f)
                View {
                    attr {
                        flex(1f)
                        marginLeft(13f)
                        flexDirectionColumn()
                    }
                    Text {
                        attr {
                            text("继续播放")
                            fontSize(12f)
                            fontWeightBold()
                            color(MiliColors.accent())
                        }
                    }
                    Text {
                        attr {
                            text(cur.displayName)
                            fontSize(16f)
                            fontWeightBold()
                            color(MiliColors.text())
                            marginTop(3f)
                            // One line with tail truncation keeps a long title from wrapping and
                            // making the card taller.
                            lines(1)
                            textOverFlowTail()
                        }
                    }
                    Text {
                        attr {
                            text(cur.displayArtist)
                            fontSize(12f)
                            color(MiliColors.text2())
                            marginTop(2f)
                            lines(1)
                            textOverFlowTail()
                        }
                    }
                }
                // A fixed 30-wide forward glyph sits at the right of the row, after the flexible
                // text column.
                Text {
                    attr {
                        text(Icons.FORWARD)
                        fontFamily(Icons.ICON_FONT)
                        fontSize(22f)
                        color(MiliColors.text2())
                        width(30f)
                        textAlignCenter()
                    }
                }
            }
            // 整块进入沉浸式播放器
            event {
                click {
                    ctx.openPlayer()
                }
            }
        } else {
            Text {
                attr {
                    text("把喜欢的声音留在本地")
                    fontSize(18f)
                    fontWeightBold()
                    color(MiliColors.text())
                }
            }
            Text {
                attr {
                    text("下载时自动保存歌词并与曲目绑定；离线播放也不用再猜歌词。")
                    fontSize(12f)
                    lineHeight(17f)
                    color(MiliColors.text2())
                    marginTop(5f)
                }
            }
            View {
                attr {
                    height(12f)
                }
            }
            PillButton("去榜单", {
                // Switches the page to the charts tab in place, without opening a new page.
                ctx.tab = TAB_TOP
            }, true)
        }
    }
}
