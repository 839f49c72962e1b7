/*
 * Lists saved toot drafts as cards that show their text; tapping a card opens CreateTootActivity
 * with that draft. The action icon asks for confirmation and then deletes the draft from the
 * database through DraftTootDataSource before removing its row with removeAt. The list is passed
 * in and shared with the caller, and addAll and clearData change it in place.
 */
package com.ixtavel.stegodon.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.activity.CreateTootActivity
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.DraftTootDataSource
import com.ixtavel.stegodon.entity.DraftToot
import com.ixtavel.stegodon.viewHolder.DraftTootViewHolder

import java.io.Serializable

/**
 * The list passed in is the one shown and changed here, so the caller sees removals and additions
 * too.
 */
class ListDraftRecyclerAdapter(val list: ArrayList<DraftToot>, val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rcv: RecyclerView.ViewHolder
        when (viewType) {


            1 -> {
                val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_draft, viewGroup, false)
                rcv = DraftTootViewHolder(layoutView)

            }

            else -> {
                val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_draft, viewGroup, false)
                rcv = DraftTootViewHolder(layoutView)

            }
        }
        return rcv
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DraftTootViewHolder) {

            // The text, the click listeners and the delete dialog all work on the draft at this
            // holder's current slot.
            val draftToot = list[holder.adapterPosition]
            holder.cardView.setOnClickListener {
                val intent = Intent(mContext, CreateTootActivity::class.java)
                // The draft goes in the intent as a Serializable extra, so the editor gets a copy.
                intent.putExtra(CreateTootActivity.DRAFT_EXTRA, draftToot as Serializable)
                mContext.startActivity(intent)
            }
            holder.textviewDraft.setText(draftToot.text)
            holder.imageViewAction.setOnClickListener {

                val builder: AlertDialog.Builder = AlertDialog.Builder(mContext)
                builder.setMessage(mContext.getString(R.string.confirm_dialog))
                builder.setCancelable(true)
                builder.setPositiveButton(
                        mContext.getString(R.string.yes)
                ) { dialog, id ->
                    val databaseHelper = DatabaseHelper.getHelper(mContext)
                    val draftTootDS = DraftTootDataSource(databaseHelper)
                    draftTootDS.remove(draftToot)
                    // Uses the position given at bind time, which stays correct because removeAt
                    // asks later rows to rebind.
                    removeAt(position)
                    dialog.cancel()
                }

                builder.setNegativeButton(
                        mContext.getString(R.string.no)
                ) { dialog, id -> dialog.cancel() }

                val alert: AlertDialog = builder.create()
                alert.show()
            }
        }
    }

    /**
     * The bounds check skips an index past the end; with 3 drafts, removeAt(3) does nothing.
     */
    public fun removeAt(position: Int) {
        if (list.size>position) {
            list.removeAt(position)
            notifyItemRemoved(position)
            // Rebinds rows from the removed index onward so their delete listeners capture shifted
            // positions; removing index 0 of 3 passes a count of 2.
            notifyItemRangeChanged(position, list.size)
        }
    }

    fun addAll(newList: List<DraftToot>) {
        list.addAll(newList)

        notifyDataSetChanged()
    }

    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size


    /**
     * Every element is a DraftToot, so this gives 1, and any type inflates item_draft anyway.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position] is DraftToot) {
            1

        } else {
            Log.d("TYPE", "pos" + position)

            3
        }
    }
}
