/*
 * Turns a Status into what a row shows: rendered text with its links rewired, and a strip of
 * tappable media previews. handleContentStatus converts shortnames, parses the HTML, then swaps
 * URLSpans in place. loadImage rebuilds the preview strip and decides whether the previews or the
 * sensitive notice is visible.
 */
package com.ixtavel.stegodon.utils

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixtavel.stegodon.domain.Emojione
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.presentation.feature.hashtag.HashTagActivity
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.slideshow.SlideShowActivity
import com.squareup.picasso.Picasso

object ContentUtils {

    /**
     * Renders the status HTML. A #tag link becomes a stegodon://hashtag/ link that HashTagActivity
     * opens, and a mention link opens the mentioned profile; other links stay as they are.
     */
    fun handleContentStatus(status: Status): SpannableStringBuilder {
        // Shortnames are replaced before parsing, so the emoji end up inside the text and spans
        // that fromHtml builds.
        val text = SpannableStringBuilder(CompatibilityUtils.fromHtml(Emojione.shortnameToUnicode(status.content, false)))
        // getSpans returns an array, so removing and adding spans inside the loop does not disturb
        // the iteration.
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val label = text.substring(start, end)
            // A link counts as a mention only when its URL equals a mention's url exactly. When
            // the status has no mentions list, no link matches.
            val mention = status.mentions?.firstOrNull { it.url == span.url }
            val replacement: ClickableSpan? = when {
                // The label is checked before mentions. A link reading #cats becomes REDIRECT_URI
                // + cats even when its URL is also a mention's.
                label.startsWith("#") -> URLSpan(HashTagActivity.REDIRECT_URI + label.substring(1))
                mention != null -> object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(widget.context, ProfilActivity::class.java)
                        intent.putExtra(ProfilActivity.ID_ACCOUNT, mention.id)
                        widget.context.startActivity(intent)
                    }
                }
                else -> null
            }
            if (replacement != null) {
                text.removeSpan(span)
                // The replacement covers the same start and end, so the visible text is unchanged.
                text.setSpan(replacement, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return text
    }

    /**
     * Fills layout with one preview per media attachment, each opening the viewer on itself. A
     * sensitive status shows the notice instead, and tapping the notice reveals the previews.
     */
    fun loadImage(layout: LinearLayout, status: Status, sensitiveContent: TextView, context: Context) {
        // Clearing first keeps repeated calls on the same layout from stacking previews.
        layout.removeAllViews()
        for ((index, media) in status.mediaAttachments.withIndex()) {
            val imageView = ImageView(context)
            // A width of 0 with weight 1 splits the row evenly, so three attachments get a third
            // each.
            imageView.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            Picasso.with(context).load(media.previewUrl).into(imageView)
            imageView.setOnClickListener {
                val intent = Intent(context, SlideShowActivity::class.java)
                // Every preview sends the whole list and its own index, so the viewer opens on the
                // tapped item and can move to the others.
                intent.putExtra(SlideShowActivity.EXTRAS_PHOTOS_ARRAY, ArrayList(status.mediaAttachments))
                intent.putExtra(SlideShowActivity.EXTRAS_POSITION, index)
                context.startActivity(intent)
            }
            layout.addView(imageView)
        }
        val hasMedia = status.mediaAttachments.isNotEmpty()
        // With no media both views are gone. With media, exactly one of the two is visible, chosen
        // by sensitive.
        layout.visibility = if (hasMedia && !status.sensitive) View.VISIBLE else View.GONE
        sensitiveContent.visibility = if (hasMedia && status.sensitive) View.VISIBLE else View.GONE
        // The listener is set on every call, even when the notice stays hidden.
        sensitiveContent.setOnClickListener {
            sensitiveContent.visibility = View.GONE
            layout.visibility = View.VISIBLE
        }
    }
}
