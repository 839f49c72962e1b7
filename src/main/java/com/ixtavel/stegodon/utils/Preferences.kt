/*
 * Wraps one private SharedPreferences file that stores the session (instance domain and access
 * token), the signed-in user's id, name and avatar, and a few flags. The file name and most keys
 * come from string resources, so changing a resource renames the stored key and leaves older
 * values unread. Getters return null when a key was never stored, except the two Boolean flags,
 * which default to true.
 */
package com.ixtavel.stegodon.utils

import android.content.Context
import android.content.SharedPreferences
import com.ixtavel.stegodon.R

class Preferences(private val mContext: Context) {

    /**
     * getPreference
     * @return preferences
     */
    private val preferences: SharedPreferences
        get() = mContext.getSharedPreferences(mContext.getString(R.string.pref_user), 0)

    /**
     * getBaseUrl
     * @return base URL
     */
    val baseUrl: String
        get() = "https://" + preferences.getString(mContext.getString(R.string.domain), "")

    val isFirstLaunch: Boolean
        get() = preferences.getBoolean(mContext.getString(R.string.first_launch), true)

    /**
     * getAccessToken
     * @return Access token
     */
    fun getAccessToken(): String? {
        return preferences.getString(mContext.getString(R.string.access_token), null)
    }


    /**
     * getDomain
     * @return Domain
     */
    fun getDomain(): String? {
        return preferences.getString(mContext.getString(R.string.domain), null)
    }

    /**
     * getMyAccountId
     * @return ID
     */
    fun getMyAccountId(): String? {
        return preferences.getString(mContext.getString(R.string.my_id), null)
    }

    /**
     * setAccessToken
     * @param accessToken
     */
    fun setAccessToken(accessToken: String?) {
        // Uses commit, which writes synchronously, unlike the other setters' apply; passing null
        // removes the key.
        preferences.edit().putString(mContext.getString(R.string.access_token), accessToken).commit()
    }

    /**
     * setDomain
     * @param domain
     */
    fun setDomain(domain: String?) {
        preferences.edit().putString(mContext.getString(R.string.domain), domain).apply()
    }

    /**
     * setMyAccountId
     * @param id
     */
    fun setMyAccountId(id: String?) {
        preferences.edit().putString(mContext.getString(R.string.my_id), id).apply()
    }

    fun getMyAvatarUrl(): String? {
        return preferences.getString(mContext.getString(R.string.my_avatar), null)
    }

    /**
     * Takes a raw key name in the same file as the resource-based keys, so a matching name
     * overwrites one of them.
     */
    fun setCustomPref(name: String, value: String) {
        preferences.edit().putString(name, value).apply()
    }

    fun getCustomPref(name: String): String? {
        return preferences.getString(name, null)
    }

    fun setMyAvatarUrl(url: String?) {
        preferences.edit().putString(mContext.getString(R.string.my_avatar), url).apply()
    }

    fun getMyName(): String? {
        return preferences.getString(mContext.getString(R.string.my_name), null)
    }

    fun setMyName(name: String?) {
        preferences.edit().putString(mContext.getString(R.string.my_name), name).apply()
    }

    fun setFirstLaunch(firstLaunch: Boolean) {
        preferences.edit().putBoolean(mContext.getString(R.string.first_launch), firstLaunch).apply()
    }

    fun arePushNotificationsEnabled() : Boolean {
        // The key is a literal rather than a resource, and notifications count as enabled when it
        // was never set.
        return preferences.getBoolean("notificationsEnabled", true)
    }
}
