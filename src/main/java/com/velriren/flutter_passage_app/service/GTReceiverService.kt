/*
 * Handles push SDK callbacks; only transmitted messages and the client id lead to action, and the
 * rest log or do nothing. A payload is read as JSON into RTCNotificationInfo and, unless
 * SystemUtils.isShowInRTC is true, its pushTime must lie within 30 seconds. A live call becomes a
 * notification plus an EventBus event when SystemUtils.isInBackground is true, and otherwise
 * starts RTCActivity directly. The client id goes out as a sticky EventBus event.
 */
package com.velriren.flutter_passage_app.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.velriren.flutter_passage_app.activity.RTCActivity
import com.velriren.flutter_passage_app.bean.RTCNotificationInfo
import com.velriren.flutter_passage_app.utils.DateUtils
import com.velriren.flutter_passage_app.utils.NotificationUtil
import com.velriren.flutter_passage_app.utils.SystemUtils

import org.greenrobot.eventbus.EventBus

class GTReceiverService: GTIntentService() {
    private val TAG = "GTReceiverService"

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Log.d(TAG, "onReceiveCommandResult -> $cmdMessage")
        // A null message gives a null action, which fails the comparison, so the cast below runs
        // only for that action code.
        val action = cmdMessage?.action
        // 10010: bind alias result
        if (action == 10010) {
            val alias = cmdMessage as BindAliasCmdMessage
            val sn: String? = alias.sn
            val code: String? = alias.code
            Log.d(TAG,"bind alias result sn = $sn, code = $code")
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: GTNotificationMessage?) {
        Log.d(TAG, "onNotificationMessageArrived = ${message?.content}")
    }

    override fun onNotificationMessageClicked(context: Context?, message: GTNotificationMessage?) {
        Log.d(TAG, "onNotificationMessageClicked = ${message?.title}")
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage?) {
        try {
            val payload = msg?.payload
            // Kotlin's String(ByteArray) decodes the payload as UTF-8; a null message or payload
            // leaves json null and the call is ignored.
            val json = payload?.let { String(it) }
            Log.d(TAG, "onReceiveMessageData = 跳转 $json")
            if (!SystemUtils.isShowInRTC(applicationContext) && json != null) {
                val info = Gson().fromJson(json, RTCNotificationInfo::class.java)
                val notificationInfo = info?.content
                // A missing or unparseable pushTime gives null, and the message is then dropped
                // without a toast or a notification.
                val pushTime = DateUtils.getStringToDate(notificationInfo?.pushTime)
                if (pushTime != null) {
                    // Example: pushed at 12:00:00 and received at 12:00:31 gives 31000 ms, which
                    // is over 30000, so the call is treated as ended; exactly 30 s still counts as
                    // live.
                    val isOverTime = System.currentTimeMillis() - pushTime > 30 * 1000
                    if (isOverTime) {
                        Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (SystemUtils.isInBackground(applicationContext)) {
                        Log.d(TAG, "显示在后台 arguments = $json")
                        NotificationUtil.sendRTCNotification(applicationContext, "门禁呼叫", notificationInfo?.communityName, json)
                        EventBus.getDefault().post(info)
                    } else {
                        val intent = Intent(context, RTCActivity::class.java)
                        val bundle = Bundle()
                        // The notification path puts the same raw JSON under the same key, but it
                        // flags isRtcNotificationChannel where this path flags isNoQueryOnline.
                        bundle.putString("arguments", json)
                        bundle.putBoolean("isNoQueryOnline", true)
                        intent.putExtras(bundle)
                        // Required because the activity is started from a service context rather
                        // than from an activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
    }

    override fun onReceiveClientId(context: Context?, cid: String?) {
        Log.d(TAG, "onReceiveClientId -> " + "clientid = " + cid + ",thread = ${Thread.currentThread().name}")
        // Sticky, so a subscriber that registers after the id arrives still receives it; the event
        // type is a plain String.
        EventBus.getDefault().postSticky(cid)
    }

}
