// Stand-in for the Alibaba RTC SDK's SophonSurfaceView, a renderer: a plain SurfaceView that
// draws nothing.
package org.webrtc.sdk;

import android.content.Context;
import android.view.SurfaceView;

public class SophonSurfaceView extends SurfaceView {
    public SophonSurfaceView(Context context) {
        super(context);
    }
}
