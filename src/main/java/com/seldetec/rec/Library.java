/*
 * Static helpers over the external-volume video collection in MediaStore. Each video is identified
 * by its _ID, and uri() turns that into a content URI. list() returns JSON rows for the app's
 * folder, thumb() serves JPEG bytes through a small byte-bounded cache, rename() cleans up names,
 * and delete() either deletes directly or launches the system's confirmation, whose result the
 * calling activity must handle under ASK_DELETE.
 */
package com.seldetec.rec;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * My recordings, read out of MediaStore.
 */
final class Library {

    private Library() {}

    /**
     * Request code that the system confirmation reports back in onActivityResult.
     */
    static final int ASK_DELETE = 41;

    static Uri collection() {
        return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }

    static Uri uri(long id) {
        return ContentUris.withAppendedId(collection(), id);
    }

    /** Newest first; "mine" marks files this app owns. */
    static JSONArray list(Context ctx) {
        JSONArray out = new JSONArray();
        // The order matters: the loop below reads the columns by position, 0 through 7.
        String[] proj = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.OWNER_PACKAGE_NAME
        };
        // Our folder only.
        String sel = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        // The trailing % makes this a prefix match, so subfolders are included.
        String[] args = { "Movies/SS Rec%" };
        try (Cursor c = ctx.getContentResolver().query(collection(), proj, sel, args,
                MediaStore.Video.Media.DATE_ADDED + " DESC")) {
            if (c == null) return out;
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getLong(0));
                o.put("name", c.getString(1));
                o.put("bytes", c.getLong(2));
                o.put("ms", c.getLong(3));
                o.put("w", c.getInt(4));
                o.put("h", c.getInt(5));
                // DATE_ADDED is in seconds and becomes milliseconds here, so 1000 s is 1,000,000
                // ms.
                o.put("added", c.getLong(6) * 1000L);
                // A null owner compares unequal, so such a file is marked not mine.
                o.put("mine", ctx.getPackageName()
                        .equals(c.getString(7)));
                out.put(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // A few thumbnails are cheap to keep; dozens are not.
    private static final LruCache<Long, byte[]> THUMBS =
            new LruCache<Long, byte[]>(6 * 1024 * 1024) {
                @Override protected int sizeOf(Long k, byte[] v) { return v.length; }
            };

    /** JPEG thumbnail bytes, or null for a file Android can't render. */
    static byte[] thumb(Context ctx, long id) {
        byte[] hit = THUMBS.get(id);
        if (hit != null) return hit;
        try {
            // Requests a 512 by 512 bound. The bitmap is compressed to JPEG at quality 82 and
            // recycled once its bytes are taken.
            Bitmap bm = ctx.getContentResolver().loadThumbnail(uri(id),
                    new Size(512, 512), null);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 82, bo);
            bm.recycle();
            byte[] out = bo.toByteArray();
            THUMBS.put(id, out);
            return out;
        } catch (Exception e) {
            // Failures are not cached, so the next call tries again.
            return null;
        }
    }

    /**
     * Deletes a video. Returns true if deleted synchronously; if the app may
     * not delete it directly, the system's confirmation dialog is launched and
     * the result is reported to the activity via onActivityResult(ASK_DELETE).
     */
    static boolean delete(Activity act, long id) throws Exception {
        ContentResolver cr = act.getContentResolver();
        Uri u = uri(id);
        try {
            int n = cr.delete(u, null, null);
            // The cached thumbnail is dropped even when no row was deleted.
            THUMBS.remove(id);
            return n > 0;
        } catch (SecurityException e) {
            PendingIntent pi;
            // API 30 and later build a delete request directly. Earlier versions need a
            // recoverable exception; otherwise the original exception propagates.
            if (Build.VERSION.SDK_INT >= 30) {
                pi = MediaStore.createDeleteRequest(cr, Collections.singletonList(u));
            } else if (e instanceof RecoverableSecurityException) {
                pi = ((RecoverableSecurityException) e)
                        .getUserAction().getActionIntent();
            } else {
                throw e;
            }
            act.startIntentSenderForResult(pi.getIntentSender(), ASK_DELETE, null, 0, 0, 0);
            // false here means the deletion is waiting on the person, not that it failed.
            return false;
        }
    }

    /** Rename keeps the .mp4 extension; returns true on success. */
    static boolean rename(Context ctx, long id, String newName) {
        // Strip anything a file manager would choke on; people paste weird text.
        String safe = newName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").trim();
        if (safe.isEmpty()) return false;
        // Truncation happens before the extension check, so a cut-off ".mp4" is added back, and
        // names are at most 124 characters. For example, "a/b?.MP4" becomes "a b .MP4" and keeps
        // its extension.
        if (safe.length() > 120) safe = safe.substring(0, 120);
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".mp4")) safe += ".mp4";
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.DISPLAY_NAME, safe);
        try {
            // True only if at least one row changed; any exception reports false.
            return ctx.getContentResolver().update(uri(id), cv, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Total bytes across the list. */
    static long totalBytes(JSONArray list) {
        long sum = 0;
        // Entries without "bytes" add 0.
        for (int i = 0; i < list.length(); i++) sum += list.optJSONObject(i).optLong("bytes");
        return sum;
    }
}
