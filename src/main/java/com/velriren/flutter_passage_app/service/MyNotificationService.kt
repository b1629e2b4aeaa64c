/*
 * Listens to status bar notifications through the platform listener service and only logs what it
 * sees. Each posted notification logs its title and a "msg" extra. When the listener connects, it
 * walks the active notifications and logs the extras of those posted by this app's own package.
 */
package com.velriren.flutter_passage_app.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

class MyNotificationService: NotificationListenerService() {
    private val TAG = "NotifiCollectorMonitor"

    override fun onCreate() {
        super.onCreate()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
       val extras = sbn.notification.extras
        val title = extras.getString(Notification.EXTRA_TITLE)
        val text = extras.getString("msg")
        Log.d(TAG, "Notification posted $title & $text")
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // 获取通知栏信息
        val notifications = activeNotifications
        Log.d(TAG, "notifications size = ${notifications.size}")
        for (sbn in notifications) {
            Log.d(TAG, "packageName = ${sbn.packageName}")
            if (sbn.packageName == this.packageName) {
                Log.d(TAG, "content = ${sbn.notification.extras},")
            }
        }
    }
}
