/*
 * Holds a time value and a close flag as one immutable value.
 */
package com.velriren.flutter_passage_app.bean

data class FinishRTCInfo(val time: Long, val isClose: Boolean)
