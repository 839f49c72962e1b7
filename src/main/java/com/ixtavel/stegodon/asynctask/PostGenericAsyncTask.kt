/*
 * Posts an empty JSON object to a path under the saved base URL with the stored access token, off
 * the UI thread. It shows a failure toast when the call returns null or an empty body, or when the
 * weakly held context was already gone.
 */
package com.ixtavel.stegodon.asynctask

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.gson.JsonObject
import java.lang.ref.WeakReference

class PostGenericAsyncTask(private val mContext: WeakReference<Context>,
                           private val mRelativeUrl: String) : AsyncTask<String, Void, Boolean>() {

    override fun doInBackground(vararg urls: String): Boolean? {

        var success  = false

        if (mContext.get() != null) {
            val context : Context = this.mContext.get()!!

            val preferences : Preferences = Preferences(context)
            // The request carries no fields, so everything the call needs must be in mRelativeUrl.
            val json = Networking.postWebServiceCall(preferences.baseUrl + mRelativeUrl, JsonObject(), preferences.accessToken)

            if(json != null && !json.isEmpty()){
                success = true
            }
        }

        return success
    }

    override fun onPostExecute(result: Boolean) {

        if(!result){
            this.mContext.get()?.let { Toast.makeText(it, it.getString(R.string.failed_action), Toast.LENGTH_LONG).show() }
        }
    }
}
