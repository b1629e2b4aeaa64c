/*
 * Runs the call screen for an incoming video call. It parses the call info JSON from the intent,
 * plays a ringtone, requests permissions, and then creates the AliRtcEngine with a local preview
 * and a 30-second unanswered timer. Answering cancels the timer, switches the screen to talk mode
 * and joins the channel using the tokens in the call info. Once joined, the remote camera video
 * goes into activityRtcSsv. The call ends on hang-up, on a timeout, when the remote side goes
 * offline or unpublishes, on a join failure or listed error, on a FinishRTCInfo event, or on the
 * chronometer checks. The isAnswer flag decides whether the ringtone plays, whether the timer may
 * close the screen and whether an unanswered hang-up is reported to Flutter through
 * MainActivity.channel.
 */
package com.velriren.flutter_passage_app.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineEventListener
import com.alivc.rtc.AliRtcEngineNotify
import com.alivc.rtc.AliRtcRemoteUserInfo
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.velriren.flutter_passage_app.MainActivity
import com.velriren.flutter_passage_app.R
import com.velriren.flutter_passage_app.bean.FinishRTCInfo
import com.velriren.flutter_passage_app.bean.RTCNotificationInfo
import com.velriren.flutter_passage_app.databinding.ActivityRtcBinding
import com.velriren.flutter_passage_app.utils.AudioPlayerUtil
import com.velriren.flutter_passage_app.utils.SoundPoolUtil
import com.velriren.flutter_passage_app.utils.ToastUtils

import io.flutter.plugin.common.MethodChannel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.sdk.SophonSurfaceView

class RTCActivity : AppCompatActivity() {
    val TAG = this.javaClass.simpleName

    private lateinit var viewBinding: ActivityRtcBinding

    /**
     * Created in initRTCEngine only after every permission is granted, so it is null until then
     * and every use is null-safe. onDestroy sets it back to null.
     */
    private var mAliRtcEngine: AliRtcEngine? = null //SDK实例
    /**
     * Holds the remote camera surface chosen by the last track notification. When it is null, the
     * video container is left empty.
     */
    private var mCameraSurface: SophonSurfaceView? = null

    /**
     * At most one timer is active, because startTimer calls stopTimer before it creates a new one.
     */
    private var mCallingCountDownTimer: CountDownTimer? = null


    /**
     * Stays null when the "arguments" extra is missing or empty. In that case joinChannel does
     * nothing, the open-door button ignores taps, and the labels are set to null.
     */
    private var rtcInfo: RTCNotificationInfo? = null

    /**
     * Only the receive button sets this to true. Once set, it stops the ringtone in onStart, the
     * timer's onFinish and the reportOverByApp call on hang-up.
     */
    private var isAnswer = false


    /**
     * All three must be granted before the engine is created. A single denial closes the screen.
     */
    private val REQUESTED_PERMISSIONS =
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val PERMISSION_REQ_ID = 2


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityRtcBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        EventBus.getDefault().register(this)
        val arguments = intent.extras?.getString("arguments")
        // Bundle.getBoolean returns false for a missing key, so these two values are null only
        // when the intent has no extras at all.
        val isRtcNotificationChannel = intent.extras?.getBoolean("isRtcNotificationChannel")
        val isNoQueryOnline = intent.extras?.getBoolean("isNoQueryOnline", false)
        // Launches from the RTC notification channel post an RTCNotificationInfo built with null
        // to the default EventBus. The log text names this as clearing a saved notification.
        if (isRtcNotificationChannel != null && isRtcNotificationChannel) {
            Log.d(TAG, "set saveNotification is null")
            EventBus.getDefault().post(RTCNotificationInfo(null))
        }


