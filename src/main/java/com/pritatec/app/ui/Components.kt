/*
 * Builds shared UI pieces as extension functions on a Kuikly ViewContainer: covers with a text
 * fallback, source badges, icon tiles, pill buttons, section headers, song and local-track rows,
 * empty states and status banners. Each function appends one root View to its receiver and wires
 * the click or long-press callbacks the caller passes in. The functions hold no state of their
 * own. Colours come from MiliColors and sourceVisual, and withAlpha re-tints them. The row
 * builders reuse Cover and SourceBadge, and EmptyState reuses PillButton.
 */
package com.pritatec.app.ui

import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Song
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 共用可视化组件。
 */
fun ViewContainer<*, *>.Cover(url: String, size: Float, source: String, radius: Float = 12f, onTap: (() -> Unit)? = null) {
    // The square box always paints an elevated background with the source's short code, so a cover
    // area is drawn even when there is no image or it fails to load.
    View {
        attr {
            width(size); height(size)
            borderRadius(radius)
            backgroundColor(MiliColors.elevated2())
        }
        // 来源简称占位（图片加载前/失败时可见）
        Text {
            attr {
                val visual = sourceVisual(source)
                text(visual.short)
                // Font scales with the box: a 46-unit cover gives about 17.7, a 120-unit cover
                // about 46.
                fontSize(size / 2.6f)
                fontWeightBold()
                color(Color(0x99FFFFFF))
                textAlignCenter()
                // Zero insets stretch the text over the whole box, and a lineHeight equal to size
                // centres a single line vertically.
                absolutePosition(0f, 0f, 0f, 0f)
                lineHeight(size)
            }
        }
        // A blank url adds no Image at all, leaving only the short-code placeholder.
        if (url.isNotBlank()) {
            Image {
                attr {
                    width(size); height(size)
                    borderRadius(radius)
                    src(url)
                    resizeCover()
                }
                // The image fills the whole box, so it gets its own click handler as well as the
                // container's handler below.
                if (onTap != null) event { click { onTap() } }
            }
        }
        if (onTap != null) event { click { onTap() } }
    }
}

/**
 * Small badges show only the short code on a 22% tint; large ones use a 30% tint and add the full
 * label after a space.
 */
fun ViewContainer<*, *>.SourceBadge(source: String, small: Boolean = true) {
    val v = sourceVisual(source)
    View {
        attr {
            flexDirectionRow(); alignItemsCenter()
            paddingTop(2f); paddingBottom(2f); paddingLeft(6f); paddingRight(6f)
            borderRadius(5f)
            // withAlpha drops whatever alpha v.color carries, so the badge tint depends only on
            // its RGB and the chosen fraction.
            backgroundColor(Color(v.color).withAlpha(if (small) 0.22f else 0.30f))
            border(Border(0.5f, BorderStyle.SOLID, Color(v.color).withAlpha(0.55f)))
        }
        Text {
            attr {
                text(v.short)
                fontSize(if (small) 10f else 11f)
                fontWeightBold()
                color(Color(v.color))
            }
        }
        if (!small) Text {
            attr {
                text(" " + v.label)
                fontSize(12f)
                color(MiliColors.text2())
            }
        }
    }
}

/** 保留 RGB，替换透明度。 */
fun Color.withAlpha(alpha: Float): Color {
    // Masking with 0xFFFFFF keeps the low 24 RGB bits and discards the top byte; for example
    // 0x99FFFFFF with alpha 0.5 becomes RGB FFFFFF at 0.5.
    return Color(hexColor and 0xFFFFFFL, alpha)
}

/** 图标（MaterialIcons 字体），圆角半透明底。 */
fun ViewContainer<*, *>.GlyphIcon(glyph: String, size: Float = 32f, tint: Long = MiliColors.ACCENT) {
    // Corner radius and glyph size are proportional: at the default 32 the radius is about 8.3 and
    // the glyph about 16.6. The background is the tint at 16% alpha.
    View {
        attr {
            width(size); height(size)
            borderRadius(size * 0.26f)
            backgroundColor(Color(tint).withAlpha(0.16f))
            allCenter()
        }
        Text {
            attr {
                text(glyph)
                // The glyph string is only meaningful in the icon font; in another font it would
                // render as plain characters.
                fontFamily(Icons.ICON_FONT)
                fontSize(size * 0.52f)
                fontWeightBold()
                color(Color(tint))
                textAlignCenter()
            }
        }
    }
}

