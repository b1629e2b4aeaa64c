/*
 * Drives the call screen with MainActivity already started. A recorder catches each MediaPlayer,
 * and a second engine instance, door, joins the call's channel and records what it sees of the
 * app. open launches the screen with permissions granted by default and the online query skipped
 * unless asked, then makes the window visible so timers run; answered clicks the receive button.
 * Time rules are checked by idling the main looper in whole seconds: a 30-second ring timeout, an
 * end between 2 and 4 seconds after answering when no door has joined, and an end between 59 and
 * 61 seconds in a call. Other tests cover hang-up reporting, opening the door through Dart, the
 * remote video view, which errors end the call, and teardown.
 */
package com.velriren.flutter_passage_app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.media.SoundPool
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.alivc.rtc.AliRtcAuthInfo
import com.alivc.rtc.AliRtcEngine
import com.alivc.rtc.AliRtcEngineNotify
import com.google.gson.Gson
import com.velriren.flutter_passage_app.activity.RTCActivity
import com.velriren.flutter_passage_app.bean.FinishRTCInfo
import com.velriren.flutter_passage_app.bean.RTCNotificationInfo
import com.velriren.flutter_passage_app.utils.SoundPoolUtil
import io.flutter.embedding.engine.dart.DartExecutor
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.webrtc.sdk.SophonSurfaceView
import java.time.Duration

/** The call screen as MainActivity's app opens it, with the door machine as a second engine. */
class RTCActivityTest : HostTest() {
    /**
     * The order matters for the permission test, whose results array denies the second of the
     * three.
     */
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val players = mutableListOf<MediaPlayer>()
    private val doorSaw = mutableListOf<String>()
    /**
     * A separate engine instance that plays the door machine; doorLeaves destroys it after each
     * test.
     */
    private val door = AliRtcEngine.getInstance(null)

