/*
 * Debounces category selection. Each selection clears the activity's categoriaHandler and
 * schedules selecionarCategoria(position, false) 35 ms later, so only the last of several quick
 * selections runs.
 */
package com.vellenix.tv

import android.view.View
import android.widget.AdapterView

class KidsCategoryItemSelectedListener(private val activity: KidsContentActivity) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
            parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null token removes every pending callback and message on that handler.
        activity.categoriaHandler.removeCallbacksAndMessages(
            null)
        activity.categoriaHandler.postDelayed(
            { activity.selecionarCategoria(position, false) },
            35)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
