/*
 * Shows a feed of notifications as cards in a RecyclerView, where each row can carry an action
 * line naming who reblogged, favourited or followed, plus the related status. Callers fill the
 * adapter's notification list through addAll and clearData, and onBindViewHolder reads from that
 * list by position. Bind sets up every view of a recycled StatusHolder and attaches click
 * listeners that capture the notification, the status and the bind position. Those listeners open
 * profile, status and reply screens, or fire async API tasks and update the view and the Status
 * object in place without waiting for a reply. Deleting one's own status removes its row through
 * removeAt.
 */
package com.ixtavel.stegodon.presentation.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.asynctask.DeleteStatusAsyncTask
import com.ixtavel.stegodon.data.asynctask.PostGenericAsyncTask
import com.ixtavel.stegodon.domain.Emojione
import com.ixtavel.stegodon.domain.entity.Notification
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.presentation.RoundedCornersTransform
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import com.ixtavel.stegodon.presentation.feature.status.StatusActivity
import com.ixtavel.stegodon.presentation.feature.toot.TootActivity
import com.ixtavel.stegodon.presentation.viewHolder.StatusHolder
import com.ixtavel.stegodon.utils.ContentUtils
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference
import java.util.Date

class ListNotificationRecyclerAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mPicasso: Picasso
    val mPreferences: Preferences
    private val list: MutableList<Notification>

    /**
     * Both branches inflate item_status into a StatusHolder, so every row gets the same holder
     * whatever view type is passed.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        return if (itemType != ITEM) { //NOT ITEM
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_status, viewGroup, false)
            StatusHolder(view)
        } else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_status, viewGroup, false)
            StatusHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StatusHolder) {
            // The position argument picks the notification; the holder's adapter position is -1 or
            // moved while adapter updates are pending.
            val notification = list[position]
            var nameToDisplay = ""
            // When type is null, the action line is hidden.
            if (notification.type == null) {
                holder.action.visibility = View.GONE
            } else {
                // The enum constant's name is compared as a string. MENTION leaves nameToDisplay
                // empty, and each other listed type prefixes the account's display name to a
                // localized verb.
                if (notification.type.name.equals("MENTION")) {
                    holder.action.visibility = View.GONE
                } else if (notification.type.name.equals("REBLOG")) {
                    holder.action.visibility = View.VISIBLE
                    nameToDisplay = notification.account.nameToDisplay + " " + mContext.getString(R.string.retoot)
                    holder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.retoot_accent, 0, 0, 0)
                } else if (notification.type.name.equals("FAVOURITE")) {
                    holder.action.visibility = View.VISIBLE
                    holder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_accent, 0, 0, 0)
                    nameToDisplay = notification.account.nameToDisplay + " " + mContext.getString(R.string.favourited)
                } else if (notification.type.name.equals("FOLLOW")) {
                    holder.action.visibility = View.VISIBLE
                    holder.action.setCompoundDrawablesWithIntrinsicBounds(R.drawable.account_plus, 0, 0, 0)
                    nameToDisplay = notification.account.nameToDisplay + " " + mContext.getString(R.string.followed)
                    // A follow notification hides the status area, but the status block below
                    // shows it again when the notification has a status.
                    holder.layoutStatus.visibility = View.GONE

                }
                // The combined text is run through Emojione so that shortnames in display names
                // are drawn as emoji. For a mention this sets an empty string on the hidden action
                // view.
                holder.action.setText(Emojione.shortnameToUnicode(nameToDisplay, false))
                // Tapping the action line opens the profile of the account that caused the
                // notification, passed as the "id_account" extra.
                holder.action.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(mContext, ProfilActivity::class.java)
                        intent.putExtra("id_account", notification.account.id)
                        mContext.startActivity(intent)
                    }
                })
            }
            if (notification.status != null) {
                // This is set to visible explicitly because a recycled holder may still have it
                // hidden from an earlier follow row.
                holder.layoutStatus.visibility = View.VISIBLE
                val status = notification.status
                // The options arrow appears only on statuses written by the signed-in account,
                // identified by the id stored in Preferences.
                if (status.account.id == mPreferences.myAccountId) {
                    holder.menuArrow.visibility = View.VISIBLE
                    holder.menuArrow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val alertDialog = AlertDialog.Builder(ContextThemeWrapper(mContext, R.style.AppTheme))
                            alertDialog.setItems(R.array.arrayStatusOptionMine, object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                    // The first option of the own-status menu deletes the status
                                    when (i) {
                                        0 -> {
                                            // The delete request runs in the background, and the
                                            // row is removed at once through the position captured
                                            // at bind time, without waiting for the server's
                                            // answer.
                                            DeleteStatusAsyncTask(WeakReference(mContext), "/api/v1/statuses/" + status.id).execute()
                                            removeAt(position)

                                        }
                                        else -> {
                                        }
                                    }
                                }

                            })
                            alertDialog.create().show()
                        }
                    })
                } else {
                    holder.menuArrow.visibility = View.GONE
                }

                // The creation time is shown relative to now, with seconds as the smallest unit,
                // so a very recent status is shown in seconds rather than as zero minutes.
                val strTime = DateUtils.getRelativeTimeSpanString(status.createdAt.time, Date().time, DateUtils.SECOND_IN_MILLIS).toString()
                nameToDisplay = Emojione.shortnameToUnicode(status.account.nameToDisplay, false)
                holder.name.text = nameToDisplay
                holder.name.visibility = View.VISIBLE


                holder.name.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(mContext, ProfilActivity::class.java)
                        intent.putExtra("id_account", status.account.id)
                        mContext.startActivity(intent)
                    }
                })
                // An empty spoiler text shows the content directly. Otherwise the content starts
                // hidden behind the warning, and the button switches between the unfold and fold
                // labels.
                if (status.spoilerText.length == 0) {
                    holder.content.visibility = View.VISIBLE
                    holder.contentWarning.visibility = View.GONE
                } else {
                    holder.content.visibility = View.GONE
                    holder.contentWarningText.text = status.spoilerText
                    holder.contentWarning.visibility = View.VISIBLE
                    holder.contentWarningButton.text = mContext.getString(R.string.content_warning_unfold)
                    holder.contentWarningButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The toggle reads the content's current visibility instead of keeping
                            // a flag, so it stays correct after a recycled holder is rebound.
                            if (holder.content.visibility == View.VISIBLE) {
                                holder.contentWarningButton.text = mContext.getString(R.string.content_warning_unfold)
                                holder.content.visibility = View.GONE
                            } else {
                                holder.contentWarningButton.text = mContext.getString(R.string.content_warning_fold)
                                holder.content.visibility = View.VISIBLE
                            }
                        }
                    })
                }

                // ContentUtils builds the displayed text of the status. LinkMovementMethod makes
                // the links in that text respond to taps.
                val stringBuilder = ContentUtils.handleContentStatus(status)


                holder.content.text = stringBuilder
                holder.content.movementMethod = LinkMovementMethod.getInstance()
                holder.content.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(mContext, StatusActivity::class.java)
                        // The whole Status object is put under the "id_status" key, not only its
                        // id, so Status has to be a type that Intent extras accept.
                        intent.putExtra("id_status", status)
                        mContext.startActivity(intent)
                        Log.d("Status ID", status.id)

                    }
                })
                // Tapping anywhere on the card opens the same status screen as tapping the
                // content.
                holder.cardView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(mContext, StatusActivity::class.java)
                        intent.putExtra("id_status", status)
                        mContext.startActivity(intent)
                        Log.d("Status ID", status.id)

                    }
                })
                holder.time.text = strTime
                holder.nameInstance.text = status.account.username
                // The avatar is resized to 75 by 75 pixels, centre-cropped and rounded, and a
                // placeholder is shown while it loads.
                mPicasso.load(status.account.avatar)
                        .resize(75, 75).centerCrop().transform(RoundedCornersTransform())
                        .placeholder(R.drawable.avatar_placeholder)
                        .into(holder.avatar)
                holder.avatar.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(mContext, ProfilActivity::class.java)
                        intent.putExtra("id_account", status.account.id)
                        mContext.startActivity(intent)
                    }
                })

                // ContentUtils fills the media preview area and the sensitive-content view from
                // the status and its attachments.
                ContentUtils.loadImage(holder.layoutPreviewImage, status, holder.sensitiveContent, mContext)
                holder.retoot.isSelected = status.reblogged
                // The counts arrive as strings, and "0" is shown as an empty label so that only
                // non-zero counts appear.
                if (status.reblogsCount == "0") {
                    holder.retoot.text = ""
                } else {
                    holder.retoot.text = status.reblogsCount
                }
                // The selected state decides which endpoint is called: a selected button posts
                // unreblog and an unselected one posts reblog. The view and status.reblogged flip
                // at once, and the count text is not changed.
                holder.retoot.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (holder.retoot.isSelected) {
                            PostGenericAsyncTask(WeakReference(mContext), "/api/v1/statuses/" + status.id + "/unreblog").execute()
                            holder.retoot.isSelected = false
                            status.reblogged = false
                        } else {
                            PostGenericAsyncTask(WeakReference(mContext), "/api/v1/statuses/" + status.id + "/reblog").execute()
                            holder.retoot.isSelected = true
                            status.reblogged = true
                        }
                    }
                })

                holder.favorite.isSelected = status.favourited
                if (status.favouritesCount == "0") {
                    holder.favorite.text = ""
                } else {
                    holder.favorite.text = status.favouritesCount
                }
                // This follows the same pattern as reblog, using the favourite and unfavourite
                // endpoints and the status.favourited flag.
                holder.favorite.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (holder.favorite.isSelected) {
                            PostGenericAsyncTask(WeakReference(mContext), "/api/v1/statuses/" + status.id + "/unfavourite").execute()
                            holder.favorite.isSelected = false
                            status.favourited = false
                        } else {
                            holder.favorite.isSelected = true
                            PostGenericAsyncTask(WeakReference(mContext), "/api/v1/statuses/" + status.id + "/favourite").execute()
                            status.favourited = true
                        }
                    }
                })
                holder.reply.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(mContext, TootActivity::class.java)
                        intent.putExtra("reply_to", status.id)
                        // The reply prefill starts with the author and adds every mentioned
                        // account. For example, author alice with a mention of bob gives "@alice
                        // @bob ".
                        var outStrMention = "@" + status.account.username + " "
                        if (status.mentions != null) {
                            for (mentions in status.mentions) {
                                outStrMention += "@" + mentions.username + " "

                            }
                        }
                        intent.putExtra("user_reply_to", outStrMention)
                        mContext.startActivity(intent)
                    }
                })


            }
        }

    }

    /**
     * The size check makes a stale position at or past the end do nothing. The range notification
     * rebinds the rows that follow, so their listeners capture their new positions. For example,
     * removing index 2 from 5 items notifies the range starting at 2 with a count of 4.
     */
    internal fun removeAt(position: Int) {
        if (list.size > position) {
            list.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, list.size)
        }
    }

    /**
     * New notifications are appended after the existing ones, and the whole list is redrawn.
     */
    fun addAll(newList: List<Notification>) {
        this.list.addAll(newList)
        notifyDataSetChanged()
    }

    fun clearData() {
        this.list.clear()
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every element of the list is a Notification, so this returns ITEM for every position.
     */
    override fun getItemViewType(position: Int): Int {
        if (list[position] is Notification) {
            return ITEM
        }
        Log.d("TYPE", "pos" + position)
        return ITEM
    }

    companion object {

        private const val ITEM = 1
    }

    /**
     * Picasso and Preferences are created once from the adapter's context and shared by all bound
     * rows.
     */
    init {
        list = mutableListOf()
        mPicasso = Picasso.with(mContext)

        mPreferences = Preferences(mContext)
    }
}
