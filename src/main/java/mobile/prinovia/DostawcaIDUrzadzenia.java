/*
 * Content provider that answers any query with one row holding the device's ANDROID_ID in the
 * single column idUrzadzenia, whatever the URI, projection, selection or sort order. Inserts,
 * updates and deletes do nothing and report no change.
 */
package mobile.prinovia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

public class DostawcaIDUrzadzenia extends ContentProvider
{
    @Override
    public boolean onCreate() {
        return true;
    }
    public static final Uri CONTENT_URI = Uri.parse("content://mobile.prinovia.idUrzadzenia/");
    
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        return 0;
    }
    @Override
    public String getType(Uri uri) {
        return null;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor kursor = new MatrixCursor(new String[] {"idUrzadzenia"});
        // The value is null when the provider has no context.
        kursor.newRow().add(getContext() != null ? Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID) : null);
        return kursor;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
