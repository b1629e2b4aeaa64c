/*
 * Holds a nullable nested Content record of numeric ids, text fields and a Long timestamp, as a
 * plain immutable value.
 */
package com.velriren.flutter_passage_app.bean

data class RTCNotificationInfo(val content: Content?) {
    /**
     * Every Content property is non-null, so when built from Kotlin only the whole content may be
     * absent, never a single field; timestamp is the only Long.
     */
    data class Content(
            val buildResRelId: Int,
            val alternativeTenantName: String,
            val houseId: Int,
            val alternativeTenantContactNumber: String,
            val buildId: Int,
            val ownerDonDisturb: String,
            val deviceCode: String,
            val userid: String,
            val nonce: String,
            val token: String,
            val organizationId: Int,
            val alternativeTenantDonDisturb: String,
            val houseInfo: String,
            val residentName: String,
            val unitId: Int,
            val communityName: String,
            val residentId: Int,
            val userType: String,
            val communityId: Int,
            val channelId: String,
            val timestamp: Long,
            val ownerContactNumber: String,
            val pushTime: String)
}
