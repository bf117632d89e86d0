/*
 * Finds the MediaStore download row that belongs to a job, then reads its pending state, deletes
 * it, or checks that it was published. resolveOutputUri turns the job JSON into a downloads
 * content URI in one of two ways: it uses an explicit outputUri, or it searches pending rows by a
 * display name built from the job id. queryPendingState reads is_pending for that URI.
 * clearPendingDownload and isPublished both call these two methods and act on the state they
 * return. All members are static, and externalDownloadsUri is the only shared value.
 */
package app.jalvonia.android.dev;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.CloseableKt;

public final class PendingDownload {
    /**
     * Both the pending-row query and every id URI built in resolveOutputUri use this
     * "external_primary" downloads collection.
     */
    public static final Uri externalDownloadsUri = MediaStore.Downloads.getContentUri("external_primary");

    public static Uri resolveOutputUri(Context ctx, JSONObject jSONObject) throws IOException, JSONException {
        Uri pendingUri;
        String optString = jSONObject.optString("outputUri");
        // An empty outputUri counts as absent, so the publishing lookup below handles it.
        if (optString == null || optString.length() == 0) {
            optString = null;
        }
        if (optString != null) {
            Uri uri = Uri.parse(optString);
            boolean isContentScheme = G1.i.a(uri.getScheme(), "content");
            if (isContentScheme && G1.i.a(uri.getAuthority(), "media") && uri.getPathSegments().size() == 3 && G1.i.a(uri.getPathSegments().get(1), "downloads") && ContentUris.parseId(uri) >= 0) {
                return uri;
            }
            throw new IllegalArgumentException("Failed requirement.");
        }
        // With no outputUri and no publishing flag there is no row to find, and callers treat null
        // as nothing to do.
        if (!jSONObject.optBoolean("publishing")) {
            return null;
        }
        ContentResolver contentResolver = ctx.getContentResolver();
        Uri uri2 = externalDownloadsUri;
        // Pending rows are hidden from plain queries, so the query must use this include-pending
        // URI to see them.
        Uri uriIncludePending = MediaStore.setIncludePending(uri2);
        String string = jSONObject.getString("id");
        G1.i.d("getString(...)", string);
        // The id is checked before it goes into the display name used as a query argument.
        TransferProtocol.Companion.requireValidId(string);
        // Look up a still-pending download entry left behind for this job.
        Cursor cursorQuery = contentResolver.query(uriIncludePending, new String[]{"_id"}, "is_pending=1 AND _display_name=? AND relative_path=?", new String[]{"jalvonia-" + string + ".bin", "Download/Jalvonia/"}, null);
        // A null cursor is treated as a failure, not as "no row found".
        if (cursorQuery == null) {
            throw new IllegalStateException("Required value was null.");
        }
        try {
            Cursor cursor = cursorQuery;
            if (cursor.moveToFirst()) {
                // The id is appended to uri2, so the result is a plain downloads URI. If several
                // rows match, only the first one the provider returns is used, since no sort order
                // is given.
                pendingUri = ContentUris.withAppendedId(uri2, cursor.getLong(0));
            } else {
                pendingUri = null;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursorQuery, th);
            throw th;
        }
        cursorQuery.close();
        return pendingUri;
    }

    /**
     * Returns the row's is_pending value: 1 while pending, 0 once published. Returns null when the
     * row no longer exists.
     */
    public static Integer queryPendingState(Context ctx, Uri uri) throws IOException {
        Integer pendingState;
        Cursor cursorQuery = ctx.getContentResolver().query(uri, new String[]{"is_pending"}, null, null, null);
        if (cursorQuery == null) {
            throw new IllegalStateException("Required value was null.");
        }
        try {
            Cursor cursor = cursorQuery;
            if (cursor.moveToFirst()) {
                pendingState = Integer.valueOf(cursor.getInt(0));
            } else {
                pendingState = null;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursorQuery, th);
            throw th;
        }
        cursorQuery.close();
        return pendingState;
    }

    public static void discard(ContextWrapper ctx, JSONObject jSONObject) throws IOException, JSONException {
        G1.i.e("ctx", ctx);
        G1.i.e("job", jSONObject);
        Uri uriResolveOutputUri = resolveOutputUri(ctx, jSONObject);
        if (uriResolveOutputUri == null) {
            return;
        }
        Integer numQueryPendingState = queryPendingState(ctx, uriResolveOutputUri);
        // The delete only removes the row while it is still pending, so a row published after the
        // check survives. If the delete does not report exactly one row, the state is read again.
        if (numQueryPendingState != null && numQueryPendingState.intValue() == 1 && ctx.getContentResolver().delete(uriResolveOutputUri, "is_pending=1", null) != 1) {
            Integer stateAfterDelete = queryPendingState(ctx, uriResolveOutputUri);
            // The method throws only if the row is still pending; a row that is gone or published
            // counts as cleared.
            if (stateAfterDelete != null && stateAfterDelete.intValue() == 1) {
                throw new IllegalStateException("未能清理待发布文件，请重试取消");
            }
        }
    }

    /**
     * Returns true only when the row exists, is_pending is 0, and the file opens for reading. A
     * FileNotFoundException gives false. The descriptor is closed at once because the open is only
     * a probe.
     */
    public static boolean isPublished(Activity ctx, JSONObject jSONObject) throws IOException, JSONException {
        G1.i.e("ctx", ctx);
        Uri uriResolveOutputUri = resolveOutputUri(ctx, jSONObject);
        if (uriResolveOutputUri != null) {
            Integer numQueryPendingState = queryPendingState(ctx, uriResolveOutputUri);
            if (numQueryPendingState != null && numQueryPendingState.intValue() == 0) {
                try {
                    ParcelFileDescriptor parcelFileDescriptorOpenFileDescriptor = ctx.getContentResolver().openFileDescriptor(uriResolveOutputUri, "r");
                    if (parcelFileDescriptorOpenFileDescriptor == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    parcelFileDescriptorOpenFileDescriptor.close();
                    return true;
                } catch (FileNotFoundException unused) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }
}
