/*
 * List item click listener that casts its stored activity by caseIndex and passes it, with the
 * adapter view, clicked view, position and row id, to EpisodesJsonViewerActivity (0),
 * RecordingsActivity (1) or StreamingBrowseActivity (any other index).
 */
package com.vellenix.tv;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener2 implements AdapterView.OnItemClickListener {
    public final int caseIndex;
    public final Activity activity;

    public ItemClickListener2(Activity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // position and id come straight from the AdapterView; nothing here checks them against the
        // list size.
        switch (this.caseIndex) {
            case 0:
                EpisodesJsonViewerActivity.onEpisodeClick((EpisodesJsonViewerActivity) this.activity, parent, view, position, id);
                return;
            case 1:
                RecordingsActivity.onRecordingClick((RecordingsActivity) this.activity, parent, view, position, id);
                return;
            default:
                StreamingBrowseActivity.onBrowseItemClick((StreamingBrowseActivity) this.activity, parent, view, position, id);
                return;
        }
    }
}
