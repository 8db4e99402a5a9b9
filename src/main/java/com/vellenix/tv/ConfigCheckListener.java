package com.vellenix.tv;

import android.widget.CompoundButton;

// Encaminha a mudanca de estado do switch ao handler estatico de ConfigActivity escolhido pelo modo.
public final class ConfigCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ConfigActivity activity;
    public ConfigCheckListener(ConfigActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Values 0 to 2 are explicit, and any other value reaches onAdultBlockChanged.
        // buttonView and isChecked are passed as delivered.
        switch (mode) {
            case 0: ConfigActivity.onChannelQualityChanged(activity, buttonView, isChecked); break;
            case 1: ConfigActivity.onAutoPlayChanged(activity, buttonView, isChecked); break;
            case 2: ConfigActivity.onFullScreenChanged(activity, buttonView, isChecked); break;
            default: ConfigActivity.onAdultBlockChanged(activity, buttonView, isChecked); break;
        }
    }
}
