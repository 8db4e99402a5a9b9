/*
 * Adapts Android's TextWatcher to a single callback that receives the full text as a String after
 * each edit. The before and on-change hooks are empty, so only afterTextChanged reaches the
 * callback.
 */
package com.vellenix.tv;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SimpleTextWatcher implements TextWatcher {
    private final Function1 callback;

    public SimpleTextWatcher(Function1 callback) {
        Intrinsics.checkNotNullParameter(callback, "cb");
        this.callback = callback;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A null Editable is passed on as an empty string, so the callback never receives null.
        String text = editable != null ? editable.toString() : null;
        if (text == null) {
            text = "";
        }
        this.callback.invoke(text);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