    @Before
    fun startTheApp() {
        startMain()
        // Gives the shadow player media info for the calling sound's URI, with a duration of
        // 600,000 ms, so that player can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.calling}"), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // Every created MediaPlayer is recorded, so tests can check the state of the latest
        // ringtone player.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        door.setRtcEngineNotify(object : AliRtcEngineNotify() {
            override fun onRemoteUserOnLineNotify(uid: String) { doorSaw += "online $uid" }
            override fun onRemoteUserOffLineNotify(uid: String) { doorSaw += "offline $uid" }
            override fun onRemoteTrackAvailableNotify(uid: String, audioTrack: AliRtcEngine.AliRtcAudioTrack, videoTrack: AliRtcEngine.AliRtcVideoTrack) {
                doorSaw += "$uid $videoTrack"
            }
        })
    }

    @After
    fun doorLeaves() = door.destroy()

    private fun doorJoins() {
        door.startPreview()
        door.setAutoPublishSubscribe(true, true)
        // Joins conference door-301, the channelId in callJson, so the door and the app's engine
        // share a channel once the call is answered.
        door.joinChannel(AliRtcAuthInfo().apply { conferenceId = "door-301"; userId = "door"; token = "door-token" }, "door")
        idle()
    }

    private fun open(json: String = callJson(), granted: Boolean = true, queryOnline: Boolean = false): RTCActivity {
        if (granted) shadowOf(app).grantPermissions(*permissions)
        // The extra is the inverse of queryOnline, so by default isNoQueryOnline is true and no
        // online query reaches Dart.
        val intent = Intent(app, RTCActivity::class.java).putExtra("arguments", json).putExtra("isNoQueryOnline", !queryOnline)
        return launch(RTCActivity::class.java, intent).get().also {
            // The host shows the window; Robolectric leaves its visibility GONE, which stops the chronometer.
            it.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
            idle()
        }
    }

    private fun RTCActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun RTCActivity.answered() = apply { click(R.id.activity_rtc_btn_receive) }

    /**
     * Moves the main looper's clock forward and runs the delayed work that falls due on the way.
     * rxTime timers are not moved by this.
     */
    private fun idleFor(seconds: Long) = shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(seconds))

    /**
     * Fails unless exactly one reportOverByApp call was made, then parses its string argument as a
     * call.
     */
    private fun reportedCall() = Gson().fromJson(dartCalls.single { it.method == "reportOverByApp" }.arguments as String, RTCNotificationInfo::class.java)

    @Test
    fun opensWithTheCallAndRingsWhileVisible() {
        // Launched without granting permissions or forcing window visibility, because this test
        // checks only the views and the ringtone.
        val screen = launch(RTCActivity::class.java, Intent(app, RTCActivity::class.java).putExtra("arguments", callJson()))
        val activity = screen.get()
        assertEquals("阳光小区", activity.findViewById<TextView>(R.id.activity_rtc_tv_community).text)
        assertEquals("1栋2单元301", activity.findViewById<TextView>(R.id.activity_rtc_tv_unit).text)
        assertEquals(app.getColor(R.color.rtc_back_color), (activity.findViewById<View>(R.id.activity_rtc_parent).background as ColorDrawable).color)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.activity_rtc_back).visibility)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        // Stopping ends the ringtone player and restarting creates a new one, hence
        // players.last(). Once the call is answered, a restart leaves the player ended.
        screen.pause().stop()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        screen.restart()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        activity.answered()
        screen.stop().restart()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
    }

    @Test
    fun grantedPermissionsStartTheRingTimeoutRefusedOnesCloseTheScreen() {
        val granted = open(granted = false)
        // With request code 2 and all three permissions granted, the 30-second ring timeout
        // starts, so the screen is finishing after 30 seconds of idling.
        granted.onRequestPermissionsResult(2, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        idleFor(30)
        assertTrue(granted.isFinishing)

        val refused = open(granted = false)
        // One denial among the three is enough to toast and close the screen.
        refused.onRequestPermissionsResult(2, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals("需要赋予所有权限", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun onlineQueryClosesTheScreenOnlyWhenDartAnswersTrue() {
        // The rtcOnlineRemoteUsers reply decides the outcome: true closes the screen with the
        // toast, while false, an error answer and no handler at all each leave it open.
        dartAnswer = true
        assertTrue(open(queryOnline = true).isFinishing)
        // The online query carries the call's channelId.
        assertEquals("door-301", dartCalls.single { it.method == "rtcOnlineRemoteUsers" }.arguments)
        assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
        dartAnswer = false
        assertFalse(open(queryOnline = true).isFinishing)
        DartExecutor.setDartHandler(CHANNEL) { _, result -> result.error("offline", null, null) }
        assertFalse(open(queryOnline = true).isFinishing)
        DartExecutor.setDartHandler(CHANNEL, null)
        assertFalse(open(queryOnline = true).isFinishing)
    }

    @Test
    fun unansweredFor30sTheCallIsReportedAndClosed() {
        val screen = open()
        // After 29 seconds the screen is still open; the 30th second reports the unanswered call
        // to Dart and closes it.
        idleFor(29)
        assertFalse(screen.isFinishing)
        idleFor(1)
        assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
        assertEquals("user-301", reportedCall().content?.userid)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun hangUpStopsTheRingPlaysOverCallAndReportsOnlyAnUnansweredCall() {
        val screen = open()
        screen.click(R.id.activity_rtc_btn_over)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        // soundPool is read by reflection from a static field of SoundPoolUtil, to check that the
        // over-call sound was played.
        val pool = SoundPoolUtil::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(null) as SoundPool
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.over_call))
        assertEquals("door-301", reportedCall().content?.channelId)
        assertTrue(screen.isFinishing)
        // Idling past the 30-second timeout after hanging up must not report the call a second
        // time.
        idleFor(30)
        assertEquals(1, dartMethods().count { it == "reportOverByApp" })

        // Hanging up a call that was answered reports nothing to Dart.
        dartCalls.clear()
        val answered = open().answered()
        answered.click(R.id.activity_rtc_btn_over)
        assertTrue(answered.isFinishing)
        assertEquals(emptyList<String>(), dartMethods())
    }

    @Test
    fun answerJoinsThePushChannelAndTurnsToTheOpenDoorState() {
        doorJoins()
        val screen = open().answered()
        assertEquals(app.getColor(R.color.white), (screen.findViewById<View>(R.id.activity_rtc_parent).background as ColorDrawable).color)
        for ((id, visibility) in listOf(R.id.activity_rtc_btn_receive to View.INVISIBLE, R.id.activity_rtc_back to View.INVISIBLE,
                R.id.activity_rtc_btn_open to View.VISIBLE, R.id.activity_rtc_bottom_back to View.VISIBLE, R.id.activity_rtc_chronometer to View.VISIBLE)) {
            assertEquals(visibility, screen.findViewById<View>(id).visibility)
        }
        assertEquals("开门", screen.findViewById<TextView>(R.id.activity_rtc_tv_receive).text)
        // The door sees the app come online as user-301 and then publish its camera track.
        assertEquals(listOf("online user-301", "user-301 AliRtcVideoTrackCamera"), doorSaw)
        // Once the call is answered with the door present, the 30-second ring timeout no longer
        // closes the screen.
        idleFor(30)
        assertFalse(screen.isFinishing)

        // An empty token makes joining fail with code -1, which the toast shows, and the screen
        // closes.
        val failed = open(callJson(token = "")).answered()
        assertEquals("加入频道失败 错误码: -1", ShadowToast.getTextOfLatestToast())
        assertTrue(failed.isFinishing)
    }

    @Test
    fun openDoorAsksDartAndShowsItsAnswerCentred() {
        dartAnswer = "门已打开"
        val json = callJson()
        open(json).answered().click(R.id.activity_rtc_btn_open)
        val asked = dartCalls.single { it.method == "openDoor" }.arguments as String
        // Both sides are parsed before comparing, so field order and spacing in the JSON sent to
        // openDoor do not matter.
        assertEquals(Gson().fromJson(json, RTCNotificationInfo::class.java), Gson().fromJson(asked, RTCNotificationInfo::class.java))
        assertEquals("门已打开", ShadowToast.getTextOfLatestToast())
        // The toast shows Dart's answer text with centre gravity.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
    }

    @Test
    fun doorCameraShowsInTheVideoFrameUntilItHasNoVideo() {
        doorJoins()
        val frame = open().answered().findViewById<FrameLayout>(R.id.activity_rtc_ssv)
        // The door's camera appears as a SophonSurfaceView in the frame's first child. When the
        // door publishes no video, the frame is emptied.
        assertTrue(frame.getChildAt(0) is SophonSurfaceView)
        door.publishVideo(AliRtcEngine.AliRtcVideoTrack.AliRtcVideoTrackNo)
        idle()
        assertEquals(0, frame.childCount)
    }

    @Test
    fun callEndsWithoutADoorMachine3sAfterJoiningAndAfter60sInTheCall() {
        // With no door in the channel, the call is still open 2 seconds after answering and has
        // ended by 4.
        val alone = open().answered()
        idleFor(2)
        assertFalse(alone.isFinishing)
        idleFor(2)
        assertEquals("门禁机取消呼叫,呼叫已结束", ShadowToast.getTextOfLatestToast())
        assertTrue(alone.isFinishing)

        doorJoins()
        val inCall = open().answered()
        // With the door joined, the call is still open at 59 seconds and has ended by 61.
        idleFor(59)
        assertFalse(inCall.isFinishing)
        idleFor(2)
        assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
        assertTrue(inCall.isFinishing)
    }

    @Test
    fun doorLeavingOrUnpublishingAndTwoEngineErrorsEndTheCall() {
        // Each pair is one way to end the call and the toast it must leave. Kotlin writes the
        // error codes into the expected text in decimal.
        val endings = listOf<Pair<() -> Unit, String>>(
            { door.leaveChannel(); Unit } to "呼叫已结束",
            { door.unpublish() } to "呼叫已结束",
            { AliRtcEngine.reportError("door-301", 0x102020C) } to "发生错误退出房间,错误码: ${0x102020C}",
            { AliRtcEngine.reportError("door-301", 0x2010105) } to "发生错误退出房间,错误码: ${0x2010105}")
        for ((end, toast) in endings) {
            doorJoins()
            val screen = open().answered()
            // An error with a different code comes first and must leave the screen open, so only
            // the listed endings close it.
            AliRtcEngine.reportError("door-301", 0x1010101)
            idle()
            assertFalse(screen.isFinishing)
            end()
            idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun onlyAClosingFinishEventClosesTheScreenAndClosingReleasesTheEngine() {
        doorJoins()
        shadowOf(app).grantPermissions(*permissions)
        val screen = launch(RTCActivity::class.java, Intent(app, RTCActivity::class.java).putExtra("arguments", callJson()))
        val activity = screen.get().answered()
        // Pressing back must not finish the screen by itself, and neither may a FinishRTCInfo
        // whose flag is false.
        activity.onBackPressed()
        EventBus.getDefault().post(FinishRTCInfo(System.currentTimeMillis(), false))
        assertFalse(activity.isFinishing)
        // A FinishRTCInfo whose flag is true closes the screen.
        EventBus.getDefault().post(FinishRTCInfo(System.currentTimeMillis(), true))
        assertTrue(activity.isFinishing)
        screen.pause().stop().destroy()
        idle()
        // Destroying unregisters the activity from EventBus and takes the app out of the channel,
        // which the door records as user-301 going offline.
        assertFalse(EventBus.getDefault().isRegistered(activity))
        assertEquals(emptyList<String>(), door.onlineRemoteUsers)
        assertEquals("offline user-301", doorSaw.last())
    }
}
