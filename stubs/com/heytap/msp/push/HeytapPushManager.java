// Stand-in for Heytap (OPPO) push, a vendor push service that this host is not: init only logs,
// and push is not supported here.
package com.heytap.msp.push;

import android.content.Context;
import android.util.Log;

public class HeytapPushManager {
    public static void init(Context context, boolean needLog) {
        Log.d("HeytapPushManager", "init " + context.getPackageName());
    }

    public static boolean isSupportPush() {
        return false;
    }
}
