package com.ixtavel.stegodon.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseInstanceIDService : FirebaseInstanceIdService() {

    companion object {
        private var TAG = "MyFirebaseIIDService"
    }

    /**
     * Called when the InstanceID token is updated.
     */
    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The !! throws when no token is available yet, so sendRegistrationToServer only ever
        // receives a non-null token.
        Log.d(TAG, "Refreshed token: " + refreshedToken!!)

        sendRegistrationToServer(refreshedToken)
    }

    /**
     * Does nothing with the new token.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
    }
}
