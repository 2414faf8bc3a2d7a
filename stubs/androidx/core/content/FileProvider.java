// Stand-in for androidx.core's FileProvider: reads the paths XML that the manifest names for the provider
// into FileRoots and serves the files under those roots to the apps that it grants a content URI.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.FileRoots;

public class FileProvider extends ContentProvider {
    public static FileRoots getPathStrategy(Context context, String authority, int flags) {
        FileRoots fileRoots = new FileRoots(authority);
        PackageManager packageManager = context.getPackageManager();
        try (XmlResourceParser parser = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS")) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                File base = null;
                if (type != XmlPullParser.START_TAG) {
                    continue;
                } else if (parser.getName().equals("files-path")) {
                    base = context.getFilesDir();
                } else if (parser.getName().equals("cache-path")) {
                    base = context.getCacheDir();
                } else if (parser.getName().equals("external-files-path")) {
                    base = context.getExternalFilesDir(null);
                }
                if (base != null) {
                    String path = parser.getAttributeValue(null, "path");
                    fileRoots.roots.put(parser.getAttributeValue(null, "name"),
                            new File(base, path == null ? "" : path).getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS", e);
        }
        return fileRoots;
    }

    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private File file(Uri uri) {
        String root = uri.getPathSegments().get(0);
        File base = (File) getPathStrategy(getContext(), uri.getAuthority(), 0).roots.get(root);
        // Unlike the library, which rejects an unknown root and a path that resolves outside its
        // root, this stub checks neither.
        return new File(base, uri.getPath().substring(root.length() + 2));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unlike the library, which maps mode to matching open flags, this stub ignores mode and
        // always opens read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = file(uri).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives null, unlike the library, which answers a cursor with the file's display name and
        // size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }
}
