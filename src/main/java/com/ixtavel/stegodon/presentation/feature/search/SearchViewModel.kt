/*
 * Sends a query to the configured server's /api/v2/search endpoint and publishes the accounts and
 * hashtags it returns as LiveData. Each call launches its own coroutine on the IO dispatcher, with
 * the stored access token. Earlier requests are not cancelled, so whichever response is parsed
 * last sets the lists. A missing array leaves that list's previous value, and a JSON error is
 * printed and posts nothing.
 */
package com.ixtavel.stegodon.presentation.feature.search

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.HashTag

import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(val preferences: Preferences) : ViewModel() {
    /**
     * Each holds the most recent parsed result and is replaced whenever a response contains that
     * array.
     */
    val accounts = MutableLiveData<List<Account>>()
    val hashTags = MutableLiveData<List<HashTag>>()

    fun search(query: String) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val response = Networking.getWebServiceCall(
                        "${preferences.baseUrl}/api/v2/search?q=${URLEncoder.encode(query, "UTF-8")}" ,
                        preferences.accessToken)
                try {
                    // A null response or body skips parsing and posts nothing.
                    response?.json?.let {
                        val obj = JSONObject(it)
                        val accountArray = obj.optJSONArray("accounts")
                        accountArray?.let {
                            // postValue is used because this runs on an IO thread, not the main
                            // thread.
                            accounts.postValue(GlobalParser.accountsParseJSON(it.toString()))
                        }
                        val hashTagsArray = obj.optJSONArray("hashtags")
                        hashTagsArray?.let {
                            hashTags.postValue(GlobalParser.hashtagsParseJSON(it.toString()))
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
