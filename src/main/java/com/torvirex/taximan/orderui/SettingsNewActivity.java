package com.torvirex.taximan.orderui;

import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;

import com.torvirex.taximan.Application;
import com.torvirex.taximan.BaseAppCompatActivity;
import com.torvirex.taximan.R;
import com.torvirex.taximan.SettingsRegistry;
import com.torvirex.taximan.databinding.SettingsNewBinding;

/**
 * Settings: the extended dashboard (taking effect on the dashboard's next start) and the action
 * bar's on/off switch.
 */
public class SettingsNewActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_settings);
        super.onCreate(savedInstanceState);
        SettingsNewBinding binding = SettingsNewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getLayoutInflater().inflate(R.layout.settings_switches, binding.settingsRoot, true);

        final SettingsRegistry settings = Application.getInstance().getSettings();

        SwitchCompat swExtended = binding.settingsRoot.findViewById(R.id.switchExtendedDashboard);
        swExtended.setChecked(settings.getExtendedDashboardFeatures());
        swExtended.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setExtendedDashboardFeatures(isChecked));

        // No value counts as showing the switch, as on the dashboard.
        SwitchCompat swOnOff = binding.settingsRoot.findViewById(R.id.switchOnOff);
        Boolean hasOnOff = settings.getHasOnOffSwitch().getValue();
        swOnOff.setChecked(hasOnOff == null || hasOnOff);
        swOnOff.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setHasOnOffSwitch(isChecked));
    }
}
