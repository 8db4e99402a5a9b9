/*
 * A Runnable that turns one integer into one static HomeActivity call, so a single class can carry
 * every deferred home-screen step that callers post to a handler or thread. The activity and the
 * mode are fixed at construction and never change, so running the same instance again makes the
 * same call again. Which thread a step runs on depends only on where the caller posts it, not on
 * this class.
 */
package com.vellenix.tv;

/**
 * Runs one HomeActivity step chosen by mode, from 0 to 22. Any other value, including negatives,
 * runs the monitor step in default.
 */
public final class HomeStepRunnable implements Runnable {
    /**
     * Both fields are set only in the constructor. Mode is not range-checked there, so a bad value
     * is only noticed when run falls through to default.
     */
    public final int mode;    public final HomeActivity activity;
    /**
     * The activity comes first and the mode second; for example, new HomeStepRunnable(a, 14) later
     * calls runAccountMonitorTick(a).
     */
    public HomeStepRunnable(HomeActivity homeActivity, int i) {
        this.mode = i;
        this.activity = homeActivity;
    }

    @Override
    public final void run() {
        // Case numbers are the contract with the code that creates these runnables. Inserting or
        // renumbering a case silently changes which step an existing caller triggers. The activity
        // is held strongly, so a delayed post keeps it alive until the step runs.
        switch (this.mode) {
            // Every case returns at once, so there is no fall-through. Dropping a return would
            // also run the step of the case below it.
            case 0:
                HomeActivity.checkForUpdateTask(this.activity);
                return;
            case 1:
                HomeActivity.loadCachedPremiumGames(this.activity);
                return;
            case 2:
                HomeActivity.fetchPremiumGames(this.activity);
                return;
            case 3:
                HomeActivity.refreshPremiumGamesTimes(this.activity);
                return;
            case 4:
                HomeActivity.iniciarHomeWeb(this.activity);
                return;
            case 5:
                HomeActivity.carregarTop10Series(this.activity);
                return;
            case 6:
                HomeActivity.refreshHomeTask(this.activity);
                return;
            case 7:
                HomeActivity.carregarTop10Filmes(this.activity);
                return;
            case 8:
                HomeActivity.loadTop10SeriesTask(this.activity);
                return;
            case 9:
                HomeActivity.atualizarHomeCompleta(this.activity);
                return;
            case 10:
                HomeActivity.restoreLiveFocus(this.activity);
                return;
            case 11:
                HomeActivity.loadPremiumGamesTask(this.activity);
                return;
            case 12:
                HomeActivity.iniciarLeitorRemoto(this.activity);
                return;
            case 13:
                HomeActivity.startAccountMonitoring(this.activity);
                return;
            case 14:
                HomeActivity.runAccountMonitorTick(this.activity);
                return;
            case 15:
                HomeActivity.carregarConteudoPorTema(this.activity);
                return;
            case 16:
                HomeActivity.carregarLinhasLocais(this.activity);
                return;
            case 17:
                HomeActivity.loadContentByThemeTask(this.activity);
                return;
            case 18:
                HomeActivity.carregarLinhasRemotas(this.activity);
                return;
            case 19:
                HomeActivity.onCreateHomeTask(this.activity);
                return;
            case 20:
                HomeActivity.buscarUsuarioAoAbrirTela(this.activity);
                return;
            case 21:
                HomeActivity.iniciarHomeUI(this.activity);
                return;
            case 22:
                HomeActivity.startHomeUiTask(this.activity);
                return;
            default:
                // This is the only branch whose target is not a HomeActivity method, so every
                // unlisted mode, such as 23 or -1, ends up here.
                HomeActivity$monitorarAtualizacaoFinal$r$1.runMonitorStep(this.activity);
                return;
        }
    }
}
