/*
 * Carries a deferred call to one of nine static methods, picked by mode. Its three untyped slots
 * are cast to the chosen method's parameter types only when the runnable runs, so a wrong pairing
 * fails then.
 */
package com.vellenix.tv;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

// Runnable que repassa os valores capturados ao metodo estatico escolhido pelo modo.
public final class MultiActionRunnable implements Runnable {
    public final int mode;
    public final Object tv;
    public final Object value;
    public final Object text;
    /**
     * Takes PlayerActivityTv as a typed parameter but still trusts the caller's mode, and nothing
     * ties the two together.
     */
    public MultiActionRunnable(PlayerActivityTv tv, String text, int mode, Object value) { this.mode = mode; this.tv = tv; this.value = value; this.text = text; }
    /**
     * Takes text before value and mode last, a different order from the first constructor.
     */
    public MultiActionRunnable(Object tv, Object text, Object value, int mode) { this.mode = mode; this.tv = tv; this.text = text; this.value = value; }
    /**
     * Fixes mode 4, so run() always passes this String, activity and list to applyFilterResult.
     */
    public MultiActionRunnable(String text, StreamingBrowseActivity activity, ArrayList value) { this.mode = 4; this.text = text; this.tv = activity; this.value = value; }

    @Override
    public final void run() {
        switch (mode) {
            case 0: ConfigActivity$salvarConfiguracoesInstantaneamente$1.applyServerSettings((ConfigActivity) tv, (String) text, (String) value); break;
            // Modes 1 and 2 pass text after the item, the reverse of the slot order in modes 0 and
            // 7.
            case 1: PlayerActivityTv$abrirFilmePorId$1.openMovieDetails((PlayerActivityTv) tv, (MovieItem) value, (String) text); break;
            case 2: SeriesByIdLoader.Companion.openSeriesDetails((PlayerActivityTv) tv, (SeriesItem) value, (String) text); break;
            // Mode 3 needs a List in the text slot and a Function0 in value, and the same
            // Function0 goes both to the constructor and to applyLoadedItems.
            case 3: new StreamingBrowseActivity$carregarListaSemTravar$1((StreamingBrowseActivity) tv, (Function0) value).applyLoadedItems((List) text, (Function0) value); break;
            case 4: StreamingBrowseActivity$safeFilter$1.applyFilterResult((String) text, (StreamingBrowseActivity) tv, (ArrayList) value); break;
            case 5: PlayerActivityTv.applyLiveLists((PlayerActivityTv) tv, (ArrayList) text, (ArrayList) value); break;
            case 6: PosterDiskCache$load$2.writeBitmap((File) tv, (String) text, (Bitmap) value); break;
            case 7: Top10Adapter.saveToCacheAsync((Top10Adapter) tv, (String) text, (String) value); break;
            default: Top10SeriesAdapter$carregarPoster$1.saveToDiskCache((Top10SeriesAdapter) tv, (String) text, (String) value); break;
        }
    }
}
