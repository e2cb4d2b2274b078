/*
 * Keeps examination records in one SQLite table, badanie, and reads them back for the results
 * screen, for the calibration list and for syncing with a remote store. Each public method gets a
 * database from the shared helper, runs its queries or updates, and closes the database before
 * returning. Calibration, audiogram, noise, normalisation and triplet data are stored as the text
 * their objects produce through doLancuchaZnakow. A row is found by its local _id or, in
 * zapiszBadanie, by the remote idBadania. Removing a record only sets the usuniete flag and leaves
 * the row in the table.
 */
package mobile.prinovia.baza;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import prinovia.Narzedzia;
import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;

import java.sql.Timestamp;
import java.util.ArrayList;

import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.pro.R;
import mobile.prinovia.testTrypletowy.WspNormMobile;

/**
 * Obsługa lokalnej bazy SQLite z badaniami.
 */
public class BazaDanychLokalna {
    /**
     * Shared by all the methods; each one closes the database it opened from this helper before it
     * returns.
     */
    protected final DbHelper dbHelper;

    public BazaDanychLokalna(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Opakowujemy wywołania bazy danych w klasę DbHelper, żeby korzystać z automatycznego
     * uruchamiania callbacków onCreate/onUpgrade.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases, while a new
         * install runs only onCreate. So onCreate must already hold every column that the upgrade
         * steps add.
         */
        public static final int DATABASE_VERSION = 4;
        public static final String DATABASE_NAME = "prinovia.db";

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the full current schema in one step. Timestamps are kept as integer
            // milliseconds and the structured data as text.
            String query = "CREATE TABLE badanie ("
                    // identyfikatory
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "idBadania INTEGER DEFAULT NULL,"

                    // czasy (ms)
                    + "data INTEGER DEFAULT NULL,"
                    + "dataModyfikacji INTEGER DEFAULT NULL,"
                    + "dataZapisu INTEGER DEFAULT NULL,"

                    // dane
                    + "wspKalib TEXT DEFAULT NULL,"
                    + "audiometriaTonalna TEXT DEFAULT NULL,"
                    + "szumTla TEXT DEFAULT NULL,"
                    + "wspNorm TEXT DEFAULT NULL,"
                    + "testTrypletowy TEXT DEFAULT NULL,"

                    // szczegóły badania
                    + "notatka TEXT DEFAULT NULL,"
                    + "notatka2 TEXT DEFAULT NULL,"
                    + "wiek TEXT DEFAULT NULL,"

                    // flagi
                    + "usuniete INTEGER NOT NULL DEFAULT '0'"
                    + ")";
            db.execSQL(query);
        }

        /**
         * The steps are not exclusive, so a database several versions behind gets every missing
         * column. For example, version 1 runs all three blocks, and version 3 runs only the last.
         * Columns added here have no DEFAULT, so rows that already exist read them as NULL.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // dodanie kolumn brakujących w starszych wersjach bazy
            if (oldVersion < 2)
                db.execSQL("ALTER TABLE badanie ADD COLUMN notatka2 TEXT");

            if (oldVersion < 3)
                db.execSQL("ALTER TABLE badanie ADD COLUMN wiek TEXT");

            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE badanie ADD COLUMN testTrypletowy TEXT");
                db.execSQL("ALTER TABLE badanie ADD COLUMN wspNorm TEXT");
                db.execSQL("ALTER TABLE badanie ADD COLUMN szumTla TEXT");
            }
        }
    }


    //// Zapytania

    /**
     * Zapisuje nowe badanie w bazie danych lub aktualizuje istniejące.
     *
     * @return _id zapisanego badania lub -1, gdy zapis się nie udał
     */
    public int zapiszBadanie(Integer id, Integer idBadania,
            Timestamp data, Timestamp dataModyfikacji, Timestamp dataZapisu,
            WspKalibMobile wspKalib, AudiometriaTonalna.Dane daneAudiogramu,
            RejestratorSzumu.SzumTla daneSzumuTla, WspNormMobile wspNorm, TestTrypletowy.Dane daneTrypletowe,
            String notatka, String notatka2, String wiek, boolean usuniete) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Null means no local row is known yet, so the save may become an insert.
        Integer ret = id; // wartość zwracana

