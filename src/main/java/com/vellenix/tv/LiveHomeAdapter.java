/*
 * Feeds a RecyclerView carousel of live channels from a list of LiveItem, building each cell in
 * code as a vertical LinearLayout that holds a logo ImageView and a one-line name TextView.
 * onCreateViewHolder builds the cell and its focus zoom, and VH finds the two children again by
 * the ids 1 and 2 set there. onBindViewHolder loads the logo with Glide and wires the click, which
 * opens the player only when the adapter's activity is a HomeActivity.
 */
package com.vellenix.tv;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Adaptador do carrossel dos canais Live.
 *
 * ✔ View construída via código (sem XML)
 * ✔ Zoom + realce no foco
 * ✔ Carregamento do logo via Glide
 */
public final class LiveHomeAdapter
        extends RecyclerView.Adapter<LiveHomeAdapter.VH> {

  private final Activity act;
  private final List<LiveItem> items;

  public LiveHomeAdapter(Activity a, List<LiveItem> l) {
    act = a;
    items = l;
}

  @NonNull
  @Override
  public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {

    // Construir UI manualmente → zero hierarquia desnecessária
    LinearLayout root = new LinearLayout(act);
    root.setOrientation(LinearLayout.VERTICAL);
    // Width is 110 dp converted to pixels, e.g. 110 × 2.0 density = 220 px; the height follows the
    // content.
    root.setLayoutParams(
            new ViewGroup.LayoutParams(
                    (int) (110 * act.getResources().getDisplayMetrics().density),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
    );
    // This padding is in raw pixels, not dp.
    root.setPadding(6, 6, 6, 6);

    // Focusable even in touch mode, so the D-pad can land on each cell and the focus listener
    // fires.
    root.setFocusable(true);
    root.setFocusableInTouchMode(true);
    root.setClickable(true);

    root.setBackground(
            act.getDrawable(R.drawable.bg_focus_red)
    );

    // ===== Imagem =====
    ImageView img = new ImageView(act);
    // VH looks up the image and the name by ids 1 and 2, so these must stay distinct within the
    // cell.
    img.setId(1);
    img.setLayoutParams(
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (56 * act.getResources().getDisplayMetrics().density)
            )
    );
    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    img.setPadding(12, 12, 12, 12);

    // ===== Nome =====
    TextView txt = new TextView(act);
    txt.setId(2);
    txt.setLayoutParams(
            new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
    );
    txt.setTextColor(Color.WHITE);
    txt.setTextSize(10);
    txt.setMaxLines(1);
    txt.setSelected(true);
    txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

    // Monta hierarquia
    root.addView(img);
    root.addView(txt);

    // Realce de foco
    root.setOnFocusChangeListener((v, f) -> onItemFocusChange(v, f));

    return new VH(root);
}

  @Override
  public void onBindViewHolder(@NonNull VH h, int pos) {

    // With the placeholder set, a cell whose logo has not loaded shows the app logo instead of an
    // earlier binding's image.
    LiveItem it = items.get(pos);

    // Aplica o logo
    Glide.with(act)
            .load(it.getLogo())
            .placeholder(R.drawable.logo)
            .into(h.img);

    // Nome
    h.txt.setText(it.getNome());

    // Clique abre o player pela HomeActivity
    h.root.setOnClickListener(v -> bindItemClick(this, it, v));
}

  /**
   * Scales the focused cell to 108%, so 110 dp becomes about 119 dp, and back to 100% when focus
   * leaves. bringToFront draws the enlarged cell above its neighbours.
   */
  public static void onItemFocusChange(View v, boolean f) {
      v.setSelected(f);

      // Zoom no item focado
      v.setScaleX(f ? 1.08f : 1.0f);
      v.setScaleY(f ? 1.08f : 1.0f);

      // força desenho acima dos vizinhos
      if (f) v.bringToFront();
  }

  /**
   * Under any other host activity, the click does nothing.
   */
  public static void bindItemClick(LiveHomeAdapter adapter, LiveItem it, View v) {
      if (adapter.act instanceof HomeActivity) {
        ((HomeActivity) adapter.act)
                .abrirPlayer(it.getUrl(), it.getNome(), it.getLogo());
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
}

  public static final class VH extends RecyclerView.ViewHolder {

    private final LinearLayout root;
    private final ImageView img;
    private final TextView txt;

    /**
     * Expects the root LinearLayout built by onCreateViewHolder; any other view fails the cast.
     */
    public VH(View v) {
      super(v);
      root = (LinearLayout) v;
      img = v.findViewById(1);
      txt = v.findViewById(2);
}

    public final ImageView getImg() {
      return img;
}

    public final LinearLayout getRoot() {
      return root;
}

    public final TextView getTxt() {
      return txt;
}
}
}
