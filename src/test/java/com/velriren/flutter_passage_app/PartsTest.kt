/*
 * Checks two helpers on their own. DateUtils parses a push-time string to epoch milliseconds and
 * formats milliseconds back, and RTCChannelInfo must come back equal after being written to a
 * Parcel and read again.
 */
package com.velriren.flutter_passage_app

import android.os.Parcel
import com.velriren.flutter_passage_app.bean.RTCChannelInfo
import com.velriren.flutter_passage_app.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @Test
    fun dateUtilsReadsThePushTimeAndWritesATimestamp() {
        // GregorianCalendar months are zero-based, so 11 is December, which matches the
        // "2026-12-17" string parsed next.
        val millis = GregorianCalendar(2026, 11, 17, 8, 30, 5).timeInMillis
        assertEquals(millis, DateUtils.getStringToDate("2026-12-17 08:30:05"))
        assertTrue(DateUtils.getDateToString(millis)!!.contains("2026"))
    }

    @Test
    fun channelInfoComesBackWholeFromAParcel() {
        val info = RTCChannelInfo("app", "nonce-1", arrayOf("https://gslb.example"), 1765000000, "token-301", "door-301", "user-301", "阳光小区", "1栋2单元301")
        val parcel = Parcel.obtain()
        info.writeToParcel(parcel, 0)
        // The read position is rewound to 0 first; otherwise CREATOR would start reading after the
        // written data.
        parcel.setDataPosition(0)
        assertEquals(info, RTCChannelInfo.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
