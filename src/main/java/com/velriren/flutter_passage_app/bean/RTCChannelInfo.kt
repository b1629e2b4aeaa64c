/*
 * Carries nine channel fields, including a string array, as a Parcelable so the object can be
 * flattened into an Android Parcel and rebuilt from it. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in the same order and with matching types. equals and hashCode are
 * overridden so that two instances holding equal array contents compare equal and hash alike.
 */
package com.velriren.flutter_passage_app.bean

import android.os.Parcel
import android.os.Parcelable

data class RTCChannelInfo(val appid: String, val nonce: String, val gslb: Array<String>, val timestamp: Long, val token: String, val channelId: String, val userid: String, val communityName: String, val houseInfo: String) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the parcel layout; reordering or adding a field without the same change
     * in createFromParcel shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appid)
        parcel.writeString(nonce)
        parcel.writeStringArray(gslb)
        parcel.writeLong(timestamp)
        parcel.writeString(token)
        parcel.writeString(channelId)
        parcel.writeString(userid)
        parcel.writeString(communityName)
        parcel.writeString(houseInfo)
    }

    // Compares the gslb array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RTCChannelInfo

        if (appid != other.appid) return false
        if (nonce != other.nonce) return false
        if (!gslb.contentEquals(other.gslb)) return false
        if (timestamp != other.timestamp) return false
        if (token != other.token) return false
        if (channelId != other.channelId) return false
        if (userid != other.userid) return false
        if (communityName != other.communityName) return false
        if (houseInfo != other.houseInfo) return false

        return true
    }

    /**
     * Folds each field into the hash with multiplier 31, using contentHashCode for gslb so that
     * arrays equal by content give equal hashes, matching equals.
     */
    override fun hashCode(): Int {
        var result = appid.hashCode()
        result = 31 * result + nonce.hashCode()
        result = 31 * result + gslb.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + channelId.hashCode()
        result = 31 * result + userid.hashCode()
        result = 31 * result + communityName.hashCode()
        result = 31 * result + houseInfo.hashCode()
        return result
    }

    companion object CREATOR : Parcelable.Creator<RTCChannelInfo> {
        override fun createFromParcel(parcel: Parcel): RTCChannelInfo {
            // The !! assertions throw NullPointerException if the parcel holds a null where a
            // string or array was written.
            return RTCChannelInfo(parcel.readString()!!, parcel.readString()!!, parcel.createStringArray()!!, parcel.readLong(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<RTCChannelInfo?> {
            return arrayOfNulls(size)
        }

    }
}
