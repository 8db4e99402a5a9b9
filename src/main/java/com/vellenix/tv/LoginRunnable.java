package com.vellenix.tv;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Carries prefilled login details to one of two screens. index is set by which constructor ran,
 * never by the caller.
 */
public final class LoginRunnable implements Runnable {

    public final int index;
    public final Activity activity;
    public final String serial;
    public final String mac;
    public final String baseUrl;
    public final String portal;
    public final ArrayList accounts;
    public final String username;
    public final String password;



    public LoginRunnable(InitialSplashActivity activity, String username, String password, String portal, String baseUrl, String mac, String serial, ArrayList accounts){

        index = 0;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.portal = portal;
        this.baseUrl = baseUrl;
        this.mac = mac;
        this.serial = serial;
        this.accounts = accounts;
    }

    /**
     * The argument order differs from the splash constructor: accounts comes fourth here and last
     * there. The other values are all Strings, so swapping any of them still compiles and silently
     * mixes the values.
     */
    public LoginRunnable(LoginActivity activity, String username, String password, ArrayList accounts, String portal, String baseUrl, String mac, String serial){

        index = 1;
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.portal = portal;
        this.baseUrl = baseUrl;
        this.mac = mac;
        this.serial = serial;
        this.accounts = accounts;
    }

    /**
     * activity is cast back according to index, which always matches the constructor that set it.
     */
    @Override
    public final void run() {
        switch (index) {
            case 0:
                InitialSplashActivity$irLoginUIComAutoLogin$1.openLoginActivityWithPrefill(
                        (InitialSplashActivity)activity,
                        this.username,this.password,this.portal,this.baseUrl,this.mac,this.serial,this.accounts
                );
                return;
            default:
                LoginActivity.autoLoginFromPrefill((LoginActivity) activity, this.username, this.password, this.accounts, this.portal,this.baseUrl,this.mac, this.serial);

                return;

        }
    }




}
