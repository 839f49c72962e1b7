/*
 * Holds the draft text, action icon and card of one draft row. They are looked up once when the
 * holder is built, so each later bind reuses them.
 */
package com.ixtavel.stegodon.viewHolder

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixtavel.stegodon.R

class DraftTootViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val textviewDraft: TextView = itemView.findViewById(R.id.textviewDraft)
    val imageViewAction: ImageView = itemView.findViewById(R.id.action)
    val cardView: CardView = itemView.findViewById(R.id.card_view)
}
