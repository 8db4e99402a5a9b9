/*
 * Six static endpoints that close a failed or refused free-trial request on the given
 * LoginActivity. Each runs the same three calls in the same order and differs only in the status
 * message. No state is kept here, and the private constructor leaves these statics as the only
 * entry points.
 */
package com.vellenix.tv;

/**
 * UI-thread outcomes of LoginActivity.gerarTesteGratis that end the trial request with a message:
 * each hides the loading overlay, frees the buttons and shows its text in textStatus.
 */
final class LoginActivity$gerarTesteGratis$1 {

    private LoginActivity$gerarTesteGratis$1() {
    }

    static void showTrialGenerationError(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Erro ao gerar teste");
    }

    /**
     * This is the only outcome that gives the device's MAC as the reason, and it sends the user to
     * the reseller.
     */
    static void showMacAlreadyRegistered(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("MAC já cadastrado. Fale com seu revendedor.");
    }

    static void showTrialUnavailable(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Teste indisponível no momento");
    }

    /**
     * The fallback and retry outcomes show the same "Erro ao gerar teste" text as
     * showTrialGenerationError, so the screen cannot tell these three apart.
     */
    static void showTrialErrorFallback(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Erro ao gerar teste");
    }

    static void showTrialErrorRetry(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Erro ao gerar teste");
    }

    static void showTrialConnectionError(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Erro de conexão");
    }
}
