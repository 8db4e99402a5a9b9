/*
 * Runnable built by one of three constructors, each of which fixes caseIndex to match the activity
 * type it takes: PlayerActivityTv with a MediaSource gets 0, MovieDetailsActivity with two strings
 * gets 1, SeriesActivity with two lists gets 2. run casts the loosely typed fields back to those
 * types and calls the matching handler. Since no constructor takes the index as a parameter, the
 * casts in each branch match what that constructor stored.
 */
package com.vellenix.tv;

import android.app.Activity;

import androidx.media3.exoplayer.source.MediaSource;

import java.io.Serializable;
import java.util.ArrayList;

public final class MovieDetailsRunnable2 implements Runnable {
    public final int caseIndex;
    public final int intArg;
    public final Activity activity;
    /**
     * Holds a String for indexes 0 and 1 and an ArrayList for index 2; both are Serializable,
     * which is why this field type fits them all.
     */
    public final Serializable serializableArg;
    public final Object objectArg;

    public MovieDetailsRunnable2(int intArg, MovieDetailsActivity activity, String serializableArg, String objectArg) {
        this.caseIndex = 1;
        this.intArg = intArg;
        this.activity = activity;
        this.serializableArg = serializableArg;
        this.objectArg = objectArg;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        int intArg = this.intArg;
        Activity activity = this.activity;
        switch (caseIndex) {
            case 0:
                // Argument order is activity, source, int, string, unlike the other two branches,
                // which put the int first.
                PrewarmLoader.Companion.applyPrewarm((PlayerActivityTv) activity, (MediaSource) this.objectArg, intArg, (String) this.serializableArg);
                return;
            case 1: {
                String serializableText = (String) this.serializableArg;
                String objectText = (String) this.objectArg;
                MovieDetailsActivity.showDetails(this.intArg, (MovieDetailsActivity) this.activity, serializableText, objectText);
                return;
            }
            default: {
                ArrayList objectList = (ArrayList) this.objectArg;
                ArrayList serializableList = (ArrayList) this.serializableArg;
                SeriesActivity.showSeasons(this.intArg, (SeriesActivity) this.activity, objectList, serializableList);
                return;
            }
        }
    }

    public MovieDetailsRunnable2(int intArg, SeriesActivity activity, ArrayList objectArg, ArrayList serializableArg) {
        this.caseIndex = 2;
        this.intArg = intArg;
        this.activity = activity;
        this.objectArg = objectArg;
        this.serializableArg = serializableArg;
    }

    public MovieDetailsRunnable2(PlayerActivityTv activity, MediaSource objectArg, int intArg, String serializableArg) {
        this.caseIndex = 0;
        this.activity = activity;
        this.objectArg = objectArg;
        this.intArg = intArg;
        this.serializableArg = serializableArg;
    }
}
