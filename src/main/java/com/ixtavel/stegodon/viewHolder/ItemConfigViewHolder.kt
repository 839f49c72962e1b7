/*
 * Holds the category label and action icon of one configuration row; both are found in the item
 * view when the holder is created.
 */
package com.ixtavel.stegodon.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixtavel.stegodon.R

class ItemConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val textViewCategory: TextView = itemView.findViewById(R.id.textviewCategory)
    val imageViewAction: ImageView = itemView.findViewById(R.id.action)
}
