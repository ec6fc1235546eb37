/*
 * Shows one recorded clip or photo inside a framed area, with a drawn control layer over the whole
 * view that handles every tap. Photos are decoded on the activity's image executor and handed back
 * to the UI thread. Videos play through a MediaPlayer that is bound to the TextureView's surface
 * once that surface exists. The angle field selects either the whole frame (4) or one of four
 * quadrants (0–3), and crop applies that choice to the image or to the video transform. A progress
 * runnable redraws the controls until dispose runs, and dispose releases the player, surface and
 * bitmap exactly once.
 */
package dev.q05.upperdvr;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/** Viewer for a recorded clip or photo with camera view selection and playback controls. */
final class PlaybackView extends FrameLayout {
  final RecorderActivity activity;
  final File file;
  final boolean photo;
  final TextureView video;
  final ImageView image;
  final Controls controls;
  Surface surface;
  Bitmap bitmap;
  MediaPlayer media;
  /**
   * 4 means the full frame; 0–3 select a quadrant, with column angle % 2 and row angle / 2.
   */
  int angle = 4;
  float speed = 1f;
  /**
   * prepared gates every MediaPlayer call made from taps; released makes late callbacks and the
   * progress loop stop.
   */
  boolean prepared, released;
  final Handler ui = new Handler();
  /**
   * Keeps the time labels and the progress dot current by reposting itself every 250 ms; dispose
   * also removes it from the handler.
   */
  final Runnable progress = new Runnable() {
    public void run() {
      if (released) return;
      controls.invalidate();
      ui.postDelayed(this, 250);
    }
  };

