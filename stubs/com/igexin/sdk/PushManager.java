// Stand-in for the Getui push SDK's PushManager: initialize starts the app's PushService.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        context.startService(PushService.manifestIntent(context, PushService.class));
    }
}
