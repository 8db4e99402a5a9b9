/*
 * Shows sport game cards in a RecyclerView and opens the chosen game through HomeActivity. The
 * constructor sorts a copy of the list once, using a chain of comparators: status priority, then
 * start time, competition, first team and second team. classificarStatus and parseInicioJogo serve
 * both the sort and the bound text. Both read the current clock and interpret dates in the São
 * Paulo time zone. Binding fills the texts, builds the channel line and loads three images plus a
 * background through Glide, with a fallback drawable for each. Click and confirm keys both open
 * the game, and onViewRecycled cancels any image loads that are still pending.
 */
package com.vellenix.tv;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class SportGamesPremiumAdapter extends RecyclerView.Adapter<SportGamesPremiumAdapter.VH> {

    /**
     * Codes that classificarStatus returns; buildStatusTempo and prioridadeOrdenacao test against
     * the same literals 0 to 3.
     */
    private static final int STATUS_AO_VIVO = 0;
    private static final int STATUS_AGENDADO = 1;
    private static final int STATUS_ENCERRADO = 2;
    private static final int STATUS_INDISPONIVEL = 3;

    public final class VH extends RecyclerView.ViewHolder {
        private final ImageView imgCardBg;
        private final ImageView imgCompeticao;
        private final TextView txtCompeticao;

        private final ImageView imgTime1;
        private final TextView txtTime1;

        private final ImageView imgTime2;
        private final TextView txtTime2;

        private final TextView txtHora;
        private final TextView txtOndeAssistir;

        /**
         * Looks up each child view once per inflated card; the casts assume item_game_premium2
         * declares these ids with these view types.
         */
        public VH(View v) {
            super(v);
            View imgCardBgView = v.findViewById(R.id.imgCardBg);
            this.imgCardBg = (ImageView) imgCardBgView;
            View imgCompeticaoView = v.findViewById(R.id.imgCompeticao);
            this.imgCompeticao = (ImageView) imgCompeticaoView;
            View txtCompeticaoView = v.findViewById(R.id.txtCompeticao);
            this.txtCompeticao = (TextView) txtCompeticaoView;
            View imgTime1View = v.findViewById(R.id.imgTime1);
            this.imgTime1 = (ImageView) imgTime1View;
            View txtTime1View = v.findViewById(R.id.txtTime1);
            this.txtTime1 = (TextView) txtTime1View;
            View imgTime2View = v.findViewById(R.id.imgTime2);
            this.imgTime2 = (ImageView) imgTime2View;
            View txtTime2View = v.findViewById(R.id.txtTime2);
            this.txtTime2 = (TextView) txtTime2View;
            View txtHoraView = v.findViewById(R.id.txtHora);
            this.txtHora = (TextView) txtHoraView;
            View txtOndeAssistirView = v.findViewById(R.id.txtOndeAssistir);
            this.txtOndeAssistir = (TextView) txtOndeAssistirView;
        }

        public final ImageView getImgCardBg() {
            return this.imgCardBg;
        }

        public final ImageView getImgCompeticao() {
            return this.imgCompeticao;
        }

        public final ImageView getImgTime1() {
            return this.imgTime1;
        }

        public final ImageView getImgTime2() {
            return this.imgTime2;
        }

        public final TextView getTxtCompeticao() {
            return this.txtCompeticao;
        }

        public final TextView getTxtHora() {
            return this.txtHora;
        }

        public final TextView getTxtOndeAssistir() {
            return this.txtOndeAssistir;
        }

        public final TextView getTxtTime1() {
            return this.txtTime1;
        }

        public final TextView getTxtTime2() {
            return this.txtTime2;
        }
    }

    private final HomeActivity activity;
    /**
     * Every hour and date is built in this zone, so the result does not depend on the device's
     * time zone.
     */
    private final TimeZone tzSP = TimeZone.getTimeZone("America/Sao_Paulo");
    /**
     * Holds the sorted list; sortedWith returns a new list, so later changes to the caller's list
     * are not seen here.
     */
    private final List<SportGameItem> items;

    public SportGamesPremiumAdapter(HomeActivity activity, List<SportGameItem> items) {
        this.activity = activity;
        // Innermost key of the chain: lower values come first, so live games (0) precede scheduled
        // (1), ended (2) and unavailable (3) ones.
        Comparator<SportGameItem> byPrioridade = new Comparator<SportGameItem>() {
            @Override
            public final int compare(SportGameItem item, SportGameItem item2) {
                Integer priority = SportGamesPremiumAdapter.this.prioridadeOrdenacao(item);
                return ComparisonsKt.compareValues(priority, SportGamesPremiumAdapter.this.prioridadeOrdenacao(item2));
            }
        };
        // Priority, then start time, competition and both team names
        List<SportGameItem> sorted = CollectionsKt.sortedWith(
                items,
                new ByTeam2<>(new ByTeam1<>(new ByCompetition<>(new ByStartTime<>(byPrioridade, this)))));
        this.items = sorted;
    }

    /**
     * A focused card is scaled to 104% over 120 ms and returns to 100% when focus leaves;
     * setSelected lets layout selectors react, and any animation error is swallowed.
     */
    static final void animateFocusChange(View v, boolean hasFocus) {
        try {
            v.setSelected(hasFocus);
            v.animate()
                    .scaleX(hasFocus ? 1.04f : 1.0f)
                    .scaleY(hasFocus ? 1.04f : 1.0f)
                    .alpha(1.0f)
                    .setDuration(120L)
                    .start();
        } catch (Exception ignored) {
        }
    }

    static final void onItemClick(SportGamesPremiumAdapter adapter, SportGameItem item, View it) {
        adapter.activity.abrirJogoAoVivo(item);
    }

    /**
     * Only the key-down of a confirm key opens the game and consumes the event; key-up and other
     * keys such as the arrows return false so focus navigation still gets them.
     */
    static final boolean onItemKey(SportGamesPremiumAdapter adapter, SportGameItem item, View it, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // DPAD_CENTER, ENTER, NUMPAD_ENTER
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            adapter.activity.abrirJogoAoVivo(item);
            return true;
        }
        return false;
    }

    /**
     * Chooses the clock text by status: live and scheduled games are computed from the parsed
     * start time, the others show fixed labels.
     */
    private final String buildStatusTempo(SportGameItem item) {
        int status = classificarStatus(item);
        if (status != 0) {
            if (status != 1) {
                if (status != 2) {
                    if (status != 3) {
                        String horario = item.getHorario();
                        return StringsKt.isBlank(horario) ? "Em breve" : horario;
                    }
                    return "Indisponível";
                }
                return "Encerrado";
            }
            // Scheduled: shows a countdown, or the raw horario (or "Em breve" when blank) if no
            // start time parses.
            Long inicioMs = parseInicioJogo(item);
            if (inicioMs == null) {
                String horario2 = item.getHorario();
                return StringsKt.isBlank(horario2) ? "Em breve" : horario2;
            }
            // Time moves between classifying and this subtraction, but formatarTempoFaltando
            // clamps the value to at least one minute.
            long faltando = inicioMs.longValue() - System.currentTimeMillis();
            return formatarTempoFaltando(faltando);
        }
        Long inicioMs2 = parseInicioJogo(item);
        if (inicioMs2 == null) {
            return "Passando agora";
        }
        long inicio = inicioMs2.longValue();
        long agora = System.currentTimeMillis();
        long decorrido = agora - inicio;
        // Whole minutes since kickoff, truncated; 2 700 000 ms elapsed gives minute 45.
        int minuto = (int) (decorrido / 60000);
        // First half up to minute 45, a 15 minute break, then the second half
        if (minuto < 46) {
            return "Passando agora • " + formatarMinutoPrimeiroTempo(minuto);
        }
        // Minutes 46 to 60 count the break as minute minus 45, kept within 1 to 15; minute 50
        // gives "Intervalo • 5 min".
        if (minuto < 61) {
            return "Intervalo • " + RangesKt.coerceIn(minuto - 45, 1, 15) + " min";
        }
        // Minutes 61 to 107 drop the 15 break minutes; 70 shows "55'" and 107 becomes 92, which
        // shows "90+2'".
        if (minuto < 108) {
            return "Passando agora • " + formatarMinutoSegundoTempo(minuto - 15);
        }
        // From minute 108 the text is "Encerrado", the same cutoff at which classificarStatus
        // reports the game as ended.
        return "Encerrado";
    }

    /**
     * The status text takes precedence over the clock. Keywords are substring matches on the
     * trimmed, uppercased status. The unavailable markers are checked first, so a status
     * containing both "CANCEL" and "FIM" counts as unavailable.
     */
    private final int classificarStatus(SportGameItem item) {
        String status = StringsKt.trim((CharSequence) item.getStatus()).toString();
        Locale locale = Locale.getDefault();
        String statusUpper = status.toUpperCase(locale);
        if (StringsKt.contains((CharSequence) statusUpper, (CharSequence) "ADIADO", false) ||
                StringsKt.contains((CharSequence) statusUpper, (CharSequence) "CANCEL", false) ||
                StringsKt.contains((CharSequence) statusUpper, (CharSequence) "SUSPENS", false)) {
            return STATUS_INDISPONIVEL;
        }
        // Any status containing one of these letter runs anywhere, "FT" included, counts as ended.
        if (StringsKt.contains((CharSequence) statusUpper, (CharSequence) "FIM", false) ||
                StringsKt.contains((CharSequence) statusUpper, (CharSequence) "ENCERR", false) ||
                StringsKt.contains((CharSequence) statusUpper, (CharSequence) "FT", false) ||
                StringsKt.contains((CharSequence) statusUpper, (CharSequence) "FINALIZADO", false)) {
            return STATUS_ENCERRADO;
        }
        // With no explicit status match, the state comes from the start time; without a parsable
        // time the game is treated as scheduled.
        Long inicioMs = parseInicioJogo(item);
        if (inicioMs == null) {
            return STATUS_AGENDADO;
        }
        long inicio = inicioMs.longValue();
        long agora = System.currentTimeMillis();
        long decorrido = agora - inicio;
        int minuto = (int) (decorrido / 60000);
        // This compares times rather than minuto < 0 because truncating division turns 30 s before
        // kickoff into minute 0.
        if (agora < inicio) {
            return STATUS_AGENDADO;
        }
        if (minuto >= 108) {
            return STATUS_ENCERRADO;
        }
        return STATUS_AO_VIVO;
    }

    /**
     * Used only as the sort key by ByStartTime; every status returns the same thing, the start in
     * epoch milliseconds.
     */
    final long horarioOrdenacao(SportGameItem item) {
        Long inicioMs = parseInicioJogo(item);
        int status = classificarStatus(item);
        // Every status orders by start time; games without a parsable time go last
        switch (status) {
            case STATUS_AO_VIVO:
            case STATUS_AGENDADO:
            case STATUS_ENCERRADO:
            case STATUS_INDISPONIVEL:
            default:
                return inicioMs != null ? inicioMs.longValue() : Long.MAX_VALUE;
        }
    }

    /**
     * Maps the status code to a sort rank with the same number; 4 is returned only for a code
     * outside 0 to 3.
     */
    private final int prioridadeOrdenacao(SportGameItem item) {
        int status = classificarStatus(item);
        if (status != 0) {
            if (status != 1) {
                if (status != 2) {
                    if (status != 3) {
                        return 4;
                    }
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Builds epoch milliseconds from an "HH:mm" horario plus a dataJogo that is either a relative
     * day word or a date string. Any exception, such as a null field, gives null, which callers
     * treat as having no start time.
     */
    private final Long parseInicioJogo(SportGameItem item) {
        try {
            String horario = StringsKt.trim((CharSequence) item.getHorario()).toString();
            String dataJogo = StringsKt.trim((CharSequence) item.getDataJogo()).toString();
            if (StringsKt.isBlank(horario)) {
                return null;
            }
            // Exactly two parts are required, so "20:30:00" and "20h30" give null; the parts are
            // not trimmed, so "20: 30" also fails toIntOrNull.
            List<String> partes = StringsKt.split(horario, new String[]{":"}, false, 0);
            if (partes.size() != 2) return null;
            Integer horaOrNull = StringsKt.toIntOrNull(partes.get(0));
            if (horaOrNull == null) {
                return null;
            }
            int hora = horaOrNull.intValue();
            Integer minutoOrNull = StringsKt.toIntOrNull(partes.get(1));
            if (minutoOrNull == null) {
                return null;
            }
            int minuto = minutoOrNull.intValue();
            // Fields 13, 14, 11 and 12 are SECOND, MILLISECOND, HOUR_OF_DAY and MINUTE; Calendar
            // is lenient by default, so 25:00 rolls into the next day instead of failing.
            Calendar base = Calendar.getInstance(this.tzSP);
            base.set(13, 0);
            base.set(14, 0);
            base.set(11, hora);
            base.set(12, minuto);
            Locale locale = Locale.getDefault();
            String dia = dataJogo.toLowerCase(locale);
            // The lowercase substring check accepts "Amanhã" or "amanhã"; adding to field 5
            // (DAY_OF_MONTH) crosses month and year ends correctly.
            if (StringsKt.contains((CharSequence) dia, (CharSequence) "amanh", false)) {
                base.add(5, 1);
                return Long.valueOf(base.getTimeInMillis());
            }
            if (StringsKt.contains((CharSequence) dia, (CharSequence) "ontem", false)) {
                base.add(5, -1);
                return Long.valueOf(base.getTimeInMillis());
            }
            // A blank date means today, as "hoje" does.
            if (StringsKt.contains((CharSequence) dia, (CharSequence) "hoje", false) || StringsKt.isBlank(dia)) {
                return Long.valueOf(base.getTimeInMillis());
            }
            // Tried in order. The first pattern that parses "date time" wins. Parsing is strict, so
            // "dd-MM-yyyy" leaves a year-first date such as 2026-12-17 to "yyyy-MM-dd".
            List<String> formatos = CollectionsKt.listOf(new String[]{"dd/MM/yyyy HH:mm", "dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm"});
            for (String pattern : formatos) {
                try {
                    // The parsed text joins date and time, as in "17/12/2026 20:30"; a failed
                    // attempt throws and the loop moves on to the next pattern.
                    DateFormat df = new SimpleDateFormat(pattern, new Locale("pt", "BR"));
                    df.setTimeZone(this.tzSP);
                    df.setLenient(false);
                    Date parse = df.parse(dataJogo + " " + horario);
                    Long l = parse == null ? null : Long.valueOf(parse.getTime());
                    if (l != null) {
                        return l;
                    }
                } catch (Exception ignored) {
                }
            }
            // No known date format matched: fall back to today's date
            return Long.valueOf(base.getTimeInMillis());
        } catch (Exception e) {
            // Reached, for example, when getHorario or getDataJogo returns null, because trim is
            // then called on null.
            return null;
        }
    }

    /**
     * Truncates to whole minutes with a floor of one: 5 400 000 ms gives "Falta 1h 30min", 3 600
     * 000 gives "Falta 1h", and 30 s or a negative value gives "Faltam 1min".
     */
    private final String formatarTempoFaltando(long milissegundos) {
        int minutosTotais = Math.max(1, (int) (milissegundos / 60000));
        int horas = minutosTotais / 60;
        int minutos = minutosTotais % 60;
        if (horas > 0 && minutos > 0) {
            return "Falta " + horas + "h " + minutos + "min";
        }
        if (horas > 0) {
            return "Falta " + horas + "h";
        }
        return "Faltam " + minutos + "min";
    }

    /**
     * Values below 1 show as "1'"; past 45, the excess shows as stoppage time, so 47 would read
     * "45+2'".
     */
    private final String formatarMinutoPrimeiroTempo(int minuto) {
        int minutoPositivo = minuto < 1 ? 1 : minuto;
        if (minutoPositivo <= 45) {
            return minutoPositivo + "'";
        }
        return "45+" + RangesKt.coerceAtLeast(minutoPositivo - 45, 1) + "'";
    }

    /**
     * Values below 46 show as "46'"; past 90 they read as stoppage, so 92 gives "90+2'".
     */
    private final String formatarMinutoSegundoTempo(int minuto) {
        int minutoPositivo = minuto < 46 ? 46 : minuto;
        if (minutoPositivo <= 90) {
            return minutoPositivo + "'";
        }
        return "90+" + RangesKt.coerceAtLeast(minutoPositivo - 90, 1) + "'";
    }


    /**
     * An empty result tells carregarImagemComFallback to use the fallback drawable. Spaces become
     * %20. http and https URLs, with the scheme matched case-insensitively, are kept as they are.
     * A URL starting with "//" gets "https:". A path starting with "/" is appended to the server
     * base after the base's trailing slashes are removed. A relative name such as "logo.png" gives
     * "".
     */
    private final String normalizarUrlImagem(String url) {
        if (url == null || StringsKt.isBlank(url)) {
            return "";
        }
        try {
            String limpa = StringsKt.trim((CharSequence) url).toString();
            if (StringsKt.isBlank(limpa)) {
                return "";
            }
            String limpa2 = StringsKt.replace(limpa, " ", "%20", false);
            if (StringsKt.startsWith(limpa2, "https://", true) || StringsKt.startsWith(limpa2, "http://", true)) {
                return limpa2;
            }
            if (StringsKt.startsWith(limpa2, "//", false)) {
                return "https:" + limpa2;
            }
            if (StringsKt.startsWith(limpa2, "/", false)) {
                return StringsKt.trimEnd(StringsKt.trim((CharSequence) ApiSessionHelper.INSTANCE.getServerBase(this.activity)).toString(), '/') + limpa2;
            }
            if (!StringsKt.contains((CharSequence) limpa2, (CharSequence) "://", false)) {
                return "";
            }
            return limpa2;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Collapses each run of whitespace, newlines and tabs included, into a single space and trims
     * the ends; on any failure the input comes back unchanged.
     */
    private final String canaisTextoSeguro(String texto) {
        try {
            Pattern pattern = Pattern.compile("\\s+");
            return StringsKt.trim((CharSequence) pattern.matcher(texto).replaceAll(" ")).toString();
        } catch (Exception e) {
            return texto;
        }
    }

    /**
     * Every path applies center-crop then rounded corners, so a fallback image looks like a loaded
     * one. Network failures are handled by Glide's error drawable. The catch blocks cover only
     * exceptions thrown while building the request: they retry with the fallback through Glide,
     * then set it directly.
     */
    private final void carregarImagemComFallback(ImageView imageView, String url, int fallbackRes, int cornerRadiusPx) {
        String imageUrl = normalizarUrlImagem(url);
        MultiTransformation<Bitmap> imageTransformation = new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCorners(cornerRadiusPx)
        );
        RequestOptions sharedOptions = RequestOptions.bitmapTransform(imageTransformation);
        if (StringsKt.isBlank(imageUrl)) {
            try {
                ((RequestBuilder) Glide.with(this.activity).load(fallbackRes).apply((BaseRequestOptions<?>) sharedOptions).dontAnimate()).into(imageView);
                return;
            } catch (Exception e) {
                try {
                    imageView.setImageResource(fallbackRes);
                    return;
                } catch (Exception e2) {
                    return;
                }
            }
        }
        try {
            ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this.activity).load(imageUrl).apply((BaseRequestOptions<?>) sharedOptions).placeholder(fallbackRes)).error(fallbackRes)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).dontAnimate()).into(imageView);
        } catch (Exception e3) {
            try {
                ((RequestBuilder) Glide.with(this.activity).load(fallbackRes).apply((BaseRequestOptions<?>) sharedOptions).dontAnimate()).into(imageView);
            } catch (Exception e4) {
                try {
                    imageView.setImageResource(fallbackRes);
                } catch (Exception e5) {
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the view itself.
        View inflate2 = inflate.inflate(R.layout.item_game_premium2, parent, false);
        return new VH(inflate2);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        SportGameItem item = this.items.get(position);
        // Corner radii are in dp converted to pixels; at density 2.0 the logos get 24 px and the
        // background 36 px.
        float density = this.activity.getResources().getDisplayMetrics().density;
        int cardRadiusPx = (int) (12 * density);
        int backgroundRadiusPx = (int) (18 * density);
        ((RequestBuilder) Glide.with(this.activity).load(Integer.valueOf(R.drawable.fundofut)).apply((BaseRequestOptions<?>) RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>((Transformation<Bitmap>[]) new Transformation[]{new CenterCrop(), new RoundedCorners(backgroundRadiusPx)}))).dontAnimate()).into(holder.getImgCardBg());
        holder.getTxtCompeticao().setText(item.getCompeticao());
        holder.getTxtTime1().setText(item.getTime1());
        holder.getTxtTime2().setText(item.getTime2());
        // The clock text is computed at bind time, so it changes only when the card is bound
        // again.
        holder.getTxtHora().setText(buildStatusTempo(item));
        // Channel names are trimmed, blanks are dropped, duplicates are removed keeping first
        // order, and the rest are joined with " • ". For example " A ", "", "A", "B" becomes "A •
        // B". The limit -1 means no truncation, so "..." is never appended.
        List<String> nomesCanais = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(item.getCanais(), 10));
        for (SportChannel channel : item.getCanais()) {
            nomesCanais.add(StringsKt.trim((CharSequence) channel.getNome()).toString());
        }
        List<String> nomesValidos = new ArrayList<>();
        for (String nome : nomesCanais) {
            if (!StringsKt.isBlank(nome)) {
                nomesValidos.add(nome);
            }
        }
        String canaisTexto = CollectionsKt.joinToString(CollectionsKt.distinct(nomesValidos), " • ", "", "", -1, "...", null);
        // If no names are left after filtering, the line reads "Não informado".
        String canaisTexto2 = StringsKt.isBlank(canaisTexto) ? "Não informado" : canaisTextoSeguro(canaisTexto);
        SpannableString spannableString = new SpannableString(canaisTexto2);
        // Colors the whole text with one fixed ARGB value; flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
        spannableString.setSpan(new ForegroundColorSpan(-2565928), 0, canaisTexto2.length(), 33);
        holder.getTxtOndeAssistir().setText(spannableString);
        carregarImagemComFallback(holder.getImgCompeticao(), item.getImgCompeticaoUrl(), R.drawable.ic_channel_default, cardRadiusPx);
        carregarImagemComFallback(holder.getImgTime1(), item.getImgTime1Url(), R.drawable.ic_channel_default, cardRadiusPx);
        carregarImagemComFallback(holder.getImgTime2(), item.getImgTime2Url(), R.drawable.ic_channel_default, cardRadiusPx);
        // The listeners are replaced on every bind so that a recycled holder acts on the item it
        // now shows rather than the one captured earlier.
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> animateFocusChange(v, hasFocus));
        holder.itemView.setOnClickListener(v -> onItemClick(this, item, v));
        holder.itemView.setOnKeyListener((v, keyCode, event) -> onItemKey(this, item, v, keyCode, event));
    }

    @Override
    public void onViewRecycled(VH holder) {
        try {
            Glide.with(this.activity).clear(holder.getImgCompeticao());
            Glide.with(this.activity).clear(holder.getImgTime1());
            Glide.with(this.activity).clear(holder.getImgTime2());
            Glide.with(this.activity).clear(holder.getImgCardBg());
        } catch (Exception ignored) {
        }
        super.onViewRecycled(holder);
    }

}
