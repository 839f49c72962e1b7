/*
 * Caches one account row's views once, at construction, so an adapter can refill them on every
 * bind without searching the layout again.
 */
package com.ixtavel.stegodon.presentation.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R

class AccountHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
    var cardView: CardView = itemView.findViewById(R.id.card_view)
    /**
     * These ids resolve through a second generated R class, and a view missing from the layout
     * makes this non-null assignment throw.
     */
    var name: TextView = itemView.findViewById(com.ixtavel.stegolophodon.R.id.textViewName)
    var nameInstance: TextView = itemView.findViewById(com.ixtavel.stegolophodon.R.id.textViewNameInstance)
    var avatar:ImageView = itemView.findViewById(com.ixtavel.stegolophodon.R.id.imageViewAvatar)
    var actionBlock:ImageView = itemView.findViewById(R.id.ImageViewBlockAction)
}
