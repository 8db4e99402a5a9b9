/*
 * Lets many config-screen buttons share one OnClickListener class. Each instance carries the
 * ConfigActivity and a selector, and onClick forwards the click to the static handler that
 * selector picks. The only state is those two final fields, so one instance can serve every view
 * that should trigger the same action.
 */
package com.vellenix.tv;

import android.view.View;

public final class ConfigClickListener implements View.OnClickListener {
    public final int selector;
    /**
     * This is passed as the first argument to every handler, since the handlers are static and act
     * on the activity given.
     */
    public final ConfigActivity activity;

    public    ConfigClickListener(ConfigActivity configActivity, int selector) {
      this.selector = selector;
        this.activity = configActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Each case returns at once, so exactly one handler runs per click.
        switch (this.selector) {
            case 0:
                ConfigActivity.onGeneralTabClick(this.activity, view);
                return;
            case 1:
                ConfigActivity.onPlayerTabClick(this.activity, view);
                return;
            case 2:
                ConfigActivity.onAdultTabClick(this.activity, view);
                return;
            case 3:
                ConfigActivity.onSupportClick(this.activity, view);
                return;
            case 4:
                ConfigActivity.onThemeClick(this.activity, view);
                return;
            case 5:
                ConfigActivity.onLanguageClick(this.activity, view);
                return;
            case 6:
                ConfigActivity.onTimezoneClick(this.activity, view);
                return;
            case 7:
                ConfigActivity.onBlockMovieCategoriesClick(this.activity, view);
                return;
            case 8:
                ConfigActivity.onBlockSeriesCategoriesClick(this.activity, view);
                return;
            case 9:
                ConfigActivity.onBlockLiveCategoriesClick(this.activity, view);
                return;
            case 10:
                ConfigActivity.onAdultPinClick(this.activity, view);
                return;
            case 11:
                ConfigActivity.onSaveProfileClick(this.activity, view);
                return;
            // Selectors 12 and above, and negative ones, run onBackClick. A new button needs a
            // case before default, or it closes the screen.
            default:
                ConfigActivity.onBackClick(this.activity, view);
                return;
        }
    }
}
