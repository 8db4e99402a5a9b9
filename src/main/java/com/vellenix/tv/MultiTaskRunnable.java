/*
 * Packs a deferred call as an int kind plus two untyped slots, target and argument, so one
 * Runnable class can carry any of thirty static handlers across activities, adapters and services.
 * run switches on kind, casts both slots to the types that handler needs and calls it. Kinds 0 to
 * 28 each have their own case, and every other value falls to SeriesActivity.countCategories. The
 * creator must pair each kind with objects of the right types, because a mismatch shows up only as
 * a ClassCastException when run executes.
 */
package com.vellenix.tv;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    /**
     * Holds whichever object the chosen handler takes first, which may be an activity, a list, a
     * string, a callback or a Ref holder depending on kind.
     */
    public final Object target;
    /**
     * The slots have no fixed roles: for example, kinds 4, 9, 18, 21, 26 and the default put the
     * activity here and the data in target.
     */
    public final Object argument;

    /**
     * The parameter order is target, kind, argument, which differs from the order of the fields.
     */
    public MultiTaskRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ImageLoader$load$1.applyBitmap((ImageView) this.target, (Bitmap) this.argument);
                return;
            case 1:
                MovieDetailsActivity$carregarRelacionadosInteligente$1.renderOnMain((MovieDetailsActivity) this.target, (ArrayList) this.argument);
                return;
            case 2:
                PlayerActivityTv$abrirCanalPorId$1.applyLiveChannel((PlayerActivityTv) this.target, (LiveItem) this.argument);
                return;
            case 3:
                PlayerActivityTvEpgRefresher.Companion.notifyEpgUpdated((Function1) this.target, (List) this.argument);
                return;
            case 4:
                // The ObjectRef's element is read only now, when run executes, so the handler gets
                // whatever LiveItem was last assigned to it rather than the value held at
                // construction.
                ResolveUrlFromDbByNameTask.Companion.updateCurrentChannelInfo((LiveItem) ((Ref.ObjectRef) this.target).element, (PlayerActivityTv) this.argument);
                return;
            case 5:
                ResolveUrlFromDbByNameTask.Companion.deliverResolvedUrl((Function1) this.target, (String) this.argument);
                return;
            case 6:
                RecordingPlayerActivity$tocarArquivo$1.onMediaPrepared((RecordingPlayerActivity) this.target, (MediaItem) this.argument);
                return;
            case 7:
                RecordingsActivity$carregarLista$1.applyList((RecordingsActivity) this.target, (List) this.argument);
                return;
            case 8:
                SeasonsLoader.Companion.populateSeasons((SeriesDetailsActivity) this.target, (List) this.argument);
                return;
            case 9:
                SeriesPlayerActivity.applyCoverResult((String) this.target, (SeriesPlayerActivity) this.argument);
                return;
            case 10:
                StreamingBrowseActivity$onCreate$16.runSafeFilter((StreamingBrowseActivity) this.target, (String) this.argument);
                return;
            case 11:
                // Unlike kind 4, this case hands the ObjectRef over whole instead of unwrapping it
                // here.
                ContinueWatchingAdapter.deliverFoundPoster((Function1) this.target, (Ref.ObjectRef) this.argument);
                return;
            case 12:
                HomeActivity.handleAtualizacaoJson((HomeActivity) this.target, (JSONObject) this.argument);
                return;
            case 13:
                HomeActivity.buscarTemaERenderizar((HomeActivity) this.target, (SharedPreferences) this.argument);
                return;
            case 14:
                LiveActivity.loadFootballGamesFromDb((LiveActivity) this.target, (Function1) this.argument);
                return;
            case 15:
                LiveActivity.deliverFootballList((Function1) this.target, (ArrayList) this.argument);
                return;
            case 16:
                LoginActivity.showLoadingOverlay((LoginActivity) this.target, (String) this.argument);
                return;
            case 17:
                M3UIndexForegroundService.runIndexing((M3UIndexForegroundService) this.target, (SharedPreferences) this.argument);
                return;
            case 18:
                MoviesActivity.runPreloadCategoryCounts((List) this.target, (MoviesActivity) this.argument);
                return;
            case 19:
                PaymentActivity.showPlanosError$lambda$4((PaymentActivity) this.target, (Exception) this.argument);
                return;
            case 20:
                PixActivity.gerarPagamentoBody((PixActivity) this.target, (JSONObject) this.argument);
                return;
            case 21:
                PixActivity.fecharModalSucesso((Dialog) this.target, (PixActivity) this.argument);
                return;
            case 22:
                PixActivity.tratarPagamentoQrCodeUi((PixActivity) this.target, (Bitmap) this.argument);
                return;
            case 23:
                PixActivity.gerarPagamentoErro((PixActivity) this.target, (Exception) this.argument);
                return;
            case 24:
                PosterDiskCache.trimCache((Context) this.target, (File) this.argument);
                return;
            case 25:
                RecordingPlayerActivity.showToast((RecordingPlayerActivity) this.target, (String) this.argument);
                return;
            case 26:
                // The IntRef is also passed whole, so the handler receives the shared holder
                // rather than a copied int.
                RecordingsActivity.onLongPressConfirm((Ref.IntRef) this.target, (RecordingsActivity) this.argument);
                return;
            case 27:
                RecordingsActivity.showToast((RecordingsActivity) this.target, (String) this.argument);
                return;
            case 28:
                SeriesActivity.saveContinueWatching((SeriesActivity) this.target, (SeriesItem) this.argument);
                return;
            // Any kind outside 0 to 28, negative values included, lands here and casts target to
            // List.
            default:
                SeriesActivity.countCategories((List) this.target, (SeriesActivity) this.argument);
                return;
        }
    }
}