  PlaybackView(RecorderActivity owner, File selected, boolean still) {
    super(owner);
    activity = owner; file = selected; photo = still;
    setBackgroundColor(0xFF1D2028);
    FrameLayout frame = new FrameLayout(owner); frame.setBackgroundColor(0xFF000000);
    frame.setClipChildren(true);
    owner.place(this, frame, 874, 0, 1622, 1088);
    video = new TextureView(owner); image = new ImageView(owner);
    image.setScaleType(ImageView.ScaleType.FIT_XY);
    frame.addView(still ? image : video, new FrameLayout.LayoutParams(-1, -1));
    controls = new Controls(); addView(controls, new FrameLayout.LayoutParams(-1, -1));
    if (still) {
      // Decoding runs off the UI thread, and the result is posted back so that bitmap and image
      // are only touched on the UI thread.
      owner.images.execute(() -> {
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath());
        ui.post(() -> {
          // If the view was disposed while the file was decoding, the new bitmap is recycled
          // instead of being kept.
          if (released) { if (decoded != null) decoded.recycle(); return; }
          bitmap = decoded; crop();
        });
      });
    } else {
      video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
          try {
            // The player is created only once the texture exists, because it needs this surface to
            // render into.
            surface = new Surface(texture); media = new MediaPlayer(); media.setSurface(surface);
            media.setDataSource(file.getPath()); media.setOnPreparedListener(player -> {
              // Playback starts as soon as preparation finishes; setting prepared unlocks toggle,
              // seek and the drawn times.
              prepared = true; player.start(); controls.invalidate();
            });
            media.setOnCompletionListener(player -> controls.invalidate());
            media.setOnErrorListener((player, what, extra) -> {
              // Returning true marks the error as handled, so the completion listener is not
              // called for it.
              message("Ошибка воспроизведения: " + what); return true;
            });
            media.prepareAsync();
          } catch (Exception error) { message(error.getMessage()); }
        }
        // Returning true lets the framework release the texture; the player and surface are
        // released first through dispose.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { dispose(); return true; }
        // The video crop's translation depends on the view size, so it is recomputed whenever the
        // size changes.
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { crop(); }
        public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
      });
    }
    ui.post(progress);
  }

  void message(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

  void crop() {
    if (photo) {
      if (bitmap == null) return;
      if (angle == 4) image.setImageBitmap(bitmap);
      else {
        // Example: a 1920×1080 photo with angle 3 gives a 960×540 region starting at (960, 540),
        // which is the bottom-right quadrant.
        int width = bitmap.getWidth() / 2, height = bitmap.getHeight() / 2;
        image.setImageBitmap(Bitmap.createBitmap(bitmap, (angle % 2) * width,
                                                 (angle / 2) * height, width, height));
      }
    } else {
      Matrix matrix = new Matrix();
      if (angle != 4) {
        // Doubling the scale makes one quadrant fill the view; the translation then shifts by one
        // full view width per column and one full view height per row. For example, angle 1 shifts
        // left by the view width to show the top-right quadrant.
        matrix.setScale(2f, 2f);
        matrix.postTranslate(-(angle % 2) * video.getWidth(), -(angle / 2) * video.getHeight());
      }
      video.setTransform(matrix);
    }
    controls.invalidate();
  }

  void toggle() {
    // Play/pause taps are ignored until preparation has finished.
    if (!prepared) return;
    if (media.isPlaying()) media.pause(); else media.start();
    controls.invalidate();
  }

  void seek(int position) {
    // The target is clamped to 0..duration, so a +10 s skip near the end lands exactly on the end.
    if (prepared) media.seekTo(Math.max(0, Math.min(media.getDuration(), position)));
  }

  void share() {
    try {
      Uri uri = ClipProvider.grant(activity, file);
      // A content URI from ClipProvider is sent with a read grant; it is also set as clip data so
      // the receiving app gets the permission.
      Intent intent = new Intent(Intent.ACTION_SEND).setType(photo ? "image/png" : "video/mp2t")
      .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setClipData(ClipData.newRawUri("Запись", uri));
      activity.startActivity(Intent.createChooser(intent, "Поделиться"));
    } catch (Exception error) { message(error.getMessage()); }
  }

  void remove() {
    // Only files with the Q05_UPPER_ prefix may be deleted; any other file is refused with a
    // message.
    if (!file.getName().startsWith(ClipStore.PREFIX)) {
      message("Штатный архив защищён"); return;
    }
    new AlertDialog.Builder(activity).setTitle("Удалить запись?")
    .setMessage(file.getName()).setNegativeButton("Отмена", null)
    .setPositiveButton("Удалить", (dialog, which) -> {
      try {
        // Without a service there is no storage root, and this is reported as an error through the
        // catch below.
        File storage = activity.service == null ? null : activity.service.root();
        if (storage == null) throw new IOException("SD-карта недоступна");
        // The player and bitmap are released before the file is deleted, and the gallery is
        // reopened afterwards.
        dispose();
        new ClipStore(storage).deleteOwn(file);
        Gallery.show(activity, photo);
      } catch (Exception error) { message(error.getMessage()); }
    }).show();
  }

  void next(int direction) {
    // Neighbours are files in the same folder that have the same extension and the same prefix
    // status as the current file.
    boolean own = file.getName().startsWith(ClipStore.PREFIX);
    File[] siblings = file.getParentFile().listFiles((folder, name) ->
      name.endsWith(photo ? ".png" : ".ts") && name.startsWith(ClipStore.PREFIX) == own);
    if (siblings == null) return;
    // Files are sorted newest first by clip date, with the modification time as fallback, so
    // direction +1 moves to an older file and -1 to a newer one.
    Arrays.sort(siblings, (first, second) -> Long.compare(
      Gallery.clipDate(second, second.lastModified()),
      Gallery.clipDate(first, first.lastModified())));
    for (int index = 0; index < siblings.length; index++) {
      if (siblings[index].equals(file)) {
        int target = index + direction;
        // At either end of the list, or when the current file is not among the siblings, nothing
        // opens.
        if (target >= 0 && target < siblings.length)
          Gallery.open(activity, siblings[target], photo);
        return;
      }
    }
  }

  void pause() {
    // Only pauses; unlike dispose, it keeps the player so that playback can resume.
    if (prepared && media != null && media.isPlaying()) media.pause();
  }

  void dispose() {
    // The released guard makes sure each resource is freed once, even though both surface
    // destruction and delete call this method.
    if (released) return; released = true; ui.removeCallbacksAndMessages(null);
    if (media != null) { media.release(); media = null; }
    if (surface != null) { surface.release(); surface = null; }
    if (bitmap != null) { image.setImageDrawable(null); bitmap.recycle(); bitmap = null; }
  }

  /**
   * Example: 75500 ms gives 75 s, shown as "01:15". Minutes are not wrapped at 60, so 3700 s gives
   * "61:40".
   */
  static String time(int milliseconds) {
    int seconds = milliseconds / 1000;
    return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
  }

  final class Controls extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Controls() { super(activity); }

    void box(Canvas canvas, float x, float y, float width, float height, int color) {
      paint.setColor(color);
      canvas.drawRoundRect(x, y, x + width, y + height, 28, 28, paint);
    }

    void text(Canvas canvas, String value, float x, float y, int size) {
      paint.setColor(0xFFFFFFFF); paint.setTextSize(size);
      canvas.drawText(value, x, y, paint);
    }

    void icon(Canvas canvas, String name, int x, int y, int size) {
      // getIdentifier returns 0 for a missing drawable, and in that case nothing is drawn.
      int id = getResources().getIdentifier(name, "drawable", activity.getPackageName());
      if (id == 0) return;
      Drawable drawable = getResources().getDrawable(id, activity.getTheme());
      drawable.setBounds(x, y, x + size, y + size); drawable.draw(canvas);
    }

    protected void onDraw(Canvas canvas) {
      canvas.save();
      // All drawing uses fixed design coordinates scaled by activity.scale; onTouchEvent divides
      // by the same factor to map taps back.
      canvas.scale(activity.scale, activity.scale);
      box(canvas, 64, 0, 810, 1088, 0xFF1E1E1E);
      box(canvas, 96, 16, 96, 96, 0xFF111111);
      text(canvas, "‹", 132, 86, 60);
      text(canvas, "Обзор 360°", 366, 72, 40);
      String[] cubeFaces = { "album_common_bg_front", "album_common_bg_below",
        "album_common_bg_left", "album_common_bg_right", "album_common_bg_center" };
      Drawable panorama = activity.chrome.asset(cubeFaces[angle]);
      if (panorama != null) {
        panorama.setBounds(190, 64, 752, 1024); panorama.draw(canvas);
      }
      int[] buttonX = { 432, 432, 302, 562, 432 }, buttonY = { 274, 782, 513, 513, 513 };
      String[] buttonIcon = { "ic_caui_icon_com_lens_u", "ic_caui_icon_com_lens_d", "ic_caui_icon_com_lens_l",
        "ic_caui_icon_com_lens_r", "dvr_ic_viewing_group" };
      // The highlighted button is the one whose index equals angle, which is the same index that
      // crop uses.
      for (int index = 0; index < 5; index++)
        activity.chrome.circleIcon(canvas, buttonIcon[index], buttonX[index], buttonY[index],
                                   angle == index);
      box(canvas, 1626, 32, 854, 88, 0x99000000);
      text(canvas, "Поделиться", 1734, 92, 34); text(canvas, "Сохранить", 2034, 92, 34);
      text(canvas, "Удалить", 2310, 92, 34);
      if (!photo) {
        int position = 0, duration = 0; boolean playing = false;
        if (prepared && media != null) {
          // These calls can throw in some player states; the values then stay at zero and the play
          // icon is shown.
          try { position = media.getCurrentPosition(); duration = media.getDuration(); playing = media.isPlaying(); }
          catch (IllegalStateException ignored) { }
        }
        text(canvas, time(position), 962, 864, 30); text(canvas, time(duration), 2338, 864, 30);
        paint.setColor(0x88FFFFFF); paint.setStrokeWidth(10);
        canvas.drawLine(1128, 854, 2248, 854, paint);
        paint.setColor(0xFFFFFFFF);
        // The dot moves along the 1120-unit track. For example, position 30 s of 60 s gives x =
        // 1128 + 560 = 1688. A zero duration keeps the dot at the start and avoids dividing by
        // zero.
        canvas.drawCircle(1128 + (duration > 0 ? 1120f * position / duration : 0), 854, 16, paint);
        icon(canvas, "caui_ic_play_media_skip_previous", 1490, 938, 64);
        icon(canvas, playing ? "caui_ic_play_media_pause_outlined"
                             : "caui_ic_play_media_play_arrow", 1652, 938, 64);
        icon(canvas, "caui_ic_play_media_skip_next", 1808, 938, 64);
        icon(canvas, "caui_ic_play_media_fast_forward", 1964, 938, 64);
        text(canvas, speed == 1 ? "Скорость" : speed + "×", 2272, 985, 34);
      }
      canvas.restore();
    }

    public boolean onTouchEvent(MotionEvent event) {
      // Every event is consumed so the view keeps receiving the gesture, but only the final lift
      // triggers an action.
      if (event.getAction() != MotionEvent.ACTION_UP) return true;
      float x = event.getX() / activity.scale, y = event.getY() / activity.scale;
      if (x >= 96 && x <= 192 && y < 116) { Gallery.show(activity, photo); return true; }
      // In the top bar, thresholds are checked from the right: delete beyond 2250, export beyond
      // 1970, and share beyond 1626.
      if (y >= 32 && y <= 120) {
        if (x > 2250) remove();
        else if (x > 1970) activity.export(file, photo);
        else if (x > 1626) share();
        return true;
      }
      int[] buttonX = { 432, 432, 302, 562, 432 }, buttonY = { 274, 782, 513, 513, 513 };
      // Each view button is an 80-unit square measured from its drawn position; a hit sets angle
      // to that button's index.
      for (int index = 0; index < 5; index++)
        if (x >= buttonX[index] && x <= buttonX[index] + 80
            && y >= buttonY[index] && y <= buttonY[index] + 80) {
          angle = index; crop(); return true;
        }
      if (!photo && prepared) {
        if (y > 810 && y < 895 && x >= 1128 && x <= 2248) {
          // The tap's fraction along the track sets the seek target. For example, x = 1688 seeks
          // to half the duration.
          seek((int) ((x - 1128) / 1120 * media.getDuration())); return true;
        }
        if (y > 920 && y < 1020) {
          if (x >= 2250) {
            String[] labels = { "0,5×", "1×", "1,5×", "2×" };
            new AlertDialog.Builder(activity).setTitle("Скорость").setItems(labels,
            (dialog, which) -> {
              try {
                // The chosen list index picks the speed at the same position; if applying it
                // throws, a message is shown.
                speed = new float[] { .5f, 1f, 1.5f, 2f }[which];
                media.setPlaybackParams(media.getPlaybackParams().setSpeed(speed));
              } catch (Exception error) { message("Скорость недоступна"); }
            }).show();
          }
          else if (x > 1940) seek(media.getCurrentPosition() + 10000);
          else if (x > 1780) next(1);
          else if (x > 1610) toggle();
          else if (x > 1450) next(-1);
        }
      }
      // Taps in the video area, between the top bar and the scrub bar, are passed with the current
      // angle to CameraTap.select; a non-negative result becomes the new angle.
      if (x >= 874 && y > 120 && y < 810) {
        int selected = CameraTap.select(angle, x, y, 874, 0, 1622, 1088);
        if (selected >= 0) { angle = selected; crop(); }
      }
      return true;
    }
  }
}
