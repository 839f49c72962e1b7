/*
 * Loads a paged list of accounts for one account id and request type, and keeps every page loaded
 * so far in one LiveData list. The screen calls getAccounts once at start and again near the end
 * of the list. next holds the following page's URL from the last response, and each response with
 * JSON appends its parsed accounts.
 */
package com.ixtavel.stegodon.presentation.feature.userlist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.ResponseAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserListViewModel(val preferences: Preferences) : ViewModel() {

    /**
     * Stays null until the first result or failure is posted, then only grows.
     */
    val accounts = MutableLiveData<List<Account>>()
    var next: String? = null

    fun getAccounts(idAccount: String, typeRequest: String) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val responseAPI = when {
                    // A known next page comes first. The first page is built from the base URL
                    // only while the list is empty. With a loaded list and no next page, the empty
                    // ResponseAPI posts nothing.
                    !next.isNullOrBlank() -> {
                        Networking.getWebServiceCall(
                            next,
                            preferences.accessToken
                        )
                    }
                    accounts.value == null || accounts.value!!.isEmpty() -> {
                        Networking.getWebServiceCall(
                            preferences.baseUrl + "/api/v1/accounts/" + idAccount + typeRequest,
                            preferences.accessToken
                        )
                    }
                    else -> {
                        ResponseAPI(null, null, null)
                    }
                }
                // next changes only when JSON came back, so a failed call keeps the same page for
                // a retry; the list is posted again as it was, so the screen can ask once more.
                if (responseAPI == null) accounts.postValue(accounts.value)
                responseAPI?.json?.let {
                    next = responseAPI.next
                    accounts.postValue(accounts.value.orEmpty() + GlobalParser.accountsParseJSON(it))
                }
            }
        }
    }
}
