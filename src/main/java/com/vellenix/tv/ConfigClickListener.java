package com.vellenix.tv;

import android.view.View;

/**
 * Click listener for ConfigActivity buttons. Each button gets its own instance with a fixed
 * selector.
 */
public final class ConfigClickListener implements View.OnClickListener {
    public final int selector;
    public final ConfigActivity activity;

    public    ConfigClickListener(ConfigActivity configActivity, int selector) {
      this.selector = selector;
        this.activity = configActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                ConfigActivity.onSaveClick(this.activity, view);
                return;
            case 1:
                ConfigActivity.onClearClick(this.activity, view);
                return;
            case 2:
                ConfigActivity.onLogoutClick(this.activity, view);
                return;
            case 3:
                ConfigActivity.onBackClick(this.activity, view);
                return;
            case 4:
                ConfigActivity.onUpdateClick(this.activity, view);
                return;
            case 5:
                ConfigActivity.onReloadClick(this.activity, view);
                return;
            case 6:
                ConfigActivity.onHomeClick(this.activity, view);
                return;
            case 7:
                ConfigActivity.onSettingsClick(this.activity, view);
                return;
            case 8:
                ConfigActivity.onAboutClick(this.activity, view);
                return;
            case 9:
                ConfigActivity.onContactClick(this.activity, view);
                return;
            case 10:
                ConfigActivity.onQualityClick(this.activity, view);
                return;
            case 11:
                ConfigActivity.onLanguageClick(this.activity, view);
                return;
            // Selectors 12 and above, and negative ones, run onRefreshClick. A new button needs a
            // case before default, or it refreshes.
            default:
                ConfigActivity.onRefreshClick(this.activity, view);
                return;
        }
    }
}
