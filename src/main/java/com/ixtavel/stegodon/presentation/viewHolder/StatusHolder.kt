/*
 * Caches every view of one status row at construction, so an adapter can fill the names, content,
 * counters, preview images and warning overlay on each bind without new lookups. Ids come from two
 * generated R classes, and each must exist in the inflated layout, because a missing one makes its
 * non-null assignment throw.
 */
package com.ixtavel.stegodon.presentation.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegolophodon.R

class StatusHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    var name: TextView = itemView.findViewById(R.id.textViewName)
    var content: TextView = itemView.findViewById(R.id.textViewContent)
    var action: TextView = itemView.findViewById(R.id.textViewAction)
    var time:TextView = itemView.findViewById(R.id.textViewTime)
    var nameInstance: TextView = itemView.findViewById(R.id.textViewNameInstance)
    var avatar:ImageView = itemView.findViewById(R.id.imageViewAvatar)

    var reply:TextView = itemView.findViewById(R.id.textViewReply)
    var retoot:TextView = itemView.findViewById(R.id.textViewRetoot)
    var favorite:TextView = itemView.findViewById(R.id.textViewFavorite)
    var layoutPreviewImage:LinearLayout = itemView.findViewById(R.id.layoutPreviewImage)
    var sensitiveContent:TextView = itemView.findViewById(R.id.contentSensitive)
    /**
     * The warning container, its text and its button are kept as separate fields, so each can be
     * changed on its own.
     */
    var contentWarning:LinearLayout = itemView.findViewById(R.id.contentWarning)
    var contentWarningText:TextView = itemView.findViewById(R.id.contentWarningText)
    var contentWarningButton:TextView = itemView.findViewById(R.id.contentWarningButton)
    var menuArrow:ImageView = itemView.findViewById(R.id.imageViewMenu)
    var cardView: CardView = itemView.findViewById(R.id.cardView)
    /**
     * Unlike the other ids in this holder, this one resolves through the stegodon R class.
     */
    var layoutStatus:RelativeLayout = itemView.findViewById(com.ixtavel.stegodon.R.id.layout_status)
}