        // The arguments carry the RTC token, so only their presence is logged
        Log.d(TAG, "info received = ${!arguments.isNullOrEmpty()} ")
        if (!arguments.isNullOrEmpty()) {
            rtcInfo = Gson().fromJson(arguments, RTCNotificationInfo::class.java)
        }
        // The context must be set before onStart plays the ringtone.
        AudioPlayerUtil.getInstance().setContext(applicationContext)
        // When permissions are already granted, the engine and the timer start here. Otherwise
        // they start later in onRequestPermissionsResult, after the user answers the dialog.
        requestPermissions()
        initView()
        // Unless isNoQueryOnline is true, Flutter is asked with the channel id whether the call is
        // already over. A result of exactly true shows a toast and closes the screen. An error is
        // only logged.
        if (isNoQueryOnline == null || !isNoQueryOnline) {
            MainActivity.channel?.invokeMethod("rtcOnlineRemoteUsers", rtcInfo?.content?.channelId, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d(TAG, "rtcOnlineRemoteUsers success = $result,currentThread = ${Thread.currentThread().name}")
                    if (result == true) {
                        Toast.makeText(applicationContext, "呼叫已结束", Toast.LENGTH_SHORT).show()
                        this@RTCActivity.finish()
                    }
                }

                override fun notImplemented() {
                }

                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                    Log.d(TAG, "rtcOnlineRemoteUsers errorCode = $errorCode,errorMessage = $errorMessage")
                }

            })
        }
    }

    private fun requestPermissions() {
        if (checkSelfPermission(REQUESTED_PERMISSIONS)) {
            initRTCEngine()
        } else {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, PERMISSION_REQ_ID)
        }
    }

    /**
     * 判断各种权限是否同意
     *
     * @param permissions 权限集合
     * @return true为同意, false为拒绝
     */
    private fun checkSelfPermission(permissions: Array<out String>): Boolean {
        // Runtime permissions exist only from API 23. Below that they are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        // Every permission is checked without breaking early. The result is false if any single
        // one is not granted.
        var result = true
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false
            }
        }
        return result
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQ_ID) {
            // An empty grantResults array leaves the screen open without an engine or a timer.
            if (grantResults.isNotEmpty()) {
                var isAllow = true
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllow = false
                    }
                }
                if (isAllow) {
                    initRTCEngine()
                } else {
                    Toast.makeText(applicationContext, "需要赋予所有权限", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun initView() {
        // The animated ringing background is hidden once the call is answered.
        Glide.with(this).asGif().load(R.drawable.rtc_calling).into(viewBinding.activityRtcBack)
        viewBinding.activityRtcParent.setBackgroundColor(resources.getColor(R.color.rtc_back_color))
        viewBinding.activityRtcTvCommunity.text = rtcInfo?.content?.communityName
        viewBinding.activityRtcTvUnit.text = rtcInfo?.content?.houseInfo
        // Hang-up stops the timer and the ringtone and plays sound 2. Only an unanswered call is
        // reported to Flutter as ended by the app.
        viewBinding.activityRtcBtnOver.setOnClickListener {
            stopTimer()
            AudioPlayerUtil.getInstance().stopAndRelease()
            SoundPoolUtil.playByNumber(2)
            if (!isAnswer) {
                MainActivity.channel?.invokeMethod("reportOverByApp", Gson().toJson(rtcInfo))
            }
            finish()
        }

        // Stopping the timer first means onFinish cannot close the call after it is answered. The
        // chronometer is not started here; it starts only when the join succeeds.
        viewBinding.activityRtcBtnReceive.setOnClickListener {
            stopTimer()
            isAnswer = true
            AudioPlayerUtil.getInstance().stopAndRelease()
            viewBinding.activityRtcParent.setBackgroundColor(resources.getColor(R.color.white))
            viewBinding.activityRtcBtnReceive.visibility = View.INVISIBLE
            viewBinding.activityRtcBack.visibility = View.INVISIBLE
            viewBinding.activityRtcBottomBack.visibility = View.VISIBLE
            viewBinding.activityRtcBtnOpen.visibility = View.VISIBLE
            // The receive label becomes "open door" to match the open-door button that is now
            // visible.
            viewBinding.activityRtcTvReceive.text = "开门"
            joinChannel()
        }
        viewBinding.activityRtcBtnOpen.setOnClickListener {
            if (rtcInfo != null) {
                // The whole call info is sent as JSON. Only a String result is shown, and it is
                // posted to the UI thread with runOnUiThread.
                MainActivity.channel?.invokeMethod("openDoor", Gson().toJson(rtcInfo), object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        Log.d(TAG, "success = $result")
                        if (result is String) {
                            runOnUiThread {
                                ToastUtils.showToastInCenter(result, this@RTCActivity.applicationContext)
                            }

                        }
                    }

                    override fun notImplemented() {

                    }

                    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                        Log.d(TAG, "errorCode = $errorCode,errorMessage = $errorMessage")
                    }

                })
            }
        }
        // This listener runs on each chronometer tick, which happens only after
        // onJoinChannelResult starts the chronometer with base equal to the join time. Example:
        // joined at T, at T+3 s with no online remote users the screen closes; at T+60 s the
        // chronometer stops and the screen closes in any case.
        viewBinding.activityRtcChronometer.setOnChronometerTickListener {
            if (it != null) {
                if ((SystemClock.elapsedRealtime() - it.base).toInt() >= 3000) {
                    if ((mAliRtcEngine?.getOnlineRemoteUsers()?.size ?: 0) == 0) {
                        ToastUtils.showToastInCenter("门禁机取消呼叫,呼叫已结束", this@RTCActivity.applicationContext, R.color.black)
                        this@RTCActivity.finish()
                    }
                }
                if (SystemClock.elapsedRealtime() - it.base >= 60000) {
                    it.stop()
                    ToastUtils.showToastInCenter("呼叫已结束", this@RTCActivity.applicationContext, R.color.black)
                    this@RTCActivity.finish()
                }
            }
        }
    }

    private fun initRTCEngine() {
        // Compatible mode 0 is set before getInstance on every call, even when the engine already
        // exists.
        AliRtcEngine.setH5CompatibleMode(0)
        // The null guard keeps a single engine and a single set of listeners. The local preview
        // starts before joining, so the camera is active while the call is still ringing.
        if (mAliRtcEngine == null) {
            mAliRtcEngine = AliRtcEngine.getInstance(applicationContext)
            mAliRtcEngine?.let {
                it.setRtcEngineEventListener(mEventListener)
                it.setRtcEngineNotify(mEngineNotify)
                it.startPreview()
            }
        }
        // The unanswered-call timer starts only after the permissions succeed, not in onCreate.
        startTimer()
    }

    /**
     * The default is 30000 ms with 1000 ms ticks. onTick is empty, so only onFinish has an effect,
     * for example closing the screen 30 s after startTimer if the call has not been answered.
     */
    private fun startTimer(timeLong: Long = 30000) {
        Log.d(TAG, "time = $timeLong")
        stopTimer()
        mCallingCountDownTimer = object : CountDownTimer(timeLong, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // The isAnswer check is a second guard alongside the receive button cancelling the
            // timer.
            override fun onFinish() {
                if (!isAnswer) {
                    ToastUtils.showToastInCenter("呼叫已结束", this@RTCActivity.applicationContext, R.color.black)
                    MainActivity.channel?.invokeMethod("reportOverByApp", Gson().toJson(rtcInfo))
                    finish()
                }
            }
        }
        mCallingCountDownTimer?.start()
    }

    /**
     * Setting the field to null makes repeated calls, such as hang-up followed by onDestroy,
     * harmless.
     */
    private fun stopTimer() {
        mCallingCountDownTimer?.cancel()
        mCallingCountDownTimer = null
    }

    private fun joinChannel() {
        Log.d(TAG, "go to joinRoom ")
        // Both the engine and the call content are required, and the join is skipped silently if
        // either is missing. The auth fields come from the call info, and channelId becomes the
        // conferenceId.
        mAliRtcEngine?.let { engine ->
            rtcInfo?.content?.let {
                val authInfo = AliRtcAuthInfo()
                authInfo.appid = "YOUR_APP_ID"
                authInfo.nonce = it.nonce
                authInfo.gslb = arrayOf("https://rgslb.rtc.aliyuncs.com")
                authInfo.timestamp = it.timestamp
                authInfo.token = it.token
                authInfo.conferenceId = it.channelId
                authInfo.userId = it.userid
                // With auto publish and subscribe enabled, remote tracks arrive through
                // onRemoteTrackAvailableNotify without explicit subscribe calls.
                engine.setAutoPublishSubscribe(true, true)
                engine.joinChannel(authInfo, "owner")
            }
        }
    }

    /**
     * 创建画布
     */
    private fun createCanvasIfNull(videoCanvas: AliRtcEngine.AliVideoCanvas?): AliRtcEngine.AliVideoCanvas {
        // A canvas that already has a view is reused as is. Otherwise a new surface is created,
        // layered on top of the window, and stretched to fill the container.
        if (videoCanvas?.view != null) {
            return videoCanvas
        }
        val canvas = AliRtcEngine.AliVideoCanvas()
        val surfaceView = SophonSurfaceView(this)
        surfaceView.setZOrderOnTop(true)
        surfaceView.setZOrderMediaOverlay(true)
        canvas.view = surfaceView
        canvas.renderMode = AliRtcEngine.AliRtcRenderMode.AliRtcRenderModeStretch
        return canvas
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On API 23 and above, focus gain draws the system bar background with dark status bar
        // icons. From API 21 the status bar is made transparent each time focus changes.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 设置状态栏为透明
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Because super is not called, Back never closes the screen; the call can only end through the
     * buttons or the end events.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on the call screen
    }

    override fun onStart() {
        super.onStart()
        // An answered call no longer rings when the screen comes back.
        if (!isAnswer) {
            AudioPlayerUtil.getInstance().playByRawPath(R.raw.calling)
        }
    }

    override fun onStop() {
        super.onStop()
        AudioPlayerUtil.getInstance().stopAndRelease()
    }

    /**
     * Delivered on the main thread, so the toast and finish run directly. Only isClose set to true
     * ends the call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleIsCloseActivity(info: FinishRTCInfo) {
        Log.d(TAG, "handleIsCloseActivity = ${info.isClose}")
        if (info.isClose) {
            ToastUtils.showToastInCenter("呼叫已结束", this@RTCActivity.applicationContext, R.color.black)
            this@RTCActivity.finish()
        }
    }

    /**
     * The timer, the EventBus registration and the chronometer are stopped first. The engine
     * listeners are detached before the channel is left and the engine destroyed, and the field is
     * set to null so later null-safe uses do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
        EventBus.getDefault().unregister(this)
        viewBinding.activityRtcChronometer.stop()
        mAliRtcEngine?.setRtcEngineEventListener(null)
        mAliRtcEngine?.setRtcEngineNotify(null)
        mAliRtcEngine?.leaveChannel()
        mAliRtcEngine?.destroy()
        mAliRtcEngine = null
    }

    /**
     * RTC SDK 事件回调
     */
    private val mEventListener = object : AliRtcEngineEventListener() {

        // Each callback posts its UI work with runOnUiThread.
        override fun onJoinChannelResult(result: Int) {
            //入会回调
            runOnUiThread {
                // A result of 0 is success. It starts the chronometer that drives the tick checks
                // in initView. Any other code shows a toast with that code and closes the screen.
                if (result == 0) {
                    Log.d(TAG, "remote userSize = ${mAliRtcEngine?.onlineRemoteUsers?.size},role = ${mAliRtcEngine?.currentClientRole}")
                    viewBinding.activityRtcChronometer.visibility = View.VISIBLE
                    viewBinding.activityRtcChronometer.base = SystemClock.elapsedRealtime()
                    viewBinding.activityRtcChronometer.start()
                } else {
                    Log.d(TAG, "error code = $result")
                    Toast.makeText(applicationContext, "加入频道失败 错误码: $result", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        /**
         * 错误回调
         */
        override fun onOccurError(error: Int) {
            Log.d(TAG, "onOccurError code = $error")
            // Only these two codes close the screen. Every other error is just logged.
            if (error == 0x102020C || error == 0x2010105) {
                runOnUiThread {
                    Toast.makeText(this@RTCActivity.applicationContext, "发生错误退出房间,错误码: $error", Toast.LENGTH_SHORT).show()
                    this@RTCActivity.finish()
                }
            }
        }
    }

    /**
     * RTC SDK 业务事件回调
     */
    private val mEngineNotify = object : AliRtcEngineNotify() {
        // Coming online is only logged. Video appears when the track notification arrives.
        override fun onRemoteUserOnLineNotify(uid: String) {
            Log.d(TAG, "add uid = $uid")
        }

        // Any remote user going offline ends the call, whatever the uid.
        override fun onRemoteUserOffLineNotify(uid: String) {
            Log.d(TAG, "remove uid = $uid")
            runOnUiThread {
                ToastUtils.showToastInCenter("呼叫已结束", this@RTCActivity.applicationContext, R.color.black)
                this@RTCActivity.finish()
            }
        }

        /**
         * 订阅的用户 视频track状态发生变化，通知画面展示/隐藏
         * @param uid 用户ID
         * @param aliRtcAudioTrack 音频track状态
         * @param aliRtcVideoTrack 视频track状态
         *
         * @note
         * 视频track状态分为无视频、有视频、屏幕共享、有视频+屏幕共享四种状态：
         * - AliRtcVideoTrackNo，无视频track
         * - AliRtcVideoTrackCamera，有视频track
         * - AliRtcVideoTrackScreen，屏幕共享
         * - AliRtcVideoTrackBoth，有视频+屏幕共享
         */
        override fun onRemoteTrackAvailableNotify(uid: String, aliRtcAudioTrack: AliRtcEngine.AliRtcAudioTrack, aliRtcVideoTrack: AliRtcEngine.AliRtcVideoTrack) {
            runOnUiThread {
                mAliRtcEngine?.let {
                    // If getUserInfo returns null, mCameraSurface keeps its earlier value and that
                    // surface is attached again below.
                    val remoteUser: AliRtcRemoteUserInfo? = it.getUserInfo(uid)
                    remoteUser?.let { info ->
                        var videoCanvas = info.cameraCanvas

                        // No video and screen share alone both drop the canvas, so the container
                        // ends up empty. Camera, or camera plus screen, creates or reuses a canvas
                        // bound to the camera track. Screen share content is never shown.
                        when (aliRtcVideoTrack) {
                            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackScreen -> {
                                //关闭视频
                                videoCanvas = null
                            }
                            AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackBoth, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera -> {
                                //打开画面
                                videoCanvas = createCanvasIfNull(videoCanvas)
                                it.setRemoteViewConfig(videoCanvas, uid, AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackCamera)
                            }
                            else -> {

                            }
                        }

                        mCameraSurface = videoCanvas?.view
                    }
                    // The container is cleared on every notification. The surface is detached from
                    // any FrameLayout parent before addView, because a view with a parent cannot
                    // be added to another layout.
                    viewBinding.activityRtcSsv.removeAllViews()
                    if (mCameraSurface != null) {

                        val parent = mCameraSurface?.parent
                        parent?.let { parentView ->
                            if (parentView is FrameLayout) {
                                parentView.removeAllViews()
                            }
                            viewBinding.activityRtcSsv.removeAllViews()
                        }

                        viewBinding.activityRtcSsv.addView(mCameraSurface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    }
                }
            }
        }

        // A remote user unpublishing ends the call in the same way as going offline.
        override fun onRemoteUserUnPublish(rtcEngine: AliRtcEngine?, userId: String?) {
            super.onRemoteUserUnPublish(rtcEngine, userId)
            Log.d(TAG, "onRemoteUserUnPublish")
            runOnUiThread {
                ToastUtils.showToastInCenter("呼叫已结束", this@RTCActivity.applicationContext, R.color.black)
                this@RTCActivity.finish()
            }
        }
    }

    companion object {
        /**
         * function:拼装器
         *
         * @param context                上下文
         * @param arguments              json
         */
        fun actionStart(context: Context, arguments: String) {
            // Only "arguments" is set. Without the other extras, the online query in onCreate runs
            // and nothing is posted to EventBus.
            val intent = Intent(context, RTCActivity::class.java)
            val bundle = Bundle().apply {
                this.putString("arguments", arguments)
            }
            intent.putExtras(bundle)
            context.startActivity(intent)
        }

    }


}
