/*
 * Sends an authenticated HTTP DELETE to a path under the stored base URL on a background thread,
 * then shows a failure toast on the UI thread. The Context is held weakly, so a collected Context
 * makes the task report failure without sending any request.
 */
package com.ixtavel.stegodon.data.asynctask

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import java.lang.ref.WeakReference

internal class DeleteStatusAsyncTask constructor(
        private val mContext: WeakReference<Context>,
        private val mRelativeUrl: String) : AsyncTask<String, Void, Boolean>() {

    override fun doInBackground(vararg urls: String?): Boolean {
        if (mContext.get() != null) {
            val preferences = Preferences(mContext.get()!!)
            val apiResponse = Networking.deleteWebServiceCall(preferences.baseUrl + mRelativeUrl, preferences.accessToken)
            // Success needs a non-null response with non-null, non-empty json. For example, a null
            // response or an empty json string gives false.
            return apiResponse?.json?.isEmpty()?.not() ?: false
        }
        return false
    }

    override fun onPostExecute(result: Boolean) {
        // Success is silent; only a false result produces the long toast.
        if (!result) {
                Toast.makeText(mContext.get(), mContext.get()?.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
        }
    }
}
