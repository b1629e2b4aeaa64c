/*
 * Posts and clears the intercom call notification, with a 30 second auto-clear.
 * sendRTCNotification makes sure the call channel exists on Android O and later. It then posts
 * notification id 1, whose tap and full-screen intent open RTCActivity with the call JSON, and
 * restarts the timer. When the timer fires or either clear method runs, notifications are
 * cancelled, an RTCNotificationInfo with null content is posted on EventBus, and the timer is
 * disposed. mDisposable is the shared state that keeps one timer alive at a time.
 */
package com.velriren.flutter_passage_app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.velriren.flutter_passage_app.MyApplication
import com.velriren.flutter_passage_app.R
import com.velriren.flutter_passage_app.activity.RTCActivity
import com.velriren.flutter_passage_app.bean.RTCNotificationInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

object NotificationUtil {
    private val TAG = NotificationUtil::class.java.simpleName
    /**
     * Once a channel exists, Android keeps its sound, vibration and importance, and recreating it
     * with the same id only updates the name, so changing these settings needs a new id.
     */
    var rtcChannelId = "rtcChannel"
    var rtcChannelName = "可视对讲"
    private var mDisposable: Disposable? = null

    fun createNotificationChannel(
        context: Context,
        channelId: String,
        channelName: String,
        importance: Int,
        uri: Uri?,
        isVibration: Boolean
    ) {
        val channel = NotificationChannel(channelId, channelName, importance)
        if(uri != null) {
            channel.setSound(
                uri, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )

        }
        if (isVibration) {
            channel.enableVibration(true)
            // The pattern starts at once, vibrates 4000 ms, pauses 2000 ms, then vibrates 4000 ms.
            channel.vibrationPattern = longArrayOf(0, 4000, 2000, 4000)
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager?.createNotificationChannel(channel)
    }

    fun sendRTCNotification(context: Context, title: String, content: String?, arguments: String) {
        val notificationUri =
            Uri.parse("android.resource://${context.packageName}/" + R.raw.calling)
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, rtcChannelId, rtcChannelName, NotificationManager.IMPORTANCE_MAX, notificationUri,true)
        }
        val intent = Intent(context, RTCActivity::class.java)
        val extras = Bundle()
        extras.putString("arguments", arguments)
        extras.putBoolean("isRtcNotificationChannel", true)
        intent.putExtras(extras)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the newest call's arguments win.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // The builder's sound, vibration and priority below take effect only before Android O; on
        // newer versions the channel settings apply.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        val notification = NotificationCompat.Builder(context, rtcChannelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.push)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.push))
            .setSound(notificationUri)
            .setVibrate(longArrayOf(0, 4000, 2000, 4000))
            .setTicker("呼叫通知")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent,true)
            .setAutoCancel(true)
            .build()

        // This is the same id that clearRtcNotification cancels, so a second call replaces the
        // shown notification instead of adding another.
        notificationManager?.notify(1, notification)

        // Each send restarts the 30 s window from now.
        startTimer()
    }

    /** 清除所有的通知消息 */
    fun clearAllNotification(context: Context) {
        // cancelAll removes every notification of this app, not only the call.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancelAll()
        // This is the same event type GTReceiverService posts for an incoming call, here with null
        // content.
        EventBus.getDefault().post(RTCNotificationInfo(null))
        cancelTimer()
    }

    /** 清除可视对讲的通知消息 */
    fun clearRtcNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancel(1)
        EventBus.getDefault().post(RTCNotificationInfo(null))
        cancelTimer()
    }

    /** 当前应用在通知栏是否有存活的通知 */
    fun getActiveNotifications(context: Context): Boolean {
        // Returns true as soon as any active notification belongs to this package; below Android M
        // it always returns false.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val sbns = notificationManager?.activeNotifications
            Log.d(TAG, "notifications size = ${sbns?.size}")
            sbns?.let {
                for (sbn in it) {
                    Log.d(TAG, "packageName = ${sbn.packageName}")
                    if (sbn.packageName == context.packageName) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /** 开始计时30s */
    private fun startTimer() {
        // Disposing any running timer first means only the latest call's 30 s window can clear the
        // notification.
        cancelTimer()
        // Emits once after 30 s. The result is observed on the main thread, and the application
        // context is used because no context is held here.
        mDisposable = Observable.timer(30, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Log.d(TAG, "NotificationUtil timer is complete")
                // This also calls cancelTimer, which disposes this finished subscription and
                // clears the field.
                clearRtcNotification(MyApplication.context)
            }
    }

    /** 取消计时器 */
    private fun cancelTimer() {
        mDisposable?.dispose()
        mDisposable = null
    }
}
