/*
 * Stand-in for the system's document and folder pickers (the Storage Access Framework): a
 * DocumentsProvider over one real folder, so the content URIs that the start and the tests hand
 * to MainActivity.onActivityResult read and write real files. Document ids are paths relative to
 * the folder ("" is the folder itself). Robolectric's resolver queries a provider in the pre-O form,
 * which a DocumentsProvider refuses, so the authority is served by Front, which passes queries on in
 * the Bundle form the platform uses, and files and calls as they are.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Documents extends DocumentsProvider {

    public static final String AUTHORITY = "stubs.documents";
    static File root;
    static Documents docs;

    /** Serves dir through the provider; picked files and folders are URIs made by file() and tree(). */
    public static void install(File dir) {
        root = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        docs = new Documents();
        docs.attachInfo(RuntimeEnvironment.getApplication(), info);
        Robolectric.buildContentProvider(Front.class).create(info);
    }

    /** The provider the resolver reaches for the authority. */
    public static class Front extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return docs.query(uri, projection, (Bundle) null, null);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return docs.openFile(uri, mode); }
        @Override public Bundle call(String method, String arg, Bundle extras) { return docs.call(method, arg, extras); }
        @Override public String getType(Uri uri) { return docs.getType(uri); }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    }

    /** What the document picker hands back for a file under the folder. */
    public static Uri file(String relPath) { return DocumentsContract.buildDocumentUri(AUTHORITY, relPath); }

    /** What the folder picker hands back for a folder under the folder. */
    public static Uri tree(String relPath) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, relPath); }

    @Override public boolean onCreate() { return true; }

    static File at(String id) { return id.isEmpty() ? root : new File(root, id); }

    static void row(MatrixCursor c, String id) {
        File f = at(id);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    static MatrixCursor cursor(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
    }

    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        if (!at(id).exists()) throw new FileNotFoundException(id);
        MatrixCursor c = cursor(projection);
        row(c, id);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor c = cursor(projection);
        String[] names = at(parent).list();
        if (names != null) for (String n : names) row(c, parent.isEmpty() ? n : parent + "/" + n);
        return c;
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return parent.isEmpty() || id.startsWith(parent + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(at(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
        String id = parent.isEmpty() ? name : parent + "/" + name;
        try {
            if (Document.MIME_TYPE_DIR.equals(mime) ? !at(id).mkdirs() : !at(id).createNewFile())
                throw new FileNotFoundException("exists: " + id);
        } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
        return id;
    }
}
