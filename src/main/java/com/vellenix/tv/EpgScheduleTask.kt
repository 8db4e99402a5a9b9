/*
 * Saves one EPG program as a scheduled entry, arms it with EPGScheduler and reports the outcome as
 * a toast. invoke calls the repository directly on the calling thread, and every message to the
 * user is posted to activity.handler. The flow is: purge expired entries, reject a duplicate,
 * save, read the list again to find the stored record, cancel any earlier schedule for its id,
 * then schedule it. Any exception that no inner catch handles ends in showScheduleError.
 */
package com.vellenix.tv

internal class EpgScheduleTask(
    private val activity: PlayerActivityTv,
    private val nomeCanal: String,
    private val logoCanal: String,
    private val urlCanal: String,
    private val titulo: String,
    private val inicio: Long,
    private val fim: Long,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.repo.limparAgendamentosVencidos()
            val listAll = try {
                activity.repo.listarAgendamentosEPG()
            } catch (_: Exception) {
                emptyList<EPGAgendamento>()
            }

            // A duplicate is a stored entry whose trimmed canalUrl equals urlCanal and whose
            // inicio matches exactly; urlCanal itself is compared without trimming.
            val jaExiste = listAll.any { it.canalUrl.trim() == urlCanal && it.inicio == inicio }
            if (jaExiste) {
                activity.handler.post { EpgScheduleTask.showAlreadyScheduled(activity, inicio, titulo) }
                return
            }

            activity.repo.salvarAgendamentoEPG(nomeCanal, logoCanal, urlCanal, titulo, inicio, fim)

            val all = try {
                activity.repo.listarAgendamentosEPG()
            } catch (_: Exception) {
                emptyList()
            }

            // The save returns nothing, so the list is read again to get the stored record and its
            // id for the scheduler; if no match is found, the task reports a failure.
            val criado = all.filter { it.canalUrl.trim() == urlCanal }
                .firstOrNull { it.inicio == inicio }

            if (criado == null) {
                activity.handler.post { EpgScheduleTask.showScheduleFailed(activity) }
                return
            }

            // A failed cancel is ignored; a failed schedule shows the failure instead of the
            // success toast.
            try {
                EPGScheduler.cancel(activity, criado.id)
            } catch (_: Exception) {
            }

            try {
                EPGScheduler.schedule(activity, criado)
            } catch (_: Exception) {
                activity.handler.post { EpgScheduleTask.showScheduleFailed(activity) }
                return
            }

            activity.handler.post { EpgScheduleTask.showScheduled(activity, inicio, titulo) }
        } catch (_: Exception) {
            activity.handler.post { EpgScheduleTask.showScheduleError(activity) }
        }
    }

    /**
     * The toast builders run on the main thread through handler.post; each success message shows
     * the formatted start time and the title passed to ellipsize with a limit of 40.
     */
    companion object {
        fun showScheduled(activity: PlayerActivityTv, inicio: Long, titulo: String) {
            val hora = activity.formatarHora(inicio)
            val nome = activity.ellipsize(titulo, 40)
            activity.toast("Agendado: $hora • $nome")
        }

        fun showAlreadyScheduled(activity: PlayerActivityTv, inicio: Long, titulo: String) {
            val hora = activity.formatarHora(inicio)
            val nome = activity.ellipsize(titulo, 40)
            activity.toast("Já está agendado: $hora • $nome")
        }

        fun showScheduleFailed(activity: PlayerActivityTv) {
            activity.toast("Erro ao agendar")
        }

        fun showScheduleError(activity: PlayerActivityTv) {
            activity.toast("Erro ao agendar")
        }
    }
}
