/*
 * Signs the user in with an OAuth2 authorization-code flow against the server named in the text
 * field. A click strips the scheme from the typed domain and registers the app with a background
 * POST. On success, the client credentials, the domain and a random state are saved in
 * Preferences, and a browser is opened on the authorization page. When the redirect URI relaunches
 * the activity, onStart checks the returned state against the saved one, reloads the credentials
 * and posts the code to the token endpoint. A returned access token is saved and HomeActivity is
 * started.
 */
package com.ixtavel.stegodon.activity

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
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders
import com.google.gson.JsonObject
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom

class LoginActivity : Activity(), View.OnClickListener {
    companion object {
        private val REDIRECT_URI = "oauth2redirect://stegodon"
        private val OAUTH_SCOPES = "read write follow"
        private val SECRET_KEY_PARAM = "client_secret"
        private val GRANT_TYPE_PARAM = "grant_type"
        private val GRANT_TYPE = "authorization_code"
        private val RESPONSE_TYPE_VALUE = "code"
        private val CLIENT_ID_PARAM = "client_id"
        private val REDIRECT_URI_PARAM = "redirect_uri"
        private val STATE_PARAM = "state"
        private val QUESTION_MARK = "?"
        private val AMPERSAND = "&"
        private val EQUALS = "="

        /**
         * These live in the companion object, so every instance of the activity shares them;
         * onCreate resets or restores them, and onStart refills them from Preferences.
         */
        private var domain: String? = ""
        private var clientId: String? = null
        private var clientSecret: String? = null



        /**
         * Formats each of the 16 random bytes as two lowercase hex digits, giving 32 characters;
         * Formatter adds 256 to a negative Byte, so -1 becomes "ff" rather than a signed value.
         */
        private fun generateState(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { String.format("%02x", it) }
        }

        private fun validateDomain(str: String): String {
            var domain = str.replaceFirst("http://".toRegex(), "")
            domain = domain.replaceFirst("https://".toRegex(), "")
            domain = domain.trim { it <= ' ' }
            return domain
        }

        /**
         * Sends grant_type=authorization_code, code=<token>, client_id, redirect_uri and
         * client_secret as query parameters on the token endpoint; onStart calls this only after
         * clientId and clientSecret were found non-null.
         */
        private fun getAccessTokenUrl(authorizationToken: String): String {
            return "https://" +
                    domain +
                    MastodonAPI.ACCESS_TOKEN +
                    QUESTION_MARK +
                    GRANT_TYPE_PARAM +
                    EQUALS +
                    GRANT_TYPE +
                    AMPERSAND +
                    RESPONSE_TYPE_VALUE +
                    EQUALS +
                    authorizationToken +
                    AMPERSAND +
                    CLIENT_ID_PARAM +
                    EQUALS +
                    clientId +
                    AMPERSAND +
                    REDIRECT_URI_PARAM +
                    EQUALS +
                    REDIRECT_URI +
                    AMPERSAND +
                    SECRET_KEY_PARAM +
                    EQUALS +
                    clientSecret
        }



        /**
         * Joins encoded key=value pairs with "&", e.g. the scope becomes
         * scope=read%20write%20follow; an empty map yields an empty string.
         */
        private fun toQueryString(parameters: Map<String, String>): String {
            var queryString = StringBuilder()
            var sep = ""
            for ((key, value) in parameters) {
                queryString.append(sep).append(Uri.encode(key)).append("=").append(Uri.encode(value))
                sep = "&"
            }
            return queryString.toString()
        }

        /**
         * Parameters sit in a HashMap, so their order in the URL is not fixed; clientId!! throws
         * if registration has not set it, which AppRequestAsyncTask checks before calling this.
         */
        private fun getAuthorizationUrl(): String {
            val parameters = HashMap<String, String>()
            parameters[CLIENT_ID_PARAM] = clientId!!
            parameters[REDIRECT_URI_PARAM] = REDIRECT_URI
            parameters["response_type"] = RESPONSE_TYPE_VALUE
            parameters["scope"] = OAUTH_SCOPES
            return "https://" + domain + MastodonAPI.AUTHORIZATION + QUESTION_MARK + toQueryString(parameters)
        }
    }



    private var instanceEditText : EditText? = null
    private var preferences : Preferences? = null

