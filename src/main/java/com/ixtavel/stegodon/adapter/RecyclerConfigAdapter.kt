/*
 * Backs a reorderable RecyclerView list of Category rows held in memory, where each row shows the
 * category name and a delete icon that asks for confirmation before removing the category from the
 * database and from the list. The list is filled through clearData and addAll, reordered and
 * trimmed through the ItemTouchHelperAdapter callbacks, and read back with getList. Every change
 * is reported with the matching notify call so the RecyclerView's positions stay in step with
 * mItems.
 */
package com.ixtavel.stegodon.adapter

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.ListHomeDataSource
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.viewHolder.ItemConfigViewHolder
import java.util.ArrayList
import java.util.Collections

class RecyclerConfigAdapter(private val mContext: Context) : RecyclerView.Adapter<ItemConfigViewHolder>(), ItemTouchHelperAdapter {

    private val mItems = ArrayList<Category>()

    /**
     * Returns the live backing list rather than a copy, so later moves and removals show through
     * the returned reference.
     */
    fun getList(): List<Category> {
        return mItems
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemConfigViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_config, parent, false)
        return ItemConfigViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemConfigViewHolder, position: Int) {
        val item = mItems[position]
        holder.textViewCategory.text = item.name

        // The listener captures the bound item rather than the position, since rows may move or be
        // removed before the dialog is confirmed.
        holder.imageViewAction.setOnClickListener {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage(mContext.getString(R.string.confirm_dialog))
            builder.setCancelable(true)
            builder.setPositiveButton(mContext.getString(R.string.yes),
                    { dialog, _ ->
                        if (mItems.contains(item)) {
                            val dbHelper : DatabaseHelper = DatabaseHelper.getHelper(mContext)
                            val listHomeDataSource  = ListHomeDataSource(dbHelper)
                            // The database row is deleted before the list entry, so the row and
                            // the list change together on confirm. The entry is looked up now,
                            // as earlier removals may have moved it since binding.
                            listHomeDataSource.remove(item)
                            remove(mItems.indexOf(item))
                            dialog.cancel()
                        }
                    })
            builder.setNegativeButton(mContext.getString(R.string.no)) { dialog, _ ->
                dialog.cancel()
            }
            val alert = builder.create()
            alert.show()
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }


    fun clearData() {
        mItems.clear()
        notifyDataSetChanged()
    }

    fun addAll(newList: List<Category>) {
        mItems.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Adjacent swaps shift the item one slot at a time: moving from 1 to 3 swaps (1,2) then
        // (2,3), leaving the item at 3 and the old items 2 and 3 one place earlier.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(mItems, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(mItems, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onItemDismiss(position: Int) {
        // Removes the entry only from the in-memory list and does not touch the database.
        mItems.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Expects a valid index; the delete dialog guards this with its contains check before looking
     * the item up.
     */
    fun remove(position: Int) {
        mItems.removeAt(position)
        notifyItemRemoved(position)
    }
}
