package com.ixtavel.stegodon.presentation.feature.hashtag

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.ResponseAPI
import com.ixtavel.stegodon.domain.entity.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HashTagViewModel(val preferences: Preferences) : ViewModel() {

    // Internal
    private var next: String? = null

    // Data
    val statuses: MutableLiveData<List<Status>> = MutableLiveData()

    /**
     * Picks the request: the stored next-page link if there is one, else the first page when
     * nothing has been loaded yet, else an empty response that posts nothing.
     */
    fun getStatuses(hashTag: String) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                /*
                 * Make the async task without link retrieve previously, or with link (to get next statuses)
                 */
                // Get statuses's url
                val response = if (!next.isNullOrBlank()) {
                    // Get the next page
                    Networking.getWebServiceCall(
                        next,
                        preferences.accessToken
                    )
                } else if (statuses.value.isNullOrEmpty()) {
                    // Get timeline statuses with the hashtag
                    Networking.getWebServiceCall(
                        preferences.baseUrl + "/api/v1/timelines/tag/" + hashTag,
                        preferences.accessToken
                    )
                } else {
                    // Nothing to load
                    ResponseAPI(null, null, null)
                }

                // Check response; a failed call posts null, which the activity reports, and keeps next
                // for a retry.
                val json = response?.json
                if (response == null) statuses.postValue(null)
                if (json != null) {
                    // The next link comes from each response. Once it is null or blank, calls made
                    // after the first page fall into the empty branch.
                    next = response.next
                    // postValue is used because this runs on an IO thread. statuses holds only the
                    // latest page, and the adapter keeps the earlier ones.
                    statuses.postValue(GlobalParser.statusesParseJSON(json))
                }
            }
        }
    }
}
