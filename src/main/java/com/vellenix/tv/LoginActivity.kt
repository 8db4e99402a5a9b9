/*
 * The activity shows a login screen that either checks the user's credentials or requests a free
 * trial account from the API, then picks a working stream host and hands off to SplashActivity.
 * Both flows first wipe all local session data, run their blocking network calls on a worker
 * thread, and come back to the UI thread through runOnUiThread. The volatile flags emRequisicao
 * and jaEntrouHome stop a second request or a second navigation from starting. A successful flow
 * stores the session in UserDB and the "iptv" preferences, starts M3UCacheService and finishes the
 * activity; the companion object holds @JvmStatic entry points that take the activity as an
 * argument.
 */
package com.vellenix.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import java.io.File
import java.net.NetworkInterface
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : Activity() {

    /**
     * The API host is the server base (ApiSessionHelper.getServerBase) with every "build" replaced
     * by "wave"; the image URLs below use the same rule. Both are set in onCreate, once there is a
     * context.
     */
    private lateinit var loginUrl: String
    private lateinit var testUrl: String

    /**
     * One client serves the auth call, the trial call and the host probes;
     * validarDnsComCredenciais probes hosts one after another, so the connect and read timeouts
     * bound how long each unreachable or slow host can delay the login.
     */
    private val client: OkHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(6, TimeUnit.SECONDS)
        readTimeout(10, TimeUnit.SECONDS)
        writeTimeout(10, TimeUnit.SECONDS)
        retryOnConnectionFailure(true)
    }.build()

    /**
     * Lets the prefill auto-login be scheduled at most once for this activity instance.
     */
    @Volatile private var autoLoginDisparado = false
    /**
     * Set only in mostrarLoaderRapidoEEntrarHome and never cleared here; once true, login, trial
     * and back-press handling all return early.
     */
    @Volatile private var jaEntrouHome = false
    /**
     * True from the start of a login or trial request until liberarBotoes or
     * limparTudoAntesDoLogin clears it; it gates new requests, back-press and refocusing.
     */
    @Volatile private var emRequisicao = false
    /**
     * Keeps M3UCacheService from being started twice; limparTudoAntesDoLogin resets it for the
     * next attempt.
     */
    @Volatile private var monitorandoDownload = false

    /**
     * Lower-case device identifier; each request copies it into a local before the worker thread
     * starts, and the same value goes into UserDB and the device hash.
     */
    private var macAtual = ""

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button

    /**
     * Status line written by both request flows and by the trial dialog's field checks.
     */
    lateinit var textStatus: TextView
    private lateinit var txtVersao: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView

    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingGif: ImageView
    private lateinit var loadingText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginUrl = "${ApiSessionHelper.INSTANCE.getServerBase(this).replace("build", "wave")}/api/auth.php"
        testUrl = "${ApiSessionHelper.INSTANCE.getServerBase(this).replace("build", "wave")}/api/teste.php"
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.login)

        val bgLogin = findViewById<ImageView>(R.id.bgLogin)
        val logo = findViewById<ImageView>(R.id.logo)
        val qrFooter = findViewById<ImageView>(R.id.imgQrFooter)

        rootContent = findViewById(R.id.rootContent)
        mainCardsRow = findViewById(R.id.mainCardsRow)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingGif = findViewById(R.id.loadingGif)
        loadingText = findViewById(R.id.loadingText)

        // The bundled drawable is set first, and ImageLoader.load then targets the server copy of
        // the same background.
        bgLogin.setImageResource(R.drawable.fundo_login)
        ImageLoader.load(
            bgLogin,
            "${ApiSessionHelper.INSTANCE.getServerBase(this).replace("build", "wave")}/api/img/fundo_login.jpg"
        )

        ImageLoader.load(
            logo,
            "${ApiSessionHelper.INSTANCE.getServerBase(this).replace("build", "wave")}/api/img/logo.png"
        )

        ImageLoader.load(
            qrFooter,
            "${ApiSessionHelper.INSTANCE.getServerBase(this).replace("build", "wave")}/api/img/qrcode.png"
        )

        inputUser = findViewById(R.id.inputUsuario)
        inputPass = findViewById(R.id.inputSenha)
        btnLogin = findViewById(R.id.btnLogin)
        btnTestarGratis = findViewById(R.id.btnTestarGratis)
        textStatus = findViewById(R.id.textStatus)

        txtVersao = findViewById(R.id.txtVersao)
        txtMacFooter = findViewById(R.id.txtMacFooter)
        txtMacFooter2 = findViewById(R.id.txtMacFooter2)

        // getDeviceMacFormatted returns upper-case hex pairs, so a value such as
        // "A1:B2:C3:D4:E5:F6" is kept as "a1:b2:c3:d4:e5:f6".
        macAtual = getDeviceMacFormatted().lowercase(Locale.US)

        // ID/MAC na primeira linha, valor na segunda linha
        txtMacFooter.text = "ID/MAC:"
        txtMacFooter2.text = macAtual
        txtVersao.text = "Versão: ${getAppVersion()}"

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes the soft keyboard that focusing the user field could open on start.
        imm.hideSoftInputFromWindow(inputUser.windowToken, 0)

        // Starts with the overlay hidden, so the form is visible unless the prefill step shows the
        // overlay again.
        esconderLoading()
        btnLogin.post(LoginTaskRunnable(this, 14))

        btnLogin.setOnClickListener(LoginClickListener(this, 0))

        btnTestarGratis.setOnClickListener(LoginClickListener(this, 1))

        // Runs last because it writes to the input fields and textStatus and posts work on
        // btnLogin, which must all be bound by now.
        aplicarPrefillSeVeioDaSplash()
    }

    /**
     * Builds the trial dialog from its own layout; the click handlers are attached after show(),
     * and focusing the confirm button is posted so it runs once the dialog's views are attached.
     */
    private fun abrirModalTesteGratis() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_teste_gratis, null)
        val inputNome = dialogView.findViewById<EditText>(R.id.inputNomeTeste)
        val inputWhatsApp = dialogView.findViewById<EditText>(R.id.inputWhatsappTeste)
        val btnCancelar = dialogView.findViewById<Button>(R.id.btnCancelarTesteDialog)
        val btnConfirmar = dialogView.findViewById<Button>(R.id.btnConfirmarTesteDialog)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // A transparent window background lets the inflated layout's own background be the only
        // visible frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        btnCancelar.setOnClickListener { onTrialDialogDismissClick(dialog, this, it) }

        btnConfirmar.setOnClickListener { onTrialConfirmClick(inputNome, this, inputWhatsApp, dialog, it) }

        btnConfirmar.post { focusButton(btnConfirmar) }
    }

    private fun aplicarPrefillSeVeioDaSplash() {
        val autoLogin = intent.getBooleanExtra("auto_login", false)

        val prefillUser = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val prefillPass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()

        val prefillDns = intent.getStringExtra("prefill_dns")
            ?.trim()
            ?.trim('/')
            .orEmpty()

        val prefillNome = intent.getStringExtra("prefill_nome")?.trim().orEmpty()
        val prefillWhatsapp = intent.getStringExtra("prefill_whatsapp")?.trim().orEmpty()
        val prefillVencimento = intent.getStringExtra("prefill_vencimento")?.trim().orEmpty()
        val prefillDnsList = intent.getStringArrayListExtra("prefill_dns_list") ?: arrayListOf()

        if (prefillUser.isNotBlank()) inputUser.setText(prefillUser)
        if (prefillPass.isNotBlank()) inputPass.setText(prefillPass)

        // Auto-login needs the auto_login flag plus both a user and a password; the flag check and
        // its immediate set keep a repeat call on the same instance from scheduling a second
        // login.
        if (autoLogin && !autoLoginDisparado && prefillUser.isNotBlank() && prefillPass.isNotBlank()) {
            autoLoginDisparado = true
            textStatus.text = "Atualizando acesso automático..."
            mostrarLoading("Atualizando acesso automático...")

            // The login is delayed by 180 ms on btnLogin's queue, and the WhatsApp value is
            // sanitized before being forwarded.
            btnLogin.postDelayed(
                LoginRunnable(
                    this, prefillUser, prefillPass, prefillDnsList, prefillDns, prefillNome,
                    sanitizarWhatsapp(prefillWhatsapp), prefillVencimento
                ), 180
            )
        }
    }

    /**
     * Validates credentials against the auth endpoint, chooses a stream host, reports that host
     * back to the same endpoint, then saves the session on the UI thread. Failures end in
     * LoginTaskRunnable codes: 0 for a non-2xx reply, 1 for a status other than "ok", 2 when no
     * host authenticates, and 3 for any exception. Non-null forced values come from the prefill
     * path and win over what the API returns.
     */
    private fun executarLogin(
        user: String,
        pass: String,
        forcedDnsList: List<String>?,
        forcedDns: String?,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?
    ) {
        if (jaEntrouHome) return
        if (emRequisicao) return

        // The wipe runs before the field check, so even an empty submission clears the stored
        // session, files and caches.
        limparTudoAntesDoLogin()

        if (user.isEmpty() || pass.isEmpty()) {
            textStatus.text = "Informe usuário e senha"
            btnLogin.post(LoginTaskRunnable(this, 11))
            return
        }

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        textStatus.text = "Validando acesso..."
        mostrarLoading("Validando acesso...")

        val mac = macAtual

        thread(priority = 5) {
            try {
                val requestAuth = Request.Builder().apply {
                    url(loginUrl)
                    post(
                        FormBody.Builder().apply {
                            add("username", user)
                            add("password", pass)
                            add("mac", mac)
                        }.build()
                    )
                }

                client.newCall(requestAuth.build()).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        runOnUiThread(LoginTaskRunnable(this@LoginActivity, 0))
                        return@thread
                    }

                    // A missing body is read as "{}", whose status is "" and so goes to the
                    // rejection branch; a body that is not JSON throws and ends in code 3.
                    val bodyJson = resp.body?.string() ?: "{}"
                    val json = JSONObject(bodyJson)

                    if (json.optString("status") != "ok") {
                        runOnUiThread(LoginTaskRunnable(this@LoginActivity, 1))
                        return@thread
                    }

                    // A non-empty forced list wins: entries are trimmed and stripped of slashes
                    // and blanks are dropped, but duplicates are kept. Otherwise the hosts come
                    // from the auth response.
                    val dnsList = when {
                        !forcedDnsList.isNullOrEmpty() -> {
                            forcedDnsList
                                .map { it.trim().trim('/') }
                                .filter { it.isNotBlank() }
                        }
                        else -> extrairDnsList(json)
                    }.toMutableList()

                    val prefillDnsFinal = forcedDns?.trim()?.trim('/').orEmpty()
                    if (prefillDnsFinal.isNotBlank() && !dnsList.contains(prefillDnsFinal)) {
                        dnsList.add(0, prefillDnsFinal)
                    }

                    // A forced host is taken as is, without probing; only when there is none are
                    // the hosts probed in list order.
                    val dnsValidadoInicial = prefillDnsFinal.ifBlank {
                        validarDnsComCredenciais(dnsList, user, pass)
                    }

                    if (dnsValidadoInicial.isNullOrBlank()) {
                        runOnUiThread(LoginTaskRunnable(this@LoginActivity, 2))
                        return@thread
                    }

                    // This second call reports the chosen host as dns_selected; its reply and any
                    // error are ignored, so login goes on even if it fails.
                    try {
                        val requestMark = Request.Builder().apply {
                            url(loginUrl)
                            post(
                                FormBody.Builder().apply {
                                    add("username", user)
                                    add("password", pass)
                                    add("mac", mac)
                                    add("dns_selected", dnsValidadoInicial)
                                }.build()
                            )
                        }

                        client.newCall(requestMark.build()).execute().use { }
                    } catch (_: Exception) {
                    }

                    runOnUiThread {
                        // Valores vindos da splash têm prioridade sobre os da API
                        val nome = forcedNome?.takeIf { it.isNotBlank() }
                            ?: json.optString("nome_cliente")
                        // salvarSessaoEEntrar sanitizes this value again, so either source is
                        // stored with digits and '+' only.
                        val whatsapp = forcedWhatsapp?.takeIf { it.isNotBlank() }
                            ?: sanitizarWhatsapp(json.optString("whatsapp"))
                        val vencimento = forcedVencimento?.takeIf { it.isNotBlank() }
                            ?: json.optString("vencimento")

                        // Runs on the UI thread because it ends by starting an activity and
                        // finishing this one.
                        salvarSessaoEEntrar(
                            mac = mac,
                            user = user,
                            pass = pass,
                            dnsValido = dnsValidadoInicial,
                            dnsList = dnsList,
                            nomeCliente = nome,
                            whatsapp = whatsapp,
                            vencimento = vencimento
                        )
                    }
                }

            } catch (_: Exception) {
                // Catches network errors, timeouts and JSON parse errors alike; emRequisicao stays
                // true until the posted task runs.
                runOnUiThread(LoginTaskRunnable(this@LoginActivity, 3))
            }
        }
    }

    /**
     * Asks the trial endpoint for generated credentials and then follows the same save-and-enter
     * path as a login. The caller has already checked the name and WhatsApp, so no field check is
     * done here. Failures map to codes: 4 for non-2xx, 5 for "blocked", 6 for "disabled", 7 for
     * any other status, 8 for missing credentials and 9 for exceptions.
     */
    private fun gerarTesteGratis(nome: String, whatsapp: String) {
        if (jaEntrouHome) return
        if (emRequisicao) return

        limparTudoAntesDoLogin()

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        textStatus.text = "Gerando teste gratuito..."
        mostrarLoading("Gerando teste gratuito...")

        val mac = macAtual

        thread(priority = 5) {
            try {
                val body = FormBody.Builder().apply {
                    add("mac", mac)
                    add("nome", nome)
                    add("whatsapp", whatsapp)
                }.build()

                val request = Request.Builder().apply {
                    url(testUrl)
                    post(body)
                }

                client.newCall(request.build()).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        runOnUiThread(LoginTaskRunnable(this@LoginActivity, 4))
                        return@thread
                    }

                    val bodyJson = resp.body?.string() ?: "{}"
                    val obj = JSONObject(bodyJson)

                    // Only "success" goes on; a missing status reads as "" and falls into the else
                    // branch.
                    when (obj.optString("status")) {
                        "blocked" -> {
                            runOnUiThread(LoginTaskRunnable(this@LoginActivity, 5))
                            return@thread
                        }

                        "disabled" -> {
                            runOnUiThread(LoginTaskRunnable(this@LoginActivity, 6))
                            return@thread
                        }

                        "success" -> Unit

                        else -> {
                            runOnUiThread(LoginTaskRunnable(this@LoginActivity, 7))
                            return@thread
                        }
                    }

                    // A missing "dados" object becomes empty, so username and senha read as "" and
                    // end in code 8.
                    val dados = obj.optJSONObject("dados") ?: JSONObject()

                    val user = dados.optString("username").trim()
                    val pass = dados.optString("senha").trim()
                    val venc = dados.optString("vencimento").trim()

                    // Name and WhatsApp from the API win; blank API values fall back to what the
                    // user typed in the dialog.
                    val nomeApi = dados.optString("nome_cliente").trim().ifBlank { nome }
                    val whatsappApi = dados.optString("whatsapp").trim().ifBlank { whatsapp }

                    if (user.isEmpty() || pass.isEmpty()) {
                        runOnUiThread(LoginTaskRunnable(this@LoginActivity, 8))
                        return@thread
                    }

                    val dnsList = extrairDnsList(obj)

                    // A host saved by the server is used without probing.
                    var dnsFinal = obj.optString("dns_salva", "")
                        .trim()
                        .trim('/')

                    if (dnsFinal.isBlank()) {
                        dnsFinal = validarDnsComCredenciais(dnsList, user, pass)
                            ?: dnsList.firstOrNull().orEmpty()
                    }

                    runOnUiThread {
                        // The generated credentials are put in the form before saving, so they
                        // stay visible if the flow stops at "Teste inválido".
                        inputUser.setText(user)
                        inputPass.setText(pass)
                        textStatus.text = "Teste gerado. Entrando..."

                        if (dnsFinal.isNotBlank()) {
                            salvarSessaoEEntrar(
                                mac = mac,
                                user = user,
                                pass = pass,
                                dnsValido = dnsFinal,
                                dnsList = dnsList,
                                nomeCliente = nomeApi,
                                whatsapp = whatsappApi,
                                vencimento = venc
                            )
                        } else {
                            esconderLoading()
                            liberarBotoes()
                            textStatus.text = "Teste inválido"
                        }
                    }
                }

            } catch (_: Exception) {
                runOnUiThread(LoginTaskRunnable(this@LoginActivity, 9))
            }
        }
    }

    private fun extrairDnsList(obj: JSONObject): List<String> {
        val dnsList = mutableListOf<String>()

        val arr = obj.optJSONArray("dns")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optString(i)
                if (item.isNotBlank()) {
                    val cleaned = item.trim().trim('/')
                    if (cleaned.isNotBlank() && !dnsList.contains(cleaned)) {
                        dnsList.add(cleaned)
                    }
                }
            }
        }

        // The value of "dns" read as a string, trimmed and stripped of slashes, is inserted at the
        // front when it is non-blank and not already in the list.
        val dnsStr = obj.optString("dns", "").trim().trim('/')
        if (dnsStr.isNotBlank() && !dnsList.contains(dnsStr)) {
            dnsList.add(0, dnsStr)
        }

        return dnsList
    }

    /**
     * Stores the session in UserDB and in the "iptv" preferences, where the host list is kept as
     * JSON array text. vencimento goes only to UserDB, and apply() writes the preferences in the
     * background. The session is saved before the cache service starts and before navigation.
     */
    private fun salvarSessaoEEntrar(
        mac: String,
        user: String,
        pass: String,
        dnsValido: String,
        dnsList: List<String>,
        nomeCliente: String,
        whatsapp: String,
        vencimento: String
    ) {
        val dnsFinal = dnsValido.trim().trim('/')
        val nome = nomeCliente.trim()
        val wts = sanitizarWhatsapp(whatsapp)

        UserDB(this).salvar(mac, dnsFinal, user, pass, vencimento, nome, wts)

        val hashDise = "$mac|$dnsFinal|$user|$pass"

        getSharedPreferences("iptv", MODE_PRIVATE).edit()
            .putString("host", dnsFinal)
            .putString("user", user)
            .putString("pass", pass)
            .putString("dns_list", JSONArray(dnsList).toString())
            .putString("device_hash", md5Compat(hashDise))
            .putString("nome_cliente", nome)
            .putString("whatsapp", wts)
            .apply()

        iniciarDownloadEmSegundoPlano()
        mostrarLoaderRapidoEEntrarHome()
    }

    /**
     * Blocking probe, so it is called only from the worker threads. Each host gets a GET to
     * player_api.php with URL-encoded credentials, e.g. "a b&c" becomes "a+b%26c". The first host
     * whose JSON has user_info.auth equal to 1 is returned. Non-2xx replies, parse errors and
     * timeouts move on to the next host, and null means none passed or the list was empty.
     */
    private fun validarDnsComCredenciais(
        dnsList: List<String>,
        user: String,
        pass: String
    ): String? {
        if (dnsList.isEmpty()) return null

        val userEnc = runCatching { URLEncoder.encode(user, "UTF-8") }.getOrDefault(user)
        val passEnc = runCatching { URLEncoder.encode(pass, "UTF-8") }.getOrDefault(pass)

        for (dnsRaw in dnsList) {
            val dns = dnsRaw.trim().trim('/')
            if (dns.isBlank()) continue

            val url = "$dns/player_api.php?username=$userEnc&password=$passEnc"

            try {
                val req = Request.Builder().apply {
                    this.url(url)
                    get()
                }.build()

                client.newCall(req).execute().use { res ->
                    if (!res.isSuccessful) return@use
                    val body = res.body?.string() ?: "{}"
                    val obj = JSONObject(body)
                    val userInfo = obj.optJSONObject("user_info")
                    val auth = userInfo?.optInt("auth", 0) ?: 0
                    // use is inline, so this return leaves validarDnsComCredenciais itself after
                    // use has closed the response; return@use above only skips to the next host.
                    if (auth == 1) return dns
                }
            } catch (_: Exception) {
            }
        }

        return null
    }

    private fun mostrarLoaderRapidoEEntrarHome() {
        if (jaEntrouHome) return
        // The flag is set before startActivity so a repeated call cannot launch SplashActivity
        // twice.
        jaEntrouHome = true

        startActivity(Intent(this, SplashActivity::class.java))

        // Finishing removes the login screen from the back stack.
        finish()
    }

    private fun iniciarDownloadEmSegundoPlano() {
        if (monitorandoDownload) return
        monitorandoDownload = true
        startService(Intent(this, M3UCacheService::class.java))
    }

    /**
     * Does nothing while a request is running; making the button focusable in touch mode lets
     * requestFocus succeed even when the device is in touch mode.
     */
    private fun focusLogin() {
        if (emRequisicao) return
        btnLogin.isFocusable = true
        btnLogin.isFocusableInTouchMode = true
        btnLogin.requestFocus()
    }

    /**
     * Returns the screen to idle after a failed attempt: it clears the busy flag, re-enables both
     * buttons and hides the overlay before posting the refocus task.
     */
    fun liberarBotoes() {
        emRequisicao = false
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        esconderLoading()
        btnLogin.post(LoginTaskRunnable(this, 12))
    }

    /**
     * Each removal sits in its own try block, so a failure in one step does not stop the rest.
     */
    private fun limparTudoAntesDoLogin() {
        try {
            UserDB(this).limpar()
        } catch (_: Exception) {
        }

        try {
            IPTVRepo(this).apagarTudo()
        } catch (_: Exception) {
        }

        try {
            getSharedPreferences("iptv", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {
        }

        try {
            File(filesDir, "lista.m3u").delete()
        } catch (_: Exception) {
        }

        try {
            File(filesDir, "epg.xml").delete()
        } catch (_: Exception) {
        }

        try {
            val dbFile: File = getDatabasePath("iptv_cache.db")
            if (dbFile.exists()) dbFile.delete()
        } catch (_: Exception) {
        }

        try {
            cacheDir?.let { it.deleteRecursively() }
        } catch (_: Exception) {
        }

        try {
            externalCacheDir?.let { it.deleteRecursively() }
        } catch (_: Exception) {
        }

        try {
            // Removes every top-level entry in filesDir except one named "lib", which also covers
            // lista.m3u and epg.xml.
            filesDir?.listFiles()?.forEach { f ->
                if (f.name != "lib") f.deleteRecursively()
            }
        } catch (_: Exception) {
        }

        // Resetting the busy flag here is safe because both callers set it again right after this
        // wipe.
        monitorandoDownload = false
        emRequisicao = false
    }

    private fun mostrarLoading(msg: String) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so this can be called
        // from either thread.
        runOnUiThread { showLoadingOverlay(this, msg) }
    }

    fun esconderLoading() {
        runOnUiThread(LoginTaskRunnable(this, 13))
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte; a negative byte such as -1
     * formats as "ff". Any exception yields "".
     */
    private fun md5Compat(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = md.digest(input.toByteArray())
            buildString {
                for (b in bytes) append("%02x".format(b))
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun getAppVersion(): String {
        return try {
            // versionName can be null, so "-" stands in for both a null name and a lookup failure.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
        } catch (_: Exception) {
            "-"
        }
    }

    /**
     * Returns the first interface hardware address that is present and non-empty, as upper-case
     * hex pairs joined by colons, in enumeration order. Otherwise it falls back to ANDROID_ID with
     * colons removed and upper-cased: 12 or more characters are cut to 12 and grouped in pairs,
     * e.g. "0123456789abcdef" gives "01:23:45:67:89:AB"; shorter IDs are returned ungrouped,
     * possibly as "".
     */
    private fun getDeviceMacFormatted(): String {
        try {
            val ifaces = NetworkInterface
                .getNetworkInterfaces()
                ?.toList()
                ?: emptyList()

            for (iface in ifaces) {
                val hardware = iface.hardwareAddress ?: continue
                if (hardware.isEmpty()) continue

                val mac = hardware.joinToString(":") { "%02X".format(it) }
                if (mac.isNotBlank()) return mac
            }
        } catch (_: Exception) {
        }

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val raw = androidId.orEmpty()
            .replace(":", "")
            .trim()
            .uppercase(Locale.US)

        return if (raw.length >= 12) {
            val chunk = raw.take(12)
            chunk.chunked(2).joinToString(":")
        } else {
            raw
        }
    }

    /**
     * Keeps only digits and '+', e.g. "+1 (555) 010-2000" becomes "+15550102000".
     */
    private fun sanitizarWhatsapp(input: String): String {
        return input.replace(Regex("[^0-9+]"), "").trim()
    }

    override fun onBackPressed() {
        // Back is ignored after navigation has started or while a request is running; otherwise an
        // exit confirmation opens.
        if (jaEntrouHome) return
        if (emRequisicao) return

        AlertDialog.Builder(this)
            .setTitle("Sair do aplicativo")
            .setMessage("Deseja realmente sair?")
            .setPositiveButton("Sim", LoginDialogClickListener(this, 0))
            .setNegativeButton("Não", LoginDialogClickListener(this, 1))
            .create().apply {
                show()
                // AlertDialog creates its buttons in show(), so the positive button can only be
                // fetched and focused afterwards.
                getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Refocuses the login button on return to the screen, but only when no request is running.
        if (!emRequisicao) btnLogin.post(LoginTaskRunnable(this, 10))
    }

    override fun onDestroy() {
        try {
            // Cancels any Glide load still aimed at the loading GIF before the activity is torn
            // down; errors here are ignored.
            Glide.with(this).clear(loadingGif)
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun onLoginButtonClick(act: LoginActivity, view: View) {
            if (act.jaEntrouHome) return
            if (act.emRequisicao) return
            act.executarLogin(
                user = act.inputUser.text.toString().trim(),
                pass = act.inputPass.text.toString().trim(),
                forcedDnsList = null,
                forcedDns = null,
                forcedNome = null,
                forcedWhatsapp = null,
                forcedVencimento = null
            )
        }

        @JvmStatic
        fun onTrialButtonClick(act: LoginActivity, view: View) {
            if (act.jaEntrouHome) return
            if (act.emRequisicao) return
            act.abrirModalTesteGratis()
        }

        @JvmStatic
        fun onTrialDialogDismissClick(dialog: AlertDialog, act: LoginActivity, view: View) {
            dialog.dismiss()
            act.btnLogin.post(LoginTaskRunnable(act, 15))
        }

        @JvmStatic
        fun onTrialConfirmClick(inputNome: EditText, act: LoginActivity, inputWhatsApp: EditText, dialog: AlertDialog, view: View) {
            val nome = inputNome.text?.toString()?.trim().orEmpty()
            val whatsapp = act.sanitizarWhatsapp(inputWhatsApp.text?.toString()?.trim().orEmpty())

            if (nome.isBlank()) {
                act.textStatus.text = "Informe seu nome"
                inputNome.requestFocus()
                return
            }

            if (whatsapp.isBlank()) {
                act.textStatus.text = "Informe seu WhatsApp"
                inputWhatsApp.requestFocus()
                return
            }

            dialog.dismiss()
            act.gerarTesteGratis(nome, whatsapp)
        }

        @JvmStatic
        fun focusButton(button: Button) {
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }

        @JvmStatic
        fun autoLoginFromPrefill(
            act: LoginActivity,
            user: String,
            pass: String,
            dnsList: ArrayList<String>,
            dns: String,
            nome: String,
            whatsapp: String,
            vencimento: String
        ) {
            act.executarLogin(
                user = user,
                pass = pass,
                forcedDnsList = dnsList,
                forcedDns = dns,
                forcedNome = nome,
                forcedWhatsapp = whatsapp,
                forcedVencimento = vencimento
            )
        }

        @JvmStatic
        fun showLoadingOverlay(act: LoginActivity, msg: String) {
            try {
                act.rootContent.visibility = View.INVISIBLE
                act.mainCardsRow.visibility = View.INVISIBLE
                act.loadingOverlay.visibility = View.VISIBLE
                act.loadingText.text = msg

                try {
                    Glide.with(act)
                        .asGif()
                        .load(R.drawable.loading_gif)
                        .dontAnimate()
                        .into(act.loadingGif)
                } catch (_: Exception) {
                    act.loadingGif.setImageResource(R.drawable.loading_gif)
                }
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun hideLoadingOverlay(act: LoginActivity) {
            try {
                act.loadingOverlay.visibility = View.GONE
                act.rootContent.visibility = View.VISIBLE
                act.mainCardsRow.visibility = View.VISIBLE
                Glide.with(act).clear(act.loadingGif)
            } catch (_: Exception) {
            }
        }

        @JvmStatic
        fun refocusLoginOnResume(act: LoginActivity) = act.focusLogin()

        @JvmStatic
        fun refocusLoginAfterLogin(act: LoginActivity) = act.focusLogin()

        @JvmStatic
        fun refocusLoginAfterRelease(act: LoginActivity) = act.focusLogin()

        @JvmStatic
        fun refocusLoginOnCreate(act: LoginActivity) = act.focusLogin()

        @JvmStatic
        fun refocusLoginFromTrialDialog(act: LoginActivity) = act.focusLogin()

        @JvmStatic
        fun refocusLoginAfterExitDialog(act: LoginActivity) = act.focusLogin()

        @JvmStatic
        fun onExitDialogYesClick(act: LoginActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // finishAffinity closes this activity together with the ones below it in the task that
            // share its affinity.
            act.finishAffinity()
        }

        @JvmStatic
        fun onExitDialogCancelClick(act: LoginActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            // Closes the exit dialog and then posts a task on btnLogin.
            act.btnLogin.post(LoginTaskRunnable(act, 16))
        }
    }
}
