// Stand-in for the Alibaba RTC SDK's AliRtcRemoteUserInfo: the canvas set for a remote user.
package com.alivc.rtc;

public class AliRtcRemoteUserInfo {
    private final AliRtcEngine.AliVideoCanvas cameraCanvas;

    AliRtcRemoteUserInfo(AliRtcEngine.AliVideoCanvas cameraCanvas) {
        this.cameraCanvas = cameraCanvas;
    }

    public AliRtcEngine.AliVideoCanvas getCameraCanvas() {
        return cameraCanvas;
    }
}
