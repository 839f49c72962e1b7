/*
 * Caches the views of one account row, so an adapter can fill in the name, instance, avatar and
 * block icon without searching the view tree on each bind.
 */
package com.ixtavel.stegodon.viewHolder

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixtavel.stegodon.R

/**
 * Each lookup runs once, when the holder is created.
 */
class AccountHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var cardView: CardView = itemView.findViewById(R.id.card_view)
    var name: TextView = itemView.findViewById(R.id.textViewName)
    var nameInstance: TextView = itemView.findViewById(R.id.textViewNameInstance)
    var avatar: ImageView = itemView.findViewById(R.id.imageViewAvatar)
    var actionBlock: ImageView = itemView.findViewById(R.id.ImageViewBlockAction)
}
