/*
 * Shows each draft's text in a row and reports taps to the listener: a row tap as NAVIGATE, and a
 * tap on the action view as REMOVE after recording the row's position. The caller then calls
 * remove, which animates at that recorded position. addAll, clearData and remove change list in
 * place, so any list assigned must be mutable.
 */
package com.ixtavel.stegodon.presentation.feature.draft

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.DraftToot

/**
 * Purpose: draft toots list item adapter
 */
class ListDraftRecyclerAdapter(private val listener: (DraftToot, ActionType) -> Unit) : RecyclerView.Adapter<ListDraftRecyclerAdapter.DraftTootViewHolder>() {

    /**
     * Set by a REMOVE tap. For example, tapping the third row's action stores 2, which remove then
     * notifies.
     */
    var selectedItemPosition = 0

    var list: List<DraftToot> = ArrayList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DraftTootViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_draft, parent, false))

    override fun getItemCount() = list.size

    /**
     * Add new list to main list
     * @param newList required list that you want to add to current list
     */
    fun addAll(newList: List<DraftToot>) {
        (this.list as MutableList).addAll(newList)
        notifyDataSetChanged()
    }

    fun clearData() {
        (this.list as MutableList).clear()
        notifyDataSetChanged()
    }

    /**
     * Method that removes an item entry at the selected position with animation
     */
    fun remove(draftToot: DraftToot) {
        (list as MutableList).remove(draftToot)
        // The draft is removed by equality, but the animation uses selectedItemPosition, so both
        // must refer to the same row.
        notifyItemRemoved(selectedItemPosition)
        // Rebinds the rows from that position onward. With 5 items and index 1 removed, the range
        // starts at 1 with a count of 4.
        notifyItemRangeChanged(selectedItemPosition, list.size)
    }

    override fun onBindViewHolder(holder: DraftTootViewHolder, position: Int) {
        val draftToot = list[position]
        holder.bind(draftToot, listener)
    }

    inner class DraftTootViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(draftToot: DraftToot, listener: (DraftToot, ActionType) -> Unit) {
            val textviewDraft = itemView.findViewById<TextView>(R.id.textviewDraft)
            textviewDraft.text = draftToot.text
            // Listeners are reset on every bind so that a recycled holder does not keep a previous
            // draft.
            itemView.setOnClickListener {
                listener(draftToot, ActionType.NAVIGATE)
            }
            itemView.findViewById<ImageView>(R.id.action).setOnClickListener {
                // adapterPosition is read at tap time, so it reflects any moves made after
                // binding.
                selectedItemPosition = adapterPosition
                listener(draftToot, ActionType.REMOVE)
            }
        }

    }

}
