/*
 * Holds the mutable category list behind the config screen's RecyclerView and applies drag and
 * swipe gestures to it in place. Each row shows a name and a delete icon that hands the category
 * to removeListener without changing the list. Whole-list changes notify a full data change, while
 * moves and removals notify single items. The owner reads list directly to get the current order.
 */
package com.ixtavel.stegodon.presentation.feature.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.presentation.adapter.ItemTouchHelperAdapter

import java.util.Collections

class RecyclerConfigAdapter(private val removeListener: (Category) -> Unit) : RecyclerView.Adapter<RecyclerConfigAdapter.CategoryViewHolder>(),
        ItemTouchHelperAdapter {

    /**
     * The setter runs only when the list is reassigned. addAll and clearData mutate the same
     * instance.
     */
    var list = mutableListOf<Category>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_config, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.bind(list[position], removeListener)
    }

    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class CategoryViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(category: Category, removeListener: (Category) -> Unit) {
            itemView.findViewById<TextView>(R.id.textviewCategory).apply {
                text = category.name
            }
            itemView.findViewById<ImageView>(R.id.action).apply {
                // The listener is reset on every bind and captures this category, so a recycled
                // holder reports its current item.
                setOnClickListener {
                    removeListener(category)
                }
            }
        }
    }

    fun addAll(newList: List<Category>) {
        this.list.clear()
        this.list.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps shift the items in between by one. Moving 1 to 3 on [A,B,C,D] swaps (1,2)
        // and then (2,3), giving [A,C,D,B].
        if (fromPosition < toPosition) {
            for (i in fromPosition..toPosition - 1) {
                Collections.swap(list, i, i + 1)
            }
        } else {
            // Moving 3 to 1 on [A,B,C,D] swaps (3,2) and then (2,1), giving [A,D,B,C].
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(list, i, i - 1)
            }
        }
        // A single move notification covers the shifted neighbours as well.
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Swipe removal changes only the list, without asking; closing the screen saves the list and
     * so deletes the category. removeListener is not called here.
     */
    override fun onItemDismiss(position: Int) {
        // position must be within the list, or removeAt throws.
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Does the same list removal and notification as swipe dismissal, for callers that remove by
     * index.
     */
    fun remove(position: Int) {
        list.removeAt(position)
        notifyItemRemoved(position)
    }
}
