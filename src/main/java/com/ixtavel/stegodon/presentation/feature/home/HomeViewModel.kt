/*
 * Holds two observable values, the signed-in account and the category list. Each is filled by a
 * coroutine on the IO dispatcher and delivered with postValue, because the work runs off the main
 * thread. verifyCredential calls the verify-credentials endpoint with the stored base URL and
 * token. It then stores the parsed account's id, avatar and name in preferences and posts the
 * account. logout clears the stored domain and token.
 */
package com.ixtavel.stegodon.presentation.feature.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.repository.CategoryRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(
    private val preferences: Preferences,
    private val categoryRepository: CategoryRepository
) : ViewModel() {

    /**
     * Observers receive null whenever the credential check yields no account, so they must handle
     * it.
     */
    var account: MutableLiveData<Account> = MutableLiveData()
    val listCategories = MutableLiveData<MutableList<Category>>()


    fun verifyCredential() {
        // switch to background thread
        @Suppress("DeferredResultUnused")
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // If the web call returns null, run is skipped and the elvis operator below posts
                // a null account.
                Networking.getWebServiceCall(
                    preferences.baseUrl + "/api/v1/accounts/verify_credentials",
                    preferences.accessToken
                )?.run {
                    // If the call or the parse fails, the preferences stay and a null account is
                    // posted, so the activity shows its failure toast.
                    runCatching { GlobalParser.accountParseJSON(this.json) }.getOrNull()?.let {
                        preferences.apply {
                            myAccountId = it.id
                            myAvatarUrl = it.avatar
                            myName  = it.localUsername
                        }
                        account.postValue(it)
                    }
                } ?: account.postValue(null)
            }
        }
    }

    fun fetchCategories() {
        // switch to background thread
        @Suppress("DeferredResultUnused")
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // toMutableList copies the repository result, so each fetch posts a new list.
                listCategories.postValue(categoryRepository.getAllCategory().toMutableList())
            }
        }
    }

    /**
     * Only the domain and token are cleared. The cached account id, avatar and name stay in
     * preferences.
     */
    fun logout() {
        preferences.apply {
            domain = null
            accessToken = null
        }
    }
}
