// Stand-in for the Getui push SDK's PushService, the device's end of the push server. A start
// without a payload gives the device its client id, made once and kept; a start with one is what
// the push server sent (receive, the entry through which the start example and tests play the
// server). Either is handed on to the app's GTIntentService, started for the host to run.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.util.UUID;

public class PushService extends Service {
    static final String EXTRA_PAYLOAD = "payload";
    static final String EXTRA_CLIENT_ID = "clientid";

    /** The push server's part: sends payload to this device. */
    public static void receive(Context context, byte[] payload) {
        context.startService(manifestIntent(context, PushService.class).putExtra(EXTRA_PAYLOAD, payload));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent toApp = manifestIntent(this, GTIntentService.class);
        byte[] payload = intent == null ? null : intent.getByteArrayExtra(EXTRA_PAYLOAD);
        if (payload != null) {
            toApp.putExtra(EXTRA_PAYLOAD, payload);
        } else {
            toApp.putExtra(EXTRA_CLIENT_ID, clientId());
        }
        startService(toApp);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String clientId() {
        SharedPreferences preferences = getSharedPreferences("getui", MODE_PRIVATE);
        String cid = preferences.getString(EXTRA_CLIENT_ID, null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(EXTRA_CLIENT_ID, cid).apply();
        }
        return cid;
    }

    /** The service of the app's manifest that extends base. */
    static Intent manifestIntent(Context context, Class<?> base) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services) {
                Class<?> cls = Class.forName(service.name);
                if (base.isAssignableFrom(cls)) {
                    return new Intent(context, cls);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no " + base.getName() + " in the manifest");
    }
}
