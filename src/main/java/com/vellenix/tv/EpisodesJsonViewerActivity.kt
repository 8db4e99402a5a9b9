/*
 * Gathers JSON arrays from the "iptv" shared preferences, a snapshot of debug values from those
 * preferences, and .json files in the iptv_cache directory. The user picks one source in the
 * spinner and sees one label per array element. The list can be narrowed with a search that
 * ignores accents, and tapping a row shows the matching elements as pretty-printed JSON. onCreate
 * loads every source into allSources before it builds the spinner. Selecting a source sets
 * currentSource and rawJsonText, which carregarItensDaFonte and mostrarJsonItem both parse again
 * through extractLabel, and extractLabel reads currentSource. allItems holds the distinct labels,
 * and filtered is what the list shows and what clicks index into.
 */
package com.vellenix.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class EpisodesJsonViewerActivity : Activity() {

    /**
     * One selectable source. type and key decide which fields extractLabel tries; key is a
     * preferences key, a file name or the fixed debug key; jsonText has already been accepted as
     * an array or built as one.
     */
    data class JsonSource(
        val label: String,
        val type: String,   // prefs_json, file, prefs_debug
        val key: String,
        val jsonText: String
    )

    private lateinit var status: TextView
    private lateinit var sourceSpinner: Spinner
    private lateinit var search: EditText
    private lateinit var list: ListView
    private lateinit var btnCopy: Button
    private lateinit var jsonBox: TextView

    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var sourceAdapter: ArrayAdapter<String>

    /**
     * Distinct labels of the current source, in first-seen order, rebuilt on every source
     * selection.
     */
    private val allItems = mutableListOf<String>()
    /**
     * Backing list of the adapter, changed in place and followed by notifyDataSetChanged, so a
     * ListView position is an index into this list.
     */
    private val filtered = mutableListOf<String>()

    private val allSources = mutableListOf<JsonSource>()

    private var currentSource: JsonSource? = null
    /**
     * Kept so that mostrarJsonItem can parse the selected source again when a row is tapped.
     */
    private var rawJsonText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        status = TextView(this)
        sourceSpinner = Spinner(this)
        search = EditText(this).apply { hint = "Pesquisar item" }
        list = ListView(this)
        btnCopy = Button(this).apply { text = "Copiar JSON" }
        jsonBox = TextView(this).apply { setTextIsSelectable(true) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
            addView(status)
            addView(sourceSpinner, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(search, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            ))
            addView(btnCopy, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(jsonBox, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        setContentView(root)

        // The adapter is given filtered itself, so clearing and refilling that list and then
        // calling notifyDataSetChanged is enough to update the ListView.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, filtered)
        list.adapter = adapter

        // Must run before the spinner adapter is built: the spinner labels are a mapped copy of
        // allSources taken at that moment, so later additions to allSources would not appear in
        // it.
        carregarTodasAsFontes()

        sourceAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            allSources.map { it.label }
        )
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sourceSpinner.adapter = sourceAdapter

        if (allSources.isNotEmpty()) {
            selecionarFonte(0)
        } else {
            status.text = "Nenhuma fonte encontrada"
        }

        sourceSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                selecionarFonte(position)
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit rescans the whole of allItems for the new text.
                filtrar(s.toString())
            }
        })

        // position refers to filtered, because that is the list the adapter displays.
        list.setOnItemClickListener { parent, view, position, id -> onEpisodeClick(this, parent, view, position, id) }

        btnCopy.setOnClickListener { onCopyClick(this, it) }
    }

    /**
     * Lives under the app's private files directory and is created on first use.
     */
    private fun iptvCacheDir(): File {
        val dir = File(filesDir, "iptv_cache")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * The order of these calls sets the spinner order: preference arrays first, then the debug
     * snapshot, then files sorted by name.
     */
    private fun carregarTodasAsFontes() {
        allSources.clear()
        carregarJsonsDoPrefs()
        carregarDebugDoPrefs()
        carregarJsonsDeArquivos()
    }

    private fun carregarJsonsDoPrefs() {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)

        val chaves = listOf(
            Triple("cache_live_json", "Prefs: Live", "prefs_json"),
            Triple("cache_vod_json", "Prefs: Filmes", "prefs_json"),
            Triple("cache_series_json", "Prefs: Séries", "prefs_json"),
            Triple("cache_live_cat", "Prefs: Cat Live", "prefs_json"),
            Triple("cache_vod_cat", "Prefs: Cat Filmes", "prefs_json"),
            Triple("cache_series_cat", "Prefs: Cat Séries", "prefs_json")
        )

        // The Triple is destructured as (key, label, type). A missing key yields "", which
        // isValidJsonArray rejects, so absent or malformed entries never become sources.
        for ((key, label, type) in chaves) {
            val raw = prefs.getString(key, "").orEmpty()
            if (isValidJsonArray(raw)) {
                allSources.add(JsonSource(label, type, key, raw))
            }
        }
    }

    private fun carregarDebugDoPrefs() {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)

        // Cria um JSON array sintetico com um unico objeto de debug
        val debugObj = JSONObject().apply {
            put("debug_last_error", prefs.getString("debug_last_error", "") ?: "")
            put("debug_last_live_url", prefs.getString("debug_last_live_url", "") ?: "")
            put("debug_last_vod_url", prefs.getString("debug_last_vod_url", "") ?: "")
            put("debug_last_series_id", prefs.getString("debug_last_series_id", "") ?: "")
            // Missing ints default to -1, missing booleans to false and missing strings to "", so
            // the snapshot always carries all fifteen keys.
            put("debug_insert_live", prefs.getInt("debug_insert_live", -1))
            put("debug_insert_vod", prefs.getInt("debug_insert_vod", -1))
            put("debug_insert_series", prefs.getInt("debug_insert_series", -1))
            put("debug_db_live", prefs.getInt("debug_db_live", -1))
            put("debug_db_vod", prefs.getInt("debug_db_vod", -1))
            put("debug_db_series", prefs.getInt("debug_db_series", -1))
            put("cache_pronto", prefs.getBoolean("cache_pronto", false))
            put("download_running", prefs.getBoolean("download_running", false))
            put("download_phase", prefs.getString("download_phase", "") ?: "")
            put("download_percent", prefs.getInt("download_percent", 0))
            put("download_error", prefs.getString("download_error", "") ?: "")
        }

        // Wrapping the single object in an array lets it go through the same array parsing as
        // every other source; it is added whether or not any key exists.
        val arr = JSONArray().put(debugObj)
        allSources.add(
            JsonSource(
                "Prefs: Debug Indexação",
                "prefs_debug",
                "debug_indexacao",
                arr.toString()
            )
        )
    }

    private fun carregarJsonsDeArquivos() {
        // listFiles returns null when the directory cannot be listed, and then no file sources are
        // added. The extension check ignores case, and sorting on lowercase names puts "a.json"
        // before "B.json".
        val arquivos = iptvCacheDir().listFiles()
            ?.filter { it.isFile && it.name.endsWith(".json", true) }
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }
            ?: return

        for (arquivo in arquivos) {
            // A read failure becomes "", which is then skipped as an invalid array.
            val text = try {
                arquivo.readText(Charsets.UTF_8)
            } catch (_: Exception) {
                ""
            }
            if (isValidJsonArray(text)) {
                allSources.add(
                    JsonSource(
                        "Arquivo: ${arquivo.name}",
                        "file",
                        arquivo.name,
                        text
                    )
                )
            }
        }
    }

    /**
     * Blank text is rejected without parsing. Any text the JSONArray constructor refuses, a JSON
     * object included, returns false.
     */
    private fun isValidJsonArray(text: String): Boolean {
        if (text.isBlank()) return false
        return try {
            JSONArray(text)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun selecionarFonte(index: Int) {
        // An out-of-range index leaves the previous source and list untouched.
        if (index !in allSources.indices) return

        currentSource = allSources[index]
        rawJsonText = currentSource?.jsonText ?: ""

        carregarItensDaFonte()

        // The query still in the search field applies to the new source.
        if (search.text.isBlank()) mostrarPrimeiros() else filtrar(search.text.toString())

        // The detail pane is cleared because it held elements of the previous source.
        jsonBox.text = ""
        // The count is of distinct labels, not array length; an array of five elements where two
        // share a name reports 4 itens.
        status.text = currentSource?.let { "Fonte: ${it.label} | ${allItems.size} itens" }
            ?: "Nenhuma fonte selecionada"
    }

    private fun carregarItensDaFonte() {
        allItems.clear()
        // If parsing fails, allItems simply stays empty.
        try {
            val arr = JSONArray(rawJsonText)
            // The linked set keeps first-seen order and drops repeated labels. Elements that share
            // a label therefore become one row, and mostrarJsonItem later shows all of them
            // together.
            val result = linkedSetOf<String>()

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val chosen = extractLabel(obj, i)
                    if (!chosen.isBlank()) {
                        result.add(chosen)
                    }
                } else {
                    // Elements that are not objects, such as strings or numbers, are labelled by
                    // their trimmed string form.
                    val raw = arr.opt(i)?.toString()?.trim().orEmpty()
                    if (!raw.isBlank()) {
                        result.add(raw)
                    }
                }
            }

            allItems.addAll(result)
        } catch (_: Exception) {
        }
    }

    /**
     * Picks a list of candidate fields from the source type and key, then returns the first field
     * value that is not blank and not "null". The category checks come before the plain
     * series/live/vod checks, so "cache_vod_cat" gets category_name first rather than the vod
     * list. For example, with key "cache_series_cat" and {"category_name":"","name":"Drama"},
     * category_name is blank and the label becomes "Drama".
     */
    private fun extractLabel(obj: JSONObject, index: Int): String {
        val tipo = currentSource?.type.orEmpty()
        val key = currentSource?.key.orEmpty()

        val candidates = when {
            tipo == "prefs_debug" -> {
                listOf(
                    "debug_last_error",
                    "download_error",
                    "download_phase",
                    "debug_last_live_url",
                    "debug_last_vod_url",
                    "debug_last_series_id"
                )
            }
            key.contains("series", true) && key.contains("cat", true) -> {
                listOf("category_name", "name", "nome", "category_id", "id")
            }
            key.contains("live", true) && key.contains("cat", true) -> {
                listOf("category_name", "name", "nome", "category_id", "id")
            }
            key.contains("vod", true) && key.contains("cat", true) -> {
                listOf("category_name", "name", "nome", "category_id", "id")
            }
            key.contains("series", true) -> {
                listOf("name", "title", "serie", "series_id", "stream_id", "id")
            }
            key.contains("live", true) -> {
                listOf("name", "title", "stream_id", "id")
            }
            key.contains("vod", true) || key.contains("movie", true) -> {
                listOf("name", "title", "stream_id", "id")
            }
            else -> {
                listOf("name", "title", "category_name", "nome", "serie", "series_id", "stream_id", "id")
            }
        }

        for (field in candidates) {
            val value = obj.optString(field, "").trim()
            // The literal text "null" counts as empty, so such a field falls through to the next
            // candidate.
            if (!value.isBlank() && value != "null") {
                // Debug labels keep the field name, for example "download_error = timeout",
                // because those values alone would not say which field they came from.
                return if (tipo == "prefs_debug") {
                    "$field = $value"
                } else {
                    value
                }
            }
        }

        // When no candidate has a value, the label comes from the element's position, so the third
        // such element becomes "Item #2" or "Debug #2".
        val prefixo = if (tipo == "prefs_debug") "Debug #" else "Item #"
        return "$prefixo$index"
    }

    /**
     * Shows at most the first 30 labels, the same cap that filtrar applies to a blank query.
     */
    private fun mostrarPrimeiros() {
        filtered.clear()
        filtered.addAll(allItems.take(30))
        adapter.notifyDataSetChanged()
    }

    private fun filtrar(query: String) {
        // Query and items go through the same normalize, so typing "Séries" matches "series".
        val q = normalize(query)
        filtered.clear()

        if (q.isBlank()) {
            filtered.addAll(allItems.take(30))
        } else {
            // A non-blank query has no 30-item cap; every matching label is listed.
            for (item in allItems) {
                if (normalize(item).contains(q)) {
                    filtered.add(item)
                }
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Parses rawJsonText again and recomputes each label with extractLabel, so a row is matched by
     * label equality. Every element whose label equals the tapped one is collected into out.
     */
    private fun mostrarJsonItem(selected: String) {
        try {
            val arr = JSONArray(rawJsonText)
            val out = JSONArray()

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i)
                if (obj != null) {
                    val nome = extractLabel(obj, i)
                    if (nome == selected) {
                        out.put(obj)
                    }
                } else {
                    val raw = arr.opt(i)?.toString()?.trim().orEmpty()
                    if (raw == selected) {
                        out.put(raw)
                    }
                }
            }

            jsonBox.text = if (out.length() > 0) {
                // Indents by 2 spaces. When several elements share the label, all of them appear
                // in the one array.
                out.toString(2)
            } else {
                "Nada encontrado"
            }
        } catch (e: Exception) {
            // A parse failure shows the exception message in the detail pane instead of the JSON.
            jsonBox.text = "Erro: ${e.message}"
        }
    }

    /**
     * For example, "Ação & Drama!" is lowercased and decomposed with NFD, and its accent marks are
     * removed, giving "acao & drama!". Characters outside [a-z0-9 ] then become spaces and runs of
     * spaces collapse, giving "acao drama".
     */
    private fun normalize(input: String): String {
        return input.lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * These functions sit inside the class, so they can read its private fields such as jsonBox
     * and filtered through the activity passed in.
     */
    companion object {

        /** The "Copiar JSON" button (ClickListener case 0). */
        @JvmStatic
        fun onCopyClick(a: EpisodesJsonViewerActivity, v: View) {
            // Copies whatever the detail pane currently shows: pretty JSON, "Nada encontrado", an
            // error text, or "" if no row has been tapped.
            val cm = a.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("json", a.jsonBox.text.toString()))
            Toast.makeText(a, "Conteúdo copiado", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onEpisodeClick(a: EpisodesJsonViewerActivity, parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
            // filtered holds exactly the rows on screen, so the tapped position maps to its label
            // here.
            a.mostrarJsonItem(a.filtered[position])
        }
    }
}
