/*
 * Shows a list of accounts as cards with display name, username and a rounded avatar; tapping a
 * card opens the profile screen for that account id. Callers fill the list through addAll and
 * clearData, and each of them rebinds every row. When the block button is enabled, tapping it
 * starts an unblock request on a background AsyncTask and removes the row at once, without waiting
 * for the reply. The task only reports back with a toast when the request yields no relationship.
 */
package com.ixtavel.stegodon.presentation.adapter

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.Emojione
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.Relationship
import com.ixtavel.stegodon.presentation.RoundedCornersTransform
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.viewHolder.AccountHolder
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

/**
 * mShowBlockButton decides, for every row, whether the unblock button is shown and given a click
 * listener.
 */
class ListAccountRecyclerAdapter(private val mContext: Context, private val mShowBlockButton: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mPicasso: Picasso = Picasso.with(mContext)
    /**
     * Binding and counting read this list by position, so any direct change to it needs a matching
     * notify call.
     */
    val list: MutableList<Account> = ArrayList()

    /**
     * Every view type inflates the same item_account layout into an AccountHolder, so the type
     * returned by getItemViewType does not change the look.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        val vh: RecyclerView.ViewHolder
        when (itemType) {
            1 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_account, viewGroup, false)
                vh = AccountHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_account, viewGroup, false)
                vh = AccountHolder(view)

            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_account, viewGroup, false)
                vh = AccountHolder(view)
            }
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AccountHolder -> {
                val account = list[position]

                // A null or empty display name hides the name view, so a recycled row keeps no
                // stale text; otherwise the name passes through Emojione.shortnameToUnicode before
                // it is shown.
                if (!account.displayName.isNullOrEmpty()) {
                    val s = Emojione.shortnameToUnicode(account.displayName, false)
                    holder.name.text = s
                    holder.name.visibility = View.VISIBLE
                } else {
                    holder.name.visibility = View.GONE
                }

                holder.nameInstance.text = account.username

                // The avatar is fetched at 75 by 75 pixels, center-cropped and rounded, with a
                // placeholder shown until it loads.
                mPicasso.load(account.avatar)
                        .resize(75, 75)
                        .centerCrop()
                        .transform(RoundedCornersTransform())
                        .placeholder(R.drawable.avatar_placeholder)
                        .into(holder.avatar)


                // The listener captures this row's account, so the profile opened is the one bound
                // here, passed as the id_account extra.
                holder.cardView.setOnClickListener {
                    val intent = Intent(mContext, ProfilActivity::class.java)
                    intent.putExtra("id_account", account.id)
                    mContext.startActivity(intent)
                }
                // When the flag is off, the button's visibility is left as the layout defines it.
                if (mShowBlockButton) {
                    holder.actionBlock.visibility = View.VISIBLE
                    holder.actionBlock.setOnClickListener {
                        // A row already being removed has no position; a second tap on it does nothing.
                        val removed = holder.getAdapterPosition()
                        if (removed == RecyclerView.NO_POSITION) return@setOnClickListener
                        // This path does not contain "relationships", so the task takes its POST
                        // branch.
                        GetUserRelationshipAsyncTask(mContext, "/api/v1/accounts/" + account.id + "/unblock").execute()
                        // Removes by the holder's current position rather than the bound position,
                        // because earlier removals shift rows without rebinding them.
                        list.removeAt(removed)
                        notifyItemRemoved(removed)
                    }
                }

            }
        }

    }

    /**
     * Appends rather than replaces; call clearData first to replace the contents.
     */
    fun addAll(newList: List<Account>) {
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
     * Returns 1 for every entry in this list.
     */
    override fun getItemViewType(position: Int): Int {
        val t: Int

        if (list[position] is Account) {
            t = 1
        } else {
            Log.d("TYPE", "pos" + position)
            t = 3
        }


        return t

    }

    /**
     * Runs one request against the saved base URL and access token; the relative path chooses the
     * branch taken in doInBackground.
     */
    inner class GetUserRelationshipAsyncTask(private val mContext: Context, private val mRelativeUrl: String) : AsyncTask<String, Void, Relationship>() {

        /**
         * A path containing "relationships" is fetched by GET, and the first parsed relationship
         * is returned. Any other path is POSTed with an empty JSON object and parsed as one
         * relationship. The result is null when the GET response is null, when the parsed list is
         * empty, or when the POST branch yields no relationship.
         */
        override fun doInBackground(vararg urls: String): Relationship? {
            var result: MutableList<Relationship> = mutableListOf()
            var r: Relationship? = null
            val preferences = Preferences(mContext)

            if (mRelativeUrl.contains("relationships")) {
                val response = Networking.getWebServiceCall(preferences.baseUrl + mRelativeUrl, preferences.accessToken)
                if (response != null) {
                    val json = response.json!!
                    result = GlobalParser.relationshipsParseJSON(json)
                }
            } else {
                val responseJson = Networking.postWebServiceCall(preferences.baseUrl + mRelativeUrl, JsonObject(), preferences.accessToken)
                r = GlobalParser.relationshipParseJSON(responseJson)
            }
            // Only the GET branch fills result, so for a POST this list is empty and r is
            // returned.
            if (result.isNotEmpty()) {
                return result[0]
            }
            return r
        }

        /**
         * Success is silent; only a null result, meaning no relationship came back, shows the
         * failure toast.
         */
        override fun onPostExecute(result: Relationship?) {
            if (result == null) {
                Toast.makeText(mContext, mContext.getString(R.string.failed_action), Toast.LENGTH_LONG).show()

            }
        }
    }
}
