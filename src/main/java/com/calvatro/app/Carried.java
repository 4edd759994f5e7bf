/*
 * Shrinks arbitrary image bytes to an inline JPEG data URL of at most EDGE pixels on the longest
 * side. It measures the image, decodes it once with a power-of-two sample size, scales the
 * remainder exactly, compresses it and base64-encodes it, enforcing byte and length caps. Every
 * failure, including memory exhaustion, returns null, and the bitmaps are recycled on every path.
 */
package com.calvatro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * A picture carried in, reduced to a small JPEG data URL so it can travel inline.
 */
public final class Carried {

  /** The longest edge a picture is carried at. */
  public static final int EDGE = 256;

  /** The JPEG quality the thumbnail is saved at. */
  public static final int QUALITY = 72;

  /** The transport cap, held exactly: a data URL past this is never returned. */
  public static final int MAX_URL_CHARS = 120_000;

  /** The most source bytes looked at, before anything large is allocated decoding them. */
  public static final int MAX_SOURCE_BYTES = 24 * 1024 * 1024;

  private Carried() {}

  /**
   * Reduce image bytes to a JPEG data URL, or to null when they cannot be decoded, are too large,
   * or the result would exceed the transport cap. Exceptions and running out of memory give null.
   */
  public static String thumbOf(byte[] bytes) {
    // Null, empty and oversized input are refused before any decoding work.
    if (bytes == null || bytes.length == 0 || bytes.length > MAX_SOURCE_BYTES) return null;
    Bitmap decoded = null;
    Bitmap scaled = null;
    ByteArrayOutputStream jpeg = null;
    try {
      // Measure before decoding, then decode once at the largest power-of-two reduction that
      // still keeps both sides at least EDGE.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      // The bounds pass allocates no pixels; a non-positive size means the bytes were not a
      // recognised image.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
      int sample = 1;
      while (bounds.outWidth / (sample * 2) >= EDGE && bounds.outHeight / (sample * 2) >= EDGE) sample *= 2;

      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = sample;
      decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
      if (decoded == null) return null;

      int w = decoded.getWidth(), h = decoded.getHeight();
      if (w <= 0 || h <= 0) return null;
      // Continuing the example, 256 / 500 = 0.512 gives 256 by 192; images already within EDGE
      // keep ratio 1 and are not rescaled.
      float ratio = Math.min(1f, (float) EDGE / Math.max(w, h));
      if (ratio < 1f)
        scaled = Bitmap.createScaledBitmap(decoded,
            Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
      else scaled = decoded;

      jpeg = new ByteArrayOutputStream();
      if (!scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpeg)) return null;
      // NO_WRAP keeps the base64 free of line breaks so the URL is one unbroken string.
      String url = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
      // The cap applies to the whole URL, prefix included.
      return url.length() <= MAX_URL_CHARS ? url : null;
    } catch (Exception e) {
      return null;
    } catch (OutOfMemoryError e) {
      return null;
    } finally {
      try { if (jpeg != null) jpeg.close(); } catch (Exception ignore) { /* nothing held to lose */ }
      if (scaled != null && scaled != decoded) scaled.recycle();
      if (decoded != null) decoded.recycle();
    }
  }
}
