/*
 * Connects ConfigActivity's bound fields and its click handler to views found under a source root,
 * and undoes this on unbind. The single-argument constructor uses the activity's decor view as
 * that root. Each lookup is a required one, so a missing id or a wrong view type fails during
 * construction. Three clickable views are kept so unbind can detach their listeners.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrozo.mix_demo.andairbnkmixdemo.R;
import com.zalrozo.mix_demo.andairbnkmixdemo.views.SegmentControlView;

public class ConfigActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null here marks the bindings as already released.
     */
    private ConfigActivity target;

    /**
     * Kept only so unbind can remove the listeners set on these views.
     */
    private View backClickView;
    private View btnConfigClickView;
    private View btnDoorDirectionClickView;

    @UiThread
    public ConfigActivity_ViewBinding(ConfigActivity activity) {
        this(activity, activity.getWindow().getDecorView());
    }

    @UiThread
    public ConfigActivity_ViewBinding(final ConfigActivity target, View source) {
        this.target = target;

        target.seekBarAuto = Utils.findRequiredViewAsType(source, R.id.seek_bar_auto, "field 'seekBarAuto'", SeekBar.class);
        target.tvAutoTime = Utils.findRequiredViewAsType(source, R.id.tv_auto_time, "field 'tvAutoTime'", TextView.class);
        target.btnAutoCloseSwitch = Utils.findRequiredViewAsType(source, R.id.btn_switch, "field 'btnAutoCloseSwitch'", Switch.class);
        target.btnAuxiliaryRotationSwitch = Utils.findRequiredViewAsType(source, R.id.btn_switch1, "field 'btnAuxiliaryRotationSwitch'", Switch.class);
        target.autoView = Utils.findRequiredViewAsType(source, R.id.view_autolock, "field 'autoView'", LinearLayout.class);
        // The back view is both stored in a field and given a click listener, so one lookup serves
        // both.
        View backView = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'onViewClicked'");
        target.back = Utils.castView(backView, R.id.back, "field 'back'", TextView.class);
        backClickView = backView;
        // ButterKnife's debouncing listener drops a repeat click that arrives before the previous
        // one has been processed, so one tap does not run onViewClicked twice.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.auxiliaryrotation = Utils.findRequiredView(source, R.id.auxiliaryrotation, "field 'auxiliaryrotation'");
        target.btnMagnetSwitch = Utils.findRequiredViewAsType(source, R.id.btn_switch_magnet, "field 'btnMagnetSwitch'", Switch.class);
        target.segmentControl = Utils.findRequiredViewAsType(source, R.id.segment_control_view, "field 'segmentControl'", SegmentControlView.class);

        // The confirm and door-direction views get click wiring only; ConfigActivity keeps no
        // field for them.
        btnConfigClickView = Utils.findRequiredView(source, R.id.btn_config, "method 'onViewClicked'");
        btnConfigClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        btnDoorDirectionClickView = Utils.findRequiredView(source, R.id.btn_door_direction, "method 'onViewClicked'");
        btnDoorDirectionClickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        ConfigActivity target = this.target;
        // Calling unbind a second time throws, because target was nulled by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.seekBarAuto = null;
        target.tvAutoTime = null;
        target.btnAutoCloseSwitch = null;
        target.btnAuxiliaryRotationSwitch = null;
        target.autoView = null;
        target.back = null;
        target.auxiliaryrotation = null;
        target.btnMagnetSwitch = null;
        target.segmentControl = null;

        // Removing the listeners stops the views from keeping the anonymous listeners, and through
        // them the activity, reachable.
        backClickView.setOnClickListener(null);
        backClickView = null;
        btnConfigClickView.setOnClickListener(null);
        btnConfigClickView = null;
        btnDoorDirectionClickView.setOnClickListener(null);
        btnDoorDirectionClickView = null;
    }
}
