// Stand-in for the Alibaba RTC SDK's AliRtcEngineEventListener: join results and errors.
package com.alivc.rtc;

public abstract class AliRtcEngineEventListener {
    public void onJoinChannelResult(int result) {
    }

    public void onOccurError(int error) {
    }
}