        // badanie bez lokalnego _id, ale z idBadania, może już być zapisane w bazie
        if (id == null && idBadania != null) {
            // A record with only a remote id that is already stored is updated in place instead of
            // inserted again. If several rows share that idBadania, only the first one found is
            // used.
            Cursor cur = db.query("badanie", new String[]{"_id"}, "idBadania = ?",
                    new String[]{idBadania.toString()}, null, null, null);
            if (cur.moveToFirst()) {
                ret = cur.getInt(cur.getColumnIndex("_id"));
            }
            cur.close();
        }

        // przygotuj i zapisz dane
        ContentValues values = new ContentValues();
        values.put("idBadania", idBadania);
        // All three timestamps must be non-null, because getTime is called on them without a
        // check.
        values.put("data", data.getTime());
        values.put("dataModyfikacji", dataModyfikacji.getTime());
        values.put("dataZapisu", dataZapisu.getTime());
        // A null object is stored as SQL NULL. On an update this overwrites any value stored
        // earlier.
        values.put("wspKalib", wspKalib != null ? wspKalib.doLancuchaZnakow() : null);
        values.put("audiometriaTonalna", daneAudiogramu != null ? daneAudiogramu.doLancuchaZnakow() : null);
        values.put("szumTla", daneSzumuTla != null ? daneSzumuTla.doLancuchaZnakow() : null);
        values.put("wspNorm", wspNorm != null ? wspNorm.doLancuchaZnakow() : null);
        values.put("testTrypletowy", daneTrypletowe != null ? daneTrypletowe.doLancuchaZnakow() : null);
        values.put("notatka", notatka);
        values.put("notatka2", notatka2);
        values.put("wiek", wiek);
        // ContentValues stores the boolean as 1 or 0, which matches the usuniete = 0 filters in
        // the read queries.
        values.put("usuniete", usuniete);
        if (ret == null) {
            // dodaj nowy obiekt
            long newRowId;
            // insert returns the new rowid, or -1 on failure.
            newRowId = db.insert(
                    "badanie",
                    null,
                    values);
            // A failed insert becomes null here and -1 at the return. The update branch does not
            // check how many rows changed, so an _id that matches no row is still returned.
            ret = newRowId != -1 ? (int) newRowId : null;
        }
        else {
            // zapisz dotychczasowy obiekt
            db.update(
                    "badanie",
                    values,
                    "_id = ?",
                    new String[]{ret.toString()});
        }

        db.close();

