// Stand-in for the Alibaba RTC SDK's engine. Media, camera and rendering are a device's and are not
// played. The channel service is an in-process one: engines that join the same channel see each
// other come online, publish, unpublish and leave, through callbacks on the main thread. The door
// machine is a second engine that joins the push's channel; publishVideo and unpublish are the
// entries through which it is played, reportError the one for the service's errors.
package com.alivc.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.webrtc.sdk.SophonSurfaceView;

public class AliRtcEngine {
    public enum AliRtcAudioTrack { AliRtcAudioTrackNo, AliRtcAudioTrackMic }

    public enum AliRtcVideoTrack { AliRtcVideoTrackNo, AliRtcVideoTrackCamera, AliRtcVideoTrackScreen, AliRtcVideoTrackBoth }

    public enum AliRtcRenderMode { AliRtcRenderModeAuto, AliRtcRenderModeStretch }

    public enum AliRtcClientRole { AliRtcClientRoleInteractive }

    public static class AliVideoCanvas {
        public SophonSurfaceView view;
        public AliRtcRenderMode renderMode = AliRtcRenderMode.AliRtcRenderModeAuto;
    }

    private static final Map<String, List<AliRtcEngine>> channels = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, AliVideoCanvas> remoteCanvases = new HashMap<>();
    private AliRtcEngineEventListener eventListener;
    private AliRtcEngineNotify engineNotify;
    private boolean previewing;
    private boolean autoPublish;
    private String channelId;
    private String userId;
    private AliRtcVideoTrack publishedVideo;

    public static void setH5CompatibleMode(int mode) {
    }

    public static AliRtcEngine getInstance(Context context) {
        return new AliRtcEngine();
    }

    /** The channel service's part: an error reported to every engine in the channel. */
    public static void reportError(String channelId, int error) {
        for (AliRtcEngine engine : members(channelId)) {
            engine.toListener(listener -> listener.onOccurError(error));
        }
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        eventListener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        engineNotify = notify;
    }

    public void startPreview() {
        previewing = true;
    }

    public void setAutoPublishSubscribe(boolean autoPub, boolean autoSub) {
        autoPublish = autoPub;
    }

    /** Answers 0 and joins, or a non-zero code without channel, user or token. */
    public int joinChannel(AliRtcAuthInfo authInfo, String userName) {
        if (isEmpty(authInfo.conferenceId) || isEmpty(authInfo.userId) || isEmpty(authInfo.token)) {
            toListener(listener -> listener.onJoinChannelResult(-1));
            return -1;
        }
        leaveChannel();
        channelId = authInfo.conferenceId;
        userId = authInfo.userId;
        toListener(listener -> listener.onJoinChannelResult(0));
        for (AliRtcEngine other : others()) {
            other.toNotify(notify -> notify.onRemoteUserOnLineNotify(userId));
            toNotify(notify -> notify.onRemoteUserOnLineNotify(other.userId));
            if (other.publishedVideo != null) {
                AliRtcVideoTrack track = other.publishedVideo;
                toNotify(notify -> notify.onRemoteTrackAvailableNotify(other.userId, AliRtcAudioTrack.AliRtcAudioTrackMic, track));
            }
        }
        channels.computeIfAbsent(channelId, id -> new ArrayList<>()).add(this);
        if (autoPublish) {
            publishVideo(previewing ? AliRtcVideoTrack.AliRtcVideoTrackCamera : AliRtcVideoTrack.AliRtcVideoTrackNo);
        }
        return 0;
    }

    /** The door machine's part: publishes its video track, or changes it; the others are told. */
    public void publishVideo(AliRtcVideoTrack track) {
        publishedVideo = track;
        for (AliRtcEngine other : others()) {
            other.toNotify(notify -> notify.onRemoteTrackAvailableNotify(userId, AliRtcAudioTrack.AliRtcAudioTrackMic, track));
        }
    }

    /** The door machine's part: stops publishing; the others are told. */
    public void unpublish() {
        publishedVideo = null;
        for (AliRtcEngine other : others()) {
            other.toNotify(notify -> notify.onRemoteUserUnPublish(other, userId));
        }
    }

    public int leaveChannel() {
        if (channelId != null) {
            members(channelId).remove(this);
            for (AliRtcEngine other : others()) {
                other.remoteCanvases.remove(userId);
                other.toNotify(notify -> notify.onRemoteUserOffLineNotify(userId));
            }
            channelId = null;
            publishedVideo = null;
            remoteCanvases.clear();
        }
        return 0;
    }

    public void destroy() {
        leaveChannel();
        eventListener = null;
        engineNotify = null;
    }

    public List<String> getOnlineRemoteUsers() {
        List<String> users = new ArrayList<>();
        for (AliRtcEngine other : others()) {
            users.add(other.userId);
        }
        return users;
    }

    public AliRtcRemoteUserInfo getUserInfo(String uid) {
        return getOnlineRemoteUsers().contains(uid) ? new AliRtcRemoteUserInfo(remoteCanvases.get(uid)) : null;
    }

    public int setRemoteViewConfig(AliVideoCanvas canvas, String uid, AliRtcVideoTrack track) {
        remoteCanvases.put(uid, canvas);
        return 0;
    }

    public AliRtcClientRole getCurrentClientRole() {
        return AliRtcClientRole.AliRtcClientRoleInteractive;
    }

    private static List<AliRtcEngine> members(String channelId) {
        List<AliRtcEngine> members = channels.get(channelId);
        return members == null ? new ArrayList<>() : members;
    }

    /** The other engines in this engine's channel, a copy. */
    private List<AliRtcEngine> others() {
        List<AliRtcEngine> others = new ArrayList<>(members(channelId));
        others.remove(this);
        return others;
    }

    /** Callbacks arrive later on the main thread, to whichever listener is set then. */
    private void toListener(Consumer<AliRtcEngineEventListener> callback) {
        mainHandler.post(() -> {
            if (eventListener != null) {
                callback.accept(eventListener);
            }
        });
    }

    private void toNotify(Consumer<AliRtcEngineNotify> callback) {
        mainHandler.post(() -> {
            if (engineNotify != null) {
                callback.accept(engineNotify);
            }
        });
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
