/*
 * Stands in for the device's metadata retriever's embedded-picture lookup, which Robolectric's own
 * retriever shadow lacks: getEmbeddedPicture returns the cover embedded in the song that the data
 * source names (a store or file URI, set with a context as the app does), as the media store read
 * it through TagCore. All else
 * stays with Robolectric's shadow, which Device fills with each song's tags. A content URI of any
 * other provider (a file handed to the app) gets its title, artist, album, album artist, duration
 * and cover from the bytes that provider serves, read as the store reads its files. Registered in
 * robolectric.properties.
 */
package stubs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class Retriever extends ShadowMediaMetadataRetriever {

    /** The song the data source names, read once when it is set. */
    private MediaStoreProvider.Row row;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        row = Device.store == null ? null : Device.store.find(uri.toString());
        if (row != null) Device.tags(DataSource.toDataSource(context, uri), row);
        super.setDataSource(context, uri);
    }

    @Implementation
    protected byte[] getEmbeddedPicture(int pictureType) { return row == null ? null : row.cover; }
}
