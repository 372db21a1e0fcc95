/*
 * Stands in for the device's metadata retriever's embedded-picture lookup, which Robolectric's own
 * retriever shadow lacks: getEmbeddedPicture returns the cover embedded in the song that the data
 * source names (store URI, file URI or path), as the media store read it through TagCore. All else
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
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMetadataRetriever.class)
public class Retriever extends ShadowMediaMetadataRetriever {

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        MediaStoreProvider.Row r = Device.store == null ? null : Device.store.find(uri.toString());
        if (r != null) Device.tags(DataSource.toDataSource(context, uri), r);
        super.setDataSource(context, uri);
    }

    @Implementation
    protected byte[] getEmbeddedPicture(int pictureType) {
        DataSource ds = ReflectionHelpers.getField(this, "dataSource");
        MediaStoreProvider store = Device.store;
        MediaStoreProvider.Row r = store == null || ds == null ? null
                : store.find(ReflectionHelpers.<String>getField(ds, "dataSource"));
        return r == null ? null : r.cover;
    }
}
