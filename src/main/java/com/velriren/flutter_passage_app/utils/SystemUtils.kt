/*
 * Reads ActivityManager state on each call to tell where the app stands on screen, keeping no
 * state of its own. isInBackground reports false only when this app's package is found in a
 * foreground process, or, on API 20 and below, owns the top activity of the first running task.
 * isShowInRTC compares the first task's top activity class name with the call screen's.
 */
package com.velriren.flutter_passage_app.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

object SystemUtils {

    fun isInBackground(context : Context) : Boolean{
        // Starts true, so any path that finds no match reports background.
        var isBackground = true
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // KITKAT_WATCH is API 20, so this branch covers API 21 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val appProcesses = activityManager.runningAppProcesses
            if (appProcesses.isNotEmpty()) {
                for (appProcess in appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        // A process can list several packages; any match clears the flag.
                        for (pkgName in appProcess.pkgList) {
                            if (pkgName == context.packageName) {
                                isBackground = false
                            }
                        }
                    }
                }
            }
        } else {
            val runningTasks = activityManager.getRunningTasks(1)//1代表取一个，否则会全部取出来
            val cn = runningTasks[0].topActivity
            // A null top activity leaves the result true.
            if (cn != null) {
                isBackground = cn.packageName != context.packageName
            }
        }
        return isBackground
    }

    fun isShowInRTC(context: Context) : Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTasks = activityManager.getRunningTasks(1)//1代表取一个，否则会全部取出来
        // With no task the app is not showing the call screen.
        val cn = runningTasks.firstOrNull()?.topActivity
        cn?.apply {
            Log.d("SystemUtils","className = ${className}")
            // Matches the full class name, so a renamed or moved activity makes this false.
            return className == "com.velriren.flutter_passage_app.activity.RTCActivity"
        }
        return false
    }





}
