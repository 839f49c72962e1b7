/*
 * Shows a list of accounts as cards with display name, username and rounded avatar, and opens
 * ProfilActivity for the account when a card is tapped. Callers fill the public list through
 * addAll and empty it with clearData, and each of these redraws the whole list. When the adapter
 * is built with the block-button flag, each row also gets a button. That button starts a
 * GetUserRelationshipAsyncTask against the account's ACCOUNT_UNBLOCK path and removes the row at
 * once. The task reports back only through a toast, and only when no relationship comes back.
 */
package com.ixtavel.stegodon.adapter

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.activity.ProfilActivity
import com.ixtavel.stegodon.entity.Account
import com.ixtavel.stegodon.entity.Relationship
import com.ixtavel.stegodon.utils.Emojione
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.ixtavel.stegodon.utils.RoundedCornersTransform
import com.ixtavel.stegodon.viewHolder.AccountHolder
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

/**
 * mShowBlockButton decides whether onBindViewHolder shows and wires the action button on every
 * row.
 */
class ListAccountRecyclerAdapter(private val mContext: Context, private val mShowBlockButton: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mPicasso: Picasso = Picasso.with(mContext)
    /**
     * Backing data read by position in onBindViewHolder and getItemViewType; code that changes it
     * directly must also call a notify method.
     */
    val list: MutableList<Account> = ArrayList()

    /**
     * Runs one relationship request off the main thread; mRelativeUrl is appended to the stored
     * base URL and decides between GET and POST.
     */
    inner class GetUserRelationshipAsyncTask(private val mContext: Context, private val mRelativeUrl: String) : AsyncTask<String, Void, Relationship>() {

        // Returns null when the call or its parsing yields nothing, which onPostExecute turns into
        // a failure toast.
        override fun doInBackground(vararg urls: String): Relationship? {
            var relationships: List<Relationship> = ArrayList()
            var relationship: Relationship? = null

            val preferences = Preferences(mContext)
            // Relationship lookups are GETs that return a JSON array, so only the first parsed
            // entry is kept further down.
            if (mRelativeUrl.contains(MastodonAPI.ACCOUNT_RELATIONSHIPS)) {
                val responseAPI = Networking.getWebServiceCall(preferences.baseUrl + mRelativeUrl, preferences.accessToken)

                if (responseAPI != null && responseAPI.json != null) {
                    relationships = GlobalParser.relationshipsParseJSON(responseAPI.json!!)
                }
            } else {

                // Any other path is treated as an action: a POST with an empty JSON body whose
                // response parses to a single relationship.
                val result = Networking.postWebServiceCall(preferences.baseUrl + mRelativeUrl, JsonObject(), preferences.accessToken)
                if (result != null)
                    relationship = GlobalParser.relationshipParseJSON(result)
            }
            // Only reached with a non-empty list on the GET branch, since the POST branch never
            // fills relationships.
            if (!relationships.isEmpty()) {
                relationship = relationships[0]
            }

            return relationship
        }

        // A non-null result is not used, so success leaves the UI as it already is.
        override fun onPostExecute(result: Relationship?) {

            if (result == null) {
                Toast.makeText(mContext, mContext.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }


        }


    }
    /**
     * Every view type gets the same item_account layout and AccountHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rcv: RecyclerView.ViewHolder
            when (viewType) {


                1 -> {
                    val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_account, viewGroup, false)
                    rcv = AccountHolder(layoutView)

                }

                else -> {
                    val layoutView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_account, viewGroup, false)
                    rcv = AccountHolder(layoutView)

                }
            }
        return rcv
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is AccountHolder) {
                // Reads by adapterPosition rather than the position argument, so the bound account
                // matches the holder's current slot.
                val account = list[holder.adapterPosition]

                // Rows without a display name hide the name view rather than showing an empty
                // line; shortcodes are turned into emoji first.
                if (account.displayName != null && account.displayName.isNotEmpty()) {
                    val name = Emojione.shortnameToUnicode(account.displayName, false)
                    holder.name.text = name
                    holder.name.visibility = View.VISIBLE
                } else {
                    holder.name.visibility = View.GONE
                }

                holder.nameInstance.text = account.username
                // The avatar is cut to a 75 by 75 centre crop with rounded corners, and the
                // placeholder shows until it loads.
                mPicasso.load(account.avatar)
                        .resize(75, 75)
                        .centerCrop()
                        .transform(RoundedCornersTransform())
                        .placeholder(R.drawable.avatar_placeholder)
                        .into(holder.avatar)
                holder.cardView.setOnClickListener {
                    val intent = Intent(mContext, ProfilActivity::class.java)
                    intent.putExtra(ProfilActivity.ID_ACCOUNT, account.id)
                    mContext.startActivity(intent)
                }

                // The button is only made visible here and never hidden, so a recycled holder
                // keeps its earlier visibility.
                if (mShowBlockButton) {
                    holder.actionBlock.visibility = View.VISIBLE
                    holder.actionBlock.setOnClickListener {
                        // A second tap before the removal finishes finds no position and does nothing.
                        if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        // The row is removed right after the task starts, without waiting for the
                        // reply; a failed request only shows the toast and the row stays gone.
                        val getGenericAsyncTaskBlock = GetUserRelationshipAsyncTask(mContext, MastodonAPI.ACCOUNT_GET + account.id + MastodonAPI.ACCOUNT_UNBLOCK)
                        getGenericAsyncTaskBlock.execute()
                        // The position is read before notifyItemRemoved runs, so the list removal
                        // and the notification use the same index.
                        list.removeAt(holder.adapterPosition)
                        notifyItemRemoved(holder.adapterPosition)
                    }
                }
            }
    }

    /**
     * New accounts go after the existing ones; the full refresh redraws every row, not just the
     * new ones.
     */
    fun addAll(newList: List<Account>) {
        list.addAll(newList)
        notifyDataSetChanged()
    }
    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size


    /**
     * Every element is an Account, so this gives 1, and onCreateViewHolder builds the same holder
     * whatever the type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position] is Account) {
            1

        } else {
            Log.d("TYPE","pos"+position)

            3
        }
    }



}
