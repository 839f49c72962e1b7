/*
 * Holds the hashtag text and its card for one list row, looked up once so that each bind can reuse
 * them.
 */
package com.ixtavel.stegodon.presentation.viewHolder

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R

class HashTagHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    var name: TextView = itemView.findViewById(R.id.textViewHashTag)
    var cardView: CardView = itemView.findViewById(R.id.card_view)
}
