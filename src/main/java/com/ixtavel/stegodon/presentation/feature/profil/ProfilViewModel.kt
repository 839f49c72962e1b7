/*
 * Loads a user's account and their relationship to the signed-in user from a REST API, then
 * publishes the parsed results through two LiveData fields. Each request uses the base URL and
 * access token from Preferences. Each method starts a coroutine, switches to the IO dispatcher,
 * calls Networking and parses the JSON with GlobalParser. It then uses postValue because it is off
 * the main thread. Results arrive asynchronously, and a missing response leaves the previous value
 * in place.
 */
package com.ixtavel.stegodon.presentation.feature.profil

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.parser.GlobalParser
import com.ixtavel.stegodon.domain.entity.Account
import com.ixtavel.stegodon.domain.entity.Relationship
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfilViewModel(val preferences: Preferences) : ViewModel() {

    val account = MutableLiveData<Account>()
    val relationship = MutableLiveData<Relationship>()

    /**
     * Read once when the view model is built, so later changes to the preference are not seen
     * here.
     */
    val userIdAccount: String? = preferences.myAccountId


    fun getUserAccount(idAccount: String?) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // For id "42" the URL becomes baseUrl followed by "/api/v1/accounts/42".
                val webServiceCall = Networking.getWebServiceCall(
                    preferences.baseUrl + "/api/v1/accounts/" + idAccount,
                    preferences.accessToken
                )
                val json: String? = webServiceCall?.json
                if (json != null) {
                    account.postValue(GlobalParser.accountParseJSON(json))
                }
            }
        }

    }

    fun getUserRelationship(mRelativeUrl: String) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // Relationship lookups are fetched; any other relative URL is an action that gets posted
                if (mRelativeUrl.contains("relationships")) {
                    val json: String? = Networking.getWebServiceCall(
                        preferences.baseUrl + mRelativeUrl,
                        preferences.accessToken
                    ).json

                    if (json != null) {
                        val relationships: List<Relationship> =
                            GlobalParser.relationshipsParseJSON(json)
                        // The response is a list, and only its first entry is published; an empty
                        // list posts nothing.
                        if (!relationships.isEmpty()) {
                            relationship.postValue(relationships[0])
                        }
                    }
                } else {
                    // The action is sent with an empty JSON body, and its response is parsed as a
                    // single relationship rather than a list.
                    val json = Networking.postWebServiceCall(
                        preferences.baseUrl + mRelativeUrl,
                        JsonObject(), preferences.accessToken
                    )
                    relationship.postValue(GlobalParser.relationshipParseJSON(json))
                }
            }
        }
    }

}