        return ret != null ? ret : -1;
    }

    /**
     * Oznacza badanie jako usunięte.
     */
    public void usunBadanie(Integer id, Timestamp dataModyfikacji, Timestamp dataZapisu) {
        // id must be non-null. The row stays in the table; only the flag and timestamps change.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("usuniete", true);
        // Updating the timestamps lets a later wczytajBadania call with a since-time return the
        // deleted row, so the deletion is seen.
        values.put("dataModyfikacji", dataModyfikacji.getTime());
        values.put("dataZapisu", dataZapisu.getTime());
        db.update(
                "badanie",
                values,
                "_id = ?",
                new String[]{id.toString()});

        db.close();
    }


    /**
     * Wczytaj badania zapisane w bazie danych.
     *
     * @param wyniki      obiekt WynikiBadan, do którego zostaną wczytane dane
     * @param dataOdCzasu NULL wczytuje wszystkie nieusunięte badania, w przeciwnym razie
     *                    wczytywane są badania z datą późniejszą od podanej
     */
    public boolean wczytajBadania(PrzegladanieWynikowFragment.WynikiBadan wyniki,
            Timestamp dataOdCzasu) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {"_id", "idBadania",
                "data", "dataModyfikacji", "dataZapisu",
                "wspKalib", "audiometriaTonalna",
                "szumTla", "wspNorm", "testTrypletowy",
                "notatka", "notatka2",
                "wiek",
                "usuniete"};
        // With no time given, the literal text NULL is bound as a marker that the first clause of
        // the selection tests for.
        String czasOdStr = dataOdCzasu != null ? Long.valueOf(dataOdCzasu.getTime()).toString() : "NULL";
        // Bound arguments are text. When a time is given, SQLite turns the numeric string into an
        // integer to compare with the integer columns. A row then matches if any of its three
        // timestamps is later, deleted or not. For example, with 1000 a row with dataZapisu 1500
        // and usuniete 1 matches. The text NULL is never less than an integer, so with no time
        // only the non-deleted rows match.
        Cursor cur = db.query(
                "badanie",
                projection,
                "(? ='NULL' AND usuniete = 0) OR ? < dataZapisu OR ? < dataModyfikacji OR ? < data",
                new String[]{czasOdStr, czasOdStr, czasOdStr, czasOdStr},
                null,
                null,
                "data desc");

        // wczytaj wyniki do obiektu dostępu do danych badań
        wyniki.wyczysc();
        // Called with the full row count before any rows are appended, although the loop below may
        // stop earlier.
        wyniki.przygotuj(cur.getCount());
        int idCol = cur.getColumnIndex("_id");
        int idBadaniaCol = cur.getColumnIndex("idBadania");
        int dataCol = cur.getColumnIndex("data");
        int dataModyfikacjiCol = cur.getColumnIndex("dataModyfikacji");
        int wspKalibCol = cur.getColumnIndex("wspKalib");
        int daneAudiogramuCol = cur.getColumnIndex("audiometriaTonalna");
        int szumTlaCol = cur.getColumnIndex("szumTla");
        int wspNormCol = cur.getColumnIndex("wspNorm");
        int daneTestTrypletowyCol = cur.getColumnIndex("testTrypletowy");
        int notatkaCol = cur.getColumnIndex("notatka");
        int notatka2Col = cur.getColumnIndex("notatka2");
        int wiekCol = cur.getColumnIndex("wiek");
        int usunieteCol = cur.getColumnIndex("usuniete");
        // The lists in wyniki are filled in parallel, one entry per row, in order from the newest
        // data.
        if (cur.moveToFirst()) {
            // wczytywanych jest najwyżej iEnd badań
            int i = 0, iEnd = 10000;
            do {
                wyniki.id.add(cur.getInt(idCol));
                // getInt would read NULL as 0, so isNull keeps a missing remote id distinct from
                // 0.
                wyniki.idBadania.add(!cur.isNull(idBadaniaCol) ? cur.getInt(idBadaniaCol) : null);
                wyniki.data.add(cur.getLong(dataCol));
                wyniki.dataModyfikacji.add(cur.getLong(dataModyfikacjiCol));
                wyniki.wspKalib.add(cur.getString(wspKalibCol));
                wyniki.daneAudiogramu.add(cur.getString(daneAudiogramuCol));
                wyniki.szumTla.add(cur.getString(szumTlaCol));
                wyniki.wspNorm.add(cur.getString(wspNormCol));
                wyniki.daneTestTrypletowy.add(cur.getString(daneTestTrypletowyCol));
                wyniki.notatka.add(cur.getString(notatkaCol));
                wyniki.notatka2.add(cur.getString(notatka2Col));
                wyniki.wiek.add(cur.getString(wiekCol));
                wyniki.usuniete.add(cur.getInt(usunieteCol));
                // moveToNext runs first, so the final row is still added before the loop ends.
                if (!cur.moveToNext() || ++i >= iEnd) {
                    break;
                }
            } while (true);
        }
        cur.close();

        db.close();

        // Runs only after every row is loaded. The method returns true in every case.
        wyniki.formatujDate();
        return true;
    }


    /**
     * Wczytaj listę współczynników kalibracyjnych z lokalnej bazy danych.
     *
     * @param wspKalibs          lista, do której zostaną wczytane współczynniki kalibracyjne
     * @param daty               lista, do której zostaną wczytane daty badań z danym współczynnikiem
     * @param rodzajSluchawekReq Rodzaj słuchawek, dla którego mają być pobrane dane kalibracyjne z bazy danych
     */
    public boolean wczytajListeWspKalib(Context context, ArrayList<String> wspKalibs, ArrayList<String> daty, int rodzajSluchawekReq) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Groups non-deleted rows by identical calibration text, giving one row per distinct
        // calibration. Each row carries the data values of its examinations joined with commas.
        Cursor cur = db.query(
                "badanie",
                new String[]{"wspKalib", "GROUP_CONCAT(data,',') as datyBadan"},
                "usuniete = 0",
                null,
                "wspKalib",
                null,
                "data desc");

        // Both lists are cleared and then filled together, so daty at index i belongs to wspKalibs
        // at index i.
        wspKalibs.clear();
        daty.clear();

        String separator = context.getString(R.string.separatorListyDat);
        String separatorAlternatywny = context.getString(R.string.separatorAlternatywnyListyDat);

        if (cur.moveToFirst()) {
            do {
                String wspKalibStr = cur.getString(cur.getColumnIndex("wspKalib"));
                WspKalibMobile wspKalib = new WspKalibMobile(wspKalibStr);
                // tylko kalibracje dla tego samego rodzaju słuchawek
                if(WspKalibMobile.podajRodzajSluchawek(rodzajSluchawekReq)
                        == WspKalibMobile.podajRodzajSluchawek(wspKalib.rodzajWsp)
                        && WspKalibMobile.podajRodzajKalibracji(wspKalib.rodzajWsp)
                        != WspKalibMobile.RodzajKalib.BRAK) {
                    wspKalibs.add(wspKalibStr);
                    // Turns the comma-joined millisecond values into local date text, using the
                    // two separators taken from resources.
                    daty.add(Narzedzia.konwertujDatyNaFormatLokalny(cur.getString(cur.getColumnIndex("datyBadan")), separator, separatorAlternatywny));
                }
            }
            while (cur.moveToNext());
        }
        cur.close();

        db.close();

        return true;
    }


    /**
     * Zapisz notatki wybranego badania.
     */
    public void zapiszNotatke(Integer id, Timestamp dataModyfikacji, Timestamp dataZapisu,
            // zmienne na wewnętrzne dane jednego badania
            String notatka, String notatka2) {
        // Both notes are overwritten, so passing null clears a note. id must be non-null.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("notatka", notatka);
        values.put("notatka2", notatka2);
        values.put("dataModyfikacji", dataModyfikacji.getTime());
        values.put("dataZapisu", dataZapisu.getTime());
        db.update(
                "badanie",
                values,
                "_id = ?",
                new String[]{id.toString()});

        db.close();
    }


    /**
     * Zapisz wiek na początku listy wieków badania (rozdzielonej znakiem ';').
     */
    public void zapiszWiek(Integer id, Timestamp dataModyfikacji, Timestamp dataZapisu,
            Integer nowyWiek) {
        // The wiek column holds ages joined by ';', with the most recently saved age first.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // wczytaj z bd listę wcześniej dodanych wieków
        String wiekPierwotny = null;
        String[] projection = {"wiek"};
        String[] selectionArgs = {id.toString()};
        Cursor cur = db.query(
                "badanie",
                projection,
                "_id = ?",
                selectionArgs,
                null,
                null,
                null);

        // If no row has this id, the value stays null and the later update changes nothing.
        if (cur.moveToFirst()) {
            wiekPierwotny = cur.getString(cur.getColumnIndex("wiek"));
        }
        cur.close();

        // przygotuj i zapisz dane
        ContentValues values = new ContentValues();
        // First age for the record: the list is just this value.
        if (wiekPierwotny == null) {
            values.put("wiek", nowyWiek.toString());
        } else {
            // For example, with 40;35 stored, saving 50 gives 50;40;35.
            if (!wiekPierwotny.contains(nowyWiek.toString())) {
                // dodaj wiek na początku listy
                values.put("wiek", nowyWiek.toString() + ";" + wiekPierwotny);
            } else {
                // The check is on text, so when the stored list starts with the new age's text,
                // the list is kept as it is.
                if (wiekPierwotny.indexOf(nowyWiek.toString()) == 0) {
                    // wiek jest już na pierwszym miejscu na liście
                    values.put("wiek", wiekPierwotny);
                } else {
                    // przenieś wiek na pierwsze miejsce na liście
                    values.put("wiek", nowyWiek.toString() + ";" + wiekPierwotny.replace(";" + nowyWiek.toString(), ""));
                }
            }
        }
        // The timestamps change even when the list itself stays the same.
        values.put("dataModyfikacji", dataModyfikacji.getTime());
        values.put("dataZapisu", dataZapisu.getTime());
        db.update(
                "badanie",
                values,
                "_id = ?",
                selectionArgs);

        db.close();
    }

    /**
     * Zapisz idBadania dla badania o podanym id, opcjonalnie razem ze współczynnikami kalibracyjnymi.
     *
     * @param id            id badania w lokalnej bazie danych
     * @param idBadania     id badania w zdalnej bazie danych
     * @param wspKalib      współczynniki kalibracyjne do zapisania lub null
     */
    public boolean zapiszIdBadania(int id, int idBadania, WspKalibMobile wspKalib) {
        // Links a local row to its remote id after a sync. The timestamps are left as they are.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("idBadania", idBadania);
        // A null argument leaves the stored calibration untouched, unlike zapiszBadanie, which
        // writes NULL in that case.
        if (wspKalib!=null) {
            values.put("wspKalib",wspKalib.doLancuchaZnakow());
        }

        db.update(
                "badanie",
                values,
                "_id = ?",
                new String[]{String.valueOf(id)});

        db.close();
        // Returns true whether or not a row matched.
        return true;
    }

}
