/*
 * Builds the app's full-screen overlay pages with Kuikly's declarative DSL: favorites, download
 * management, settings and about. Each page builder is an extension on ViewContainer that wraps
 * its body in OverlayPanel. OverlayPanel covers the parent, draws a header with a back arrow and a
 * title, and gives the body the remaining height. Every page reads its state from, and sends its
 * actions to, the shared MiliPage passed as ctx, and closes by clearing one of that object's show
 * flags. The smaller builders (task rows, downloaded rows, switch rows, info rows and the loading
 * block) are composed inside those pages.
 */
package com.pritatec.app

import com.pritatec.app.data.DownloadTask
import com.pritatec.app.data.DownloadedTrack
import com.pritatec.app.ui.Cover
import com.pritatec.app.ui.EmptyState
import com.pritatec.app.ui.Icons
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.pritatec.app.ui.SectionHeader
import com.pritatec.app.ui.SongRow
import com.pritatec.app.ui.StatusBanner
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Switch
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/** 收藏列表 */
internal fun ViewContainer<*, *>.FavoritesOverlay(ctx: MiliPage) {
    // The back arrow in OverlayPanel calls this lambda, and clearing showFavorites is what
    // dismisses the page.
    OverlayPanel("收藏", { ctx.showFavorites = false }) {
        // vif re-evaluates its lambda, so the empty state and the list swap as ctx.favorites
        // changes.
        vif({ ctx.favorites.isEmpty() }) {
            EmptyState("还没有收藏", "在播放页点 ♡，把喜欢的歌收进来")
        }
        velse {
            List {
                attr {
                    // flex(1f) lets the list take the height OverlayPanel leaves under its 52-unit
                    // header.
                    flex(1f)
                    showScrollerIndicator(false)
                }
                // The index i is the song's position in ctx.favorites and goes straight to
                // playFavorites, so tapping the third row passes 2. A tap starts playback from
                // that index, then hides this overlay, then opens the player, in that order. A
                // long press hands the song to ctx.toggleFavorite.
                vforIndex({ ctx.favorites }) { song, i, _ ->
                    SongRow(
                        song,
                        onTap = {
                            ctx.playFavorites(i)
                            ctx.showFavorites = false
                            ctx.openPlayer()
                        },
                        onLongPress = { ctx.toggleFavorite(song) },
                    )
                }
            }
        }
    }
}

/** 下载管理 */
internal fun ViewContainer<*, *>.DownloadsOverlay(ctx: MiliPage) {
    // A Scroller is used here because the page stacks two sections, tasks and finished downloads,
    // each with its own header, in one scrolling column.
    OverlayPanel("下载管理", { ctx.showDownloads = false }) {
        Scroller {
            attr {
                flex(1f)
                showScrollerIndicator(false)
            }

            // —— 进行中的下载任务 ——
            if (ctx.downloadTasks.isNotEmpty()) {
                // The header and task rows are added only behind the non-empty check above, and
                // each task is drawn by DownloadTaskRow.
                SectionHeader("下载任务")
                vforIndex({ ctx.downloadTasks }) { task, _, _ ->
                    DownloadTaskRow(ctx, task)
                }
            }

            // —— 已下载列表 ——
            SectionHeader("已下载", action = "刷新", onAction = { ctx.loadDownloadedTracks() })
            // Branch order matters here. While downloadsLoading is true, the loading text shows
            // even if downloadedTracks is empty. The empty hint appears only once loading has
            // ended with no records. The header's refresh action calls loadDownloadedTracks.
            vif({ ctx.downloadsLoading }) {
                LoadingBlock("正在读取下载记录…")
            }
            velseif({ ctx.downloadedTracks.isEmpty() }) {
                Text {
                    attr {
                        text("还没有下载记录。搜索/榜单点 ↓ 即可下载。")
                        fontSize(12f)
                        color(MiliColors.text3())
                        textAlignCenter()
                        marginTop(24f)
                        margin(left = 24f, right = 24f)
                    }
                }
            }
            velse {
                vforIndex({ ctx.downloadedTracks }) { record, _, _ ->
                    DownloadedRow(ctx, record)
                }
            }
            // A fixed 20-unit spacer keeps the last row from sitting flush against the bottom
            // edge.
            View { attr { height(20f) } }
        }
    }
}

