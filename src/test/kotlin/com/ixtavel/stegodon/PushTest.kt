/*
 * Feeds Firebase push traffic to the app's messaging and instance-id services under Robolectric
 * and checks the outcome through the shadow NotificationManager and ShadowLog. receive builds a
 * RemoteMessage with a notification title and body and hands it to FcmBroadcastProcessor. The
 * driver then runs the started service. The process importance faked on the ActivityManager shadow
 * decides whether the message becomes a system notification or reaches the app's own handler,
 * which logs it.
 */
package com.ixtavel.stegodon

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val driver = Driver()
    private val app = driver.app
    /**
     * A getter, so each read fetches the current list of posted notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun tearDown() = driver.close()

    /** Hands a high-priority message with a notification payload on as the library's receiver does. */
    private fun receive(body: String) {
        val message = RemoteMessage(Bundle().apply {
            putString("from", "sender-1"); putString("gcm.n.e", "1")
            putString("gcm.n.title", "Stegodon"); putString("gcm.n.body", body)
        })
        FcmBroadcastProcessor(app).startMessagingService(app, message.toIntent()
            .setAction("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND))
        // Delivery happens through a started service, so the driver runs it before the caller
        // asserts on its effects.
        driver.runStartedService()
    }

    @Test
    fun aNotificationMessageIsShownInTheBackgroundAndHandledInTheForeground() {
        // The app's own process is reported as cached, meaning in the background, so the message
        // should be posted as a notification with the payload's title and body.
        val processes = shadowOf(app.getSystemService(ActivityManager::class.java))
        processes.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        receive("bob followed you")
        assertEquals(listOf("Stegodon", "bob followed you"), notifications.single().extras.let {
            listOf(it.getString(Notification.EXTRA_TITLE), it.getString(Notification.EXTRA_TEXT)) })

        // Once the process is in the foreground, the second message posts no new notification (the
        // count stays 1). It reaches the app's service instead, which logs the sender and the
        // body.
        processes.setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }))
        receive("carol boosted your toot")
        assertEquals(1, notifications.size)
        assertEquals(listOf("From: sender-1", "Message Notification Body: carol boosted your toot"),
            ShadowLog.getLogsForTag("MyFirebaseMsgService").map { it.msg })
    }

    @Test
    fun aTokenRefreshReachesTheInstanceIdService() {
        // The token is set first, so the refresh event started next lets the service log
        // "token-1".
        FirebaseInstanceId.getInstance().setToken("token-1")
        app.startService(Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.packageName))
        driver.runStartedService()
        assertEquals(listOf("Refreshed token: token-1"), ShadowLog.getLogsForTag("MyFirebaseIIDService").map { it.msg })
    }
}
