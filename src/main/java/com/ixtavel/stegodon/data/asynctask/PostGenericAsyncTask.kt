/*
 * Posts an empty JSON object with the stored access token to base URL plus a relative path, off
 * the main thread. A long toast reports failure afterwards. A weakly held Context that is gone
 * yields false and no request.
 */
package com.ixtavel.stegodon.data.asynctask

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.google.gson.JsonObject
import java.lang.ref.WeakReference

internal class PostGenericAsyncTask constructor(private val mContext: WeakReference<Context>, private val mRelativeUrl: String) : AsyncTask<String, Void, Boolean>() {

    override fun doInBackground(vararg urls: String?): Boolean {
        if (mContext.get() != null) {
            val preferences = Preferences(mContext.get()!!)
            // The body is always an empty JsonObject, so only the relative path and the token vary
            // between uses.
            val apiResponse = Networking.postWebServiceCall(preferences.baseUrl + mRelativeUrl, JsonObject(), preferences.accessToken)
            // Here the whole response is tested, not a json field: null or empty counts as
            // failure.
            return apiResponse?.isEmpty()?.not() ?: false
        }
        return false
    }

    override fun onPostExecute(result: Boolean) {
        if (!result) {
            Toast.makeText(mContext.get(), mContext.get()?.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
        }
    }
}