/** 下载任务行：封面 + 曲名 + 进度/状态 */
internal fun ViewContainer<*, *>.DownloadTaskRow(ctx: MiliPage, task: DownloadTask) {
    // The row holds a 44-unit cover, a flexible text column, and an optional trailing control
    // chosen by task state.
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(9f, 16f, 9f, 16f)
        }
        Cover(task.song.cover, 44f, task.song.source, radius = 9f)
        View {
            attr { flex(1f); marginLeft(11f); flexDirectionColumn() }
            Text {
                attr { text(task.song.displayName); fontSize(13.5f); fontWeightMedium(); color(MiliColors.text()); lines(1); textOverFlowTail() }
            }
            Text {
                attr {
                    // The status text checks isRunning first, then isDone, and treats every other
                    // state as a failure. A running task at progress 42 reads 下载中 42%. For done
                    // and failed states, a non-blank task.message replaces the default label.
                    text(
                        when {
                            task.isRunning -> "下载中 ${task.progress}%"
                            task.isDone -> task.message.ifBlank { "已完成" }
                            else -> task.message.ifBlank { "下载失败" }
                        },
                    )
                    fontSize(12f)
                    // Color is chosen in a different order from the text. isFailed is checked
                    // first and gets the accent color, done is dimmed to text3, and any other
                    // state uses text2.
                    color(if (task.isFailed) MiliColors.accent() else if (task.isDone) MiliColors.text3() else MiliColors.text2())
                    marginTop(2f)
                    lines(1)
                    textOverFlowTail()
                }
            }
        }
        // Retry appears only for failed tasks and hands the same task to ctx.retryDownload. The 48
        // by 44 box gives the short label a larger tap area.
        if (task.isFailed) {
            Text {
                attr { text("重试"); fontSize(12f); fontWeightBold(); color(MiliColors.accent()); width(48f); height(44f); textAlignCenter(); lineHeight(40f) }
                event { click { ctx.retryDownload(task) } }
            }
        }
        // Done tasks get a dimmed check mark in place of a button.
        if (task.isDone) {
            Text { attr { text("✓"); fontSize(16f); color(MiliColors.text3()); width(30f); textAlignCenter() } }
        }
    }
}

/** 已下载行 */
internal fun ViewContainer<*, *>.DownloadedRow(ctx: MiliPage, record: DownloadedTrack) {
    // Tapping the whole row plays the record. The trailing delete text has its own click handler
    // that sends the record to ctx.deleteDownloaded.
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(9f, 16f, 9f, 12f)
        }
        event { click { ctx.playDownloaded(record) } }
        // The cover comes from the local track's coverUri with source "local", while the title and
        // artist below are read from record.song.
        Cover(record.track.coverUri, 44f, "local", radius = 9f)
        View {
            attr { flex(1f); marginLeft(11f); flexDirectionColumn() }
            Text {
                attr { text(record.song.displayName); fontSize(13.5f); fontWeightMedium(); color(MiliColors.text()); lines(1); textOverFlowTail() }
            }
            Text {
                attr { text(record.song.displayArtist); fontSize(12f); color(MiliColors.text2()); marginTop(2f); lines(1); textOverFlowTail() }
            }
        }
        Text {
            attr { text("删除"); fontSize(12f); color(MiliColors.accent()); width(48f); height(44f); textAlignCenter(); lineHeight(40f) }
            event { click { ctx.deleteDownloaded(record) } }
        }
    }
}

/** 设置 */
internal fun ViewContainer<*, *>.SettingsOverlay(ctx: MiliPage) {
    // Each switch row receives the current ctx value and routes changes to the matching ctx.update
    // method, so the row itself holds no state.
    OverlayPanel("设置", { ctx.showSettings = false }) {
        SectionHeader("播放与歌词")
        SettingSwitchRow(
            title = "显示歌词翻译",
            subtitle = "全屏播放页显示第二行翻译",
            checked = ctx.lyricTranslation,
            onChange = { on -> ctx.updateLyricTranslation(on) },
        )
        SettingSwitchRow(
            title = "播放页常亮",
            subtitle = "打开全屏播放时保持屏幕不熄",
            checked = ctx.keepScreenOn,
            onChange = { on -> ctx.updateKeepScreenOn(on) },
        )
        SettingSwitchRow(
            title = "下载时保存歌词",
            subtitle = "下载完成即绑定歌词，离线也能对应",
            checked = ctx.saveDownloadLyric,
            onChange = { on -> ctx.updateSaveDownloadLyric(on) },
        )
        SettingSwitchRow(
            title = "记住上次播放",
            subtitle = "重新打开时回到上次的歌曲与进度",
            checked = ctx.restorePlayback,
            onChange = { on -> ctx.updateRestorePlayback(on) },
        )
        SettingSwitchRow(
            title = "启动时自动播放",
            subtitle = "恢复后自动开始；关闭则停在原位置",
            checked = ctx.autoPlayOnLaunch,
            onChange = { on -> ctx.updateAutoPlayOnLaunch(on) },
        )
        // The rows under this header are fixed label and value pairs with no handlers. They
        // describe behavior and offer nothing to change.
        SectionHeader("核心层策略")
        SettingInfo("音质", "自动 · 按档位降级")
        SettingInfo("换源", "单源失败自动跨源")
        SettingInfo("本地曲库", "系统媒体库")
    }
}

