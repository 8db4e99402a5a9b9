/*
 * Loads the stored EPG schedules for the schedules list and refreshes its UI. invoke purges
 * expired entries and reads the repository on the calling thread. It stores the result in the
 * shared Ref holder, then posts either showItems or showLoadError to the main handler.
 */
package com.vellenix.tv

import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class MeusAgendamentosLoader(
    private val activity: PlayerActivityTv,
    private val items: Ref.ObjectRef<List<EPGAgendamento>>,
    private val loading: TextView,
    private val adapter: MeusAgendamentosAdapter,
    private val list: ListView,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.repo.limparAgendamentosVencidos()
            // items is a shared holder, so replacing element here changes what showItems later
            // checks and counts.
            items.element = activity.repo.listarAgendamentosEPG()

            activity.handler.post { showItems(loading, items, adapter, list) }
        } catch (_: Exception) {
            activity.handler.post { showLoadError(loading) }
        }
    }

    companion object {
        fun showItems(
            loading: TextView,
            items: Ref.ObjectRef<List<EPGAgendamento>>,
            adapter: MeusAgendamentosAdapter,
            list: ListView,
        ) {
            try {
                // With no entries the loading label stays visible and becomes the empty-state
                // message; otherwise it is hidden.
                loading.visibility = if (items.element.isEmpty()) View.VISIBLE else View.GONE
                if (items.element.isEmpty()) loading.text = "Nenhum agendamento"

                adapter.notifyDataSetChanged()

                // Focus moves to the first row only when one exists, so an empty list leaves focus
                // where it was.
                if (items.element.isNotEmpty()) {
                    list.setSelection(0)
                    list.requestFocus()
                }
            } catch (_: Exception) {
            }
        }

        fun showLoadError(loading: TextView) {
            try {
                loading.text = "Erro ao carregar"
                loading.visibility = View.VISIBLE
            } catch (_: Exception) {
            }
        }
    }
}
