/*
 * Shows a list of notifications as status cards in a RecyclerView, which callers fill or empty
 * through addAll, clearData and removeAt, each of which notifies the adapter. Each row is bound in
 * two passes: the notification type sets a header line naming who acted, then the attached status,
 * if there is one, fills the card with author, content, media, counters and buttons. Buttons
 * either open another activity through intents built on mContext, or send a request through an
 * async task and update the row's Status object and selected state at once, so a rebind shows the
 * new state. The account id stored in Preferences decides whether a row offers the delete menu.
 */
package com.ixtavel.stegodon.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.activity.CreateTootActivity
import com.ixtavel.stegodon.activity.ProfilActivity
import com.ixtavel.stegodon.activity.StatusActivity
import com.ixtavel.stegodon.asynctask.DeleteStatusAsyncTask
import com.ixtavel.stegodon.asynctask.PostGenericAsyncTask
import com.ixtavel.stegodon.entity.Notification
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.utils.ContentUtils
import com.ixtavel.stegodon.utils.Emojione
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Preferences
import com.ixtavel.stegodon.utils.RoundedCornersTransform
import com.ixtavel.stegodon.viewHolder.StatusHolder
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Keeps its notifications in an internal mutable list that only this adapter's own methods change.
 * mContext supplies strings, launches activities and is wrapped weakly for the async tasks.
 */
class ListNotificationRecyclerAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One Picasso instance shared by all rows for avatar loading.
     */
    private val mPicasso: Picasso = Picasso.with(mContext)
    /**
     * Read while binding for myAccountId, which marks statuses written by the signed-in account.
     */
    val mPreferences: Preferences = Preferences(mContext)
    private val list = mutableListOf<Notification>()

    /**
     * Both branches inflate item_status into a StatusHolder, so every view type gets the same card
     * layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        return when (itemType) {
            1 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_status, viewGroup, false)
                StatusHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_status, viewGroup, false)
                StatusHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StatusHolder) {
            // The notification is looked up by the holder's current adapter position.
            val notification = list[holder.adapterPosition]
            // Stays empty for MENTION, whose header line is hidden rather than filled.
            var textNotif = ""
            if (notification.type != null) {
                // The type is matched by its name string. Each known non-mention type shows the
                // header with an icon and the text "display name + action", for example a display
                // name followed by the retoot string.
                if (notification.type.name == "MENTION") {
                    holder.action.visibility = View.GONE
                } else if (notification.type.name == "REBLOG") {
                    holder.action.visibility = View.VISIBLE
                    textNotif = notification.account.nameToDisplay + " " + mContext.getString(R.string.retoot)
                    holder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.retoot_accent, 0, 0, 0)
                } else if (notification.type.name == "FAVOURITE") {
                    holder.action.visibility = View.VISIBLE
                    holder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_accent, 0, 0, 0)
                    textNotif = notification.account.nameToDisplay + " " + mContext.getString(R.string.favourited)
                } else if (notification.type.name == "FOLLOW") {
                    holder.action.visibility = View.VISIBLE
                    holder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_plus, 0, 0, 0)
                    textNotif = notification.account.nameToDisplay + " " + mContext.getString(R.string.followed)
                    // A follow carries no post, so the card body is hidden; the status block below
                    // shows it again when a status is present.
                    holder.layoutStatus.visibility = View.GONE
                }
                // Emoji shortnames in the display name are converted to Unicode before display.
                holder.action.text = Emojione.shortnameToUnicode(textNotif, false)
                // Tapping the header opens the profile of the account that triggered the
                // notification, which is not always the status author.
                holder.action.setOnClickListener {
                    val intentProfil = Intent(mContext, ProfilActivity::class.java)
                    intentProfil.putExtra(ProfilActivity.ID_ACCOUNT, notification.account.id)
                    mContext.startActivity(intentProfil)
                }

            }


            // Everything below fills the card from the notification's status and is skipped for
            // notifications that have none.
            if (notification.status != null) {
                holder.layoutStatus.visibility = View.VISIBLE
                val status = notification.status
                // Only statuses written by the signed-in account get the options arrow, because
                // its menu offers deletion.
                if (status.account.id == mPreferences.myAccountId) {
                    holder.menuArrow.visibility = View.VISIBLE
                    holder.menuArrow.setOnClickListener { v ->
                        val builder = AlertDialog.Builder(ContextThemeWrapper(mContext, R.style.AppTheme))
                        builder.setItems(R.array.arrayStatusOptionMine) { dialog, index ->
                            when (index) {
                                0 -> {
                                    // Index 0 of arrayStatusOptionMine deletes: the request goes
                                    // to SEND_TOOT plus the status id, and the row is dropped from
                                    // the list right away without waiting for the server.
                                    val deleteStatusAsyncTask = DeleteStatusAsyncTask(WeakReference<Context>(mContext), MastodonAPI.SEND_TOOT + status.id)
                                    deleteStatusAsyncTask.execute()
                                    removeAt(position)
                                }
                            }
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                } else {
                    holder.menuArrow.visibility = View.GONE
                }
                // Time from creation to now at one-second resolution, so a status 45 seconds old
                // shows a count of seconds rather than a minute-level label.
                val displayDate = DateUtils.getRelativeTimeSpanString(status.createdAt.time,
                        Date().time, DateUtils.SECOND_IN_MILLIS).toString()
                val name = Emojione.shortnameToUnicode(status.account.nameToDisplay, false)
                holder.name.text = name
                holder.name.visibility = View.VISIBLE
                holder.name.setOnClickListener { view ->
                    val profileIntent = Intent(mContext, ProfilActivity::class.java)
                    profileIntent.putExtra(ProfilActivity.ID_ACCOUNT, status.account.id)
                    mContext.startActivity(profileIntent)
                }
                // An empty spoilerText shows the content directly. Otherwise the content starts
                // hidden behind the warning text, and the button toggles it while swapping the
                // fold and unfold labels.
                if (status.spoilerText.isEmpty()) {
                    holder.content.visibility = View.VISIBLE
                    holder.contentWarning.visibility = View.GONE
                } else {
                    holder.content.visibility = View.GONE
                    holder.contentWarningButton.text = mContext.getString(R.string.content_warning_unfold)
                    holder.contentWarningText.text = status.spoilerText
                    holder.contentWarning.visibility = View.VISIBLE
                    holder.contentWarningButton.setOnClickListener { view ->
                        if (holder.content.visibility == View.VISIBLE) {
                            holder.contentWarningButton.text = mContext.getString(R.string.content_warning_unfold)
                            holder.content.visibility = View.GONE
                        } else {
                            holder.contentWarningButton.text = mContext.getString(R.string.content_warning_fold)
                            holder.content.visibility = View.VISIBLE
                        }
                    }
                }
                // ContentUtils builds the displayed text, and LinkMovementMethod makes the links
                // inside it clickable.
                val content = ContentUtils.handleContentStatus(status)
                holder.content.text = content
                holder.content.movementMethod = LinkMovementMethod.getInstance()

                // Both the text and the whole card open StatusActivity with the full Status passed
                // as Serializable.
                holder.content.setOnClickListener { view ->
                    val intentStatus = Intent(mContext, StatusActivity::class.java)
                    intentStatus.putExtra(StatusActivity.ID_STATUS, status as Serializable)
                    mContext.startActivity(intentStatus)
                    Log.d("Status ID", status.id)
                }
                holder.cardView.setOnClickListener { view ->
                    val intentStatus = Intent(mContext, StatusActivity::class.java)
                    intentStatus.putExtra(StatusActivity.ID_STATUS, status as Serializable)
                    mContext.startActivity(intentStatus)
                    Log.d("Status ID", status.id)
                }
                holder.time.text = displayDate
                holder.nameInstance.text = status.account.username
                // The avatar is scaled to 75 by 75, center-cropped and given rounded corners, with
                // a placeholder shown until it loads.
                mPicasso.load(status.account.avatar).resize(75, 75)
                        .centerCrop().transform(RoundedCornersTransform())
                        .placeholder(R.drawable.avatar_placeholder).into(holder.avatar)
                holder.avatar.setOnClickListener { view ->
                    val profileIntent = Intent(mContext, ProfilActivity::class.java)
                    profileIntent.putExtra(ProfilActivity.ID_ACCOUNT, status.account.id)
                    mContext.startActivity(profileIntent)
                }
                // Media previews and the sensitive-content cover are set up by ContentUtils.
                ContentUtils.loadImage(holder.layoutPreviewImage, status, holder.sensitiveContent, mContext)
                holder.retoot.isSelected = status.reblogged

                // Counts arrive as strings, and "0" shows no number: a reblogsCount of "0" leaves
                // only the icon, while "3" shows 3.
                if (status.reblogsCount == "0") {
                    holder.retoot.text = ""
                } else {
                    holder.retoot.text = status.reblogsCount
                }
                // The selected state chooses UNREBLOG or REBLOG. The button and status.reblogged
                // then flip immediately, so a rebind of the same Status shows the new state even
                // before the request finishes. The count text stays as it was.
                holder.retoot.setOnClickListener {
                    if (holder.retoot.isSelected) {
                        val genericAsyncTask = PostGenericAsyncTask(
                                WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.UNREBLOG
                        )
                        genericAsyncTask.execute()
                        holder.retoot.isSelected = false
                        status.reblogged = false
                    } else {
                        val genericAsyncTask = PostGenericAsyncTask(
                                WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.REBLOG
                        )
                        genericAsyncTask.execute()
                        holder.retoot.isSelected = true
                        status.reblogged = true
                    }
                }

                holder.favorite.isSelected = status.favourited

                if (status.favouritesCount == "0") {
                    holder.favorite.text = ""
                } else {
                    holder.favorite.text = status.favouritesCount
                }

                // Same toggle pattern as retoot, using UNFAVORITE or FAVORITE and the favourited
                // flag.
                holder.favorite.setOnClickListener {
                    if (holder.favorite.isSelected) {
                        val genericAsyncTask = PostGenericAsyncTask(
                                WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.UNFAVORITE
                        )
                        genericAsyncTask.execute()
                        holder.favorite.isSelected = false
                        status.favourited = false
                    } else {
                        holder.favorite.isSelected = true
                        val genericAsyncTask = PostGenericAsyncTask(
                                WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.FAVORITE
                        )
                        genericAsyncTask.execute()
                        status.favourited = true
                    }
                }
                // Starts a reply that carries the status id and a mention prefix: the author
                // first, then each mentioned account, each followed by a space. An author user1
                // with mentions user2 and user3 gives "@user1 @user2 @user3 ".
                holder.reply.setOnClickListener {
                    val intent = Intent(mContext, CreateTootActivity::class.java)
                    intent.putExtra(CreateTootActivity.REPLY_TO, status.id)
                    var mentionsString = "@" + status.account.username + " "
                    // A null or empty mentions list leaves only the author mention.
                    if (status.mentions != null && status.mentions.size != 0) {
                        for (mention in status.mentions) {
                            mentionsString = mentionsString + "@" + mention.username + " "
                        }
                    }
                    intent.putExtra(CreateTootActivity.REPLY_TO_USER, mentionsString)
                    mContext.startActivity(intent)
                }
            }
        }
    }


    /**
     * Positions at or past the end are ignored. After a removal, the rows from position onward are
     * rebound so their click handlers pick up their new indexes.
     */
    fun removeAt(position: Int) {
        if (list.size > position) {
            list.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, list.size)
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same page twice shows its
     * notifications twice; notifyDataSetChanged then rebinds every row.
     */
    fun addAll(newList: List<Notification>) {
        list.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Empties the list and rebinds, leaving the RecyclerView with zero rows.
     */
    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returns 1 on both paths, so every row shares a single view type.
     */
    override fun getItemViewType(position: Int): Int {
        if (list[position] is Notification) {
            return 1
        }
        Log.d("TYPE", "pos$position")
        return 1
    }
}
