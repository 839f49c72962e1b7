/*
 * Keeps the tag label and card of one hashtag row, found once in the inflated item view.
 */
package com.ixtavel.stegodon.viewHolder

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.ixtavel.stegodon.R

class HashTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var name: TextView = itemView.findViewById(R.id.textViewHashTag)
    var cardView: CardView = itemView.findViewById(R.id.card_view)
}
