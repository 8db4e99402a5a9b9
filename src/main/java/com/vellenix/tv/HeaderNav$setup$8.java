package com.vellenix.tv;

import android.view.View;
import android.widget.ImageView;

/**
 * Hides the header's sync-ok icon again after it was shown.
 */
final class HeaderNav$setup$8 {

    private HeaderNav$setup$8() {}

    static void hideSyncIcon(ImageView syncIcon) {
        if (syncIcon != null) syncIcon.setVisibility(View.GONE);
    }
}