/** 胶囊按钮（主/次）。 */
fun ViewContainer<*, *>.PillButton(label: String, onTap: () -> Unit, accent: Boolean = false) {
    // The accent variant is filled with white text, while the plain variant sits on an elevated
    // fill with a hairline border. Height is fixed at 44 regardless of the label.
    View {
        attr {
            paddingTop(8f); paddingBottom(8f); paddingLeft(14f); paddingRight(14f)
            height(44f); flexDirectionRow(); alignItemsCenter()
            borderRadius(20f)
            backgroundColor(if (accent) MiliColors.accent() else MiliColors.elevated2())
            if (!accent) border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
            // The label doubles as the accessibility name, so callers need not pass one
            // separately.
            accessibility(label)
        }
        Text {
            attr {
                text(label)
                fontSize(12.5f)
                fontWeightMedium()
                color(if (accent) Color(0xFFFFFFFFL) else MiliColors.text())
            }
        }
        event { click { onTap() } }
    }
}

/** 区标题。 */
fun ViewContainer<*, *>.SectionHeader(title: String, action: String = "", onAction: (() -> Unit)? = null) {
    // The title and the optional action are pushed to opposite ends of the row.
    View {
        attr {
            flexDirectionRow(); alignItemsCenter()
            justifyContentSpaceBetween()
            paddingTop(20f); paddingBottom(10f); paddingLeft(16f); paddingRight(16f)
        }
        Text {
            attr {
                text(title)
                fontSize(17f)
                fontWeightBold()
                color(MiliColors.text())
            }
        }
        // With a blank action no tappable text is added, so onAction is never reachable.
        if (action.isNotBlank()) Text {
            attr {
                text(action)
                fontSize(12f)
                color(MiliColors.accent())
                // A height and lineHeight of 44 give the small action text a 44-unit-tall,
                // vertically centred tap area.
                height(44f)
                lineHeight(44f)
                accessibility("$title，$action")
            }
            // A null onAction leaves the text tappable but inert.
            event { click { onAction?.invoke() } }
        }
    }
}

/** 歌曲行。 */
fun ViewContainer<*, *>.SongRow(
    song: Song,
    showRank: Boolean = false,
    trailing: String = "",
    onTap: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    onDownload: (() -> Unit)? = null,
    downloading: () -> Boolean = { false },
    coverUrl: String = "",
) {
    View {
        attr {
            flexDirectionRow(); alignItemsCenter()
            paddingTop(8f); paddingBottom(8f); paddingLeft(16f); paddingRight(12f)
            accessibility("播放 ${song.displayName}，${song.displayArtist}")
        }
        // The rank column is 30 wide. Ranks 1 to 3 use the larger accent style, and a rank of 0 or
        // less shows a dash.
        if (showRank) Text {
            attr {
                val r = song.rank
                text(if (r > 0) r.toString() else "-")
                width(30f)
                fontSize(if (r in 1..3) 17f else 13f)
                fontWeightBold()
                color(if (r in 1..3) MiliColors.accent() else MiliColors.text3())
                textAlignCenter()
            }
        }
        // A non-blank coverUrl overrides song.cover; for example an empty override falls back to
        // song.cover.
        Cover(coverUrl.ifBlank { song.cover }, 46f, song.source, 9f)
        View {
            attr {
                flex(1f)
                marginLeft(11f)
                flexDirectionColumn()
            }
            Text {
                attr {
                    text(song.displayName)
                    fontSize(14.5f)
                    fontWeightMedium()
                    color(MiliColors.text())
                    lines(1)
                    textOverFlowTail()
                }
            }
            View {
                attr {
                    flexDirectionRow(); alignItemsCenter()
                    marginTop(4f)
                }
                Text {
                    attr {
                        text(song.displayArtist)
                        fontSize(12f)
                        color(MiliColors.text2())
                        lines(1)
                        textOverFlowTail()
                        // The artist width is capped at 190 so the source badge after it stays on
                        // the row.
                        maxWidth(190f)
                    }
                }
                if (song.source.isNotBlank()) {
                    // An empty View with a left margin acts as a 7-unit spacer before the badge.
                    View { attr { marginLeft(7f) } }
                    SourceBadge(song.source)
                }
            }
        }
        if (trailing.isNotBlank()) Text {
            attr {
                text(trailing)
                fontSize(12f)
                color(MiliColors.text3())
                marginLeft(6f)
            }
        }
        // The download button appears only when onDownload is given. downloading is a lambda read
        // on each attribute pass, so the icon, font, colour and accessibility text follow its
        // current value.
        if (onDownload != null) View {
            attr {
                width(44f)
                height(44f)
                allCenter()
                // zIndex 2 raises the button above its row siblings.
                zIndex(2)
                accessibility(if (downloading()) "正在下载 ${song.displayName}" else "下载 ${song.displayName}")
            }
            Text {
                attr {
                    text(if (downloading()) "…" else Icons.DOWNLOAD)
                    // The ellipsis shown while downloading uses the default font; only the
                    // download glyph needs the icon font.
                    if (!downloading()) fontFamily(Icons.ICON_FONT)
                    fontSize(if (downloading()) 18f else 20f)
                    fontWeightBold()
                    color(if (downloading()) MiliColors.text3() else MiliColors.text2())
                    textAlignCenter()
                    lineHeight(44f)
                }
            }
            // Taps are ignored while downloading() is true, so a download in progress is not
            // started again.
            event { click { if (!downloading()) onDownload() } }
        }
        event {
            click { onTap() }
            // The long-press handler is registered only when a callback is supplied.
            if (onLongPress != null) longPress { onLongPress() }
        }
    }
}

