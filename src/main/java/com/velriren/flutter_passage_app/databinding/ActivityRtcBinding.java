/*
 * Holds the call screen's views, inflated once and each looked up by id in the private
 * constructor, so callers reach a view through a final field instead of calling findViewById
 * again. The private constructor leaves inflate as the only way to build one. inflate inflates the
 * layout with no parent, casts its root to RelativeLayout and hands it to the constructor. getRoot
 * returns that same root.
 */
package com.velriren.flutter_passage_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velriren.flutter_passage_app.R;

/**
 * What view binding generates from res/layout/activity_rtc.xml: one field a view, found by its id.
 */
public final class ActivityRtcBinding {
    private final RelativeLayout rootView;
    public final RelativeLayout activityRtcParent;
    public final ImageView activityRtcBack;
    public final TextView activityRtcTvCommunity;
    public final TextView activityRtcTvUnit;
    public final Button activityRtcBtnOver;
    public final Button activityRtcBtnReceive;
    public final Button activityRtcBtnOpen;
    public final TextView activityRtcTvReceive;
    public final View activityRtcBottomBack;
    public final Chronometer activityRtcChronometer;
    public final FrameLayout activityRtcSsv;

    private ActivityRtcBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        // The root itself is the parent view, so activityRtcParent and rootView are the same
        // object and need no lookup.
        activityRtcParent = rootView;
        // findViewById returns null for an id the layout lacks, and none of these fields is
        // checked.
        activityRtcBack = rootView.findViewById(R.id.activity_rtc_back);
        activityRtcTvCommunity = rootView.findViewById(R.id.activity_rtc_tv_community);
        activityRtcTvUnit = rootView.findViewById(R.id.activity_rtc_tv_unit);
        activityRtcBtnOver = rootView.findViewById(R.id.activity_rtc_btn_over);
        activityRtcBtnReceive = rootView.findViewById(R.id.activity_rtc_btn_receive);
        activityRtcBtnOpen = rootView.findViewById(R.id.activity_rtc_btn_open);
        activityRtcTvReceive = rootView.findViewById(R.id.activity_rtc_tv_receive);
        activityRtcBottomBack = rootView.findViewById(R.id.activity_rtc_bottom_back);
        activityRtcChronometer = rootView.findViewById(R.id.activity_rtc_chronometer);
        activityRtcSsv = rootView.findViewById(R.id.activity_rtc_ssv);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityRtcBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root gets no layout params from the XML
        // until it is added to a parent. The cast throws ClassCastException if the layout's root
        // is not a RelativeLayout.
        return new ActivityRtcBinding((RelativeLayout) inflater.inflate(R.layout.activity_rtc, null, false));
    }
}
