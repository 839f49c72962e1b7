/*
 * Caches the views of one status row: author, text, time, the reply, retoot and favorite counters,
 * preview images and the content-warning parts. An adapter binding a status reads these fields
 * instead of searching the view tree each time.
 */
package com.ixtavel.stegodon.viewHolder

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixtavel.stegodon.R

/**
 * Each id must exist in the inflated layout with the declared view type. A missing id makes
 * findViewById return null, and the non-null field then makes construction throw.
 */
class StatusHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var name: TextView = itemView.findViewById(R.id.textViewName)
    var content: TextView = itemView.findViewById(R.id.textViewContent)
    var action: TextView = itemView.findViewById(R.id.textViewAction)
    var time: TextView = itemView.findViewById(R.id.textViewTime)
    var nameInstance: TextView = itemView.findViewById(R.id.textViewNameInstance)
    var avatar: ImageView = itemView.findViewById(R.id.imageViewAvatar)
    var reply: TextView = itemView.findViewById(R.id.textViewReply)
    var retoot: TextView = itemView.findViewById(R.id.textViewRetoot)
    var favorite: TextView = itemView.findViewById(R.id.textViewFavorite)
    var layoutPreviewImage: LinearLayout = itemView.findViewById(R.id.layoutPreviewImage)
    var sensitiveContent: TextView = itemView.findViewById(R.id.content_sensitive)
    /**
     * The warning group, its text and its button are separate fields, so each can be shown or
     * changed on its own.
     */
    var contentWarning: LinearLayout = itemView.findViewById(R.id.contentWarning)
    var contentWarningText: TextView = itemView.findViewById(R.id.contentWarningText)
    var contentWarningButton: TextView = itemView.findViewById(R.id.contentWarningButton)
    var menuArrow: ImageView = itemView.findViewById(R.id.imageViewMenu)
    var cardView: CardView = itemView.findViewById(R.id.card_view)
    var layoutStatus: RelativeLayout = itemView.findViewById(R.id.layout_status)
}
