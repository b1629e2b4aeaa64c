package com.velriren.flutter_passage_app

import android.app.Notification
import android.widget.TextView
import com.velriren.flutter_passage_app.activity.RTCActivity
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: launches the app as the host does and plays the other side, the Dart side and the
 * push server. `-Dpush=file.json` hands that call to the push service; `-Dbackground=true` sends
 * the app to the background first.
 */
class StartApp : HostTest() {
    @Test
    fun start() {
        val main = startMain()
        main.callApp("initPushServer")
        runStartedServices()
        println("Dart side got reportCid: ${dartCalls.single { it.method == "reportCid" }.arguments}")
        val push = System.getProperty("push")?.takeIf { it.isNotEmpty() } ?: return
        if (System.getProperty("background") == "true") main.toBackground()
        push(File(push).readText())
        val notification = activeNotifications().firstOrNull()?.notification
        when {
            shadowOf(app).peekNextStartedActivity()?.component?.className == RTCActivity::class.java.name -> {
                val screen = openStartedCallScreen().get()
                println("Opened the call screen: " + screen.findViewById<TextView>(R.id.activity_rtc_tv_community).text +
                    " / " + screen.findViewById<TextView>(R.id.activity_rtc_tv_unit).text)
            }
            notification != null -> println("Posted the notification: " + notification.extras.getString(Notification.EXTRA_TITLE) +
                " / " + notification.extras.getString(Notification.EXTRA_TEXT))
            else -> println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}
