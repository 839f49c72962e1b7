/*
 * Loads the blocked accounts for the stored access token from the server's /api/v1/blocks endpoint
 * and publishes them through accounts. fetchAccounts runs the request on the IO dispatcher, keeps
 * the response's next value, parses the JSON with GlobalParser and posts the resulting list. How
 * the result is shown is left to observers.
 */
package com.ixtavel.stegodon.presentation.feature.account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BlockedAccountViewModel(
    val preferences: Preferences
) : ViewModel() {

    private var next: String? = null
    val accounts = MutableLiveData<List<Account>?>()

    fun fetchAccounts() {
        GlobalScope.launch {
            // Results are posted with postValue because this block runs off the main thread, where
            // setValue would throw.
            withContext(Dispatchers.IO) {
                val webServiceCall = Networking.getWebServiceCall(preferences.baseUrl + "/api/v1/blocks", preferences.accessToken)
                val jsonResponse = webServiceCall?.json
                // A failed call posts null, which the activity reports as a failed action; a
                // response without JSON posts nothing, so observers keep the previous list.
                if (webServiceCall == null) accounts.postValue(null)
                if (jsonResponse != null) {
                    next = webServiceCall.next
                    val accountList = GlobalParser.accountsParseJSON(jsonResponse)

                    accounts.postValue(accountList)
                }
            }
        }
    }
}
