/*
 * Shows statuses in a RecyclerView, one card per status, and turns taps into callbacks or direct
 * actions. The adapter owns a mutable list of statuses, and its methods change that list and then
 * tell the RecyclerView what moved. Each view holder binds one status: a reblog shows the original
 * status with a line naming who reblogged it. Taps on the menu, name, reblog line, content and
 * card go to the listener with an ActionType, while taps on avatar, reply, reblog and favourite
 * start activities or background POST requests themselves. Rows are recycled, so bind sets
 * visibility, text and listeners in both branches of each choice, which keeps an earlier status's
 * state off the row.
 */
package com.ixtavel.stegodon.presentation.feature.status

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.asynctask.PostGenericAsyncTask
import com.ixtavel.stegodon.domain.Emojione
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.presentation.RoundedCornersTransform
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.toot.TootActivity
import com.ixtavel.stegodon.utils.CompatibilityUtils
import com.ixtavel.stegodon.utils.ContentUtils
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference
import java.util.Date

/**
 * The listener receives the status that was bound, which for a reblog is the wrapper and not the
 * original, plus the kind of action. The context is used only to build the Picasso and Preferences
 * instances and is not kept.
 */
class ListStatusRecyclerAdapter(context: Context,
                                private val listener: (Status, ActionType) -> Unit)
    : RecyclerView.Adapter<ListStatusRecyclerAdapter.StatusViewHolder>() {

    private val mPicasso: Picasso = Picasso.with(context)
    private val mPreferences: Preferences = Preferences(context)
    /**
     * Assigning a new list stores that same reference and redraws every row. If the caller later
     * changes that list directly, the RecyclerView is not notified; the other methods change it in
     * place and notify.
     */
    var list: MutableList<Status> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * The id of the status to highlight. It is compared with the displayed status, so for a reblog
     * this is the original's id.
     */
    var mIdMainStatus: String? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): StatusViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_status, viewGroup, false)
        return StatusViewHolder(view)
    }

    override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
        holder.bind(list[position], listener)
    }

    /**
     * Positions at or past the end are ignored. After removing the item, the range change asks the
     * rows from that position onward to rebind, because they have moved up by one.
     */
    fun removeAt(position: Int) {
        if (list.size > position) {
            list.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, list.size)
        }
    }

    fun add(status: Status) {
        list.add(status)
        notifyDataSetChanged()
    }

    fun addAll(newList: List<Status>) {
        list.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Prepends by appending the old items to the caller's newList, which changes that list, and
     * then copying the result back into the same list object. For example, with list [A,B] and
     * newList [X,Y], size is 2 and the list becomes [X,Y,A,B], so rows 0 and 1 are reported as
     * inserted. The size is read first because afterwards it would include the old items.
     */
    fun addAllTop(newList: MutableList<Status>) {
        val size = newList.size
        newList.addAll(list)
        list.clear()
        list.addAll(newList)
        notifyItemRangeInserted(0, size)
    }

    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = list.size

    /**
     * The status id is a String and is parsed here. A value that is not numeric makes toLong throw
     * NumberFormatException.
     */
    override fun getItemId(position: Int) = list[position].id.toLong()

    inner class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(status: Status, listener: (Status, ActionType) -> Unit) {
            // A reblog displays the content of the original status
            val statusToDisplay = status.reblog ?: status
            // The reblog line uses the outer status's account, and tapping it reports that outer
            // status.
            if (status.reblog != null){
                val action = status.account.nameToDisplay + " " + itemView.resources.getString(R.string.retoot)
                itemView.findViewById<TextView>(R.id.textViewAction).text = action
                itemView.findViewById<TextView>(R.id.textViewAction).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.textViewAction).setOnClickListener {
                    listener(status, ActionType.NAVIGATE_TO_PROFIL_REBLOG)
                }
            } else {
                itemView.findViewById<TextView>(R.id.textViewAction).visibility = View.GONE
            }
            // The menu appears only when the displayed author's id equals the logged-in account id
            // stored in Preferences.
            itemView.findViewById<ImageView>(R.id.imageViewMenu).visibility = if(statusToDisplay.account.id == mPreferences.myAccountId) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.imageViewMenu).setOnClickListener {
                // Only option 0 acts. It notifies the listener and then drops the row locally,
                // using adapterPosition as read at tap time rather than at bind time.
                AlertDialog.Builder(ContextThemeWrapper(itemView.context, R.style.AppTheme))
                        .setItems(R.array.arrayStatusOptionMine, { dialog, i ->
                            if (i == 0) {
                                listener(status, ActionType.REMOVE_STATUS)
                                removeAt(adapterPosition)
                            }
                        }).create().show()
            }
            // Shortnames in the display name are turned into Unicode emoji before the name is
            // shown.
            val name = Emojione.shortnameToUnicode(statusToDisplay.account.nameToDisplay, false)
            itemView.findViewById<TextView>(R.id.textViewName).text = name
            itemView.findViewById<TextView>(R.id.textViewName).setOnClickListener {
                listener(status, ActionType.NAVIGATE_TO_PROFIL)
            }
            // A non-empty spoiler hides the content behind a toggle, and each bind starts it
            // folded. The click handler uses the content's current visibility as its only state to
            // decide which way to flip.
            if (statusToDisplay.spoilerText.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.textViewContent).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.contentWarningText).text = statusToDisplay.spoilerText
                itemView.findViewById<LinearLayout>(R.id.contentWarning).visibility = View.VISIBLE
                itemView.findViewById<Button>(R.id.contentWarningButton).text = itemView.resources.getString(R.string.content_warning_unfold)
                itemView.findViewById<Button>(R.id.contentWarningButton).setOnClickListener {
                    if (itemView.findViewById<TextView>(R.id.textViewContent).visibility == View.VISIBLE) {
                        itemView.findViewById<Button>(R.id.contentWarningButton).text = itemView.resources.getString(R.string.content_warning_unfold)
                        itemView.findViewById<TextView>(R.id.textViewContent).visibility = View.GONE
                    } else {
                        itemView.findViewById<Button>(R.id.contentWarningButton).text = itemView.resources.getString(R.string.content_warning_fold)
                        itemView.findViewById<TextView>(R.id.textViewContent).visibility = View.VISIBLE
                    }
                }
            } else {
                itemView.findViewById<TextView>(R.id.textViewContent).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.contentWarning).visibility = View.GONE
            }
            // The text is set in both branches, so it is ready when the warning is unfolded.
            // LinkMovementMethod makes links in the text respond to taps.
            itemView.findViewById<TextView>(R.id.textViewContent).text = ContentUtils.handleContentStatus(statusToDisplay)
            itemView.findViewById<TextView>(R.id.textViewContent).movementMethod = LinkMovementMethod.getInstance()
            // The status matching mIdMainStatus gets the grey background, and the navigation
            // listeners a recycled row had are taken off it.
            if (mIdMainStatus != null && mIdMainStatus == statusToDisplay.id) {
                itemView.findViewById<CardView>(R.id.cardView).setBackgroundColor(CompatibilityUtils.getColor(itemView.resources, R.color.colorGreyLight))
                itemView.findViewById<TextView>(R.id.textViewContent).setOnClickListener(null)
                itemView.findViewById<CardView>(R.id.cardView).setOnClickListener(null)
            } else {
                itemView.findViewById<CardView>(R.id.cardView).setBackgroundColor(CompatibilityUtils.getColor(itemView.resources, R.color.colorWhite))
                itemView.findViewById<TextView>(R.id.textViewContent).setOnClickListener {
                    listener(status, ActionType.NAVIGATE_TO_STATUS)
                }
                itemView.findViewById<CardView>(R.id.cardView).setOnClickListener {
                    listener(status, ActionType.NAVIGATE_TO_STATUS)
                }
            }
            // Elapsed time is measured against now at bind time and is not refreshed afterwards.
            // For example, a status created 90 seconds ago gives a count of 1 minute, shown as "1
            // minute ago".
            val dateString = DateUtils.getRelativeTimeSpanString(statusToDisplay.createdAt.time,
                    Date().time, DateUtils.SECOND_IN_MILLIS).toString()
            itemView.findViewById<TextView>(R.id.textViewTime).text = dateString
            itemView.findViewById<TextView>(R.id.textViewNameInstance).text = statusToDisplay.account.username
            // The avatar is scaled to 75 by 75, cropped to fill and rounded, and the placeholder
            // shows until it loads.
            mPicasso.load(statusToDisplay.account.avatar)
                    .resize(75, 75)
                    .centerCrop()
                    .transform(RoundedCornersTransform())
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(itemView.findViewById<ImageView>(R.id.imageViewAvatar))
            // Unlike the name tap, this skips the listener and opens the profile of the displayed
            // author, which for a reblog is the original author.
            itemView.findViewById<ImageView>(R.id.imageViewAvatar).setOnClickListener {
                val intent = Intent(itemView.context, ProfilActivity::class.java)
                intent.putExtra("id_account", statusToDisplay.account.id)
                itemView.context.startActivity(intent)
            }
            // Hands the preview layout and the sensitive-content view to ContentUtils, which fills
            // them for this status.
            ContentUtils.loadImage(itemView.findViewById(R.id.layoutPreviewImage),
                    statusToDisplay,
                    itemView.findViewById(R.id.contentSensitive),
                    itemView.context)
            // The selected state mirrors whether the status is reblogged. Counts are strings, so
            // only the literal "0" is hidden.
            itemView.findViewById<TextView>(R.id.textViewRetoot).isSelected = statusToDisplay.reblogged
            if (statusToDisplay.reblogsCount == "0") {
                itemView.findViewById<TextView>(R.id.textViewRetoot).text = ""
            } else {
                itemView.findViewById<TextView>(R.id.textViewRetoot).text = statusToDisplay.reblogsCount
            }
            // The selected state picks the endpoint. The view and the status object flip at once,
            // without waiting for the request to finish, and the shown count is not changed.
            itemView.findViewById<TextView>(R.id.textViewRetoot).setOnClickListener {
                if (itemView.findViewById<TextView>(R.id.textViewRetoot).isSelected) {
                    PostGenericAsyncTask(WeakReference(itemView.context), "/api/v1/statuses/" + statusToDisplay.id + "/unreblog").execute()
                    itemView.findViewById<TextView>(R.id.textViewRetoot).isSelected = false
                    statusToDisplay.reblogged = false
                } else {
                    PostGenericAsyncTask(WeakReference(itemView.context), "/api/v1/statuses/" + statusToDisplay.id + "/reblog").execute()
                    itemView.findViewById<TextView>(R.id.textViewRetoot).isSelected = true
                    statusToDisplay.reblogged = true
                }
            }
            itemView.findViewById<TextView>(R.id.textViewFavorite).isSelected = statusToDisplay.favourited
            if (statusToDisplay.favouritesCount == "0") {
                itemView.findViewById<TextView>(R.id.textViewFavorite).text = ""
            } else {
                itemView.findViewById<TextView>(R.id.textViewFavorite).text = statusToDisplay.favouritesCount
            }
            // Same toggle as reblog, against the favourite and unfavourite endpoints.
            itemView.findViewById<TextView>(R.id.textViewFavorite).setOnClickListener {
                if (itemView.findViewById<TextView>(R.id.textViewFavorite).isSelected) {
                    PostGenericAsyncTask(WeakReference(itemView.context), "/api/v1/statuses/" + statusToDisplay.id + "/unfavourite").execute()
                    itemView.findViewById<TextView>(R.id.textViewFavorite).isSelected = false
                    statusToDisplay.favourited = false
                } else {
                    itemView.findViewById<TextView>(R.id.textViewFavorite).isSelected = true
                    PostGenericAsyncTask(WeakReference(itemView.context), "/api/v1/statuses/" + statusToDisplay.id + "/favourite").execute()
                    statusToDisplay.favourited = true
                }
            }
            // Opens the composer replying to the displayed status, with a prefilled mention
            // string. For example, author u1 with mentions u2 and u3 gives "@u1 @u2 @u3 ",
            // including the trailing space. Null or empty mentions leave only the author.
            itemView.findViewById<TextView>(R.id.textViewReply).setOnClickListener {
                val intent = Intent(itemView.context, TootActivity::class.java)
                intent.putExtra("reply_to", statusToDisplay.id)
                var mentionsString = "@" + statusToDisplay.account.username + " "
                if (statusToDisplay.mentions?.isNotEmpty() == true) {
                    for (mention in statusToDisplay.mentions!!) {
                        mentionsString += "@" + mention.username + " "
                    }
                }
                intent.putExtra("user_reply_to", mentionsString)
                itemView.context.startActivity(intent)
            }
        }
    }
}
