// Stand-in for the Alibaba RTC SDK's AliRtcAuthInfo: what a join needs.
package com.alivc.rtc;

public class AliRtcAuthInfo {
    public String appid;
    public String nonce;
    public String[] gslb;
    public long timestamp;
    public String token;
    public String conferenceId;
    public String userId;
}
