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
                ConfigActivity.onCreate$lambda$0(this.activity, view);
                return;
            case 1:
                ConfigActivity.onCreate$lambda$1(this.activity, view);
                return;
            case 2:
                ConfigActivity.onCreate$lambda$2(this.activity, view);
                return;
            case 3:
                ConfigActivity.onCreate$lambda$3(this.activity, view);
                return;
            case 4:
                ConfigActivity.onCreate$lambda$4(this.activity, view);
                return;
            case 5:
                ConfigActivity.onCreate$lambda$5(this.activity, view);
                return;
            case 6:
                ConfigActivity.onCreate$lambda$6(this.activity, view);
                return;
            case 7:
                ConfigActivity.onCreate$lambda$7(this.activity, view);
                return;
            case 8:
                ConfigActivity.onCreate$lambda$8(this.activity, view);
                return;
            case 9:
                ConfigActivity.onCreate$lambda$9(this.activity, view);
                return;
            case 10:
                ConfigActivity.onCreate$lambda$10(this.activity, view);
                return;
            case 11:
                ConfigActivity.onCreate$lambda$15(this.activity, view);
                return;
            // Selectors 12 and above, and negative ones, run onRefreshClick. A new button needs a
            // case before default, or it refreshes.
            default:
                ConfigActivity.onCreate$lambda$16(this.activity, view);
                return;
        }
    }
}