/** 关于 */
internal fun ViewContainer<*, *>.AboutOverlay(ctx: MiliPage) {
    // The body scrolls because the version card grows with release notes.
    OverlayPanel("关于", { ctx.showAbout = false }) {
        Scroller {
            attr { flex(1f) }
            View {
                attr { padding(top = 10f, left = 20f, right = 20f); flexDirectionColumn() }
                Text { attr { text("米粒音乐"); fontSize(24f); fontWeightBold(); color(MiliColors.text()) } }
                // clientVersion appears twice: once under the title and once inside the version
                // card.
                Text { attr { text("版本 ${ctx.clientVersion}"); fontSize(12f); color(MiliColors.accent()); marginTop(4f) } }

                View {
                    attr {
                        marginTop(16f)
                        padding(14f)
                        borderRadius(12f)
                        backgroundColor(MiliColors.surface())
                        flexDirectionColumn()
                    }
                    Text { attr { text("版本发现"); fontSize(13f); fontWeightBold(); color(MiliColors.text()) } }
                    Text {
                        attr {
                            text("当前版本 ${ctx.clientVersion}")
                            fontSize(12f)
                            color(MiliColors.text3())
                            marginTop(3f)
                        }
                    }
                    // The card shows exactly one of five states, tested in order: loading, error,
                    // newer remote version found, checked with no update, and never checked.
                    // Loading wins even if an older error or result is still set.
                    vif({ ctx.versionLoading }) {
                        Text {
                            attr {
                                text("正在检查更新…")
                                fontSize(12f)
                                color(MiliColors.text2())
                                marginTop(10f)
                            }
                        }
                    }
                    velseif({ ctx.versionError.isNotBlank() }) {
                        View { attr { marginTop(8f) } }
                        // The error state offers a retry through checkVersion and a button that
                        // opens the release page through ctx.platform.openUrl.
                        StatusBanner(ctx.versionError, error = true, onRetry = { ctx.checkVersion() })
                        View { attr { marginTop(8f) } }
                        PillButton("打开发布页", { ctx.platform.openUrl("https://code.example/app/releases") })
                    }
                    // The condition reads remoteVersion inside a lambda, so the body reads it
                    // again with ?.let to work with a non-null local named version.
                    velseif({ ctx.remoteVersion != null }) {
                        ctx.remoteVersion?.let { version ->
                            Text {
                                attr {
                                    text("发现新版本 ${version.version}")
                                    fontSize(13f)
                                    fontWeightBold()
                                    color(MiliColors.accent())
                                    marginTop(10f)
                                }
                            }
                            // The release name is shown only when it adds information. A blank
                            // name is hidden, and so is a name of 1.2.0 for version 1.2.0.
                            if (version.name.isNotBlank() && version.name != version.version) {
                                Text {
                                    attr {
                                        text(version.name)
                                        fontSize(12f)
                                        color(MiliColors.text2())
                                        marginTop(3f)
                                    }
                                }
                            }
                            if (version.notes.isNotBlank()) {
                                Text {
                                    attr {
                                        // Notes are cut to their first 320 characters, and the
                                        // view then caps them at 6 lines with a tail ellipsis, so
                                        // long notes cannot stretch the card.
                                        text(version.notes.take(320))
                                        fontSize(12f)
                                        lineHeight(16f)
                                        color(MiliColors.text2())
                                        marginTop(7f)
                                        lines(6)
                                        textOverFlowTail()
                                    }
                                }
                            }
                            View {
                                attr {
                                    flexDirectionRow()
                                    marginTop(10f)
                                }
                                // Here the release page button is the accent one. The 8-unit
                                // spacer and the APK button are added together only when
                                // downloadUrl is non-blank, so a lone button has no trailing gap.
                                PillButton("打开发布页", { ctx.platform.openUrl(version.pageUrl) }, accent = true)
                                if (version.downloadUrl.isNotBlank()) {
                                    View { attr { width(8f) } }
                                    PillButton("下载 APK", { ctx.platform.openUrl(version.downloadUrl) })
                                }
                            }
                        }
                    }
                    // Reaching this branch means the check finished without finding a newer
                    // version. A non-blank versionNote replaces the default up-to-date text.
                    velseif({ ctx.versionChecked }) {
                        Text {
                            attr {
                                text(ctx.versionNote.ifBlank { "已是最新版本" })
                                fontSize(12f)
                                color(MiliColors.text2())
                                marginTop(9f)
                            }
                        }
                        View {
                            attr {
                                flexDirectionRow()
                                marginTop(8f)
                            }
                            PillButton("打开发布页", { ctx.platform.openUrl("https://code.example/app/releases") })
                            View { attr { width(8f) } }
                            PillButton("重新检查", { ctx.checkVersion() })
                        }
                    }
                    // This is the fallback before any check has run, and the accent button starts
                    // checkVersion.
                    velse {
                        View { attr { marginTop(9f) } }
                        PillButton("检查更新", { ctx.checkVersion() }, accent = true)
                    }
                }

                Text {
                    attr {
                        text("聚合 11 个音源的搜索、逐字歌词、榜单、本地曲库与下载，\n专注把一首歌从头听到尾。")
                        fontSize(12.5f)
                        lineHeight(20f)
                        color(MiliColors.text2())
                        marginTop(16f)
                    }
                }
                // A bottom spacer keeps the description clear of the scroll end.
                View { attr { height(28f) } }
            }
        }
    }
}

