/*
 * Publishes a draft post from a background thread. On success it deletes the draft and its media
 * rows from the local database and finishes the activity. On failure it shows a toast and leaves
 * the draft stored. The draft's fields are read once in init, while the draft itself is kept for
 * its id and for removal. The activity is held weakly and checked before each use.
 */
package com.ixtavel.stegodon.asynctask

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.util.Pair
import android.widget.Toast
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.DraftTootDataSource
import com.ixtavel.stegodon.database.MediaDataSource
import com.ixtavel.stegodon.entity.DraftToot
import com.ixtavel.stegodon.entity.Media
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import java.lang.ref.WeakReference
import java.util.ArrayList

class SendTootAsyncTask(private val mActivity: WeakReference<Activity>,
                        private val draftToot: DraftToot) : AsyncTask<String, Void, Boolean>() {

    private val mText: String?
    private val mReplyTo: String?
    private val mMedias: List<Media>?
    private val mSpoilerText: String?
    private val mNsfw: Boolean

    init {
        this.mText = draftToot.text
        this.mReplyTo = draftToot.reply_to
        this.mMedias = draftToot.medias
        this.mNsfw = draftToot.isNsfw
        this.mSpoilerText = draftToot.spoiler
    }

    override fun doInBackground(vararg urls: String): Boolean? {

        var success  = false

        if (mActivity.get() != null) {
            val context : Context = this.mActivity.get()!!
            val preferences : Preferences = Preferences(context)

            // Only values that are present are added. For a reply with two media, the form holds
            // status, in_reply_to_id and media_ids[] twice, one entry per media id. An empty reply
            // id is skipped, but an empty spoiler text is still sent.
            val txtParams: MutableList<Pair<String, String>> = ArrayList()
            if (mText != null)
                txtParams.add(Pair("status", mText))

            if (mReplyTo != null && !mReplyTo.isEmpty())
                txtParams.add(Pair("in_reply_to_id", mReplyTo))
            if (mNsfw) {
                txtParams.add(Pair("sensitive", "true"))
            }
            if (mSpoilerText != null) {
                txtParams.add(Pair("spoiler_text", mSpoilerText))
            }

            if (mMedias != null && !mMedias.isEmpty()) {
                for (media in mMedias) {
                    txtParams.add(Pair("media_ids[]", media.id))
                }
            }

            // Success is judged only by a non-empty response string.
            val json : String = Networking.postToServer(preferences.baseUrl + MastodonAPI.SEND_TOOT,
                    txtParams, null, preferences.accessToken)

            if(!json.isEmpty()){
                success = true

                // The activity is checked again because it may have been released during the
                // network call; in that case the post is sent but the draft stays stored.
                if(mActivity.get() != null) {
                    val dbHelper : DatabaseHelper = DatabaseHelper.getHelper(mActivity.get()!!)
                    val draftTootDataSource = DraftTootDataSource(dbHelper)
                    val mediaDataSource = MediaDataSource(dbHelper)

                    // The draft row is removed first, then its media rows by the draft's id, and
                    // the helper is closed once both are done.
                    draftTootDataSource.remove(draftToot)
                    mediaDataSource.removeByIdToot(draftToot.id)
                    dbHelper.close()
                }

            }
        }

        return success
    }

    override fun onPostExecute(result: Boolean) {

        if(!result){
            if(mActivity.get() != null)
                Toast.makeText(mActivity.get(),mActivity.get()!!.getString(R.string.failed_toot), Toast.LENGTH_LONG).show()
        }else{
            // Closing the compose activity is the only sign of success shown to the user.
            mActivity.get()?.finish()
        }
    }
}
