/*
 * Carries login credentials, a DNS value, a DNS list and three account strings from one of two
 * activities to a handler that runs later. Each constructor fixes index, 0 for
 * InitialSplashActivity and 1 for LoginActivity, so the cast in run() always matches the stored
 * activity. run() then passes the values to openLoginActivityWithPrefill on the splash side or to
 * LoginActivity.autoLoginFromPrefill.
 */
package com.vellenix.tv;

import android.app.Activity;

import java.util.ArrayList;

public final class LoginRunnable implements Runnable {

    public final int index;
    public final Activity activity;
    public final String vencimento;
    public final String whatsapp;
    public final String nome;
    public final String dns;
    public final ArrayList dnsList;
    public final String username;
    public final String password;



    public LoginRunnable(InitialSplashActivity activity, String username, String password, String dns, String nome, String whatsapp, String vencimento, ArrayList dnsList){

        index = 0;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.dns = dns;
        this.nome = nome;
        this.whatsapp = whatsapp;
        this.vencimento = vencimento;
        this.dnsList = dnsList;
    }

    /**
     * The argument order differs from the splash constructor: dnsList comes fourth here and last
     * there. The other values are all Strings, so swapping any of them still compiles and silently
     * mixes the values.
     */
    public LoginRunnable(LoginActivity activity, String username, String password, ArrayList dnsList, String dns, String nome, String whatsapp, String vencimento){

        index = 1;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.dns = dns;
        this.nome = nome;
        this.whatsapp = whatsapp;
        this.vencimento = vencimento;
        this.dnsList = dnsList;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                // Each handler takes its arguments in the same order as the constructor for its
                // activity, so dnsList goes last to the splash handler and fourth to
                // LoginActivity.
                InitialSplashActivity$irLoginUIComAutoLogin$1.openLoginActivityWithPrefill(
                        (InitialSplashActivity)activity,
                        this.username,this.password,this.dns,this.nome,this.whatsapp,this.vencimento,this.dnsList
                );
                return;
            default:
                LoginActivity.autoLoginFromPrefill((LoginActivity) activity, this.username, this.password, this.dnsList, this.dns,this.nome,this.whatsapp, this.vencimento);

                return;

        }
    }




}
