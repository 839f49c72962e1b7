/*
 * Binds a mutable list of statuses to RecyclerView rows, each built from the item_status layout
 * inside a StatusHolder. Binding shows the reblogged status when there is one, with a banner
 * naming the account that boosted it. It also folds content behind a content warning, highlights
 * the status whose id was passed in, and wires taps to profile, status, reply, delete, reblog and
 * favourite actions. Network actions run through async tasks, and the row and the status object
 * are updated at once without waiting for a reply. Callers fill the list with add, addAll or
 * addAllTop, each of which notifies the adapter after changing the list.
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
import com.ixtavel.stegodon.entity.Status
import com.ixtavel.stegodon.utils.CompatibilityUtils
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
 * mIdMainStatus is the id of the status drawn with a grey background and no open-status tap; when
 * it is null, every row is white and opens its status.
 */
class ListStatusRecyclerAdapter(private val mContext: Context, private val mIdMainStatus: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Loads account avatars into the rows.
     */
    private val mPicasso: Picasso = Picasso.with(mContext)
    /**
     * Supplies the signed-in account id, which decides whether a row offers the delete menu.
     */
    private val mPreferences: Preferences = Preferences(mContext)

    /**
     * Rows are shown in the order of this list, so an index here equals an adapter position. Every
     * change must be followed by a matching notify call, or the rows and the list drift apart.
     */
    val list: MutableList<Status>

    init {
        this.list = ArrayList()
    }

    /**
     * Both branches inflate the same item_status row, and getItemViewType returns 1 for every
     * position.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, itemType: Int): RecyclerView.ViewHolder {

        var vh: RecyclerView.ViewHolder

        when (itemType) {
            1 -> {
                val v1 = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_status, viewGroup, false)
                vh = StatusHolder(v1)
            }
            else -> {
                val v1 = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_status, viewGroup, false)
                vh = StatusHolder(v1)
            }

        }
        return vh

    }

    /**
     * The item is read at holder.adapterPosition, which follows the row after insertions and
     * removals, rather than at the position argument. Views that one branch shows or fills are
     * reset in the other branch, because a recycled holder keeps whatever the previous status set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is StatusHolder) {
            var status: Status

            // For a boost, the inner reblog is displayed, while the banner and its tap use the
            // outer entry's account. That account is the one who boosted.
            if (list[holder.adapterPosition].reblog != null) {
                status = list[holder.adapterPosition].reblog

                val textAction = list[holder.adapterPosition].account.nameToDisplay + " " +
                        mContext.getString(R.string.retoot)
                holder.action.text = textAction
                holder.action.visibility = View.VISIBLE
                holder.action.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        val intentProfile = Intent(mContext, ProfilActivity::class.java)
                        // The list is read again when the banner is tapped, so the profile opened
                        // is the one at the row's position at tap time.
                        intentProfile.putExtra(ProfilActivity.ID_ACCOUNT, list[holder.adapterPosition].account.id)
                        mContext.startActivity(intentProfile)
                    }
                })

            } else {
                holder.action.visibility = View.GONE
                status = list[holder.adapterPosition]
            }

            // The options arrow appears only on statuses written by the signed-in account.
            if (status.account.id == mPreferences!!.myAccountId) {
                holder.menuArrow!!.visibility = View.VISIBLE
                holder.menuArrow!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        val builder = AlertDialog.Builder(ContextThemeWrapper(mContext, R.style.AppTheme))
                        builder.setItems(R.array.arrayStatusOptionMine) { _, which ->
                            when (which) {
                                // First option: delete the status
                                0 -> {
                                    // The delete request is sent and the row is removed at once,
                                    // without waiting for the server's result. The row's current
                                    // position is read now, as rows may have moved since binding.
                                    val deleteStatusAsyncTask = DeleteStatusAsyncTask(WeakReference(mContext),
                                            MastodonAPI.SEND_TOOT + status.id)
                                    deleteStatusAsyncTask.execute()
                                    removeAt(holder.adapterPosition)
                                }
                            }
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                })
            } else
                holder.menuArrow!!.visibility = View.GONE

            // The time is shown relative to now, with one second as the smallest unit. For
            // example, a status created 90 seconds earlier is shown as one minute ago.
            val displayDate = DateUtils.getRelativeTimeSpanString(status.createdAt.time, Date().time, DateUtils.SECOND_IN_MILLIS).toString()

            // Emoji shortnames in the display name are replaced by their unicode characters before
            // display.
            val name = Emojione.shortnameToUnicode(status.account.nameToDisplay, false)
            holder.name.text = name
            holder.name.visibility = View.VISIBLE

            holder.name.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    val profileIntent = Intent(mContext, ProfilActivity::class.java)
                    profileIntent.putExtra(ProfilActivity.ID_ACCOUNT, status.account.id)
                    mContext.startActivity(profileIntent)
                }
            })

            // A non-empty spoiler text hides the content and shows the warning block. The button
            // then toggles the content's visibility and swaps its label between unfold and fold.
            if (status.spoilerText.isNotEmpty()) {
                holder.content.visibility = View.GONE
                holder.contentWarningButton!!.text = mContext.getString(R.string.content_warning_unfold)
                holder.contentWarningText!!.text = status.spoilerText
                holder.contentWarning!!.visibility = View.VISIBLE
                holder.contentWarningButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        if (holder.content.visibility == View.VISIBLE) {
                            holder.contentWarningButton!!.text = mContext.getString(R.string.content_warning_unfold)
                            holder.content.visibility = View.GONE
                        } else {
                            holder.contentWarningButton!!.text = mContext.getString(R.string.content_warning_fold)
                            holder.content.visibility = View.VISIBLE
                        }
                    }
                })
            } else {
                holder.content.visibility = View.VISIBLE
                holder.contentWarning!!.visibility = View.GONE
            }

            // The displayed text is built from the status. LinkMovementMethod is set so that links
            // inside that text respond to taps.
            holder.content.text = ContentUtils.handleContentStatus(status)
            holder.content.movementMethod = LinkMovementMethod.getInstance()

            // The status named by mIdMainStatus is highlighted in grey, and the open-status
            // listeners a recycled holder may carry are cleared from it.
            if (mIdMainStatus != null && mIdMainStatus == status.id) {
                holder.cardView.setBackgroundColor(CompatibilityUtils.getColor(mContext.resources, R.color.colorGreyLight))
                holder.content.setOnClickListener(null)
                holder.cardView.setOnClickListener(null)
            } else {
                holder.cardView.setBackgroundColor(CompatibilityUtils.getColor(mContext.resources, R.color.colorWhite))
                holder.content.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        val intentStatus = Intent(mContext, StatusActivity::class.java)
                        // The whole status object is passed to StatusActivity as a Serializable
                        // extra, not just its id.
                        intentStatus.putExtra(StatusActivity.ID_STATUS, status as Serializable)
                        mContext.startActivity(intentStatus)
                        Log.d("Status ID", status.id)
                    }
                })
                holder.cardView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        val intentStatus = Intent(mContext, StatusActivity::class.java)
                        intentStatus.putExtra(StatusActivity.ID_STATUS, status as Serializable)
                        mContext.startActivity(intentStatus)
                        Log.d("Status ID", status.id)
                    }
                })
            }

            holder.time.text = displayDate
            // The row shows the account's username next to the display name.
            holder.nameInstance.text = status.account.username


            // The avatar is cropped to 75 by 75 pixels with rounded corners, and a placeholder is
            // shown until it loads.
            mPicasso
                    .load(status.account.avatar)
                    .resize(75, 75)
                    .centerCrop()
                    .transform(RoundedCornersTransform())
                    .placeholder(R.drawable.avatar_placeholder)
                    .into(holder.avatar)

            holder.avatar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    val profileIntent = Intent(mContext, ProfilActivity::class.java)
                    profileIntent.putExtra(ProfilActivity.ID_ACCOUNT, status.account.id)
                    mContext.startActivity(profileIntent)
                }
            })


            // The preview images and the sensitive-content cover are filled by ContentUtils from
            // this status.
            ContentUtils.loadImage(holder.layoutPreviewImage, status, holder.sensitiveContent, mContext)

            // The selected state mirrors the reblogged flag. Counts are strings, so "0" is hidden
            // as an empty label while, for example, "3" is shown as is.
            holder.retoot!!.isSelected = status.reblogged
            if (status.reblogsCount == "0")
                holder.retoot!!.text = ""
            else
                holder.retoot!!.text = status.reblogsCount
            // The current selected state picks the endpoint: a selected button sends UNREBLOG, an
            // unselected one sends REBLOG. The button and the status flag flip at once, so a later
            // rebind of the same status keeps the new state. The count label is left unchanged.
            holder.retoot!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    if (holder.retoot!!.isSelected) {
                        val genericAsyncTask = PostGenericAsyncTask(WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.UNREBLOG)
                        genericAsyncTask.execute()
                        holder.retoot!!.isSelected = false
                        status.reblogged = false
                    } else {
                        val genericAsyncTask = PostGenericAsyncTask(WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.REBLOG)
                        genericAsyncTask.execute()
                        holder.retoot!!.isSelected = true
                        status.reblogged = true
                    }
                }
            })

            holder.favorite!!.isSelected = status.favourited
            if (status.favouritesCount == "0")
                holder.favorite!!.text = ""
            else
                holder.favorite!!.text = status.favouritesCount
            // This works like the retoot toggle: the selected state chooses between UNFAVORITE and
            // FAVORITE, and the flag on the status object is updated so that rebinding shows the
            // same state.
            holder.favorite!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    if (holder.favorite!!.isSelected) {
                        val genericAsyncTask = PostGenericAsyncTask(WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.UNFAVORITE)
                        genericAsyncTask.execute()
                        holder.favorite!!.isSelected = false
                        status.favourited = false
                    } else {
                        holder.favorite!!.isSelected = true
                        val genericAsyncTask = PostGenericAsyncTask(WeakReference<Context>(mContext),
                                MastodonAPI.SEND_TOOT + status.id + MastodonAPI.FAVORITE)
                        genericAsyncTask.execute()
                        status.favourited = true
                    }
                }
            })

            holder.reply!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    val intent = Intent(mContext, CreateTootActivity::class.java)
                    intent.putExtra(CreateTootActivity.REPLY_TO, status.id)

                    // The reply is prefilled with the author followed by every mentioned account,
                    // each handle followed by a space. For example, author alice mentioning bob
                    // and carol gives "@alice @bob @carol ".
                    var mentionsString = "@" + status.account.username + " "
                    if (status.mentions != null && status.mentions.size > 0) {
                        val mentions = status.mentions
                        for (i in mentions.indices) {
                            val mention = mentions[i]
                            val s = "@" + mention.username + " "
                            mentionsString = mentionsString + s
                        }

                    }
                    intent.putExtra(CreateTootActivity.REPLY_TO_USER, mentionsString)
                    mContext.startActivity(intent)
                }
            })
        }
    }

    /**
     * A position at or past the end of the list is ignored. After removal, the rows from that
     * position on are rebound so their positions refresh.
     */
    internal fun removeAt(position: Int) {
        if (list.size > position) {
            list.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, list.size)
        }
    }

    /**
     * Appends one status and redraws every row.
     */
    fun add(status: Status) {
        list.add(status)
        notifyDataSetChanged()
    }

    /**
     * Appends the statuses in their given order and redraws every row.
     */
    fun addAll(newList: List<Status>) {
        list.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * New statuses are put before the existing ones by appending the old rows to newList, so the
     * caller's list is left holding every item. For example, a list of [A, B] with new items [X]
     * becomes [X, A, B], and one insertion at position 0 is reported.
     */
    fun addAllTop(newList: MutableList<Status>) {
        val newItemSize = newList.size
        newList.addAll(list)
        list.clear()
        list.addAll(newList)
        notifyItemRangeInserted(0, newItemSize)
    }

    /**
     * Empties the list and redraws, leaving zero rows.
     */
    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The item id is the status id parsed as a number, so "1234" gives 1234. A non-numeric id
     * throws NumberFormatException.
     */
    override fun getItemId(position: Int): Long {
        return java.lang.Long.valueOf(list[position].id)!!
    }

    /**
     * Every position reports type 1, which matches the single layout built in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        if (list[position] !is Status) {
            Log.d("TYPE", "pos" + position)
        }
        return 1
    }

}
