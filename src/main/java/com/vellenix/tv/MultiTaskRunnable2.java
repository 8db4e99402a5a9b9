/*
 * Runnable carrying up to five captured values for one of six static calls, chosen by mode. Three
 * constructors fix the mode and move their parameters into the slots their target reads, so slot
 * names do not match parameter names. The general constructor takes an explicit mode.
 */
package com.vellenix.tv;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

// Runnable que repassa ate cinco valores capturados ao metodo estatico escolhido pelo modo.
public final class MultiTaskRunnable2 implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    /**
     * Typed Serializable, so the general constructor accepts only Serializable values here and in
     * its fourth parameter.
     */
    public final Serializable third;
    public final Object fourth;
    public final Object fifth;
    public MultiTaskRunnable2(InitialSplashActivity activity, String logoUrl, ImageView splashView, String splashUrl, ImageView tvSplash) {
        // Mode 1 puts splashView in fourth and splashUrl in third, and run() passes them back in
        // that crossed order.
        this.mode = 1; this.first = activity; this.second = logoUrl; this.fourth = splashView; this.third = splashUrl; this.fifth = tvSplash;
    }
    /**
     * Modes 0 and 4 and the default can only be built here. fourth must be Serializable: a String
     * in modes 0 and default, an ArrayList in mode 4.
     */
    public MultiTaskRunnable2(Object first, Object second, Serializable third, Serializable fourth, Object fifth, int mode) {
        this.mode = mode; this.first = first; this.second = second; this.third = third; this.fourth = fourth; this.fifth = fifth;
    }
    public MultiTaskRunnable2(String first, ContinueWatchingAdapter first2, String second, List second2, Function1 fifth) {
        // Mode 3 puts the first String in second and the adapter in first.
        this.mode = 3; this.second = first; this.first = first2; this.third = second; this.fourth = second2; this.fifth = fifth;
    }
    public MultiTaskRunnable2(List first, TextView second, String third, LiveChannelAdapter.EpgNowCache fourth, String fifth) {
        // Mode 2 puts the TextView in fourth and the EpgNowCache in fifth, and the two strings go
        // to second and third.
        this.mode = 2; this.first = first; this.fourth = second; this.second = third; this.fifth = fourth; this.third = fifth;
    }
    @Override public final void run() {
        switch (mode) {
            case 0: ConfigActivity$puxarPerfilDoServidor$1.showProfileUpdate((ConfigActivity) first, (String) second, (String) third, (String) fourth, (String) fifth); break;
            case 1: InitialSplashActivity$preloadAssetsComVerificacao$1.loadAssetsIntoViews((InitialSplashActivity) first, (String) second, (ImageView) fourth, (String) third, (ImageView) fifth); break;
            case 2: LiveChannelAdapter.notifyWaitingViews((List) first, (TextView) fourth, (String) second, (LiveChannelAdapter.EpgNowCache) fifth, (String) third); break;
            case 3: ContinueWatchingAdapter.searchPoster((String) second, (ContinueWatchingAdapter) first, (String) third, (List) fourth, (Function1) fifth); break;
            case 4: PlayerActivityTv.bindEpgScheduleList((TextView) first, (PlayerActivityTv$abrirListaAgendarEPG$adapter$1) second, (ArrayList) third, (ArrayList) fourth, (ListView) fifth); break;
            default: PosterDiskCache.savePosterFile((Context) first, (String) second, (String) third, (String) fourth, (File) fifth); break;
        }
    }
}
