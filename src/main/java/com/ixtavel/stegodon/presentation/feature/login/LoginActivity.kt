/*
 * Signs the user into a server they name, using an OAuth authorization-code flow. Tapping login
 * cleans up the typed domain and registers the app in the background to get a client id and
 * secret. It stores them in Preferences under keys for that domain, opens the authorize page in a
 * browser, and finishes. When started again with an intent whose data begins with the redirect
 * URI, onStart reads the code, reloads the domain and credentials from Preferences, and swaps the
 * code for an access token before opening HomeActivity. The domain and credentials live in the
 * companion object, so both background tasks and every instance share them.
 */
package com.ixtavel.stegodon.presentation.feature.login

import android.app.Activity
import android.content.Intent
import android.net.ParseException
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.google.android.gms.analytics.HitBuilders
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : Activity(), View.OnClickListener {

    /**
     * Holds the typed domain and is also where registration errors are shown.
     */
    private var instanceEditText: EditText? = null
    /**
     * Created in onCreate, before any click or onStart can use it.
     */
    private var preferences: Preferences? = null

    /**
     * Keeps the shared companion values in the bundle so that onCreate can restore them into a
     * recreated activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("domain", domain)
        outState.putString("clientId", clientId)
        outState.putString("clientSecret", clientSecret)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // With no saved state, all three are reset to null, so a fresh instance keeps nothing from
        // an earlier one; the redirect path therefore reads them back from Preferences.
        if (savedInstanceState != null) {
            domain = savedInstanceState.getString("domain")
            clientId = savedInstanceState.getString("clientId")
            clientSecret = savedInstanceState.getString("clientSecret")
        } else {
            domain = null
            clientId = null
            clientSecret = null
        }

        preferences = Preferences(this)
        findViewById<Button>(R.id.buttonLogin).setOnClickListener(this)
        instanceEditText = findViewById<EditText>(R.id.editTextInstance)
        // Prefills the restored domain; a null domain leaves the field empty.
        instanceEditText?.setText(domain)


        // Sends a Google Analytics screen-view hit for this screen.
        val tracker = (application as StegodonApplication).defaultTracker
        tracker.setScreenName("Login Activity")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onStart() {
        super.onStart()

        val data = intent.data
        if (data != null) {
            val stringUri = data.toString()
            if (stringUri.startsWith(REDIRECT_URI)) {
                Log.i("Authorize", "")

                val uri = Uri.parse(stringUri)
                val authorizationToken = uri.getQueryParameter("code")

                // A redirect without a code means the user refused, and nothing more is done.
                if (authorizationToken == null) {
                    Log.i("Authorize", "The user doesn't allow authorization.")
                } else {
                    Log.i("Authorize", "Auth token received")
                    // Credentials are read under the same "domain/client_id" and
                    // "domain/client_secret" keys that AppRequestAsyncTask wrote.
                    domain = preferences?.domain
                    clientId = preferences?.getCustomPref(domain!! + "/" + CLIENT_ID_PARAM)
                    clientSecret = preferences?.getCustomPref(domain!! + "/" + SECRET_KEY_PARAM)

                    // The token exchange starts only when all three values are found; otherwise
                    // the screen stays as it is.
                    if (domain != null && clientId != null && clientSecret != null) {
                        val accessTokenUrl = getAccessTokenUrl(authorizationToken)

                        Log.d("Domaine", "$domain")
                        val tokenTask = PostRequestAsyncTask()
                        tokenTask.execute(accessTokenUrl)
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.buttonLogin) {
            domain = validateDomain(instanceEditText?.text.toString())
            val appRequestAsyncTask = AppRequestAsyncTask()
            appRequestAsyncTask.execute()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    private inner class AppRequestAsyncTask : AsyncTask<String, Void, Boolean>() {

        /**
         * Registers the app with its name, redirect URI and scopes, then parses clientId and
         * clientSecret from the JSON reply into the shared fields.
         */
        override fun doInBackground(vararg params: String): Boolean? {
            val parameter = ArrayList<Pair<String, String>>()
            parameter.add(Pair("client_name", "stegodon"))
            parameter.add(Pair("redirect_uris", REDIRECT_URI))
            parameter.add(Pair("scopes", OAUTH_SCOPES))

            val value = Networking.postToServer("https://$domain/api/v1/apps", parameter, null, null)

            try {
                val jsonObject = JSONObject(value)
                // null, not "", when the reply lacks them, so the check below fails
                clientId = jsonObject.optString(CLIENT_ID_PARAM, null)
                clientSecret = jsonObject.optString(SECRET_KEY_PARAM, null)
            } catch (exce: JSONException) {
                exce.printStackTrace()
            }

            // Success requires both credentials; true tells onPostExecute it may store them and
            // continue.
            if (clientId != null && clientSecret != null) {
                Log.d("Result Register", "App registered")
                return true
            }

            return false
        }

        /**
         * Runs on the main thread, so it can save preferences, start the browser and set field
         * errors.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            if (aBoolean!!) {
                if (preferences != null) {
                    // Keys like "example.social/client_id" keep separate credentials for each
                    // server.
                    preferences!!.setCustomPref(domain!! + "/" + CLIENT_ID_PARAM, clientId!!)
                }

                if (preferences != null) {
                    preferences!!.setCustomPref(domain!! + "/" + SECRET_KEY_PARAM, clientSecret!!)
                }
                if (preferences != null) {
                    preferences!!.domain = domain
                }
                // The authorize URL needs the clientId set by doInBackground.
                val toOpen = getAuthorizationUrl()
                Log.i("Authorize", "Loading Auth Url: $toOpen")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(toOpen))
                // Starts the browser only if some app can handle the URL; finish() ends this
                // instance, and the flow resumes in onStart when the redirect arrives.
                if (intent.resolveActivity(packageManager) != null) {
                    this@LoginActivity.startActivity(intent)
                    finish()
                } else {
                    instanceEditText?.error = "no browser"
                }
            } else {
                // Registration failed or returned no credentials, so the field shows the generic
                // failure text.
                instanceEditText?.error = getString(R.string.failed_action)
            }
        }
    }


    /**
     * Exchanges the authorization code for an access token and saves it.
     */
    private inner class PostRequestAsyncTask : AsyncTask<String, Void, Boolean>() {

        override fun doInBackground(vararg params: String): Boolean? {
            // Expects the full token URL from getAccessTokenUrl as its first parameter.
            if (params.isNotEmpty()) {
                // The body is an empty JSON object, because every token parameter travels in the
                // query string.
                val body = JsonObject()
                var accessToken: String? = null
                val uri = params[0]

                try {
                    val value = Networking.postWebServiceCall(uri, body, null)

                    if (value != null) {
                        val jsonObj = JSONObject(value)

                        if (jsonObj.has("access_token")) {
                            accessToken = jsonObj.getString("access_token")
                        }
                    }

                    // A reply without "access_token" leaves this null, so the task returns false.
                    if (accessToken != null) {
                        Log.i("Authorize", "Access token received.")
                        preferences?.accessToken = accessToken
                        return true
                    }

                } catch (parseException: ParseException) {
                    Log.e("Authorize", "Error Parsing Http response " + parseException.localizedMessage)
                } catch (jsonExce: JSONException) {
                    Log.e("Authorize", "Error Parsing Http response " + jsonExce.localizedMessage)
                }

            }
            return false
        }

        /**
         * Only success moves on to HomeActivity; on failure the login screen stays without a
         * message.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            if (aBoolean!!) {
                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                this@LoginActivity.startActivity(intent)
                finish()
            }
        }


    }

    companion object {
        /**
         * Shared by the activity, both tasks and the URL builders below; onCreate overwrites this
         * starting value.
         */
        private var domain: String? = ""
        private var clientId: String? = null //used session
        private var clientSecret: String? = null //used session


        private val QUESTION_MARK = "?"
        private val AMPERSAND = "&"
        private val EQUALS = "="
        private val RESPONSE_TYPE_VALUE = "code"
        private val CLIENT_ID_PARAM = "client_id"
        /**
         * The token and authorize URLs both send this value, and onStart matches incoming data
         * against it as a prefix.
         */
        private val REDIRECT_URI = "oauth2redirect://stegodon"
        private val REDIRECT_URI_PARAM = "redirect_uri"
        private val OAUTH_SCOPES = "read write follow"
        private val GRANT_TYPE_PARAM = "grant_type"
        private val SECRET_KEY_PARAM = "client_secret"
        private val GRANT_TYPE = "authorization_code"


        //remove the scheme and the spaces before & after the input string
        private fun validateDomain(domain: String): String {
            val regex = "http://".toRegex()
            var _domain = regex.replaceFirst(domain, "")
            val regex2 = "https://".toRegex()
            _domain = regex2.replaceFirst(_domain, "")
            // Trims by hand every character up to ' ' from both ends, working inward.
            var startIndex = 0
            var endIndex = _domain.length - 1

            var startTrim = false
            var endTrim = false

            // The first phase moves startIndex to the first non-space character; the second phase
            // then moves endIndex back. For "   ", startIndex reaches 3 and the result is ""; for
            // empty input the loop never runs and the result is also "".
            while (startIndex <= endIndex) {
                val compareChar = if (!startTrim) _domain[startIndex] else _domain[endIndex]
                val charIsSpace = compareChar <= ' '
                if (!startTrim) {
                    if (!charIsSpace) {
                        startTrim = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!charIsSpace) {
                        endTrim = true
                    } else {
                        endIndex--
                    }
                }
                if (startTrim && endTrim) {
                    break
                }
            }
            return _domain.subSequence(startIndex, endIndex + 1).toString()
        }

        /**
         * The LinkedHashMap keeps the query order as grant_type, code, client_id, redirect_uri,
         * client_secret; RESPONSE_TYPE_VALUE supplies the "code" key.
         */
        private fun getAccessTokenUrl(authorizationToken: String): String {
            val parameters = LinkedHashMap<String, String>()
            parameters[GRANT_TYPE_PARAM] = GRANT_TYPE
            parameters[RESPONSE_TYPE_VALUE] = authorizationToken
            parameters[CLIENT_ID_PARAM] = clientId.toString()
            parameters[REDIRECT_URI_PARAM] = REDIRECT_URI
            parameters[SECRET_KEY_PARAM] = clientSecret.toString()

            return ("https://" + domain + "/oauth/token"
                    + QUESTION_MARK
                    + toQueryString(parameters))
        }


        /**
         * Takes a map of key-value pairs and encodes it into a query string to be appended
         * to URLs.
         *
         * @param parameters A Map of parameters to be encoded into a query string
         * @return A query string
         */
        private fun toQueryString(parameters: Map<String, String>): String {
            // The separator is empty before the first pair and "&" after it, so {a=1, b=2} gives
            // "a=1&b=2". Uri.encode percent-encodes both parts, so the redirect URI becomes
            // "oauth2redirect%3A%2F%2Fstegodon" and the spaces in the scopes become "%20".
            val builder = StringBuilder()

            var separator = ""
            for ((key, value) in parameters) {
                builder.append(separator)
                builder.append(Uri.encode(key)).append(EQUALS).append(Uri.encode(value))
                separator = AMPERSAND
            }
            return builder.toString()
        }

        /**
         * Requires a non-null clientId, which holds only after a successful registration. HashMap
         * order is not fixed, so the query parameters may come in any order.
         */
        private fun getAuthorizationUrl(): String {
            val parameters = HashMap<String, String>()
            parameters[CLIENT_ID_PARAM] = clientId!!
            parameters[REDIRECT_URI_PARAM] = REDIRECT_URI
            parameters["response_type"] = RESPONSE_TYPE_VALUE
            parameters["scope"] = OAUTH_SCOPES

            return ("https://" + domain + "/oauth/"
                    + "authorize"
                    + QUESTION_MARK
                    + toQueryString(parameters))
        }
    }
}
