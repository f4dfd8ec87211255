/*
 * Adds preview buttons to a chat message for local image attachments whose file name is a
 * 64-character lowercase hex digest plus an image extension. Pressing a button fetches the bytes
 * over the client's RPC on a shared background thread, checks their size and that their SHA-256
 * matches the name, and decodes a downsampled bitmap. Back on the UI thread it stores a small PNG
 * data URI and shows the full bitmap in a dialog. Each instance records the thread and computer it
 * was made for, and results that arrive after either changes, or after `uiEpoch` moves on, are
 * dropped.
 */
package com.aldetix.codexconnect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SentImage {
  /**
   * Upper bound on the decoded size, 6 MiB (6,291,456 bytes); empty or larger payloads are
   * rejected before hashing.
   */
  private static final int LIMIT = 6 * 1024 * 1024;
  /**
   * One worker thread is shared by every instance, so downloads run one at a time in submission
   * order.
   */
  private static final ExecutorService downloads = Executors.newSingleThreadExecutor();

  final MainActivity activity;
  final String id, thread, peer;
  final Button button;
  /**
   * Stays empty until a load succeeds, then holds a PNG data URI at most 240 px on its longer
   * side; a non-empty value makes `load(false)` return early.
   */
  String thumbnail = "";
  Bitmap image;
  /**
   * `loading` blocks overlapping requests for this image; `showAfterLoad` remembers that a full
   * view was asked for while a load was running.
   */
  boolean loading, showAfterLoad;

  private SentImage(MainActivity activity, String id) {
    this.activity = activity;
    this.id = id;
    // Captured so that `active()` can tell when the chat or the selected computer has changed.
    thread = activity.thread;
    peer = activity.client.selectedComputer();
    button = activity.button("预览图片", () -> load(true));
    // The tag lets `attach()` see that this content already has preview buttons.
    button.setTag(this);
  }

  static void attach(MainActivity activity, LinearLayout content, JSONArray items) {
    if (items == null || items.length() == 0) return;
    // If any child already carries a `SentImage` tag, the content was processed earlier, and
    // returning here avoids duplicate buttons.
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i).getTag() instanceof SentImage) return;
    }
    int added = 0;
    // Adds at most 8 buttons; items that fail the checks don't count toward the limit.
    for (int i = 0; i < items.length() && added < 8; i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null || !"localImage".equals(item.optString("type"))) continue;
      // Backslashes are normalized so Windows paths also split on '/'; with no slash,
      // `lastIndexOf` returns -1 and the whole path becomes the name.
      String path = item.optString("path").replace('\\', '/');
      String name = path.substring(path.lastIndexOf('/') + 1);
      // The name serves both as the attachment id and as the expected hash of the bytes.
      if (name.matches("[a-f0-9]{64}\\.(png|jpg|gif|webp)")) {
        content.addView(new SentImage(activity, name).button);
        added++;
      }
    }
  }

  private boolean active() {
    return activity.uiAuthorized && activity.client.unlocked() && activity.foreground
        && button.isAttachedToWindow() && activity.page.equals("chat") && activity.thread.equals(thread)
        && activity.client.selectedComputer().equals(peer);
  }

  void load(boolean full) {
    if (!active()) return;
    // A thumbnail request never clears a full request that is already pending.
    showAfterLoad |= full;
    if (image != null && full) {
      showAfterLoad = false;
      open();
      return;
    }
    if (loading || (!full && !thumbnail.isEmpty())) return;
    loading = true;
    // If `uiEpoch` changes before the result is posted back, the UI callback discards the result.
    int epoch = activity.uiEpoch;
    downloads.execute(() -> {
      try {
        // Checked again on the worker, because the selected computer may have changed while the
        // task was queued.
        if (!activity.client.selectedComputer().equals(peer)) throw new IllegalStateException();
        JSONObject response = activity.client.rpc("attachments.read", activity.client.obj("id", id));
        byte[] bytes = Base64.decode(response.getJSONObject("result").getString("contentBase64"), Base64.NO_WRAP);
        if (bytes.length == 0 || bytes.length > LIMIT) throw new IllegalArgumentException();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder digest = new StringBuilder();
        for (byte value : hash) digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // The hex digest of the received bytes must be the id's prefix before the dot, so content
        // that doesn't match its name is rejected.
        if (!id.startsWith(digest + ".")) throw new IllegalArgumentException();
        Bitmap decoded = decode(bytes, full ? 2048 : 240);
        // The scale factor is min(1, 240 / longer side): a 2000×1000 bitmap becomes 240×120, and
        // smaller images keep their size. `max(1, …)` keeps very thin images from rounding to
        // zero.
        int thumbWidth = Math.max(1, Math.round(decoded.getWidth() * Math.min(1f,
            240f / Math.max(decoded.getWidth(), decoded.getHeight()))));
        int thumbHeight = Math.max(1, Math.round(decoded.getHeight() * Math.min(1f,
            240f / Math.max(decoded.getWidth(), decoded.getHeight()))));
        Bitmap small = Bitmap.createScaledBitmap(decoded, thumbWidth, thumbHeight, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.PNG, 100, png);
        String preview = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        activity.runOnUiThread(() -> {
          loading = false;
          if (epoch != activity.uiEpoch || !active()) { showAfterLoad = false; return; }
          thumbnail = preview;
          if (full) image = decoded;
          button.invalidate();
          if (showAfterLoad) {
            showAfterLoad = false;
            // A pending full request after a thumbnail-only load starts a second, full load.
            if (full) open(); else load(true);
          }
        });
      } catch (Exception error) {
        // Any failure (RPC, missing field, size, hash, decode) ends here; the notice appears only
        // if the user asked to view the image and is still on the same view.
        activity.runOnUiThread(() -> {
          loading = false;
          if (showAfterLoad && epoch == activity.uiEpoch && active())
            activity.notice("图片无法读取，请确认被控电脑已升级且保留原图。");
          showAfterLoad = false;
        });
      }
    });
  }

  /**
   * Decodes in two passes, first the bounds only, then with a power-of-two sample size that
   * doubles while longer side / sample exceeds `maximum`. For example, 5000 px with a 2048 maximum
   * gives 5000, 2500, then 1250, so the sample size is 4.
   */
  private static Bitmap decode(byte[] bytes, int maximum) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException();
    int sample = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maximum) sample *= 2;
    bounds.inSampleSize = sample;
    bounds.inJustDecodeBounds = false;
    Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (result == null) throw new IllegalArgumentException();
    return result;
  }

  private void open() {
    ImageView preview = new ImageView(activity);
    preview.setAdjustViewBounds(true);
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setMaxHeight(activity.getResources().getDisplayMetrics().heightPixels * 3 / 4);
    preview.setImageBitmap(image);
    new MaterialAlertDialogBuilder(activity).setView(preview)
        .setPositiveButton(android.R.string.ok, null).show();
    // The reference is dropped once the view holds the bitmap, so the next full view downloads it
    // again.
    image = null;
  }
}
