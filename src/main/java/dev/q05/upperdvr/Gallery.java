/*
 * Shows a full-screen album of the recorder's own or stock videos and photos from the SD card,
 * grouped by day into rows of up to four cards, with multi-select protect and delete. The static
 * show() closes the current album and camera preview, attaches a new gallery to the activity root
 * and calls load(). load() scans one folder on the activity.images executor and posts the sorted
 * result to finishLoad(), which builds the Row list that the Rows adapter turns into RowViews and
 * Cards. The busy flag gates every control while a scan or file change runs, and alive() drops
 * results that arrive after the gallery is gone. On detach, the tab and scroll position go back
 * into the activity so the next gallery on the same tab restores them.
 */
package dev.q05.upperdvr;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class Gallery extends FrameLayout {
    /**
     * ARGB palette shared by the gallery and its nested row, card and mark views.
     */
    static final int BG = 0xFF1D2028;
    static final int SURFACE = 0xFF292E35;
    static final int INK = 0xFFEEEEEE;
    static final int MUTED = 0xFFB5BDC8;
    static final int ACCENT = 0xFFFFE3CB;

    final RecorderActivity activity;
    final boolean photos;
    /**
     * Index of the left-hand tab; it matches the position of its button in tabNames.
     */
    final int source;
    /**
     * True only on the video tab 1, whose folder holds protected clips; for example photos=false
     * with source=1 gives saved=true and stock=false.
     */
    final boolean saved;
    /**
     * Stock tabs (photo tab 1, video tab 2) list files without the Q05_UPPER_ prefix; selection is
     * unavailable there because the edit button is hidden and long press is refused.
     */
    final boolean stock;
    final TextView summary;
    final TextView empty;
    final ListView list;
    final TextView selection;
    final TextView all;
    final TextView protect;
    final TextView delete;
    final TextView edit;
    final TextView refresh;
    final Thumbnails thumbnails;
    /**
     * Newest first after load; also the universe that "select all" works over.
     */
    final ArrayList<Item> files = new ArrayList<>();
    final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Keyed by File, so a selection survives adapter rebinds but is cleared on every reload.
     */
    final Set<File> selected = new HashSet<>();
    final Rows adapter = new Rows();
    /**
     * Assigned on the worker thread during load and read later by mutate() to build the ClipStore.
     */
    File root;
    /**
     * True from the start of load() or mutate() until its result is handled on the UI thread; tab,
     * refresh and card taps return early while it is set.
     */
    boolean busy;
    boolean editing;
    /**
     * Start time of the current scan, used only for the timing figure in the log line.
     */
    long loadedAt;
    boolean disposed;

    Gallery(RecorderActivity a, boolean photos, int source) {
        super(a);
        activity = a;
        this.photos = photos;
        this.source = source;
        saved = !photos && source == 1;
        stock = photos ? source == 1 : source == 2;
        setBackgroundColor(BG);
        // Hands the thumbnail loader this gallery's alive() check as a method reference.
        thumbnails = new Thumbnails(a, this::alive);

        ImageButton close = new ImageButton(a);
        // The icon is looked up by resource name at runtime rather than through a generated R
        // constant.
        close.setImageResource(a.getResources().getIdentifier("c3b_dvr_icon_close",
                "drawable", a.getPackageName()));
        close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        close.setBackground(ripple(0xFF14171C));
        close.setContentDescription("Закрыть альбом");
        close.setOnClickListener(v -> a.closeAlbum());
        a.place(this, close, 96, 24, 96, 88);
        a.place(this, label("Альбом", 42, INK), 236, 24, 330, 88);

        TextView videoTab = button("Видео", photos ? SURFACE : ACCENT,
                photos ? INK : 0xFF22252A);
        TextView photoTab = button("Фото", photos ? ACCENT : SURFACE,
                photos ? 0xFF22252A : INK);
        a.place(this, videoTab, 610, 24, 220, 88);
        a.place(this, photoTab, 846, 24, 220, 88);
        // Switching media type rebuilds the whole gallery through show() and always lands on tab
        // 0.
        videoTab.setOnClickListener(v -> { if (!busy) show(a, false, 0); });
        photoTab.setOnClickListener(v -> { if (!busy) show(a, true, 0); });
        refresh = button("Обновить", SURFACE, INK);
        a.place(this, refresh, 1920, 24, 290, 88);
        refresh.setOnClickListener(v -> { if (!busy) load(); });
        edit = button("Выбрать", SURFACE, INK);
        a.place(this, edit, 2230, 24, 266, 88);
        edit.setVisibility(stock ? GONE : VISIBLE);
        // Leaving edit mode drops the selection, so selected is only non-empty while editing is
        // true.
        edit.setOnClickListener(v -> {
            editing = !editing;
            if (!editing) selected.clear();
            updateSelection();
        });

        String[] tabNames = photos
                ? new String[] { "Наши фото", "Штатные фото" }
                : new String[] { "Наши записи", "Защищённые", "Штатный архив" };
        // Side tabs stack 112 units apart from 174, so tab 2 sits at top 398; the active tab gets
        // a lighter fill and accent text.
        for (int index = 0; index < tabNames.length; index++) {
            final int tab = index;
            TextView tabButton = button(tabNames[index], source == index ? 0xFF414449 : 0xFF252A31,
                    source == index ? ACCENT : INK);
            tabButton.setGravity(Gravity.CENTER_VERTICAL);
            tabButton.setPadding(a.px(32), 0, a.px(24), 0);
            a.place(this, tabButton, 64, 174 + index * 112, 466, 96);
            tabButton.setOnClickListener(v -> {
                // Tapping the tab that is already open does nothing instead of reloading it.
                if (!busy && this.source != tab) show(a, photos, tab);
            });
        }

        TextView note = label(saved
                ? "Сохраняются при циклической перезаписи"
                : stock
                ? "Штатные файлы доступны для просмотра"
                : photos
                ? "Снимки с камер регистратора"
                : "Завершённые ролики. Новые — сверху.",
                28, MUTED);
        note.setSingleLine(false);
        note.setGravity(Gravity.TOP);
        a.place(this, note, 96, 568, 402, 190);
        summary = label("Загрузка архива…", 28, MUTED);
        a.place(this, summary, 610, 128, 1886, 64);
        list = new ListView(a);
        list.setDivider(new ColorDrawable(0));
        list.setDividerHeight(a.px(24));
        list.setSelector(new ColorDrawable(0));
        list.setCacheColorHint(0);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, a.px(20));
        list.setAdapter(adapter);
        a.place(this, list, 610, 208, 1886, 770);

        empty = label("", 34, INK);
        empty.setSingleLine(false);
        empty.setGravity(Gravity.CENTER);
        a.place(this, empty, 760, 360, 1580, 300);
        empty.setVisibility(GONE);

        selection = label("", 30, ACCENT);
        a.place(this, selection, 610, 994, 530, 88);
        all = button("Выбрать всё", SURFACE, INK);
        protect = button(saved ? "Снять защиту" : "Защитить", ACCENT, 0xFF22252A);
        delete = button("Удалить", SURFACE, 0xFFFFB7B7);
        a.place(this, all, 1180, 994, 350, 88);
        a.place(this, protect, 1554, 994, 460, 88);
        a.place(this, delete, 2038, 994, 458, 88);
        // Acts as a toggle: it clears the selection when every listed file is selected, otherwise
        // it adds every file.
        all.setOnClickListener(v -> {
            if (selected.size() == files.size()) selected.clear();
            else for (Item item : files) selected.add(item.file);
            updateSelection();
        });
        protect.setOnClickListener(v -> confirm(true));
        delete.setOnClickListener(v -> confirm(false));
        updateSelection();
    }

    /**
     * Reads a timestamp from 15 characters after a known prefix in the pattern yyyyMMdd_HHmmss. A
     * name shorter than prefix plus 15 characters returns the fallback; for HV_NOR_ (offset 7)
     * that means fewer than 22 characters. Any other name also returns the fallback.
     */
    static long clipDate(File file, long fallback) {
        String name = file.getName();
        int offset = name.startsWith(ClipStore.PREFIX) ? ClipStore.PREFIX.length()
                : name.startsWith("HV_NOR_") ? 7 : -1;
        if (offset < 0 || name.length() < offset + 15) return fallback;
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.ROOT);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over. Any parse failure returns the fallback, which callers pass as the file's
            // modification time.
            format.setLenient(false);
            return format.parse(name.substring(offset, offset + 15)).getTime();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Reopening the same media type returns to the tab last saved on detach; switching type starts
     * at tab 0.
     */
    static void show(RecorderActivity activity, boolean photos) {
        show(activity, photos, activity.galleryPhotos == photos
                ? activity.gallerySource : 0);
    }

    static void show(RecorderActivity activity, boolean photos, int source) {
        // The old album is closed and the camera preview hidden and detached before the new
        // gallery is built. activity.album is set before load() so that alive() is already true
        // when the scan result is posted.
        activity.closeAlbum();
        if (activity.service != null) {
            activity.service.previewVisible(false);
            activity.service.preview(null, 0, 0);
        }
        Gallery gallery = new Gallery(activity, photos, source);
        activity.album = gallery;
        activity.root.addView(gallery, new LayoutParams(-1, -1));
        gallery.load();
    }

    /**
     * False after detach, or once another view such as playback has replaced activity.album, so
     * stale background results are ignored.
     */
    boolean alive() {
        return !disposed && activity.album == this;
    }

    TextView label(String text, int sp, int color) {
        TextView view = activity.label(text, sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Translucent white ripple drawn over a rounded background of the given colour.
     */
    Drawable ripple(int color) {
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                activity.background(color, 16), null);
    }

    TextView button(String text, int color, int textColor) {
        TextView button = label(text, 32, textColor);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ripple(color));
        button.setFocusable(true);
        return button;
    }

    void load() {
        // A second call while a scan or mutation is running is ignored, which keeps at most one
        // load in flight.
        if (busy) return;
        busy = true;
        loadedAt = SystemClock.elapsedRealtime();
        summary.setText("Загрузка архива…");
        empty.setVisibility(GONE);
        refresh.setEnabled(false);
        edit.setEnabled(false);
        activity.images.execute(() -> {
            ArrayList<Item> loaded = new ArrayList<>();
            String error = null;
            try {
                root = StorageRoots.find(activity);
                if (root == null) throw new IOException("Подключите SD-карту регистратора");
                // Photos, protected clips and the cycle archive each live in a fixed folder under
                // the storage root.
                File folder = new File(root, photos ? "Evs/URGENCY/PHO"
                        : saved ? ClipStore.SAVED_PATH : "Evs/CYCLE/DVR");
                // Keeps files with the right extension, and splits own files from stock ones by
                // the Q05_UPPER_ prefix.
                File[] found = folder.listFiles((dir, name) ->
                        (photos ? name.endsWith(".png") : name.endsWith(".ts"))
                                && (stock ? !name.startsWith(ClipStore.PREFIX)
                                : name.startsWith(ClipStore.PREFIX)));
                // listFiles returns null both for a missing folder and for an unreadable one; a
                // missing folder is treated as an empty archive, while an existing but unreadable
                // one is reported as an error.
                if (found == null && folder.exists()) {
                    throw new IOException("Не удалось прочитать архив. Проверьте доступ к файлам и SD-карту.");
                }
                if (found != null) for (File file : found) {
                    if (file.isFile()) loaded.add(new Item(file));
                }
                // Newest date first; equal dates fall back to descending file name so the order
                // stays stable.
                loaded.sort((left, right) -> {
                    int date = Long.compare(right.date, left.date);
                    return date == 0 ? right.file.getName().compareTo(left.file.getName())
                            : date;
                });
            } catch (Exception ex) {
                // Only the message travels back; the partially filled list is still delivered with
                // it.
                error = ex.getMessage();
            }
            String finalError = error;
            // Results are applied on the UI thread, and only if this gallery is still the shown
            // album.
            activity.ui.post(() -> {
                if (alive()) finishLoad(loaded, finalError);
            });
        });
    }

    void finishLoad(ArrayList<Item> loaded, String error) {
        // Selection and edit mode are reset because the file set may have changed under them.
        busy = false;
        files.clear();
        files.addAll(loaded);
        rows.clear();
        selected.clear();
        editing = false;
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat(
                "d MMMM yyyy", new Locale("ru"));
        long bytes = 0;
        Row row = null;
        String previousHeading = "";
        for (Item item : files) {
            bytes += item.bytes;
            String heading = day.format(new java.util.Date(item.date));
            // A new row starts for the first item, when a row already holds four, or when the day
            // changes. For example, six clips from one day give a headed row of four and an
            // unheaded row of two; a seventh clip from an earlier day opens a new headed row.
            if (row == null || row.items.size() == 4 || !heading.equals(previousHeading)) {
                row = new Row();
                // The heading repeats only when the split came from a full row, so continuation
                // rows get an empty heading.
                row.heading = heading.equals(previousHeading) ? "" : heading;
                rows.add(row);
            }
            row.items.add(item);
            previousHeading = heading;
        }
        summary.setText(error != null ? "Архив недоступен" : files.size() + " "
                + (photos ? "фото" : "видео") + " · " + size(bytes)
                + (stock ? " · штатный архив"
                : ""));
        empty.setText(error != null ? error
                : saved ? "Пока нет защищённых роликов.\nВыберите запись в альбоме и нажмите «Защитить»."
                : photos ? "Пока нет снимков.\nСделайте фото на главном экране регистратора."
                : "Пока нет завершённых записей.\nРолик появится после окончания цикла или остановки записи.");
        empty.setVisibility(files.isEmpty() ? VISIBLE : GONE);
        list.setVisibility(files.isEmpty() ? GONE : VISIBLE);
        refresh.setEnabled(true);
        edit.setEnabled(!files.isEmpty());
        updateSelection();
        // Scroll position is restored only when reopening the same media type and tab that was
        // last detached.
        if (activity.galleryPhotos == photos && activity.gallerySource == source
                && activity.galleryScroll != null) {
            list.onRestoreInstanceState(activity.galleryScroll);
        }
        Log.d("Q05Album", "ARCHIVE files=" + files.size() + " rows=" + rows.size()
                + " ms=" + (SystemClock.elapsedRealtime() - loadedAt));
    }

    /**
     * Binary units with one decimal and a Russian locale, so the decimal separator is a comma. For
     * example, 1_610_612_736 bytes gives "1,5 ГБ" and 524_288 bytes gives "0,5 МБ".
     */
    static String size(long bytes) {
        return bytes >= 1024L * 1024 * 1024
                ? String.format(new Locale("ru"), "%.1f ГБ", bytes / 1_073_741_824.0)
                : String.format(new Locale("ru"), "%.1f МБ", bytes / 1_048_576.0);
    }

    /**
     * Brings every control in line with editing, busy and selected, then rebinds visible cards so
     * their check marks and frames follow.
     */
    void updateSelection() {
        edit.setText(editing ? "Готово" : "Выбрать");
        selection.setText("Выбрано: " + selected.size());
        selection.setVisibility(editing ? VISIBLE : GONE);
        all.setVisibility(editing ? VISIBLE : GONE);
        // Protection applies only to videos, and delete is hidden on the protected tab.
        protect.setVisibility(editing && !photos ? VISIBLE : GONE);
        delete.setVisibility(editing && !saved ? VISIBLE : GONE);
        all.setText(selected.size() == files.size() && !files.isEmpty()
                ? "Снять выбор" : "Выбрать всё");
        // Disabled action buttons are also dimmed to 42% opacity, since their ripple background
        // gives no disabled look.
        for (TextView button : new TextView[] { delete, protect }) {
            button.setEnabled(!busy && !selected.isEmpty());
            button.setAlpha(button.isEnabled() ? 1f : 0.42f);
        }
        all.setEnabled(!busy);
        edit.setEnabled(!busy && !files.isEmpty());
        refresh.setEnabled(!busy);
        adapter.notifyDataSetChanged();
    }

    void confirm(boolean protecting) {
        // Nothing to confirm while busy or with an empty selection.
        if (busy || selected.isEmpty()) return;
        new AlertDialog.Builder(activity)
                .setTitle(protecting
                        ? saved ? "Снять защиту?" : "Защитить от перезаписи?"
                        : "Удалить выбранные файлы?")
                .setMessage(protecting
                        ? saved
                        ? "Ролики вернутся в циклический архив и смогут удаляться при нехватке места."
                        : "Выбранные ролики сохранятся при циклической перезаписи."
                        : "Файлов: " + selected.size() + ". Удаление нельзя отменить.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton(protecting
                        ? saved ? "Снять защиту" : "Защитить" : "Удалить",
                        (dialog, which) -> mutate(protecting))
                .show();
    }

    void mutate(boolean protecting) {
        // The selection is copied before going async so the worker gets a fixed list while the UI
        // keeps running.
        ArrayList<File> targets = new ArrayList<>(selected);
        // Setting busy before updateSelection() disables the action and navigation controls for
        // the duration.
        busy = true;
        summary.setText(protecting ? "Обновление защиты…" : "Удаление файлов…");
        updateSelection();
        activity.images.execute(() -> {
            int done = 0; String error = null;
            try {
                ClipStore store = new ClipStore(root);
                for (File file : targets) {
                    // On the protected tab this passes false, moving clips back out of protection;
                    // elsewhere it passes true.
                    if (protecting) store.protect(file, !saved);
                    else if (file.exists()) store.deleteOwn(file);
                    // Counts files handled before the first exception, which stops the loop and is
                    // reported as "done of total".
                    done++;
                }
            } catch (Exception ex) { error = ex.getMessage(); }
            String message = error == null ? (protecting
                    ? saved ? "Защита снята" : "Записи защищены" : "Файлы удалены")
                    : "Обработано: " + done + " из " + targets.size() + ". " + error;
            activity.ui.post(() -> {
                if (!alive()) return;
                // busy is cleared before load(), because load() returns immediately while busy is
                // set.
                busy = false;
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                load();
            });
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Marks the gallery dead for pending callbacks, then saves its tab and scroll state into
        // the activity for the next show().
        disposed = true;
        thumbnails.close();
        activity.galleryPhotos = photos;
        activity.gallerySource = source;
        activity.galleryScroll = list.onSaveInstanceState();
        super.onDetachedFromWindow();
    }

    /**
     * Converts design units with activity.px and positions the view by margins inside its
     * FrameLayout parent.
     */
    void layout(View view, int left, int top, int width, int height) {
        LayoutParams params = new LayoutParams(activity.px(width), activity.px(height));
        params.leftMargin = activity.px(left);
        params.topMargin = activity.px(top);
        view.setLayoutParams(params);
    }

    static void open(RecorderActivity activity, File file, boolean photos) {
        // The player is released and the album view removed before playback takes its place.
        // Removing the gallery triggers onDetachedFromWindow, which saves its scroll position for
        // the return.
        activity.releasePlayer();
        if (activity.album != null) activity.root.removeView(activity.album);
        PlaybackView playback = new PlaybackView(activity, file, photos);
        activity.album = playback;
        activity.root.addView(playback, new LayoutParams(-1, -1));
    }

    /**
     * One list entry: up to four items from the same day, with a non-empty heading only on that
     * day's first row.
     */
    static final class Row {
        String heading;
        final ArrayList<Item> items = new ArrayList<>(4);
    }

    final class Rows extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Rows are not clickable as list items; each Card handles its own taps.
         */
        @Override public boolean isEnabled(int position) { return false; }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            // Recycled rows are rebound rather than rebuilt, so their cards keep any thumbnail
            // already loaded.
            RowView row = recycled instanceof RowView ? (RowView) recycled : new RowView();
            row.bind(rows.get(position));
            return row;
        }
    }

    final class RowView extends FrameLayout {
        final TextView date;
        final Card[] cards = new Card[4];

        RowView() {
            super(activity);
            date = label("", 32, INK);
            addView(date);
            for (int index = 0; index < cards.length; index++) {
                cards[index] = new Card();
                addView(cards[index]);
            }
        }

        void bind(Row row) {
            boolean heading = !row.heading.isEmpty();
            // A headed row is 386 units tall (a 64-unit heading band plus a 322-unit card); other
            // rows are 322.
            setLayoutParams(new AbsListView.LayoutParams(-1, activity.px(heading ? 386 : 322)));
            date.setText(row.heading);
            date.setVisibility(heading ? VISIBLE : GONE);
            Gallery.this.layout(date, 0, 0, 1886, 56);

            int top = heading ? 64 : 0;
            int width = 437;
            int height = 322;
            int gap = 45;
            for (int index = 0; index < cards.length; index++) {
                Card card = cards[index];
                if (index < row.items.size()) {
                    card.setVisibility(VISIBLE);
                    // Cards step by 482 units, so the fourth card starts at 1446 and ends at 1883,
                    // inside the 1886-unit list width.
                    Gallery.this.layout(card, index * (width + gap), top, width, height);
                    card.bind(row.items.get(index));
                } else {
                    card.setVisibility(GONE);
                    // Unused slots drop their item and unbind the image so no thumbnail keeps
                    // loading into a hidden card.
                    card.clear();
                }
            }
        }
    }

    final class Card extends FrameLayout {
        final ImageView image;
        final TextView placeholder;
        final TextView time;
        final TextView bytes;
        final TextView tag;
        final Mark check;
        Item item;

        Card() {
            super(activity);
            setBackground(activity.background(SURFACE, 16));
            setClipToOutline(true);
            setFocusable(true);
            image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(0xFF11161D);
            activity.place(this, image, 0, 0, 437, 246);
            placeholder = label("Загрузка…", 26, MUTED);
            placeholder.setGravity(Gravity.CENTER);
            activity.place(this, placeholder, 16, 92, 405, 56);
            time = label("", 34, INK);
            bytes = label("", 25, MUTED);
            bytes.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            activity.place(this, time, 18, 250, 242, 68);
            activity.place(this, bytes, 260, 250, 159, 68);
            tag = label("Защищено", 24, ACCENT);
            tag.setGravity(Gravity.CENTER);
            tag.setBackground(activity.background(0xE51D2028, 10));
            activity.place(this, tag, 12, 190, 180, 44);
            tag.setVisibility(saved ? VISIBLE : GONE);
            check = new Mark();
            activity.place(this, check, 361, 12, 64, 64);
            // Outside edit mode a tap opens the file; in edit mode it toggles selection.
            setOnClickListener(v -> {
                if (busy || item == null) return;
                if (!editing) {
                    open(activity, item.file, photos);
                } else toggle();
            });
            // Long press enters edit mode with this card selected; returning true consumes the
            // gesture so the click does not also fire.
            setOnLongClickListener(v -> {
                if (stock || busy || item == null) return false;
                editing = true;
                selected.add(item.file);
                updateSelection();
                return true;
            });
        }

        void toggle() {
            // add returns false when the file is already selected, and in that case it is removed
            // instead.
            if (!selected.add(item.file)) selected.remove(item.file);
            updateSelection();
        }

        void clear() {
            item = null;
            Thumbnails.unbind(image);
        }

        void bind(Item source) {
            // Compares thumbnail keys so a rebind of the same file, as after every
            // updateSelection(), does not restart thumbnail loading.
            boolean same = item != null && item.key.equals(source.key);
            item = source;
            time.setText(new java.text.SimpleDateFormat("HH:mm:ss",
                    Locale.ROOT).format(new java.util.Date(item.date)));
            bytes.setText(size(item.bytes));
            // This local shadows the field, so the set is reached through Gallery.this.
            boolean selected = Gallery.this.selected.contains(item.file);
            setSelected(selected);
            check.checked = selected;
            check.setVisibility(editing ? VISIBLE : GONE);
            check.invalidate();
            // The border is drawn as a foreground over the image: a 4-unit accent stroke when
            // selected, otherwise a thin grey one.
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(0);
            frame.setCornerRadius(activity.px(16));
            frame.setStroke(activity.px(selected ? 4 : 1),
                    selected ? ACCENT : 0xFF454B55);
            setForeground(frame);
            setContentDescription((photos ? "Фото " : "Видео ") + time.getText()
                    + ", " + bytes.getText()
                    + (saved ? ", защищено" : "")
                    + (editing ? selected ? ", выбрано" : ", не выбрано" : ""));
            if (!same) {
                placeholder.setText("Загрузка…");
                placeholder.setVisibility(VISIBLE);
                thumbnails.bind(image, item.file, item.key, photos,
                        ok -> {
                            placeholder.setText("Нет миниатюры");
                            placeholder.setVisibility(ok ? GONE : VISIBLE);
                        });
            }
        }
    }

    /**
     * Round selection indicator: a filled accent circle with a tick when checked, an outlined ring
     * otherwise.
     */
    final class Mark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean checked;

        Mark() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float center = getWidth() / 2f;
            float middle = getHeight() / 2f;
            // A radius of 43% of the width leaves room inside the view for the stroke.
            float radius = getWidth() * 0.43f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checked ? ACCENT : 0xE51D2028);
            canvas.drawCircle(center, middle, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width is at least 2 pixels on low-density screens.
            paint.setStrokeWidth(Math.max(2, activity.px(3)));
            paint.setColor(checked ? 0xFF25282D : MUTED);
            if (checked) {
                Path path = new Path();
                path.moveTo(center - radius * 0.50f, middle);
                path.lineTo(center - radius * 0.12f, middle + radius * 0.35f);
                path.lineTo(center + radius * 0.53f, middle - radius * 0.35f);
                canvas.drawPath(path, paint);
            } else canvas.drawCircle(center, middle, radius - 1, paint);
        }
    }

    /**
     * Snapshots file metadata once on the worker thread, so sorting, grouping and binding do not
     * touch the file system again.
     */
    static final class Item {
        final File file;
        final long modified;
        final long bytes;
        final long date;
        final String key;

        Item(File file) {
            this.file = file;
            modified = file.lastModified();
            bytes = file.length();
            // The date comes from the file name when it parses, otherwise from the modification
            // time.
            date = clipDate(file, modified);
            key = Thumbnails.key(file, bytes, modified);
        }
    }
}
