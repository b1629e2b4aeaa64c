/*
 * Extends the push SDK's PushService so that every start command first initialises
 * HeytapPushManager and queries push support before the base service handles it.
 */
package com.velriren.flutter_passage_app.service

import android.content.Intent

import com.heytap.msp.push.HeytapPushManager
import com.igexin.sdk.PushService

class GeTuiService: PushService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HeytapPushManager.init(applicationContext, false)
        HeytapPushManager.isSupportPush()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