/** 全屏覆盖面板：顶部标题栏（返回箭头 + 标题）+ 内容 */
internal fun ViewContainer<*, *>.OverlayPanel(
    title: String,
    onClose: () -> Unit,
    content: ViewContainer<*, *>.() -> Unit,
) {
    // absolutePosition with all four offsets at 0 stretches the panel over its parent. zIndex(50)
    // draws it above siblings with a lower zIndex, so the page underneath stays built but covered.
    View {
        attr {
            absolutePosition(0f, 0f, 0f, 0f)
            backgroundColor(MiliColors.bg())
            flexDirectionColumn()
            zIndex(50)
        }
        View {
            attr {
                height(52f)
                flexDirectionRow()
                alignItemsCenter()
                padding(left = 8f, right = 12f)
                border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
            }
            Text {
                attr { text(Icons.BACK); fontFamily(Icons.ICON_FONT); fontSize(32f); color(MiliColors.text()); width(42f); textAlignCenter(); lineHeight(44f) }
                // The back arrow is the panel's only built-in close control. It just calls onClose
                // and leaves resetting the show flag to the caller.
                event { click { onClose() } }
            }
            Text { attr { flex(1f); text(title); fontSize(17f); fontWeightBold(); color(MiliColors.text()) } }
        }
        // Content goes into a flex(1f) column, so a child with flex(1f), such as the List or
        // Scroller in the pages above, fills the height below the 52-unit header.
        View {
            attr { flex(1f); flexDirectionColumn() }
            content()
        }
    }
}

/** 设置开关行：标题 + 说明 + Switch */
internal fun ViewContainer<*, *>.SettingSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            padding(10f, 16f, 10f, 16f)
            // Screen readers get the title, state and subtitle as one string. For 显示歌词翻译 with
            // checked true, it reads 显示歌词翻译，已开启，全屏播放页显示第二行翻译.
            accessibility("$title，${if (checked) "已开启" else "已关闭"}，$subtitle")
        }
        View {
            attr { flex(1f); flexDirectionColumn(); marginRight(12f) }
            Text { attr { text(title); fontSize(13.5f); fontWeightMedium(); color(MiliColors.text()) } }
            Text { attr { text(subtitle); fontSize(12f); color(MiliColors.text3()); marginTop(3f); lineHeight(16f) } }
        }
        View {
            // The 50 by 44 wrapper centers the 46 by 27 switch inside a larger tap area.
            attr { width(50f); height(44f); allCenter() }
            Switch {
                attr {
                    // isOn takes the checked value passed in by the caller, and the row keeps no
                    // copy of its own.
                    isOn(checked)
                    width(46f)
                    height(27f)
                    onColor(MiliColors.accent())
                    unOnColor(MiliColors.elevated2())
                    thumbColor(Color(0xFFFFFFFF))
                }
                event {
                    // Each toggle forwards the new value unchanged to onChange.
                    switchOnChanged { on -> onChange(on) }
                }
            }
        }
    }
}

/** 设置信息行：标签 + 值 chip */
internal fun ViewContainer<*, *>.SettingInfo(label: String, value: String) {
    View {
        attr { flexDirectionRow(); alignItemsCenter(); padding(11f, 16f, 11f, 16f) }
        Text { attr { flex(1f); text(label); fontSize(13f); fontWeightMedium(); color(MiliColors.text()) } }
        View {
            // The value is drawn as a rounded chip. The label takes the remaining width through
            // flex(1f), which pushes the chip to the right end.
            attr { padding(4f, 10f, 4f, 10f); borderRadius(10f); backgroundColor(MiliColors.elevated2()) }
            Text { attr { text(value); fontSize(12f); color(MiliColors.text2()) } }
        }
    }
}

/** 轻容器加载块 */
internal fun ViewContainer<*, *>.LoadingBlock(message: String) {
    View {
        // A fixed 74-unit height with centered text lets the block sit inline among rows rather
        // than fill the screen.
        attr { height(74f); allCenter() }
        Text { attr { text(message); fontSize(12f); color(MiliColors.text3()) } }
    }
}
