/*
 * Follows a push from the push service into the app. A fresh call in the foreground opens the call
 * screen at once, while in the background it posts a notification whose tap opens the screen.
 * Stale, unreadable or overlapping pushes do neither. The tests also check that the call
 * notification clears itself after 30 seconds on the test RxJava clock, the order of the push
 * start-up logs, the bind-alias result log and the notification listener's logging.
 */
package com.velriren.flutter_passage_app

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.BindAliasCmdMessage
import com.velriren.flutter_passage_app.activity.RTCActivity
import com.velriren.flutter_passage_app.service.GTReceiverService
import com.velriren.flutter_passage_app.service.MyNotificationService
import com.velriren.flutter_passage_app.utils.NotificationUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class PushTest : HostTest() {
    @Test
    fun callPushInTheForegroundOpensTheCallScreenAtOnce() {
        val json = callJson()
        push(json)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RTCActivity::class.java.name, intent.component?.className)
        assertEquals(json, intent.getStringExtra("arguments"))
        // This direct foreground path must set isNoQueryOnline to true.
        assertTrue(intent.getBooleanExtra("isNoQueryOnline", false))
    }

    @Test
    fun callPushInTheBackgroundPostsTheNotificationThatOpensTheCallScreen() {
        val main = startMain()
        main.toBackground()
        val json = callJson()
        push(json)
        // In the background nothing is started; the only output is one notification with id 1.
        assertNull(shadowOf(app).nextStartedActivity)
        val posted = activeNotifications().single()
        assertEquals(1, posted.id)
        val notification = posted.notification
        assertEquals("门禁呼叫", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("阳光小区", notification.extras.getString(Notification.EXTRA_TEXT))
        // The channel is looked up by the notification's channel id and must carry the calling
        // sound as an android.resource URI built from the package name and the raw resource id.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals("可视对讲", channel.name)
        assertEquals(Uri.parse("android.resource://${app.packageName}/${R.raw.calling}"), channel.sound)

        // Sending the content intent acts as the tap; openStartedCallScreen then checks that the
        // activity it asks for is the call screen.
        notification.contentIntent.send()
        val screen = openStartedCallScreen()
        assertEquals(json, screen.get().intent.getStringExtra("arguments"))
        // The tapped call is dropped from MainActivity, so coming back does not open it again.
        screen.pause().stop().destroy()
        shadowOf(app).clearNextStartedActivities()
        main.restart()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun callNotificationClearsItselfAfter30sUnlessClearedBefore() {
        NotificationUtil.sendRTCNotification(app, "门禁呼叫", "阳光小区", callJson())
        // At 29 seconds the notification is still shown; one more second reaches 30 and clears it.
        // Each advance is followed by idle so anything posted to the main looper runs.
        rxTime.advanceTimeBy(29, TimeUnit.SECONDS)
        idle()
        assertEquals(1, activeNotifications().size)
        rxTime.advanceTimeBy(1, TimeUnit.SECONDS)
        idle()
        assertEquals(0, activeNotifications().size)

        // Logs are cleared so the last check sees only this second round. Clearing early must
        // leave the 30-second timer with nothing to log under NotificationUtil.
        ShadowLog.clear()
        NotificationUtil.sendRTCNotification(app, "门禁呼叫", "阳光小区", callJson())
        NotificationUtil.clearRtcNotification(app)
        rxTime.advanceTimeBy(30, TimeUnit.SECONDS)
        idle()
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("NotificationUtil").map { it.msg })
    }

    @Test
    fun stalePushOnlyToastsAnUnreadableOneIsDroppedAndNoneActsOverACallScreen() {
        // A 31-second-old push only toasts, a pushTime that is not a date is dropped without a
        // toast, and a fresh push while the call screen is on top is ignored. None of them starts
        // an activity or posts a notification.
        push(callJson(pushTime(31)))
        assertEquals("呼叫已结束", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        push(callJson("yesterday"))
        setCallScreenOnTop(true)
        push(callJson())
        assertEquals(0, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, activeNotifications().size)
    }

    @Test
    fun pushServiceStartInitialisesHeytapFirstAndBindAliasResultsAreLogged() {
        PushManager.getInstance().initialize(app)
        runStartedServices()
        // Only the two tags are kept, in log order, so the assert fixes which initialiser logs
        // first.
        val tags = ShadowLog.getLogs().map { it.tag }.filter { it == "HeytapPushManager" || it == "GTReceiverService" }
        assertEquals(listOf("HeytapPushManager", "GTReceiverService"), tags)

        val receiver = Robolectric.buildService(GTReceiverService::class.java).create().get()
        // Calling onReceiveCommandResult directly with a bind-alias result checks that both the sn
        // and the code are written to the log.
        receiver.onReceiveCommandResult(app, BindAliasCmdMessage("sn-7", "0"))
        assertTrue(ShadowLog.getLogsForTag("GTReceiverService").any { it.msg == "bind alias result sn = sn-7, code = 0" })
    }

    @Test
    fun notificationListenerLogsWhatIsPostedAndOnConnectingWhatIsActive() {
        val listener = Robolectric.buildService(MyNotificationService::class.java).create().get()
        val extras = Bundle().apply { putString("msg", "阳光小区") }
        val notification = Notification.Builder(app, "rtcChannel").setContentTitle("门禁呼叫").setExtras(extras).build()
        // The notification is registered with the shadow before onListenerConnected, so the
        // connect log reports one active notification.
        shadowOf(listener).addActiveNotification(app.packageName, 1, notification)
        listener.onListenerConnected()
        listener.onNotificationPosted(listener.activeNotifications.single())
        val logs = ShadowLog.getLogsForTag("NotifiCollectorMonitor").map { it.msg }
        assertEquals("notifications size = 1", logs[0])
        assertTrue(logs.any { it.startsWith("content = Bundle") })
        // The posted log joins the title and the extras' msg with " & ".
        assertEquals("Notification posted 门禁呼叫 & 阳光小区", logs.last())
    }
}
