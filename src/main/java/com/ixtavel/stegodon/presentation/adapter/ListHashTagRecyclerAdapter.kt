/*
 * Shows hashtags as cards; tapping one opens the hashtag screen with that tag's name. The list
 * passed to the constructor is used as is, so addAll and clearData change the caller's list and
 * then rebind every row.
 */
package com.ixtavel.stegodon.presentation.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.HashTag
import com.ixtavel.stegodon.presentation.feature.hashtag.HashTagActivity
import com.ixtavel.stegodon.presentation.viewHolder.HashTagHolder

class ListHashTagRecyclerAdapter(val list: ArrayList<HashTag>, private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Each view type inflates item_hashtag into a HashTagHolder, so the type has no effect on the
     * layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        when (itemType) {
            1 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_hashtag, viewGroup, false)

                return HashTagHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_hashtag, viewGroup, false)

                return HashTagHolder(view)

            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_hashtag, viewGroup, false)
                return HashTagHolder(view)
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HashTagHolder -> {

                // Looks the tag up by the holder's adapter position rather than by the position
                // argument.
                val hashtag = list[holder.getAdapterPosition()]
                holder.name.text = hashtag.name

                holder.cardView.setOnClickListener {
                    val intent = Intent(mContext, HashTagActivity::class.java)
                    // The tag's name is sent as the hashtag extra.
                    intent.putExtra("hashtag", hashtag.name)
                    mContext.startActivity(intent)

                }
            }
        }

    }

    /**
     * Appends to the existing tags; call clearData first to replace them.
     */
    fun addAll(newList: List<HashTag>) {
        list.addAll(newList)
        notifyDataSetChanged()
    }


    fun clearData() {
        list.clear()  // clear list
        notifyDataSetChanged() // let your adapter know about the changes and reload view.
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returns 1 for every tag.
     */
    override fun getItemViewType(position: Int): Int {
        val t: Int

        if (list[position] is HashTag) {
            t = 1
        } else {
            Log.d("TYPE", "pos" + position)
            t = 3
        }


        return t

    }

}