/** 本地歌曲行。 */
fun ViewContainer<*, *>.LocalRow(track: LocalTrack, onTap: () -> Unit, onLongPress: (() -> Unit)? = null, trailing: String = "") {
    // Mirrors SongRow without rank, badge or download controls; the right-hand text always shows.
    View {
        attr {
            flexDirectionRow(); alignItemsCenter()
            paddingTop(8f); paddingBottom(8f); paddingLeft(16f); paddingRight(16f)
            accessibility("播放本地歌曲 ${track.displayTitle}，${track.displayArtist}")
        }
        // Passing "local" as the source makes the cover placeholder use the local source's short
        // code.
        Cover(track.coverUri, 46f, "local", 9f)
        View {
            attr { flex(1f); marginLeft(11f); flexDirectionColumn() }
            Text {
                attr {
                    text(track.displayTitle)
                    fontSize(14.5f)
                    fontWeightMedium()
                    color(MiliColors.text())
                    lines(1)
                    textOverFlowTail()
                }
            }
            Text {
                attr {
                    text(track.displayArtist)
                    fontSize(12f)
                    color(MiliColors.text2())
                    marginTop(4f)
                    lines(1)
                    textOverFlowTail()
                }
            }
        }
        Text {
            attr {
                // A non-blank trailing replaces the track's duration label.
                text(trailing.ifBlank { track.durationLabel })
                fontSize(12f)
                color(MiliColors.text3())
                marginLeft(6f)
            }
        }
        event {
            click { onTap() }
            if (onLongPress != null) longPress { onLongPress() }
        }
    }
}

/**
 * flex(1) lets the empty state fill the remaining space, with its content centred in it.
 */
fun ViewContainer<*, *>.EmptyState(title: String, hint: String = "", action: String = "", onAction: (() -> Unit)? = null) {
    View {
        attr {
            flex(1f)
            allCenter()
            paddingTop(40f); paddingBottom(40f); paddingLeft(32f); paddingRight(32f)
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                fontWeightMedium()
                color(MiliColors.text2())
                textAlignCenter()
            }
        }
        if (hint.isNotBlank()) Text {
            attr {
                text(hint)
                fontSize(12f)
                color(MiliColors.text3())
                textAlignCenter()
                marginTop(8f)
                lineHeight(18f)
            }
        }
        if (action.isNotBlank()) {
            // An empty View with a top margin spaces the button away from the text.
            View { attr { marginTop(16f) } }
            // The button is always the accent variant; a null onAction makes it inert.
            PillButton(action, { onAction?.invoke() }, accent = true)
        }
    }
}

fun ViewContainer<*, *>.StatusBanner(text: String, error: Boolean = false, onRetry: (() -> Unit)? = null) {
    View {
        attr {
            flexDirectionRow(); alignItemsCenter()
            marginTop(8f); marginLeft(16f); marginRight(16f); marginBottom(4f)
            paddingTop(9f); paddingBottom(9f); paddingLeft(12f); paddingRight(12f)
            borderRadius(10f)
            // Error and non-error banners use different background and text colours, selected only
            // by the error flag.
            backgroundColor(if (error) Color(0x22EF4444L) else Color(0x1AF59E0BL))
        }
        Text {
            attr {
                flex(1f)
                text(text)
                fontSize(12f)
                lineHeight(16f)
                color(if (error) Color(0xFFFF9C9CL) else Color(0xFFF7C873L))
            }
        }
        // The retry text is added only when onRetry is supplied.
        if (onRetry != null) Text {
            attr {
                text("重试")
                fontSize(12f)
                fontWeightBold()
                color(MiliColors.accent())
                marginLeft(10f)
            }
            event { click { onRetry() } }
        }
    }
}
