/*
 * Loads the conversation around a status from the server and publishes it as one ordered list for
 * the status screen. getStatus runs the request and parsing on the IO dispatcher. It then posts
 * ancestors, the status itself and descendants to statusLv, or null on failure. mStatus and
 * position are written during the load and read by the activity when the list arrives.
 */
package com.ixtavel.stegodon.presentation.feature.status

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatusViewModel(val preferences: Preferences) : ViewModel() {

    var mStatus: Status? = null
    val statusLv = MutableLiveData<List<Status>>()
    var position: Int = 0

    fun getStatus(status: Status) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                mStatus = status
                // The request goes to the status's context endpoint on the instance saved in
                // preferences, using the stored access token.
                val url = preferences.baseUrl + "/api/v1/statuses/" + status.id + "/context"
                val result = Networking.getWebServiceCall(url, preferences.accessToken)
                // A failed call posts null, which the activity reports as a failed action.
                result?.json?.let {
                    val list = mutableListOf<Status>()
                    val responseStatusList = GlobalParser.statusContextParseJSON(it)
                    responseStatusList.ancestors?.let { ancestors ->
                        list.addAll(ancestors)
                    }
                    // The main status sits between ancestors and descendants; its index is kept for scrolling
                    if (responseStatusList.descendants != null && responseStatusList.ancestors != null) {
                        // With three ancestors, position becomes 3. When either list is missing,
                        // the status is not added and position keeps its previous value.
                        position = list.size
                        list.add(status)
                    }
                    responseStatusList.descendants?.let { descendants ->
                        list.addAll(descendants)
                    }
                    // postValue is used because this code runs off the main thread.
                    statusLv.postValue(list)
                } ?: statusLv.postValue(null)
            }
        }
    }
}
