/*
 * Defers a focus or PIN-input step on an EditText. When run executes, the stored field goes to one
 * of four static methods chosen by the selector.
 */
package com.vellenix.tv;

import android.widget.EditText;

public final class EditTextRunnable
  implements Runnable
{
  public final int selector;
  public final EditText text;
  
  public EditTextRunnable(EditText editText, int selector)
  {
    this.selector = selector;
    this.text = editText;
  }
  
  public final void run()
  {
    switch (this.selector) {
    case 0: 
      ConfigActivity.validarPinAntesDeAbrirAdulto$lambda$28(this.text);
      break;
    case 1: 
      MoviesActivity.focusPinInput(this.text);
      break;
    case 2: 
      RecordingPlayerActivity.requestEditFocus(this.text);
      break;
    // Selectors 3 and above, and negatives, reach SeriesActivity.focusInput.
    default:
      SeriesActivity.focusInput(this.text);
    }
  }
}
