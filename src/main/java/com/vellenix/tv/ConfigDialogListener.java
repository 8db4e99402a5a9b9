package com.vellenix.tv;

import kotlin.jvm.functions.Function0;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

// Encaminha o clique do dialog ao handler estatico de ConfigActivity escolhido pelo modo.
public final class ConfigDialogListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;     // String[] nos modos 0 e 1, EditText no modo 2
    public final String key;
    public final ConfigActivity activity;
    public final Object extra;      // SharedPreferences nos modos 0 e 1, Function0 no modo 2
    public ConfigDialogListener(Object target, String key, ConfigActivity activity, Object extra, int mode) { this.mode = mode; this.target = target; this.key = key; this.activity = activity; this.extra = extra; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 cast target to String[] and extra to SharedPreferences. Any other mode
        // needs an EditText and a Function0. key and activity pass through unchanged, and a
        // mismatched pairing throws ClassCastException on click.
        switch (mode) {
            case 0: ConfigActivity.abrirModalFusoHorario$lambda$19((String[]) target, key, activity, (SharedPreferences) extra, dialog, which); break;
            case 1: ConfigActivity.abrirModalIdioma$lambda$20((String[]) target, key, activity, (SharedPreferences) extra, dialog, which); break;
            default: ConfigActivity.validarPinAntesDeAbrirAdulto$lambda$27((EditText) target, key, activity, (Function0) extra, dialog, which); break;
        }
    }
}
