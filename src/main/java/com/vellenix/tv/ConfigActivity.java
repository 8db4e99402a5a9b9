/*
 * Runs a settings screen for remote-control navigation with three tabs (general, player, adult).
 * Its switches and dialogs write SharedPreferences in the "player", "home_cache" and
 * "app_settings" files, and most changes then start a background settings sync. onCreate binds the
 * views, seeds the adult-lock prefs, marks adult-keyword categories as blocked, restores switch
 * states while ignorarListenerSwitch mutes the listeners, and wires the click and focus handlers.
 * Each adult button goes through validarPinAntesDeAbrirAdulto, whose unlock holds while
 * adult_session_unlocked is true and adult_last_pin_used equals adult_pin; onDestroy clears that
 * flag. Language and theme changes end in restartAppHard, which waits for the last sync before
 * killing the process, while a timezone change only recreates the activity.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;

public final class ConfigActivity extends Activity {
    /**
     * Server base address taken from ApiSessionHelper in onCreate; the background image URL and
     * the support QR image URL are built by appending paths to it.
     */
    String BASE_URL;
    /**
     * Names of the three preference files: PREF_PLAYER holds the player switches, the adult PIN,
     * the session flags and the blocked_<type>_cats sets; PREF_HOME holds the theme keys; PREF_APP
     * holds language and timezone.
     */
    private static final String PREF_PLAYER = "player";
    private static final String PREF_HOME = "home_cache";
    private static final String PREF_APP = "app_settings";
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_THEME_MANUAL = "theme_manual";
    private static final String KEY_APP_LANG = "app_lang";
    private static final String KEY_APP_TIMEZONE = "app_timezone";
    public static final Companion Companion = new Companion(null);
    /**
     * Handle to the "player" preference file, assigned in onCreate before any listener is
     * attached; every switch and adult handler reads and writes through it.
     */
    SharedPreferences prefs;
    private IPTVRepo repo;
    TextView txtUser;
    TextView txtValidade;
    private Button btnOptGeral;
    private Button btnOptPlayer;
    private Button btnOptAdulto;
    private LinearLayout secGeral;
    private LinearLayout secPlayer;
    private LinearLayout secAdulto;
    EditText inputNome;
    EditText inputWhatsapp;
    private Switch swAutoPlay;
    private Switch swFullScreen;
    private Switch swQualidade;
    private Switch swBloquearAdulto;
    private Button btnCategoriasFilmes;
    private Button btnCategoriasSeries;
    private Button btnCategoriasAoVivo;
    private Button btnPinAdulto;
    private Button btnTema;
    private Button btnIdioma;
    private Button btnFusoHorario;
    private Button btnSalvar;
    private Button btnVoltar;
    private Button btnSuporteCfg;
    /**
     * Set to true around each programmatic setChecked so the switch listeners skip their
     * preference write and sync; it has to go back to false right after, or real user toggles
     * would be ignored too.
     */
    private boolean ignorarListenerSwitch;
    /**
     * In-memory adult unlock: true only after a correct PIN on this screen, or when onCreate finds
     * adult_session_unlocked set and adult_last_pin_used equal to adult_pin. It enables the adult
     * controls and lets the block switch change.
     */
    private boolean adultoAutorizadoSessao;
    /**
     * Lazy holder for the OkHttpClient returned by getHttp; ConfigActivity$http$2 builds it on the
     * first getValue call, not in the constructor.
     */
    private final Lazy http$delegate;
    /**
     * The latest settings sync; a restart of the app waits for it before the process ends.
     */
    private Thread sincronizacao;

    public ConfigActivity() {
        this.http$delegate = LazyKt.lazy(ConfigActivity$http$2.INSTANCE);
    }

    final OkHttpClient getHttp() {
        return (OkHttpClient) this.http$delegate.getValue();
    }

    /**
     * Looked up on each call rather than cached; this file holds app_lang and app_timezone.
     */
    final SharedPreferences getAppPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        return prefs;
    }

    /**
     * This file holds theme_mode, theme_manual and the time stamp written by aplicarTema.
     */
    final SharedPreferences getHomePrefs() {
        SharedPreferences prefs = getSharedPreferences(PREF_HOME, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        return prefs;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // BASE_URL must be set first, because the background image load below builds its URL from
        // it.
        this.BASE_URL = ApiSessionHelper.INSTANCE.getServerBase(this);
        // The saved language is applied to the resources before super.onCreate and setContentView,
        // so the layout inflates with that locale; attachBaseContext has already wrapped the base
        // context the same way.
        aplicarIdiomaAtual();
        super.onCreate(bundle);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_config);
        View bg = findViewById(R.id.bgCfg);
        ((ImageView) bg).setImageResource(R.drawable.tmdb_placeholder);
        ImageView imageView = (ImageView) bg;
        ImageLoader.INSTANCE.load(imageView, this.BASE_URL + "/api/img/fundo.png");
        HeaderNav.INSTANCE.setup(this, "inicio");
        this.repo = new IPTVRepo(this);
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_PLAYER, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPrefs, "getSharedPreferences(...)");
        this.prefs = sharedPrefs;
        // Seeds the adult-lock defaults: a missing or blank PIN (null, "" or "   ") becomes
        // "0000", and the two flags are written only when absent, so values already stored
        // survive.
        String temPinSalvo = sharedPrefs.getString("adult_pin", null);
        if (temPinSalvo == null || StringsKt.isBlank(temPinSalvo)) {
            this.prefs.edit().putString("adult_pin", "0000").apply();
        }
        if (!this.prefs.contains("adult_block_enabled")) {
            this.prefs.edit().putBoolean("adult_block_enabled", true).apply();
        }
        if (!this.prefs.contains("adult_session_unlocked")) {
            this.prefs.edit().putBoolean("adult_session_unlocked", false).apply();
        }
        String pinSalvoReal = this.prefs.getString("adult_pin", "0000");
        if (pinSalvoReal == null) {
            pinSalvoReal = "0000";
        }
        String pinUsadoNaSessao = this.prefs.getString("adult_last_pin_used", "");
        if (pinUsadoNaSessao == null) {
            pinUsadoNaSessao = "";
        }
        // The session counts as unlocked only when the stored flag is true and the last PIN used
        // equals the current one; after the PIN changes from 0000 to 1234, a saved last PIN of
        // 0000 no longer matches and the area opens locked.
        this.adultoAutorizadoSessao = this.prefs.getBoolean("adult_session_unlocked", false) && pinUsadoNaSessao.equals(pinSalvoReal);
        // Runs on each opening: adds keyword-matched category names to the blocked sets and, when
        // the lists load without error, sets adult_block_enabled back to true, so the block switch
        // restored below starts checked.
        preBloquearCategoriasAdulto();
        View txtCfgUser = findViewById(R.id.txtCfgUser);
        Intrinsics.checkNotNullExpressionValue(txtCfgUser, "findViewById(...)");
        this.txtUser = (TextView) txtCfgUser;
        View txtCfgValidade = findViewById(R.id.txtCfgValidade);
        Intrinsics.checkNotNullExpressionValue(txtCfgValidade, "findViewById(...)");
        this.txtValidade = (TextView) txtCfgValidade;
        View optGeralView = findViewById(R.id.btnOptGeral);
        Intrinsics.checkNotNullExpressionValue(optGeralView, "findViewById(...)");
        this.btnOptGeral = (Button) optGeralView;
        View optPlayerView = findViewById(R.id.btnOptPlayer);
        Intrinsics.checkNotNullExpressionValue(optPlayerView, "findViewById(...)");
        this.btnOptPlayer = (Button) optPlayerView;
        View optAdultoView = findViewById(R.id.btnOptAdulto);
        Intrinsics.checkNotNullExpressionValue(optAdultoView, "findViewById(...)");
        this.btnOptAdulto = (Button) optAdultoView;
        View secGeralView = findViewById(R.id.secGeral);
        Intrinsics.checkNotNullExpressionValue(secGeralView, "findViewById(...)");
        this.secGeral = (LinearLayout) secGeralView;
        View secPlayerView = findViewById(R.id.secPlayer);
        Intrinsics.checkNotNullExpressionValue(secPlayerView, "findViewById(...)");
        this.secPlayer = (LinearLayout) secPlayerView;
        View secAdultoView = findViewById(R.id.secAdulto);
        Intrinsics.checkNotNullExpressionValue(secAdultoView, "findViewById(...)");
        this.secAdulto = (LinearLayout) secAdultoView;
        View inputCfgNome = findViewById(R.id.inputCfgNome);
        Intrinsics.checkNotNullExpressionValue(inputCfgNome, "findViewById(...)");
        this.inputNome = (EditText) inputCfgNome;
        View inputCfgWhatsapp = findViewById(R.id.inputCfgWhatsapp);
        Intrinsics.checkNotNullExpressionValue(inputCfgWhatsapp, "findViewById(...)");
        this.inputWhatsapp = (EditText) inputCfgWhatsapp;
        View swCfgAutoPlay = findViewById(R.id.swCfgAutoPlay);
        Intrinsics.checkNotNullExpressionValue(swCfgAutoPlay, "findViewById(...)");
        this.swAutoPlay = (Switch) swCfgAutoPlay;
        View swCfgFullScreen = findViewById(R.id.swCfgFullScreen);
        Intrinsics.checkNotNullExpressionValue(swCfgFullScreen, "findViewById(...)");
        this.swFullScreen = (Switch) swCfgFullScreen;
        View swCfgQualidade = findViewById(R.id.swCfgQualidade);
        Intrinsics.checkNotNullExpressionValue(swCfgQualidade, "findViewById(...)");
        this.swQualidade = (Switch) swCfgQualidade;
        View swCfgBloquearAdulto = findViewById(R.id.swCfgBloquearAdulto);
        Intrinsics.checkNotNullExpressionValue(swCfgBloquearAdulto, "findViewById(...)");
        this.swBloquearAdulto = (Switch) swCfgBloquearAdulto;
        View btnCfgBlockFilmes = findViewById(R.id.btnCfgBlockFilmes);
        Intrinsics.checkNotNullExpressionValue(btnCfgBlockFilmes, "findViewById(...)");
        this.btnCategoriasFilmes = (Button) btnCfgBlockFilmes;
        View btnCfgBlockSeries = findViewById(R.id.btnCfgBlockSeries);
        Intrinsics.checkNotNullExpressionValue(btnCfgBlockSeries, "findViewById(...)");
        this.btnCategoriasSeries = (Button) btnCfgBlockSeries;
        View btnCfgBlockAoVivo = findViewById(R.id.btnCfgBlockAoVivo);
        Intrinsics.checkNotNullExpressionValue(btnCfgBlockAoVivo, "findViewById(...)");
        this.btnCategoriasAoVivo = (Button) btnCfgBlockAoVivo;
        View btnCfgPinAdulto = findViewById(R.id.btnCfgPinAdulto);
        Intrinsics.checkNotNullExpressionValue(btnCfgPinAdulto, "findViewById(...)");
        this.btnPinAdulto = (Button) btnCfgPinAdulto;
        View btnCfgTema = findViewById(R.id.btnCfgTema);
        Intrinsics.checkNotNullExpressionValue(btnCfgTema, "findViewById(...)");
        this.btnTema = (Button) btnCfgTema;
        View btnCfgIdioma = findViewById(R.id.btnCfgIdioma);
        Intrinsics.checkNotNullExpressionValue(btnCfgIdioma, "findViewById(...)");
        this.btnIdioma = (Button) btnCfgIdioma;
        View btnCfgFusoHorario = findViewById(R.id.btnCfgFusoHorario);
        Intrinsics.checkNotNullExpressionValue(btnCfgFusoHorario, "findViewById(...)");
        this.btnFusoHorario = (Button) btnCfgFusoHorario;
        View btnCfgSalvar = findViewById(R.id.btnCfgSalvar);
        Intrinsics.checkNotNullExpressionValue(btnCfgSalvar, "findViewById(...)");
        this.btnSalvar = (Button) btnCfgSalvar;
        View btnCfgVoltar = findViewById(R.id.btnCfgVoltar);
        Intrinsics.checkNotNullExpressionValue(btnCfgVoltar, "findViewById(...)");
        this.btnVoltar = (Button) btnCfgVoltar;
        View suporteView = findViewById(R.id.btnSuporteCfg);
        Intrinsics.checkNotNullExpressionValue(suporteView, "findViewById(...)");
        this.btnSuporteCfg = (Button) suporteView;
        // Dash placeholders; these two fields, like inputNome and inputWhatsapp, are
        // package-visible rather than private, so code outside this class can fill them.
        this.txtUser.setText("Usuário: -");
        this.txtValidade.setText("Validade: -");
        // Muting the listeners while restoring keeps these setChecked calls from writing prefs
        // back or starting a sync; all four switches default to true when no value is stored.
        this.ignorarListenerSwitch = true;
        this.swAutoPlay.setChecked(this.prefs.getBoolean("autoplay", true));
        this.swFullScreen.setChecked(this.prefs.getBoolean("fullscreen", true));
        this.swQualidade.setChecked(this.prefs.getBoolean("show_channel_quality", true));
        this.swBloquearAdulto.setChecked(this.prefs.getBoolean("adult_block_enabled", true));
        this.ignorarListenerSwitch = false;
        // The adult state and the theme, timezone and language labels are set from stored values
        // before any handler is attached.
        atualizarUIAdultoEstado();
        atualizarLabelTema();
        atualizarLabelFuso();
        atualizarLabelIdioma();
        // Tab and option buttons. The adult tab, the three category buttons and the PIN button
        // each pass a new callback object to validarPinAntesDeAbrirAdulto, which invokes it only
        // once the PIN check passes.
        this.btnOptGeral.setOnClickListener(v -> onGeneralTabClick(this, v));
        this.btnOptPlayer.setOnClickListener(v -> onPlayerTabClick(this, v));
        this.btnOptAdulto.setOnClickListener(v -> onAdultTabClick(this, v));
        this.btnSuporteCfg.setOnClickListener(v -> onSupportClick(this, v));
        this.btnTema.setOnClickListener(v -> onThemeClick(this, v));
        this.btnIdioma.setOnClickListener(v -> onLanguageClick(this, v));
        this.btnFusoHorario.setOnClickListener(v -> onTimezoneClick(this, v));
        this.btnCategoriasFilmes.setOnClickListener(v -> onBlockMovieCategoriesClick(this, v));
        this.btnCategoriasSeries.setOnClickListener(v -> onBlockSeriesCategoriesClick(this, v));
        this.btnCategoriasAoVivo.setOnClickListener(v -> onBlockLiveCategoriesClick(this, v));
        this.btnPinAdulto.setOnClickListener(v -> onAdultPinClick(this, v));
        // Each switch listener writes one key to the "player" file and starts a sync unless
        // ignorarListenerSwitch is set; the adult switch also needs the session unlock.
        this.swQualidade.setOnCheckedChangeListener((buttonView, isChecked) -> onChannelQualityChanged(this, buttonView, isChecked));
        this.swAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoPlayChanged(this, buttonView, isChecked));
        this.swFullScreen.setOnCheckedChangeListener((buttonView, isChecked) -> onFullScreenChanged(this, buttonView, isChecked));
        this.swBloquearAdulto.setOnCheckedChangeListener((buttonView, isChecked) -> onAdultBlockChanged(this, buttonView, isChecked));
        this.btnSalvar.setOnClickListener(v -> onSaveProfileClick(this, v));
        this.btnVoltar.setOnClickListener(v -> onBackClick(this, v));
        // Focus borders are installed before the focus chain and before any requestFocus, so the
        // first control to get focus already swaps to its focus drawable.
        aplicarBordaFocoVermelha();
        melhorarFocoControleRemoto();
        // mostrarSecao moves focus to swQualidade; the next line moves it back to the Geral tab,
        // so the screen opens with that tab focused.
        mostrarSecao("geral");
        this.btnOptGeral.requestFocus();
        // Returns without starting a thread when no MAC is stored.
        puxarPerfilDoServidor();
    }

    /**
     * Click handlers are static and take the activity as this$0; each one null-checks it and
     * forwards to an instance method.
     */
    static final void onGeneralTabClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.mostrarSecao("geral");
    }

    static final void onPlayerTabClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.mostrarSecao("player");
    }

    static final void onAdultTabClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.validarPinAntesDeAbrirAdulto(new ConfigActivity$onCreate$3$1(this$0));
    }

    static final void onSupportClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.abrirQrCode();
    }

    static final void onThemeClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.abrirModalTema();
    }

    static final void onLanguageClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.abrirModalIdioma();
    }

    static final void onTimezoneClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.abrirModalFusoHorario();
    }

    static final void onBlockMovieCategoriesClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.validarPinAntesDeAbrirAdulto(new ConfigActivity$onCreate$8$1(this$0));
    }

    static final void onBlockSeriesCategoriesClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.validarPinAntesDeAbrirAdulto(new ConfigActivity$onCreate$9$1(this$0));
    }

    static final void onBlockLiveCategoriesClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.validarPinAntesDeAbrirAdulto(new ConfigActivity$onCreate$10$1(this$0));
    }

    static final void onSaveProfileClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Both fields are trimmed and a null Editable becomes "", so "  abc  " is stored as "abc".
        Editable text = this$0.inputNome.getText();
        String nome = text != null ? StringsKt.trim(text.toString()).toString() : null;
        if (nome == null) {
            nome = "";
        }
        Editable text2 = this$0.inputWhatsapp.getText();
        String whatsapp = text2 != null ? StringsKt.trim(text2.toString()).toString() : null;
        if (whatsapp == null) {
            whatsapp = "";
        }
        // A failure of the local UserDB update is ignored, and the server save below still runs.
        try {
            new UserDB(this$0).atualizarPerfil(nome, whatsapp);
        } catch (Exception e) {
        }
        this$0.salvarPerfilNoServidor(nome, whatsapp);
    }

    static final void onBackClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    /**
     * The same pattern serves all three player switches: skip while muted, otherwise save the key
     * and start a sync.
     */
    static final void onChannelQualityChanged(ConfigActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!this$0.ignorarListenerSwitch) {
            this$0.prefs.edit().putBoolean("show_channel_quality", isChecked).apply();
            this$0.salvarConfiguracoesInstantaneamente();
        }
    }

    static final void onAutoPlayChanged(ConfigActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!this$0.ignorarListenerSwitch) {
            this$0.prefs.edit().putBoolean("autoplay", isChecked).apply();
            this$0.salvarConfiguracoesInstantaneamente();
        }
    }

    static final void onFullScreenChanged(ConfigActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (!this$0.ignorarListenerSwitch) {
            this$0.prefs.edit().putBoolean("fullscreen", isChecked).apply();
            this$0.salvarConfiguracoesInstantaneamente();
        }
    }

    static final void onAdultBlockChanged(ConfigActivity this$0, CompoundButton buttonView, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // On rejection the switch is set back while muted, so this listener does not run again for
        // that change and no pref is written.
        if (!this$0.ignorarListenerSwitch) {
            if (!this$0.adultoAutorizadoSessao) {
                // Without an unlocked adult session the block switch is forced back on
                this$0.ignorarListenerSwitch = true;
                this$0.swBloquearAdulto.setChecked(true);
                this$0.ignorarListenerSwitch = false;
                Toast.makeText(this$0, "Desbloqueie a área Adulto primeiro", Toast.LENGTH_SHORT).show();
                return;
            }
            // With the session unlocked, the new value is stored, the switch label is refreshed
            // from it, and a sync starts.
            this$0.prefs.edit().putBoolean("adult_block_enabled", isChecked).apply();
            this$0.atualizarUIAdultoEstado();
            this$0.salvarConfiguracoesInstantaneamente();
        }
    }

    /**
     * Any failure while loading the lists or saving is swallowed, leaving the screen usable;
     * adult_block_enabled is forced to true only after all three types are processed.
     */
    private final void preBloquearCategoriasAdulto() {
        try {
            // The keywords are lowercase, because isAdultCategory lowercases the name and then
            // runs a case-sensitive substring test.
            List<String> keywords = CollectionsKt.listOf(new String[]{"adulto", "adultos", "+18", "18+", "porno", "porn", "pornografia", "sex", "sexy", "xxx", "hentai", "erotico", "erótico", "erotica", "erótica"});
            blockAdultCategories(this, keywords, "movie", this.repo.listMovieCategories());
            blockAdultCategories(this, keywords, "series", this.repo.listSeriesCategories());
            blockAdultCategories(this, keywords, "live", this.repo.listLiveCategories());
            this.prefs.edit().putBoolean("adult_block_enabled", true).apply();
        } catch (Exception e) {
        }
    }

    // Adds every category whose name matches an adult keyword to the saved block list of the given type
    private static final void blockAdultCategories(ConfigActivity this$0, List<String> keywords, String tipo, List<String> categorias) {
        // The stored set is copied before adding, because the set returned by getStringSet is not
        // meant to be changed in place; names already blocked stay blocked, and none are removed
        // here.
        Set<String> set = this$0.prefs.getStringSet("blocked_" + tipo + "_cats", SetsKt.emptySet());
        Set<String> bloqueadas = set != null ? CollectionsKt.toMutableSet(set) : new LinkedHashSet<>();
        for (String categoria : categorias) {
            // Blank names are skipped.
            if (!StringsKt.isBlank(categoria) && isAdultCategory(keywords, categoria)) {
                bloqueadas.add(categoria);
            }
        }
        this$0.prefs.edit().putStringSet("blocked_" + tipo + "_cats", bloqueadas).apply();
    }

    /**
     * Matching is by substring, not whole word: "Filmes XXX" becomes "filmes xxx" and contains
     * "xxx"; "Sexta" becomes "sexta" and contains "sex", so it matches as well.
     */
    private static final boolean isAdultCategory(List<String> keywords, String nome) {
        String n = nome.toLowerCase(Locale.getDefault());
        for (String keyword : keywords) {
            if (StringsKt.contains(n, keyword, false)) {
                return true;
            }
        }
        return false;
    }

    static final void onAdultPinClick(ConfigActivity this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.validarPinAntesDeAbrirAdulto(new ConfigActivity$onCreate$11$1(this$0));
    }

    /**
     * labels and values are parallel arrays. The row whose value equals the stored language is
     * preselected, and an unknown stored value (indexOf returns -1) falls back to row 0.
     */
    private final void abrirModalIdioma() {
        SharedPreferences appPrefs = getAppPrefs();
        String atual = appPrefs.getString(KEY_APP_LANG, "pt_BR");
        if (atual == null) {
            atual = "pt_BR";
        }
        String[] labels = {"Português (Brasil)", "Español", "English"};
        String[] values = {"pt_BR", "es", "en"};
        int idx = ArraysKt.indexOf(values, atual);
        int selected = idx < 0 ? 0 : idx;
        String atualFinal = atual;
        new AlertDialog.Builder(this).setTitle("Escolher idioma").setSingleChoiceItems((CharSequence[]) labels, selected, (d, which) -> abrirModalIdioma$lambda$20(values, atualFinal, this, appPrefs, d, which)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).show();
    }

    /**
     * Tapping a row both selects and confirms. Picking the current language only shows a toast;
     * otherwise the new code is saved, the label is refreshed, a sync starts, and restartAppHard
     * restarts the app.
     */
    static final void abrirModalIdioma$lambda$20(String[] $values, String $atual, ConfigActivity this$0, SharedPreferences $appPrefs, DialogInterface d, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($appPrefs, "$appPrefs");
        d.dismiss();
        String novo = $values[which];
        if (Intrinsics.areEqual(novo, $atual)) {
            Toast.makeText(this$0, "Idioma já está selecionado", Toast.LENGTH_SHORT).show();
            return;
        }
        $appPrefs.edit().putString(KEY_APP_LANG, novo).apply();
        this$0.atualizarLabelIdioma();
        this$0.salvarConfiguracoesInstantaneamente();
        Toast.makeText(this$0, "Idioma alterado", Toast.LENGTH_SHORT).show();
        this$0.restartAppHard();
    }

    /**
     * Same scheme as the language dialog with a default of America/Sao_Paulo; a stored
     * "Europe/Lisbon" is not among the values, so row 0 is preselected.
     */
    private final void abrirModalFusoHorario() {
        SharedPreferences appPrefs = getAppPrefs();
        String atual = appPrefs.getString(KEY_APP_TIMEZONE, "America/Sao_Paulo");
        if (atual == null) {
            atual = "America/Sao_Paulo";
        }
        String[] labels = {"América/São Paulo", "América/Manaus", "América/Belém", "América/Fortaleza", "América/Rio Branco", "UTC"};
        String[] values = {"America/Sao_Paulo", "America/Manaus", "America/Belem", "America/Fortaleza", "America/Rio_Branco", "UTC"};
        int idx = ArraysKt.indexOf(values, atual);
        int selected = idx < 0 ? 0 : idx;
        String atualFinal = atual;
        new AlertDialog.Builder(this).setTitle("Escolher fuso horário").setSingleChoiceItems((CharSequence[]) labels, selected, (d, which) -> abrirModalFusoHorario$lambda$19(values, atualFinal, this, appPrefs, d, which)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).show();
    }

    static final void abrirModalFusoHorario$lambda$19(String[] $values, String $atual, ConfigActivity this$0, SharedPreferences $appPrefs, DialogInterface d, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($appPrefs, "$appPrefs");
        d.dismiss();
        String novo = $values[which];
        if (Intrinsics.areEqual(novo, $atual)) {
            Toast.makeText(this$0, "Fuso já está selecionado", Toast.LENGTH_SHORT).show();
            return;
        }
        $appPrefs.edit().putString(KEY_APP_TIMEZONE, novo).apply();
        this$0.atualizarLabelFuso();
        this$0.salvarConfiguracoesInstantaneamente();
        Toast.makeText(this$0, "Fuso horário alterado", Toast.LENGTH_SHORT).show();
        // Only this activity is recreated, unlike the language and theme changes, which restart
        // the whole app.
        this$0.recreate();
    }

    private final void atualizarLabelFuso() {
        SharedPreferences appPrefs = getAppPrefs();
        String atual = appPrefs.getString(KEY_APP_TIMEZONE, "America/Sao_Paulo");
        String tz = atual != null ? atual : "America/Sao_Paulo";
        // Known IDs get accented labels; any other stored ID is shown unchanged after "Fuso
        // horário: ".
        this.btnFusoHorario.setText(Intrinsics.stringPlus("Fuso horário: ", tz.equals("America/Sao_Paulo") ? "América/São Paulo" : tz.equals("America/Manaus") ? "América/Manaus" : tz.equals("America/Belem") ? "América/Belém" : tz.equals("America/Fortaleza") ? "América/Fortaleza" : tz.equals("America/Rio_Branco") ? "América/Rio Branco" : tz.equals("UTC") ? "UTC" : tz));
    }

    private final void atualizarLabelIdioma() {
        SharedPreferences appPrefs = getAppPrefs();
        String atual = appPrefs.getString(KEY_APP_LANG, "pt_BR");
        String lang = atual != null ? atual : "pt_BR";
        // Any value other than "es" or "en" is labelled Portuguese, matching the pt-BR fallback in
        // wrapLocale.
        this.btnIdioma.setText(lang.equals("es") ? "Idioma: Español" : lang.equals("en") ? "Idioma: English" : "Idioma: Português (Brasil)");
    }

    /**
     * The preselected row depends on the mode first: auto gives row 0 whatever the manual theme
     * is, and in manual mode an unknown theme name also gives row 0.
     */
    private final void abrirModalTema() {
        String atual = getHomePrefs().getString(KEY_THEME_MODE, "auto");
        String modo = atual != null ? atual : "auto";
        String atual2 = getHomePrefs().getString(KEY_THEME_MANUAL, "premium_2");
        String tema = atual2 != null ? atual2 : "premium_2";
        String[] labels = {"Auto (API)", "Clássico", "Premium", "Premium 2", "Web"};
        int selected = modo.equals("auto") ? 0 : tema.equals("classic") ? 1 : tema.equals("premium") ? 2 : tema.equals("premium_2") ? 3 : tema.equals("web") ? 4 : 0;
        new AlertDialog.Builder(this).setTitle("Escolher tema").setSingleChoiceItems((CharSequence[]) labels, selected, (d, which) -> abrirModalTema$lambda$17(this, d, which)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).show();
    }

    static final void abrirModalTema$lambda$17(ConfigActivity this$0, DialogInterface d, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        d.dismiss();
        // Row index maps to mode and theme; in the auto row the theme argument is not written,
        // because aplicarTema stores it only in manual mode. Row 4 and any other index map to web.
        switch (which) {
            case 0:
                this$0.aplicarTema("auto", "premium_2");
                return;
            case 1:
                this$0.aplicarTema("manual", "classic");
                return;
            case 2:
                this$0.aplicarTema("manual", "premium");
                return;
            case 3:
                this$0.aplicarTema("manual", "premium_2");
                return;
            case 4:
            default:
                this$0.aplicarTema("manual", "web");
                return;
        }
    }

    /**
     * theme_manual is written only in manual mode, so choosing auto keeps the last manual theme
     * for later; the "time" key gets the current epoch milliseconds on every change.
     */
    private final void aplicarTema(String mode, String tema) {
        try {
            SharedPreferences homePrefs = getHomePrefs();
            SharedPreferences.Editor e = homePrefs.edit();
            e.putString(KEY_THEME_MODE, Intrinsics.areEqual(mode, "auto") ? "auto" : "manual");
            if (Intrinsics.areEqual(mode, "manual")) {
                e.putString(KEY_THEME_MANUAL, tema);
            }
            e.putLong("time", System.currentTimeMillis());
            e.apply();
            atualizarLabelTema();
            salvarConfiguracoesInstantaneamente();
            Toast.makeText(this, Intrinsics.areEqual(mode, "auto") ? "Tema automático ativado" : "Tema alterado", Toast.LENGTH_SHORT).show();
            // The hard restart is posted 350 ms later on the main looper, after this click handler
            // has returned; an exception before the post is swallowed and then no restart happens.
            new Handler(Looper.getMainLooper()).postDelayed(() -> aplicarTema$lambda$18(this), 350L);
        } catch (Exception e2) {
        }
    }

    static final void aplicarTema$lambda$18(ConfigActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.restartAppHard();
    }

    // Relaunches the app from the splash screen, then kills the current process
    private final void restartAppHard() {
        try {
            Intent i = new Intent(this, InitialSplashActivity.class);
            // NEW_TASK with CLEAR_TASK starts the splash activity as the root of a fresh task;
            // finishAffinity and finish then close this task's activities, each in its own try.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            try {
                finishAffinity();
            } catch (Exception e2) {
            }
            try {
                finish();
            } catch (Exception e3) {
            }
            // The process is killed 250 ms after the new task has been started and the activities
            // have been finished, and not before the settings sync started for this change has
            // ended (it is waited for off the main thread).
            Thread sync = this.sincronizacao;
            new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> {
                try {
                    sync.join();
                } catch (InterruptedException e4) {
                }
                restartAppHard$lambda$21();
            }).start(), 250L);
        } catch (Exception e) {
        }
    }

    /**
     * Kills this process by its own pid; System.exit is a second attempt, reached only if
     * killProcess returns.
     */
    static final void restartAppHard$lambda$21() {
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
        }
        try {
            System.exit(0);
        } catch (Exception e2) {
        }
    }

    /**
     * In auto mode the label is "Tema: Auto" whatever theme_manual holds; an unknown manual name
     * is labelled Premium 2, the same as the default.
     */
    private final void atualizarLabelTema() {
        String modo = getTemaModoAtual();
        String tema = getTemaManualAtual();
        this.btnTema.setText(Intrinsics.areEqual(modo, "auto") ? "Tema: Auto" : tema.equals("classic") ? "Tema: Clássico" : tema.equals("premium") ? "Tema: Premium" : tema.equals("premium_2") ? "Tema: Premium 2" : tema.equals("web") ? "Tema: Web" : "Tema: Premium 2");
    }

    /**
     * A null from getString maps to the default, so callers never receive null.
     */
    private final String getTemaModoAtual() {
        String v = getHomePrefs().getString(KEY_THEME_MODE, "auto");
        return v == null ? "auto" : v;
    }

    private final String getTemaManualAtual() {
        String v = getHomePrefs().getString(KEY_THEME_MANUAL, "premium_2");
        return v == null ? "premium_2" : v;
    }

    /**
     * Builds a full-screen dialog: a dimmed FrameLayout holding a centred, red-bordered card with
     * a title and the support QR image from BASE_URL + /api/img/qrcode.png.
     */
    private final void abrirQrCode() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#CC000000"));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(60, 60, 60, 60);
        card.setGravity(Gravity.CENTER);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(28.0f);
        cardBg.setColor(Color.parseColor("#181818"));
        cardBg.setStroke(3, Color.parseColor("#FF0000"));
        card.setBackground(cardBg);
        card.setElevation(20.0f);
        TextView txtTitulo = new TextView(this);
        txtTitulo.setText("ESCANEIE PARA FALAR COM SUPORTE");
        txtTitulo.setTextColor(Color.WHITE);
        txtTitulo.setTextSize(20.0f);
        txtTitulo.setPadding(0, 0, 0, 40);
        txtTitulo.setGravity(Gravity.CENTER);
        txtTitulo.setTypeface(txtTitulo.getTypeface(), Typeface.BOLD);
        txtTitulo.setLetterSpacing(0.05f);
        ImageView qr = new ImageView(this);
        qr.setAdjustViewBounds(true);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageView imageView = qr;
        ImageLoader.INSTANCE.load(imageView, this.BASE_URL + "/api/img/qrcode.png");
        // Sizes follow the screen width in pixels: on a 1920 px wide screen the QR is (int)(1920 ×
        // 0.25) = 480 px wide and the card is (int)(1920 × 0.55) = 1056 px.
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * 0.25), LinearLayout.LayoutParams.WRAP_CONTENT);
        qrParams.gravity = Gravity.CENTER;
        card.addView(txtTitulo);
        card.addView(qr, qrParams);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams((int) (getResources().getDisplayMetrics().widthPixels * 0.55), FrameLayout.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        root.addView(card, cardParams);
        // Cancelable, so Back closes it; it has no buttons.
        new AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setView((View) root).setCancelable(true).create().show();
    }

    /**
     * Four colours shared by all controls: a normal background, a faint white normal stroke, a red
     * focus stroke and a darker background for inputs.
     */
    private final void aplicarBordaFocoVermelha() {
        int bgNormal = Color.parseColor("#1A1A1A");
        int strokeNormal = Color.parseColor("#33FFFFFF");
        int strokeFocus = Color.parseColor("#FF0000");
        int bgInputNormal = Color.parseColor("#141414");
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnOptGeral);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnOptPlayer);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnOptAdulto);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnSuporteCfg);
        applyEditTextFocusBorder(this, bgInputNormal, strokeNormal, strokeFocus, this.inputNome);
        applyEditTextFocusBorder(this, bgInputNormal, strokeNormal, strokeFocus, this.inputWhatsapp);
        applySwitchFocusBorder(this, strokeNormal, strokeFocus, this.swQualidade);
        applySwitchFocusBorder(this, strokeNormal, strokeFocus, this.swAutoPlay);
        applySwitchFocusBorder(this, strokeNormal, strokeFocus, this.swFullScreen);
        applySwitchFocusBorder(this, strokeNormal, strokeFocus, this.swBloquearAdulto);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnTema);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnIdioma);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnFusoHorario);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnCategoriasFilmes);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnCategoriasSeries);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnCategoriasAoVivo);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnPinAdulto);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnSalvar);
        applyButtonFocusBorder(this, bgNormal, strokeNormal, strokeFocus, this.btnVoltar);
    }

    /**
     * Builds the two drawables once per view and swaps them on focus change; setting this listener
     * replaces any focus listener the view already had, and a null view is skipped.
     */
    private static final void applyButtonFocusBorder(ConfigActivity this$0, int bgNormal, int strokeNormal, int strokeFocus, View view) {
        if (view != null) {
            GradientDrawable normal = this$0.criarDrawableBorda(14, bgNormal, strokeNormal, 2);
            GradientDrawable focus = this$0.criarDrawableBorda(14, bgNormal, strokeFocus, 3);
            view.setBackground(normal);
            view.setOnFocusChangeListener((v, hasFocus) -> buttonFocusChanged(focus, normal, v, hasFocus));
        }
    }

    static final void buttonFocusChanged(GradientDrawable focus, GradientDrawable normal, View v, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(focus, "$focus");
        Intrinsics.checkNotNullParameter(normal, "$normal");
        v.setBackground(hasFocus ? focus : normal);
    }

    private static final void applyEditTextFocusBorder(ConfigActivity this$0, int bgNormal, int strokeNormal, int strokeFocus, EditText editText) {
        if (editText != null) {
            GradientDrawable normal = this$0.criarDrawableBorda(14, bgNormal, strokeNormal, 2);
            GradientDrawable focus = this$0.criarDrawableBorda(14, bgNormal, strokeFocus, 3);
            editText.setBackground(normal);
            editText.setOnFocusChangeListener((v, hasFocus) -> editTextFocusChanged(focus, normal, v, hasFocus));
        }
    }

    static final void editTextFocusChanged(GradientDrawable focus, GradientDrawable normal, View v, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(focus, "$focus");
        Intrinsics.checkNotNullParameter(normal, "$normal");
        v.setBackground(hasFocus ? focus : normal);
    }

    /**
     * Switches get their own dark fill and a padding of 18 by 14 raw pixels (not scaled by
     * density), which keeps the border clear of the switch text.
     */
    private static final void applySwitchFocusBorder(ConfigActivity this$0, int strokeNormal, int strokeFocus, Switch sw) {
        if (sw != null) {
            GradientDrawable normal = this$0.criarDrawableBorda(14, Color.parseColor("#0E0E0E"), strokeNormal, 2);
            GradientDrawable focus = this$0.criarDrawableBorda(14, Color.parseColor("#0E0E0E"), strokeFocus, 3);
            sw.setBackground(normal);
            sw.setPadding(18, 14, 18, 14);
            sw.setOnFocusChangeListener((v, hasFocus) -> switchFocusChanged(focus, normal, v, hasFocus));
        }
    }

    static final void switchFocusChanged(GradientDrawable focus, GradientDrawable normal, View v, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(focus, "$focus");
        Intrinsics.checkNotNullParameter(normal, "$normal");
        v.setBackground(hasFocus ? focus : normal);
    }

    /**
     * Radius and stroke are given in dp and scaled by display density, with the stroke truncated
     * to whole pixels: at density 1.5, radius 14 gives 21 px, stroke 2 gives 3 px and focus stroke
     * 3 gives 4 px (4.5 truncated).
     */
    private final GradientDrawable criarDrawableBorda(int raio, int bgColor, int strokeColor, int spVal) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(getResources().getDisplayMetrics().density * ((float) raio));
        drawable.setColor(bgColor);
        drawable.setStroke((int) (getResources().getDisplayMetrics().density * ((float) spVal)), strokeColor);
        return drawable;
    }

    /**
     * Same density scaling as criarDrawableBorda, truncated toward zero: at density 1.5, dp(10)
     * gives 15 and dp(3) gives 4.
     */
    private final int dp(int value) {
        return (int) (getResources().getDisplayMetrics().density * ((float) value));
    }

    // Makes every control reachable with a TV remote and chains the D-pad down navigation
    private final void melhorarFocoControleRemoto() {
        // Each listed view is made focusable in touch mode too, so D-pad focus can land on
        // switches and text fields as well as buttons.
        List<View> focusables = CollectionsKt.arrayListOf(this.btnOptGeral, this.btnOptPlayer, this.btnOptAdulto, this.swQualidade, this.inputNome, this.inputWhatsapp, this.btnTema, this.btnIdioma, this.btnFusoHorario, this.swAutoPlay, this.swFullScreen, this.swBloquearAdulto, this.btnCategoriasFilmes, this.btnCategoriasSeries, this.btnCategoriasAoVivo, this.btnPinAdulto, this.btnSalvar, this.btnVoltar, this.btnSuporteCfg);
        for (View view : focusables) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
        try {
            // Down-focus chains, one per section: Geral runs quality switch, name, second profile
            // field, theme, language, timezone, Salvar; Player runs autoplay, fullscreen, Salvar;
            // Adulto runs block switch, the three category buttons, PIN, Salvar. Other directions
            // use the default focus search.
            this.swQualidade.setNextFocusDownId(R.id.inputCfgNome);
            this.inputNome.setNextFocusDownId(R.id.inputCfgWhatsapp);
            this.inputWhatsapp.setNextFocusDownId(R.id.btnCfgTema);
            this.btnTema.setNextFocusDownId(R.id.btnCfgIdioma);
            this.btnIdioma.setNextFocusDownId(R.id.btnCfgFusoHorario);
            this.btnFusoHorario.setNextFocusDownId(R.id.btnCfgSalvar);
            this.swAutoPlay.setNextFocusDownId(R.id.swCfgFullScreen);
            this.swFullScreen.setNextFocusDownId(R.id.btnCfgSalvar);
            this.swBloquearAdulto.setNextFocusDownId(R.id.btnCfgBlockFilmes);
            this.btnCategoriasFilmes.setNextFocusDownId(R.id.btnCfgBlockSeries);
            this.btnCategoriasSeries.setNextFocusDownId(R.id.btnCfgBlockAoVivo);
            this.btnCategoriasAoVivo.setNextFocusDownId(R.id.btnCfgPinAdulto);
            this.btnPinAdulto.setNextFocusDownId(R.id.btnCfgSalvar);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a new adult PIN; nothing is stored unless the dialog's Salvar button is pressed.
     */
    final void abrirDialogDefinirPin() {
        EditText input = new EditText(this);
        input.setHint("Digite um PIN (4 dígitos)");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        // A numeric keyboard with the digits masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Definir PIN Adulto");
        builder.setView(input).setPositiveButton("Salvar", (dialogInterface, i) -> abrirDialogDefinirPin$lambda$33(input, this, dialogInterface, i)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).show();
    }

    static final void abrirDialogDefinirPin$lambda$33(EditText $input, ConfigActivity this$0, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter($input, "$input");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Editable text = $input.getText();
        String pin = text != null ? StringsKt.trim(text.toString()).toString() : null;
        if (pin == null) {
            pin = "";
        }
        // Only a minimum length is checked after trimming: "12" is rejected, while "1234" and
        // "123456" are accepted.
        if (pin.length() < 4) {
            Toast.makeText(this$0, "PIN inválido", Toast.LENGTH_SHORT).show();
            return;
        }
        // Saving a PIN also clears the unlock flag and the last used PIN, so the next adult action
        // asks for the new PIN.
        this$0.prefs.edit().putString("adult_pin", pin).putBoolean("adult_session_unlocked", false).putString("adult_last_pin_used", "").apply();
        this$0.adultoAutorizadoSessao = false;
        this$0.atualizarUIAdultoEstado();
        this$0.salvarConfiguracoesInstantaneamente();
        Toast.makeText(this$0, "PIN salvo", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows one of the three sections and marks its tab with a check; all labels are reset first,
     * so only the chosen tab keeps the mark.
     */
    final void mostrarSecao(String secao) {
        // Hidden sections are GONE, so only the chosen section takes up space.
        this.secGeral.setVisibility(View.GONE);
        this.secPlayer.setVisibility(View.GONE);
        this.secAdulto.setVisibility(View.GONE);
        this.btnOptGeral.setText("Geral");
        this.btnOptPlayer.setText("Player");
        this.btnOptAdulto.setText(this.adultoAutorizadoSessao ? "Adulto 🔓" : "Adulto 🔒");
        // Dispatches on the string hash and confirms each case with equals; a name other than
        // geral, player or adulto leaves all three sections hidden and no tab marked.
        switch (secao.hashCode()) {
            case -1421994507:
                if (secao.equals("adulto")) {
                    this.secAdulto.setVisibility(View.VISIBLE);
                    this.btnOptAdulto.setText("✅ " + (this.adultoAutorizadoSessao ? "Adulto 🔓" : "Adulto 🔒"));
                    try {
                        this.swBloquearAdulto.requestFocus();
                    } catch (Exception e) {
                    }
                }
                break;
            case -985752863:
                if (secao.equals("player")) {
                    this.secPlayer.setVisibility(View.VISIBLE);
                    this.btnOptPlayer.setText("✅ Player");
                    try {
                        this.swAutoPlay.requestFocus();
                    } catch (Exception e2) {
                    }
                }
                break;
            case 98244223:
                if (secao.equals("geral")) {
                    this.secGeral.setVisibility(View.VISIBLE);
                    this.btnOptGeral.setText("✅ Geral");
                    try {
                        this.swQualidade.requestFocus();
                    } catch (Exception e3) {
                    }
                }
                break;
        }
        // Called last so the adult tab label and the enabled state of the adult controls follow
        // the new visibility.
        atualizarUIAdultoEstado();
    }

    /**
     * Any tipo other than movie or series lists the live categories; the dialog title follows the
     * same rule.
     */
    final void abrirBloqueioCategoriasSomenteDoTipo(String tipo) {
        List<String> categorias;
        if (Intrinsics.areEqual(tipo, "movie")) {
            categorias = this.repo.listMovieCategories();
        } else if (Intrinsics.areEqual(tipo, "series")) {
            categorias = this.repo.listSeriesCategories();
        } else {
            categorias = this.repo.listLiveCategories();
        }
        // Duplicates are dropped before sorting, so each row label is unique and can serve as its
        // key in the blocked set.
        List<String> arr = CollectionsKt.sortedWith(CollectionsKt.distinct(categorias), new ConfigActivity$abrirBloqueioCategoriasSomenteDoTipo$$inlined$sortedBy$1<>());
        Set<String> set = this.prefs.getStringSet("blocked_" + tipo + "_cats", SetsKt.emptySet());
        // bloqueadas starts as a copy of the saved set, so names blocked earlier but missing from
        // the current list stay in it and are saved back.
        Set<String> bloqueadas = set != null ? CollectionsKt.toMutableSet(set) : new LinkedHashSet<>();
        String[] labels = arr.toArray(new String[0]);
        boolean[] checked = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++) {
            checked[i] = bloqueadas.contains(labels[i]);
        }
        ListView listView = new ListView(this);
        listView.setDividerHeight(1);
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        // Each row keeps its own checked state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i2 = 0; i2 < labels.length; i2++) {
            listView.setItemChecked(i2, checked[i2]);
        }
        // Row clicks update bloqueadas only; Cancelar leaves the stored set untouched, because
        // only Salvar writes it.
        listView.setOnItemClickListener((adapterView, view, position, id) -> onCategoryItemClick(labels, listView, bloqueadas, adapterView, view, position, id));
        FrameLayout wrap = new FrameLayout(this);
        wrap.setPadding(18, 18, 18, 18);
        wrap.addView(listView);
        Dialog d = new AlertDialog.Builder(this).setTitle(Intrinsics.areEqual(tipo, "movie") ? "Bloquear categorias de Filmes" : Intrinsics.areEqual(tipo, "series") ? "Bloquear categorias de Séries" : "Bloquear categorias Ao Vivo").setView(wrap).setPositiveButton("Salvar", (dialogInterface, i) -> abrirBloqueioCategoriasSomenteDoTipo$lambda$38(this, tipo, bloqueadas, dialogInterface, i)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).create();
        d.show();
        Window window = d.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                // Focus moves to the list through a post on the dialog's decor view, 120 ms after
                // show.
                decorView.postDelayed(() -> abrirBloqueioCategoriasSomenteDoTipo$lambda$39(listView), 120L);
            }
        }
    }

    /**
     * In multiple-choice mode the ListView has already toggled the row when this runs, so
     * isItemChecked gives the new state: checking a row adds its label, unchecking it removes the
     * label.
     */
    static final void onCategoryItemClick(String[] $arr, ListView $this_apply, Set<String> $bloqueadas, AdapterView<?> parent, View view, int position, long id) {
        Intrinsics.checkNotNullParameter($arr, "$arr");
        Intrinsics.checkNotNullParameter($this_apply, "$this_apply");
        Intrinsics.checkNotNullParameter($bloqueadas, "$bloqueadas");
        String key = $arr[position];
        if ($this_apply.isItemChecked(position)) {
            $bloqueadas.add(key);
        } else {
            $bloqueadas.remove(key);
        }
    }

    private static final void abrirBloqueioCategoriasSomenteDoTipo$lambda$38(ConfigActivity this$0, String $tipo, Set<String> $bloqueadas, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($tipo, "$tipo");
        Intrinsics.checkNotNullParameter($bloqueadas, "$bloqueadas");
        this$0.prefs.edit().putStringSet("blocked_" + $tipo + "_cats", $bloqueadas).apply();
        this$0.salvarConfiguracoesInstantaneamente();
        Toast.makeText(this$0, "Bloqueios salvos", Toast.LENGTH_SHORT).show();
    }

    static final void abrirBloqueioCategoriasSomenteDoTipo$lambda$39(ListView $listView) {
        Intrinsics.checkNotNullParameter($listView, "$listView");
        try {
            $listView.requestFocus();
        } catch (Exception e) {
        }
    }

    /**
     * Invokes onOk at once when the session is unlocked and the last used PIN still equals the
     * stored one; otherwise it shows the unlock dialog and invokes onOk only after a correct PIN.
     */
    private final void validarPinAntesDeAbrirAdulto(Function0<?> onOk) {
        String pinSalvoReal = this.prefs.getString("adult_pin", "0000");
        if (pinSalvoReal == null) {
            pinSalvoReal = "0000";
        }
        String ultimoPinUsado = this.prefs.getString("adult_last_pin_used", "");
        if (ultimoPinUsado == null) {
            ultimoPinUsado = "";
        }
        if (this.adultoAutorizadoSessao && ultimoPinUsado.equals(pinSalvoReal)) {
            onOk.invoke();
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(28, 22, 28, 10);
        TextView t = new TextView(this);
        t.setText("Digite o PIN para desbloquear a área Adulto");
        t.setTextColor(Color.parseColor("#DDFFFFFF"));
        t.setTextSize(14.0f);
        EditText input = new EditText(this);
        input.setHint("PIN (4 dígitos)");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        // A numeric, masked input, the same as in the set-PIN dialog.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setMaxLines(1);
        TextView hint = new TextView(this);
        hint.setText("Após desbloquear, não pede senha novamente nesta sessão.");
        hint.setTextColor(Color.parseColor("#88FFFFFF"));
        hint.setTextSize(12.0f);
        hint.setPadding(0, 10, 0, 0);
        box.addView(t);
        box.addView(input);
        box.addView(hint);
        // The stored PIN is captured here, and the later comparison uses this value rather than
        // reading the prefs again.
        String pinSalvo = pinSalvoReal;
        Window window = new AlertDialog.Builder(this).setTitle("Adulto 🔒").setView((View) box).setCancelable(true).setPositiveButton("Desbloquear", (dialogInterface, i) -> validarPinAntesDeAbrirAdulto$lambda$27(input, pinSalvo, this, onOk, dialogInterface, i)).setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null).show().getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.postDelayed(() -> validarPinAntesDeAbrirAdulto$lambda$28(input), 120L);
            }
        }
    }

    /**
     * The typed text is trimmed and compared exactly. A match stores the unlock and the PIN used,
     * refreshes the UI and invokes onOk; a mismatch only shows a toast, and the dialog closes in
     * both cases because this is its positive button.
     */
    static final void validarPinAntesDeAbrirAdulto$lambda$27(EditText $input, String $pinSalvo, ConfigActivity this$0, Function0<?> $onOk, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter($input, "$input");
        Intrinsics.checkNotNullParameter($pinSalvo, "$pinSalvo");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($onOk, "$onOk");
        Editable text = $input.getText();
        String typed = text != null ? StringsKt.trim(text.toString()).toString() : null;
        if (typed == null) {
            typed = "";
        }
        if (typed.equals($pinSalvo)) {
            this$0.adultoAutorizadoSessao = true;
            this$0.prefs.edit().putBoolean("adult_session_unlocked", true).putString("adult_last_pin_used", $pinSalvo).apply();
            this$0.atualizarUIAdultoEstado();
            $onOk.invoke();
            return;
        }
        Toast.makeText(this$0, "PIN incorreto", Toast.LENGTH_SHORT).show();
    }

    static final void validarPinAntesDeAbrirAdulto$lambda$28(EditText $input) {
        Intrinsics.checkNotNullParameter($input, "$input");
        try {
            $input.requestFocus();
        } catch (Exception e) {
        }
    }

    /**
     * Enables the adult switch and the four adult buttons only when unlocked; the switch text
     * follows the stored adult_block_enabled value, not the switch state.
     */
    private final void atualizarUIAdultoEstado() {
        boolean blockEnabled = this.prefs.getBoolean("adult_block_enabled", true);
        boolean adultOk = this.adultoAutorizadoSessao;
        // The check mark of the open adult section stays on its tab.
        this.btnOptAdulto.setText((this.secAdulto.getVisibility() == View.VISIBLE ? "✅ " : "") + (adultOk ? "Adulto 🔓" : "Adulto 🔒"));
        this.secAdulto.setAlpha(adultOk ? 1.0f : 0.96f);
        this.swBloquearAdulto.setEnabled(adultOk);
        this.btnCategoriasFilmes.setEnabled(adultOk);
        this.btnCategoriasSeries.setEnabled(adultOk);
        this.btnCategoriasAoVivo.setEnabled(adultOk);
        this.btnPinAdulto.setEnabled(adultOk);
        this.swBloquearAdulto.setText(blockEnabled ? "Bloqueio Adulto: ATIVO" : "Bloqueio Adulto: DESATIVADO");
        // While locked, the switch is shown checked with listeners muted, so no pref is written
        // and the stored value is left as it is.
        if (!adultOk) {
            this.ignorarListenerSwitch = true;
            this.swBloquearAdulto.setChecked(true);
            this.ignorarListenerSwitch = false;
        }
    }

    /**
     * Nothing is sent when no MAC is stored; otherwise a started, non-daemon thread runs
     * ConfigActivity$salvarPerfilNoServidor$1 with the normalized MAC and both field values.
     */
    private final void salvarPerfilNoServidor(String nome, String whatsapp) {
        String mac = getMacNormalizado();
        if (StringsKt.isBlank(mac)) {
            return;
        }
        ThreadsKt.thread(true, false, null, null, -1, new ConfigActivity$salvarPerfilNoServidor$1(mac, nome, whatsapp, this));
    }

    /**
     * Same guard as salvarPerfilNoServidor; the thread runs ConfigActivity$puxarPerfilDoServidor$1
     * with the normalized MAC and this activity.
     */
    private final void puxarPerfilDoServidor() {
        String mac = getMacNormalizado();
        if (StringsKt.isBlank(mac)) {
            return;
        }
        ThreadsKt.thread(true, false, null, null, -1, new ConfigActivity$puxarPerfilDoServidor$1(mac, this));
    }

    /**
     * Reads "mac" from UserDB, removes ':' and '-', upper-cases with the default locale and keeps
     * the first 12 characters, so "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF". An exception or a
     * missing value gives "", which the callers treat as no MAC.
     */
    final String getMacNormalizado() {
        String result = "";
        try {
            Map<String, String> dados = new UserDB(this).get();
            String mac = dados != null ? dados.get("mac") : null;
            if (mac == null) {
                mac = "";
            }
            String semSeparadores = StringsKt.replace(StringsKt.replace(mac, ":", "", false), "-", "", false);
            result = StringsKt.take(semSeparadores.toUpperCase(Locale.getDefault()), 12);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Takes the current trimmed profile fields and starts a non-daemon sync thread; its handle
     * replaces sincronizacao, so restartAppHard waits only for the latest sync.
     */
    private final void salvarConfiguracoesInstantaneamente() {
        Editable text = this.inputNome.getText();
        String nome = text != null ? StringsKt.trim(text.toString()).toString() : null;
        if (nome == null) {
            nome = "";
        }
        Editable text2 = this.inputWhatsapp.getText();
        String whatsapp = text2 != null ? StringsKt.trim(text2.toString()).toString() : null;
        if (whatsapp == null) {
            whatsapp = "";
        }
        this.sincronizacao = ThreadsKt.thread(true, false, null, null, -1, new ConfigActivity$salvarConfiguracoesInstantaneamente$1(this, nome, whatsapp));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the adult unlock together with this activity, so the next
        // onCreate starts locked.
        try {
            this.prefs.edit().putBoolean("adult_session_unlocked", false).apply();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * "es" and "en" map to their locales and any other value to pt-BR; it also changes the JVM
     * default Locale and returns a context built from a copy of the base configuration.
     */
    private final Context wrapLocale(Context base, String lang) {
        Locale locale = Intrinsics.areEqual(lang, "es") ? new Locale("es") : Intrinsics.areEqual(lang, "en") ? new Locale("en") : new Locale("pt", "BR");
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        Context createConfigurationContext = base.createConfigurationContext(config);
        Intrinsics.checkNotNullExpressionValue(createConfigurationContext, "createConfigurationContext(...)");
        return createConfigurationContext;
    }

    /**
     * Unlike wrapLocale, this updates the activity's existing resources configuration in place;
     * any error leaves the current locale.
     */
    private final void aplicarIdiomaAtual() {
        try {
            String atual = getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_lang", "pt_BR");
            String lang = atual != null ? atual : "pt_BR";
            Locale locale = lang.equals("es") ? new Locale("es") : lang.equals("en") ? new Locale("en") : new Locale("pt", "BR");
            Locale.setDefault(locale);
            Configuration c = getResources().getConfiguration();
            c.setLocale(locale);
            getResources().updateConfiguration(c, getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        Intrinsics.checkNotNullParameter(newBase, "newBase");
        String atual = newBase.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_lang", "pt_BR");
        super.attachBaseContext(wrapLocale(newBase, atual != null ? atual : "pt_BR"));
    }

    /**
     * Empty companion holder; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
