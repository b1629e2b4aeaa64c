/*
 * Drives MainActivity through host lifecycle steps and through calls from the Dart side, checking
 * what the app starts, posts, toasts and reports back. Each test begins with startMain or a push,
 * then checks the next started activity, the active notifications, the latest toast or dartCalls.
 * The tests cover client id reporting, the queryIsHaveCall and overRTC methods, launching or
 * relaunching with a call in the intent, and returning from the background to a call that arrived
 * while away. A pushTime 31 seconds old is always the stale case.
 */
package com.velriren.flutter_passage_app

import android.content.Intent
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.velriren.flutter_passage_app.activity.RTCActivity
import com.velriren.flutter_passage_app.bean.RTCNotificationInfo
import com.velriren.flutter_passage_app.utils.NotificationUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : HostTest() {
    @Test
    fun appStartsAsTheHostStartsIt() {
        val main = startMain()
        assertTrue(app is MyApplication)
        assertSame(app, MyApplication.context)
        assertNotNull(MainActivity.channel)
        // The flag starts false and reads true once MainActivity has been paused and stopped.
        assertFalse(MyApplication.isBackToHome)
        main.pause().stop()
        assertTrue(MyApplication.isBackToHome)
    }

    @Test
    fun initPushServerReportsTheClientIdToDart() {
        val main = startMain()
        assertEquals("success null", main.callApp("initPushServer"))
        // An unknown method name gets notImplemented, not an error.
        assertEquals("notImplemented", main.callApp("unknown"))
        runStartedServices()
        val cid = dartCalls.single { it.method == "reportCid" }.arguments as String
        // The cid sent to Dart must be the one GTReceiverService logged, which ties the report to
        // that service's callback.
        assertTrue(ShadowLog.getLogsForTag("GTReceiverService").any { it.msg.contains("clientid = $cid,") })
    }

    @Test
    fun clientIdThatArrivedBeforeMainActivityIsReportedWhenItRegisters() {
        // The push manager is initialised and its services run before any MainActivity exists, yet
        // reportCid must reach Dart exactly once, after startMain.
        PushManager.getInstance().initialize(app)
        runStartedServices()
        startMain()
        assertEquals(listOf("reportCid"), dartMethods())
    }

    @Test
    fun queryIsHaveCallOpensTheCallScreenWhileTheNotificationLives() {
        val main = startMain()
        val json = callJson()
        NotificationUtil.sendRTCNotification(app, "门禁呼叫", "阳光小区", json)
        main.callApp("queryIsHaveCall", json)
        assertEquals(json, shadowOf(app).nextStartedActivity.getStringExtra("arguments"))
        assertEquals(emptyList<Any>(), activeNotifications())
    }

    @Test
    fun queryIsHaveCallOnlyToastsForAnEmptyOrOtherArgumentOrAShownCallScreen() {
        val main = startMain()
        // Three cases: an empty string, an argument that is not a string, and a valid call while
        // the call screen is on top. Each must toast, start nothing and clear the notification
        // sent just before it.
        for ((arguments, onTop) in listOf("" to false, 42 to false, callJson() to true)) {
            setCallScreenOnTop(onTop)
            NotificationUtil.sendRTCNotification(app, "门禁呼叫", "阳光小区", callJson())
            ShadowToast.reset()
            main.callApp("queryIsHaveCall", arguments)
            assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals(emptyList<Any>(), activeNotifications())
        }
        // After the loop the call screen is still marked on top and no notification is live, and
        // then a valid call produces neither a toast nor a started activity.
        ShadowToast.reset()
        main.callApp("queryIsHaveCall", callJson())
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun overRTCDropsTheSavedCallClearsNotificationsAndClosesTheCallScreen() {
        val main = startMain()
        main.toBackground()
        push(callJson())
        // The call screen is launched directly with the call and then marked on top, so overRTC
        // finds a screen to close.
        val screen = launch(RTCActivity::class.java, Intent(app, RTCActivity::class.java).putExtra("arguments", callJson()))
        setCallScreenOnTop(true)
        main.callApp("overRTC")
        assertTrue(screen.get().isFinishing)
        assertEquals(emptyList<Any>(), activeNotifications())
        screen.pause().stop().destroy()
        setCallScreenOnTop(false)
        // Earlier started activities are discarded, so the null check after restart sees only what
        // the restart itself starts.
        shadowOf(app).clearNextStartedActivities()
        main.restart()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun launchOrRelaunchWithACallOpensTheCallScreenOnlyWhileFresh() {
        val json = callJson()
        val main = startMain(Intent(app, MainActivity::class.java).putExtra("arguments", json))
        assertEquals(json, shadowOf(app).nextStartedActivity.getStringExtra("arguments"))
        // A 31-second-old call on relaunch starts nothing and toasts. The fresh json that follows
        // opens the screen again, so a stale call does not block later ones.
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("arguments", callJson(pushTime(31))))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
        main.newIntent(Intent(app, MainActivity::class.java).putExtra("arguments", json))
        assertEquals(json, shadowOf(app).nextStartedActivity.getStringExtra("arguments"))
    }

    @Test
    fun backFromTheBackgroundOpensTheCallHandedOverWhileAwayOnlyWhileFresh() {
        val main = startMain()
        main.toBackground()
        push(callJson())
        assertEquals(1, activeNotifications().size)
        main.restart()
        val opened = Gson().fromJson(shadowOf(app).nextStartedActivity.getStringExtra("arguments"), RTCNotificationInfo::class.java)
        assertEquals("1栋2单元301", opened.content?.houseInfo)
        assertEquals(emptyList<Any>(), activeNotifications())

        main.pause().stop()
        // A 31-second-old call posted on the default EventBus while MainActivity is stopped must
        // lead, on restart, to a toast and not to the call screen.
        EventBus.getDefault().post(Gson().fromJson(callJson(pushTime(31)), RTCNotificationInfo::class.java))
        main.restart()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
    }
}
