/*
 * Starts Flutter loading when the process starts and stores the application context for global
 * access. It tracks foreground state by counting started minus stopped activities. isBackToHome
 * becomes true when that count falls to zero and false when it rises back to one, and MainActivity
 * reads it in onRestart.
 */
package com.velriren.flutter_passage_app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.Log

class MyApplication : Application() {
    companion object {
        var isBackToHome: Boolean = false
        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    var currentActivity: Activity? = null

    //应用程序在前台的Activity数量
    private var mForegroundCount = 0
    override fun onCreate() {
        super.onCreate()
        // Begins loading Flutter's native resources before any activity creates an engine.
        FlutterInjector.instance().flutterLoader().startInitialization(this)
        context = applicationContext
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                Log.d("Application", "onActivityStarted")
                // When moving between activities, the new one starts (count 2) before the old one
                // stops (count 1), so the flag stays false. Only stopping the last activity
                // reaches 0.
                mForegroundCount++
                if (mForegroundCount == 1) {
                    //说明从后台回到了前台
                    isBackToHome = false
                }
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                Log.d("Application", "onActivityStopped")
                mForegroundCount--
                //说明从前台回到了后台
                if (mForegroundCount == 0) {
                    isBackToHome = true
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
