/*
 * Sends a delete request for a path under the saved base URL, using the stored access token, on a
 * background thread, and shows a failure toast on the UI thread when it does not succeed. The
 * context is held weakly; if it has been released, the request is skipped, the result is false,
 * and no toast can be shown.
 */
package com.ixtavel.stegodon.asynctask

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.entity.ResponseAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import java.lang.ref.WeakReference

class DeleteStatusAsyncTask(private val mContext: WeakReference<Context>,
                            private val mRelativeUrl: String) : AsyncTask<String, Void, Boolean>() {

    override fun doInBackground(vararg urls: String): Boolean? {

        var success  = false
        if (mContext.get() != null) {
            val context : Context = this.mContext.get()!!
            val preferences : Preferences = Preferences(context)

            val responseAPI : ResponseAPI? = Networking.deleteWebServiceCall(preferences.baseUrl + mRelativeUrl, preferences.accessToken)
            if(responseAPI != null) {
                val json = responseAPI.json
                // Success needs both a response and a non-empty JSON body; a null or empty body
                // counts as failure.
                success = json != null && !json.isEmpty()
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