    /**
     * Writes the shared companion values into the bundle so a recreated activity can restore them
     * in onCreate.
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

        if (savedInstanceState != null) {
            domain = savedInstanceState.getString("domain")
            clientId = savedInstanceState.getString("clientId")
            clientSecret = savedInstanceState.getString("clientSecret")
        } else {
            // A fresh launch, including one started by the OAuth redirect, clears values left by
            // an earlier instance; the redirect path reads them back from Preferences instead.
            domain = null
            clientId = null
            clientSecret = null
        }
        preferences = Preferences(this)
        val loginButton = findViewById<Button>(R.id.buttonLogin)
        loginButton.setOnClickListener(this)
        instanceEditText = findViewById(R.id.editTextInstance)
        // Pre-fills the restored domain; a null domain leaves the field empty.
        instanceEditText?.setText(domain)

        val application = application as StegodonApplication
        val mTracker = application.getDefaultTracker()
        mTracker.setScreenName("Login Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

    }



    /**
     * Does nothing unless the activity was opened with a data URI that begins with the redirect
     * URI.
     */
    override fun onStart() {
        super.onStart()
        val uri = intent.data
        if (uri == null) {
            return
        }

        if (!uri.toString().startsWith(REDIRECT_URI)) {
            return
        }
        Log.i("Authorize", "")
        val authorizationLink = uri.toString()

        val authorizeUri = Uri.parse(authorizationLink)
        // "code" serves both as the response_type value sent earlier and as the name of the query
        // parameter carrying the authorization code.
        val authorizationToken = authorizeUri.getQueryParameter(RESPONSE_TYPE_VALUE)
        if (authorizationToken == null) {
            Log.i("Authorize", "The user doesn't allow authorization.")
        } else {
            Log.i("Authorize", "Auth token received.")
            // The domain comes from Preferences because the companion values were cleared when
            // this instance was created.
            domain = preferences?.domain
            if (domain != null) {
                val expectedState = preferences?.getCustomPref("$domain/oauth_state")
                val returnedState = authorizeUri.getQueryParameter(STATE_PARAM)
                // Rejects the redirect when no state was saved, the saved state is empty, or the
                // returned state differs.
                if (expectedState.isNullOrEmpty() || expectedState != returnedState) {
                    Log.i("Authorize", "Authorization response does not match the pending request.")
                    return
                }
                // Blanking the saved state makes a second delivery of the same redirect fail the
                // check above.
                preferences?.setCustomPref("$domain/oauth_state", "")
                clientId = preferences?.getCustomPref("$domain/client_id")
                clientSecret = preferences?.getCustomPref("$domain/client_secret")
                if (clientId != null && clientSecret != null) {
                    val url = getAccessTokenUrl(authorizationToken)
                    PostRequestAsyncTask().execute(url)

                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

     override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonLogin -> {
                // Stores the cleaned domain in the shared field that the registration task and the
                // URL builders read.
                domain = validateDomain(instanceEditText?.getText().toString())
                AppRequestAsyncTask().execute()
            }
        }
    }

    private inner class PostRequestAsyncTask : AsyncTask<String, Void, Boolean>() {

        /**
         * Posts an empty JSON body to the token URL; returns true only when the response parses as
         * JSON and holds access_token, and false on a null response, a missing token or a parse
         * exception.
         */
        override fun doInBackground(vararg params: String): Boolean {
            if (params.isNotEmpty()) {
                val url = params[0]
                try {
                    // create the connection
                    val result = Networking.postWebServiceCall(url,JsonObject(),null)
                    if (result != null) {
                        var token : String? = null
                        val jobj = JSONObject(result)
                        if (jobj.has("access_token")) {
                            token = jobj.getString("access_token")
                        }
                        if (token != null) {
                            Log.i("Authorize", "Access token received.")
                            // The token is saved from the background thread before onPostExecute
                            // moves on.
                            preferences?.accessToken = token
                            return true
                        }
                    }
                } catch (e: ParseException) {
                    Log.e("Authorize", "Error Parsing Http response " + e.localizedMessage)
                } catch (e: JSONException) {
                    Log.e("Authorize", "Error Parsing Http response " + e.localizedMessage)
                }
            }
            return false
        }


        /**
         * On false nothing changes, and the user stays on the login screen.
         */
        override fun onPostExecute(resultat: Boolean) {
            if (resultat) {
                val startProfileActivity = Intent(this@LoginActivity, HomeActivity::class.java)
                startActivity(startProfileActivity)
                finish()
            }
        }

    }

    private inner class AppRequestAsyncTask : AsyncTask<String, Void, Boolean>() {
        override fun onPreExecute() {

        }

        /**
         * Registers the app with form fields; optString yields "" for a missing key, which the
         * emptiness check then rejects. If parsing fails, clientId and clientSecret keep whatever
         * values they held before, and those are what the check tests.
         */
        override fun doInBackground(vararg params: String?): Boolean? {
            val txtParams : ArrayList<Pair<String, String>> = ArrayList()
            txtParams.add(Pair("client_name", "stegodon"))
            txtParams.add(Pair("redirect_uris", REDIRECT_URI))
            txtParams.add(Pair("scopes", OAUTH_SCOPES))
            val result = Networking.postToServer("https://" + domain + MastodonAPI.APPS,txtParams, null,null)
            try {
                val json = JSONObject(result)
                clientId = json.optString("client_id")
                clientSecret = json.optString("client_secret")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var registered = false
            if (!clientId.isNullOrEmpty() && !clientSecret.isNullOrEmpty()) {
                registered = true
                Log.d("Result Register", "App registered.")
            }
            return registered
        }

        /**
         * doInBackground always returns a non-null Boolean, so statut!! does not throw.
         */
        override fun onPostExecute(statut: Boolean?) {
            if (statut!!) {
                // Credentials and state are stored under keys prefixed by the domain; onStart
                // reads them back with the same "<domain>/..." keys, so both must match the domain
                // saved here.
                preferences?.setCustomPref(domain!! + "/client_id", clientId!!)
                preferences?.setCustomPref(domain!! + "/client_secret", clientSecret!!)
                preferences?.domain = domain
                val state = generateState()
                // The state must be saved before the browser opens so that onStart can compare it
                // on return.
                preferences?.setCustomPref(domain!! + "/oauth_state", state)
                // The state is appended after the other parameters and encoded on its own.
                val authUrl = getAuthorizationUrl() + AMPERSAND + STATE_PARAM + EQUALS + Uri.encode(state)
                Log.i("Authorize", "Loading Auth Url: $authUrl")

                // Intents are the way Android moves between contexts.
                // In this case, we're simply hitting a URL so Android
                // will load whatever app the user has registered for
                // the given URL, which for sane users is a browser.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
                // resolveActivity returns null when no installed app handles the URL; in that case
                // the error text is shown on the field and the activity stays open.
                if (intent.resolveActivity(packageManager) != null) {
                    // The redirect will bring you back to this app
                    startActivity(intent)
                    // Ending this instance means the redirect arrives in a new one, which is why
                    // onStart relies on Preferences rather than the companion fields.
                    finish()
                } else {
                    instanceEditText?.error = "no browser"
                }
            }
        }
    }
}
