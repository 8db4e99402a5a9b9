package com.vellenix.tv;

import android.view.View;

/**
 * Step of LiveActivity.abrirCategoria run once a category's channels are loaded: loading off, the
 * empty hint, the focus (to the channels when the open asked for it, else back to the category
 * while the focus is on the left) and the next category warmed.
 */
final class LiveActivity$abrirCategoria$2 {

    private LiveActivity$abrirCategoria$2() {}

    static void onCategoryLoaded(LiveActivity activity) {
        activity.setLoadingRightState(false);
        boolean vazio = activity.canaisLista.isEmpty();
        activity.emptyRightHint.setText(vazio ? "Nenhum canal nesta categoria" : "");
        activity.emptyRightHint.setVisibility(vazio ? View.VISIBLE : View.GONE);
        if (!vazio && activity.focusRightAfterLoad) {
            activity.handler.post(new LiveActivityRunnable(0, activity, 1));
        } else if (activity.focusArea == LiveActivity.FocusArea.LEFT && !activity.inputBuscar.hasFocus()) {
            activity.focusLeftCategoryAt(activity.lastCategoryPos);
        }
        int next = activity.lastCategoryPos + 1;
        if (next < activity.categoriasListaReal.size()) {
            String cat = activity.categoriasListaReal.get(next);
            if (!cat.trim().isEmpty() && !LiveActivity.CATEGORIA_JOGOS.equals(cat)) activity.preloadCategoryIfNeeded(cat);
        }
    }
}
