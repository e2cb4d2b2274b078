/*
 * Content provider that gives read-only access to files in the app's internal files directory,
 * together with static helpers that save bitmaps there and prune files older than
 * LICZBA_PRZECHOWYWANYCH_DNI days. zapiszObraz writes an image, and openFile then serves it by the
 * URI's last path segment. query reports the file's name and size, and getType guesses its MIME
 * type from the name. Inserts, updates and deletes do nothing.
 */
package mobile.prinovia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;

public class DostawcaPlikow extends ContentProvider
{
    public static Uri CONTENT_URI = Uri.parse("content://mobile.prinovia.files/");
    
    public static final int LICZBA_PRZECHOWYWANYCH_DNI = 7;
    
    private static final String[] OPENABLE_PROJECTION = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };
    
    protected String getFileName(Uri uri) {
        return uri.getLastPathSegment();
    }
    
    protected long getDataLength(Uri uri) {
        if( getContext() == null || uri == null || uri.getPath() == null )
            return 0;
        
        // The size is resolved from the whole URI path under the files directory; a missing file
        // gives 0.
        return new File(getContext().getFilesDir(), uri.getPath()).length();
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A null projection means the two openable columns; any unknown column gets null, so the
        // row always matches the projection width.
        if( projection == null )
            projection = OPENABLE_PROJECTION;
        
        MatrixCursor result = new MatrixCursor(projection);
        MatrixCursor.RowBuilder wiersz = result.newRow();
        
        for(String col : projection) {
            if( OpenableColumns.DISPLAY_NAME.equals(col) )
                wiersz.add(getFileName(uri));
            else if( OpenableColumns.SIZE.equals(col) )
                wiersz.add(getDataLength(uri));
            else
                wiersz.add(null);
        }
        
        return result;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        if( getContext() == null || uri.getLastPathSegment() == null )
            return null;
        
        try {
            // Canonical paths resolve ".." and links, so a name that leads outside the files
            // directory fails the prefix check; the trailing separator keeps a sibling such as
            // "files2" from matching "files".
            String root = getContext().getFilesDir().getCanonicalPath();
            File file = new File(root, uri.getLastPathSegment());
    
            if( !file.getCanonicalPath().startsWith(root + File.separator) ) {
               throw new IllegalArgumentException();
            }
            
            if( !file.exists() )
                throw new FileNotFoundException(uri.getPath());
        
            return (ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch( IOException e ) {
            return null;
        }
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    @Override
    public String getType(Uri uri) {
        // The type is guessed from the extension in the URI string, so a name ending in ".png"
        // gives "image/png" and an unknown extension gives null.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }
    
    public static void zapiszObraz(Context kontekst, Bitmap obraz, Bitmap.CompressFormat format,
            String plik) {
        // Pruning runs before each save, so the directory is cleaned only when an image is
        // written.
        usunStarePliki(kontekst);
        File obrazPlik = new File(kontekst.getFilesDir(), plik);
        FileOutputStream obrazPlikStream = null;
        
        try {
            obrazPlikStream = new FileOutputStream(obrazPlik);
            // Quality 90 applies to lossy formats and is ignored for PNG. Errors are only printed,
            // so the caller cannot tell whether the file was written.
            obraz.compress(format, 90, obrazPlikStream);
        } catch( Exception e ) {
            e.printStackTrace();
        } finally {
            try {
                if( obrazPlikStream != null )
                    obrazPlikStream.close();
            } catch( IOException wyjatek ) {
                wyjatek.printStackTrace();
            }
        }
    }
    
    /**
     * Usuwa pliki z lokalnego katalogu starsze niż LICZBA_PRZECHOWYWANYCH_DNI
     *
     * @param kontekst      Kontekst aplikacji
     */
    public static void usunStarePliki(Context kontekst) {
        File[] pliki = kontekst.getFilesDir().listFiles();
        
        if( pliki != null )
            for(File plik : pliki)
                if( !plik.isDirectory() && plik.lastModified() < new Date().getTime() - LICZBA_PRZECHOWYWANYCH_DNI * 24 * 3600 * 1000 )
                    plik.delete();
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return 0;
    }
}
