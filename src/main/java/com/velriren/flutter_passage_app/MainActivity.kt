/*
 * Hosts the Flutter UI and links it to native call handling. A method channel lets Dart check for
 * a pending call, end a call or start the push service, and launch intents and EventBus events
 * bring call notifications in. A notification's JSON payload opens RTCActivity only if RTCActivity
 * is not already showing and the push time is at most 30 seconds old. Otherwise a "call ended"
 * toast appears. Notification info from EventBus is kept in saveNotificationInfo and replayed in
 * onRestart when the app returns from background, then discarded.
 */
package com.velriren.flutter_passage_app

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.velriren.flutter_passage_app.activity.RTCActivity
import com.velriren.flutter_passage_app.bean.FinishRTCInfo
import com.velriren.flutter_passage_app.bean.RTCNotificationInfo
import com.velriren.flutter_passage_app.utils.DateUtils
import com.velriren.flutter_passage_app.utils.MethodConstant
import com.velriren.flutter_passage_app.utils.NotificationUtil
import com.velriren.flutter_passage_app.utils.SoundPoolUtil
import com.velriren.flutter_passage_app.utils.SystemUtils
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : FlutterActivity() {
    private val TAG = this::class.java.simpleName
    /**
     * Raw JSON from the "arguments" extra of the latest intent; overwritten in
     * configureFlutterEngine and onNewIntent.
     */
    private var fromNotificationMessage: String? = null
    /**
     * Last notification posted over EventBus with non-null content; cleared by OVER_RTC and after
     * an onRestart replay.
     */
    private var saveNotificationInfo: RTCNotificationInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded on each activity creation and released in onDestroy.
        SoundPoolUtil.initLoad(applicationContext)
    }

    // Whether this app has been granted notification listener access
    private fun isEnabled(): Boolean {
        // A null setting yields false; otherwise the check is a plain substring match on the
        // package name.
        val string = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        return string?.contains(packageName) ?: false
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.d(TAG, "configureFlutterEngine")
        // Each engine configuration replaces the channel held in the companion object, which is
        // shared by every instance.
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        )
        // Registration triggers immediate delivery of a sticky cid String posted earlier;
        // onDestroy unregisters.
        EventBus.getDefault().register(this)

        channel?.setMethodCallHandler { call, result ->
            Log.d(TAG, "flutter channel method = ${call.method}")
            when (call.method) {
                // Acts only when active notifications exist. A non-empty String argument opens
                // RTCActivity unless it is already shown, and every other case shows a "call
                // ended" toast. Notifications are then cleared on all these paths.
                MethodConstant.QUERY_HAVE_CALL -> {
                    val active = NotificationUtil.getActiveNotifications(applicationContext)
                    if (active) {
                        if (call.arguments is String) {
                            if ((call.arguments as String).isNotEmpty()) {
                                if (!SystemUtils.isShowInRTC(applicationContext)) {
                                    RTCActivity.actionStart(
                                        this,
                                        call.arguments as String
                                    )
                                } else {
                                    Toast.makeText(
                                        applicationContext,
                                        "呼叫已结束",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        } else {
                            Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT).show()
                        }
                        NotificationUtil.clearAllNotification(applicationContext)
                    } else {
                        Log.d(TAG, "no notification")
                    }
                }
                MethodConstant.OVER_RTC -> {
                    // Dropping the saved info keeps onRestart from replaying a call that Dart has
                    // ended.
                    saveNotificationInfo = null
                    NotificationUtil.clearAllNotification(applicationContext)
                    if (SystemUtils.isShowInRTC(applicationContext)) {
                        EventBus.getDefault().post(FinishRTCInfo(System.currentTimeMillis(), true))
                    }
                }
                MethodConstant.INIT_PUSH_SERVER -> {
                    PushManager.getInstance().initialize(applicationContext)
                }
                else -> {
                    // A result may be answered only once, so this early return skips the success
                    // reply below.
                    result.notImplemented()
                    return@setMethodCallHandler
                }
            }
            // Every handled method replies success(null), even when nothing was launched.
            result.success(null)
        }
        // Cold-start path: the launching intent may carry a notification payload.
        fromNotificationMessage = intent.getStringExtra("arguments")
        Log.d(TAG, "fromNotificationMessage = $fromNotificationMessage ")
        if (!fromNotificationMessage.isNullOrEmpty()) {
            if (!SystemUtils.isShowInRTC(applicationContext)) {
                // Malformed JSON makes Gson throw here.
                val rtcInfo = Gson().fromJson<RTCNotificationInfo>(
                    fromNotificationMessage,
                    RTCNotificationInfo::class.java
                )
                // If getStringToDate returns null, the let block is skipped, so there is no launch
                // and no toast.
                val pushTime = DateUtils.getStringToDate(rtcInfo.content?.pushTime)
                pushTime?.let {
                    // Example: a call pushed 25000 ms ago launches RTCActivity; at 31000 ms it
                    // only shows the toast.
                    val elapsedTime = System.currentTimeMillis() - pushTime
                    //判断这个消息是否可以重复拉起页面
                    if (elapsedTime <= 30000) {
                        // The property is a var, so no smart cast applies; the isNullOrEmpty check
                        // above ensures it is non-null.
                        RTCActivity.actionStart(this, fromNotificationMessage!!)
                    } else {
                        Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
    }

    override fun onRestart() {
        super.onRestart()
        Log.d(TAG, "onRestart status = ${MyApplication.isBackToHome},info = $saveNotificationInfo")
        // Replays only after the app went to background (flag from MyApplication) and a call
        // notification was saved.
        if (MyApplication.isBackToHome && saveNotificationInfo != null) {
            if (!SystemUtils.isShowInRTC(applicationContext)) {
                val pushTime = DateUtils.getStringToDate(saveNotificationInfo?.content?.pushTime)
                pushTime?.let {
                    val elapsedTime = System.currentTimeMillis() - pushTime
                    //判断这个消息是否可以重复拉起页面
                    if (elapsedTime <= 30000) {
                        // Re-serialized because RTCActivity.actionStart takes the payload as a
                        // JSON string.
                        val json = Gson().toJson(saveNotificationInfo)
                        RTCActivity.actionStart(this, json)
                    } else {
                        Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT).show()
                    }
                }
                //清除状态栏间状态
                saveNotificationInfo = null
                // This runs even when pushTime is null, so a saved call is replayed at most once.
                NotificationUtil.clearRtcNotification(applicationContext)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
    }

    /**
     * Sticky, so a cid posted before this activity registered is still delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onToFlutterReportCid(cid: String) {
        Log.d(TAG, "onToFlutterReportCid,$cid")
        // With no channel yet, the cid is dropped, but the sticky event is still removed below.
        channel?.invokeMethod("reportCid", cid)
        // Removes whatever sticky String is held, so the same cid is not redelivered on a later
        // registration.
        EventBus.getDefault().removeStickyEvent(String::class.java)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveNotificationInfo(info: RTCNotificationInfo) {
        // Info without content clears any previously saved call.
        saveNotificationInfo = if (info.content == null) null else info
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the intent makes later getIntent calls see this payload instead of the launch
        // intent.
        setIntent(intent)
        fromNotificationMessage = intent.getStringExtra("arguments")
        Log.d(TAG, "onNewIntent fromNotificationMessage = $fromNotificationMessage ")
        // Same age check as the cold-start path, for a notification tapped while the activity
        // already exists.
        if (!fromNotificationMessage.isNullOrEmpty()) {
            if (!SystemUtils.isShowInRTC(applicationContext)) {
                val rtcInfo = Gson().fromJson<RTCNotificationInfo>(
                    fromNotificationMessage,
                    RTCNotificationInfo::class.java
                )
                Log.d(
                    TAG,
                    "go rtc = server = ${DateUtils.getStringToDate(rtcInfo.content?.pushTime)}"
                )
                val pushTime = DateUtils.getStringToDate(rtcInfo.content?.pushTime)
                pushTime?.let {
                    val elapsedTime = System.currentTimeMillis() - pushTime
                    //判断这个消息是否可以重复拉起页面
                    if (elapsedTime <= 30000) {
                        RTCActivity.actionStart(this, fromNotificationMessage!!)
                    } else {
                        Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SoundPoolUtil.destroy()
        // Removes any call notification still shown once the activity is destroyed.
        NotificationUtil.clearRtcNotification(applicationContext)
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Must match the channel name used on the Dart side.
         */
        private const val CHANNEL = "flutter_passage_app/RTC"
        var channel: MethodChannel? = null
    }
}
