/*
 * View click listener that stores four untyped arguments and an index, and on each click casts
 * them and calls one of two handlers with the clicked view last. Index 0 feeds
 * GameFootballAdapter.onGameClick a LiveItem, the adapter, a GameInfo and a String.
 */
package com.vellenix.tv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class ClickDispatcher implements View.OnClickListener {
    public final int caseIndex;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    public ClickDispatcher(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int caseIndex) {
        this.caseIndex = caseIndex;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    @Override
    public final void onClick(View view) {
        // The fields are Object, so types are checked only at click time: arguments that do not
        // fit the index's casts throw ClassCastException when the view is clicked, not when the
        // listener is built.
        switch (this.caseIndex) {
            case 0:
                GameFootballAdapter.GameInfo gameInfo = (GameFootballAdapter.GameInfo) this.thirdArg;
                String text = (String) this.fourthArg;
                GameFootballAdapter.onGameClick((LiveItem) this.firstArg, (GameFootballAdapter) this.secondArg, gameInfo, text, view);
                return;
            // Any index other than 0 reads the fields as two EditTexts, a LoginActivity and a
            // AlertDialog. The first EditText is passed before the activity.
            default:
                AlertDialog dialog = (AlertDialog) this.fourthArg;
                LoginActivity.onTrialConfirmClick((EditText) this.firstArg, (LoginActivity) this.secondArg, (EditText) this.thirdArg, dialog, view);
                return;
        }
    }
}
