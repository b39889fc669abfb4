/*
 * Builds a one-switch settings page for low-bandwidth mode, with an explanatory text below it. The
 * switch starts from the stored flag and is off when the flag is unset. Each change writes the
 * flag and then notifies ZangiWrapper.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.NetworkState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

/**
 * The low-bandwidth (low data usage) mode: the same stored flag as the switch of the settings tab,
 * applied to the calls at once by handing the current network state to the engine again.
 */
public class LowBandwidthFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.settings_page_left_margin);
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        SwitchCompat lowBandwidthSwitch = new SwitchCompat(inflater.getContext());
        lowBandwidthSwitch.setText(R.string.low_bandwidch_mode_title);
        lowBandwidthSwitch.setChecked(getConfigurationService().getBoolean(AppConstants.lowBandwidthModeResource, false));
        lowBandwidthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written as the string "true" or "false", the same form read by
                // getBoolean above.
                getConfigurationService().putString(AppConstants.lowBandwidthModeResource, String.valueOf(isChecked));
                // The flag is stored first and the engine is notified second, so the new value is
                // already in the store when onNetChange runs.
                ZangiWrapper.onNetChange(NetworkState.getInstance().getCurrentState());
            }
        });
        TextView hint = new TextView(inflater.getContext());
        hint.setText(R.string.low_bandwidch_mode_text);
        layout.addView(lowBandwidthSwitch);
        layout.addView(hint);
        return layout;
    }
}
