/*
 * Base for Robolectric tests that play both the Android host and the Dart side of the method
 * channel. Before each test it routes RxJava's computation and new-thread schedulers to one
 * TestScheduler. It also installs a Dart handler on CHANNEL that records each call in dartCalls
 * and answers with dartAnswer, and it marks the process as foreground. After each test it destroys
 * launched activities, newest first, and undoes those hooks and the static state. Subclasses drive
 * the app through launch, callApp, push and runStartedServices, which idle the main looper so
 * posted work runs before the asserts.
 */
package com.velriren.flutter_passage_app

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.igexin.sdk.PushService
import com.velriren.flutter_passage_app.activity.RTCActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Plays the host's part (starting activities and services, the task and process lists) and the
 * Dart side of the method channel, which records each call and answers [dartAnswer].
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val dartCalls = mutableListOf<MethodCall>()
    /**
     * The Dart handler returns whatever this holds when a call arrives, so tests set it before the
     * call they want answered. Null is the default answer.
     */
    protected var dartAnswer: Any? = null
    /**
     * Both scheduler handlers return this one instance, so RxJava timers fire only when a test
     * calls advanceTimeBy on it.
     */
    protected val rxTime = TestScheduler()
    /**
     * launch fills this list in creation order, so closeAll can tear down the newest activity
     * first.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun playHost() {
        RxJavaPlugins.setComputationSchedulerHandler { rxTime }
        RxJavaPlugins.setNewThreadSchedulerHandler { rxTime }
        DartExecutor.setDartHandler(CHANNEL) { call, result -> dartCalls += call; result.success(dartAnswer) }
        setForeground(true)
    }

    @After
    fun closeAll() {
        // Reversing the list destroys later activities, such as a call screen over MainActivity,
        // before the ones below them. Controllers the test already destroyed are skipped, so none
        // is destroyed twice.
        controllers.reversed().filter { !it.get().isDestroyed }.forEach { it.destroy() }
        DartExecutor.setDartHandler(CHANNEL, null)
        EventBus.getDefault().removeAllStickyEvents()
        // The channel is static, so it is cleared here to keep one test's channel from reaching
        // the next.
        MainActivity.channel = null
        RxJavaPlugins.reset()
    }

    protected fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup()

    protected fun startMain(intent: Intent? = null): ActivityController<MainActivity> = launch(MainActivity::class.java, intent)

    /** Opens the call screen that the app asked the host for last. */
    protected fun openStartedCallScreen(): ActivityController<RTCActivity> {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RTCActivity::class.java.name, intent?.component?.className)
        return launch(RTCActivity::class.java, intent)
    }

    /** Runs each service that the app started, and those they start in turn. */
    protected fun runStartedServices() {
        // generateSequence stops at the first null, so this drains the queue, including services
        // that the services it runs start in turn. Each service is created and given one start
        // command with flags 0 and startId 1.
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
        // Idling afterwards runs whatever those services posted to the main looper.
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The push server sends the call to this device; the host runs the services it reaches. */
    protected fun push(json: String) {
        PushService.receive(app, json.toByteArray())
        runStartedServices()
    }

    /** The user leaves the app: MainActivity stops and the process leaves the foreground. */
    protected fun ActivityController<MainActivity>.toBackground() {
        pause().stop()
        setForeground(false)
    }

    protected fun setForeground(foreground: Boolean) {
        // A single process entry under the app's own package and pid, so a scan of the running
        // processes finds only this one, with the chosen importance.
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
        process.importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    protected fun setCallScreenOnTop(onTop: Boolean) {
        val task = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, RTCActivity::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(if (onTop) listOf(task) else emptyList())
    }

    protected fun dartMethods() = dartCalls.map { it.method }

    /** The Dart side calls the app's handler on MainActivity's channel and awaits its answer. */
    protected fun ActivityController<MainActivity>.callApp(method: String, arguments: Any? = null): String {
        // The result callback fires only while the main looper runs, so the answer is read after
        // idle(). A missing answer becomes an AssertionError naming the method. Results are
        // flattened to strings; for example, a success with null becomes "success null".
        var answer: String? = null
        get().flutterEngine.dartExecutor.callApp(CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        idle()
        return answer ?: throw AssertionError("$method was never answered")
    }

    protected fun activeNotifications() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

    companion object {
        const val CHANNEL = "flutter_passage_app/RTC"

        // Formats now minus secondsAgo in the pattern a push uses for pushTime. pushTime(31), for
        // example, is 31 seconds old, which the tests expect to be handled as a stale call.
        fun pushTime(secondsAgo: Int = 0): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - secondsAgo * 1000L))

        /** A call's JSON as the push server sends it. */
        fun callJson(pushTime: String = pushTime(), token: String = "token-301") =
            """{"content":{"communityName":"阳光小区","houseInfo":"1栋2单元301","channelId":"door-301","userid":"user-301",""" +
                """"token":"$token","nonce":"nonce-1","timestamp":1765000000,"pushTime":"$pushTime"}}"""
    }
}
