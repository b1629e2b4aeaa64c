/*
 * Holds three method-name strings so that callers share one spelling.
 */
package com.velriren.flutter_passage_app.utils

/**
 * method 参数
 *
 */
object MethodConstant {
    const val INIT_PUSH_SERVER = "initPushServer"
    const val OVER_RTC = "overRTC"
    const val QUERY_HAVE_CALL = "queryIsHaveCall"
}
