/*
 * Shows a list of hashtag strings as cards, and tapping one opens HashTagActivity for that tag.
 * The passed-in list is the data itself. addAll and clearData change it and refresh every row.
 */
package com.ixtavel.stegodon.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.activity.HashTagActivity
import com.ixtavel.stegodon.viewHolder.HashTagHolder

/**
 * The list is shared with the caller, and addAll and clearData change it in place.
 */
class ListHashTagRecyclerAdapter(val list: ArrayList<String>, private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both branches inflate item_hashtag into a HashTagHolder, so the view type never changes the
     * row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {


                1 -> {
                    val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_hashtag, viewGroup, false)
                    HashTagHolder(layoutView)

                }

                else -> {
                    val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_hashtag, viewGroup, false)
                    HashTagHolder(layoutView)

                }
            }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HashTagHolder) {
            // The tag is shown as stored and passed the same way in the STRING_HASHTAG extra.
            val hashtag = list[holder.adapterPosition]
            holder.name.text = hashtag
            holder.cardView.setOnClickListener {
                val hashTagActivity = Intent(mContext, HashTagActivity::class.java)
                hashTagActivity.putExtra(HashTagActivity.STRING_HASHTAG, hashtag)
                mContext.startActivity(hashTagActivity)
            }
        }
    }

    fun addAll(newList: List<String>) {
        list.addAll(newList)
        notifyDataSetChanged()
    }

    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size


    override fun getItemViewType(position: Int): Int {
        // Every element is a String, so the type is always 1.
        return if (list[position] is String) {
            1

        } else {
            Log.d("TYPE", "pos" + position)

            3
        }
    }


}
