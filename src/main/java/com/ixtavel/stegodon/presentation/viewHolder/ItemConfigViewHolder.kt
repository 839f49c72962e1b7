/*
 * Caches one configuration row's category label and action icon, found once when the holder is
 * created and reused on later binds.
 */
package com.ixtavel.stegodon.presentation.viewHolder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegolophodon.R

class ItemConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
    val textViewCategory: TextView = itemView.findViewById(R.id.textviewCategory)
    val imageViewAction: ImageView = itemView.findViewById(R.id.action)
}
