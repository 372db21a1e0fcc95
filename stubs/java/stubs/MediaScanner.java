/*
 * Stands in for the device's media scanner behind MediaScannerConnection.scanFile: each path goes
 * to the media store as the "scan_file" call Android 10+ sends through MediaStore.scanFile (done
 * here at once rather than on a background thread), and the callback gets each path's store URI,
 * or null when no store answers. Paths are still recorded as by Robolectric's own shadow, which
 * this replaces through robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (paths == null) return;
        for (String path : paths) {
            Uri uri = null;
            try {
                Bundle b = context.getContentResolver().call(MediaStore.AUTHORITY_URI, "scan_file", path, null);
                if (b != null) uri = b.getParcelable(Intent.EXTRA_STREAM);
            } catch (RuntimeException noStore) { }
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
