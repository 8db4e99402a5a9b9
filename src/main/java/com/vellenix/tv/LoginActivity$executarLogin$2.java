package com.vellenix.tv;

/**
 * UI-thread outcomes of LoginActivity.executarLogin that end the request with a message: each hides
 * the loading overlay, frees the buttons and shows its text in textStatus.
 */
final class LoginActivity$executarLogin$2 {

    private LoginActivity$executarLogin$2() {
    }

    static void showServerUnavailableStatus(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Servidor indisponível");
    }

    static void showInvalidCredentialsStatus(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Usuário ou senha inválidos");
    }

    static void showInvalidCredentialsRetry(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Usuário ou senha inválidos");
    }

    static void showConnectionErrorStatus(LoginActivity activity) {
        activity.esconderLoading();
        activity.liberarBotoes();
        activity.getTextStatus().setText("Erro de conexão");
    }
}
