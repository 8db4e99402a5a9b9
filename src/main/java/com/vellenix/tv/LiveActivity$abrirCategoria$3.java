package com.vellenix.tv;

/**
 * Step of LiveActivity.abrirCategoria that opens the category at a position, both flags passed on
 * unchanged.
 */
final class LiveActivity$abrirCategoria$3 {

    private LiveActivity$abrirCategoria$3() {}

    static void showCategory(LiveActivity activity, int pos, boolean restoreSelection, boolean focusRightAfter) {
        activity.abrirCategoria(pos, restoreSelection, focusRightAfter);
    }
}
