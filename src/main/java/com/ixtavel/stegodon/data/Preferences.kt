/*
 * Keeps user session data in one private SharedPreferences file whose name comes from a string
 * resource: access token, server domain, own account id, avatar and name, plus notification and
 * first-launch flags. Every accessor reopens the file through getSharedPreferences, and most keys
 * are string resources, so the class holds no state of its own. Most setters persist with apply.
 */
package com.ixtavel.stegodon.data

import android.content.Context
import android.content.SharedPreferences
import com.ixtavel.stegodon.R

class Preferences(private val mContext: Context) {

    /**
     * Called on every read and write. Because the file name and keys come from resources, renaming
     * a resource changes which stored value is found.
     */
    private fun getSharedPreferences(): SharedPreferences {
        return mContext.getSharedPreferences(mContext.getString(R.string.pref_user), Context.MODE_PRIVATE)
    }

    var accessToken: String?
        get() = getSharedPreferences().getString(mContext.getString(R.string.access_token), null)
        set(accessToken) {
            val editor = getSharedPreferences().edit()
            editor.putString(mContext.getString(R.string.access_token), accessToken).commit()
            editor.apply()
        }

    /**
     * The key is a literal rather than a resource. The value is true until something stores false.
     */
    fun arePushNotificationsEnabled(): Boolean {
        return getSharedPreferences().getBoolean("notificationsEnabled", true)
    }

    val baseUrl: String
        get() = "https://" + getSharedPreferences().getString(mContext.getString(R.string.domain), "")

    var domain: String?
        get() = getSharedPreferences().getString(mContext.getString(R.string.domain), null)
        set(domain) {
            getSharedPreferences().edit().putString(mContext.getString(R.string.domain), domain).apply()
        }

    /**
     * Takes a caller-chosen key in the same file. A name equal to one of the resource keys
     * overwrites that field.
     */
    fun setCustomPref(name: String, value: String) {
        getSharedPreferences().edit().putString(name, value).apply()
    }

    /**
     * Returns null when the key was never written.
     */
    fun getCustomPref(name: String): String? {
        return getSharedPreferences().getString(name, null)
    }

    var myAccountId: String?
        get() = getSharedPreferences().getString(mContext.getString(R.string.my_id), null)
        set(id) {
            getSharedPreferences().edit().putString(mContext.getString(R.string.my_id), id).apply()
        }

    var myAvatarUrl: String?
        get() = getSharedPreferences().getString(mContext.getString(R.string.my_avatar), null)
        set(url) {
            getSharedPreferences().edit().putString(mContext.getString(R.string.my_avatar), url).apply()
        }

    var myName: String?
        get() = getSharedPreferences().getString(mContext.getString(R.string.my_name), null)
        set(name) {
            getSharedPreferences().edit().putString(mContext.getString(R.string.my_name), name).apply()
        }

    /**
     * Stays true until something stores false.
     */
    var isFirstLaunch: Boolean
        get() = getSharedPreferences().getBoolean(mContext.getString(R.string.first_launch), true)
        set(firstLaunch) {
            getSharedPreferences().edit().putBoolean(mContext.getString(R.string.first_launch), firstLaunch).apply()
        }
}
