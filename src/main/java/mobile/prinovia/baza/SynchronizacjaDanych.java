/*
 * Runs a two-way sync of hearing-test results between the local database and the server on one
 * background thread, then finishes on the main thread by refreshing the results list. A full sync
 * reads both result sets and pushes local records the server lacks or holds in an older version.
 * It then pulls server records that are missing locally or newer there, updates the
 * account-verified flag and stores the sync time. A partial import pulls only the records of the
 * device identified through a content provider, then runs a full sync if anything arrived and sync
 * is enabled. The count of imported tests, written on the background thread and read on the main
 * thread, links the two halves.
 */
package mobile.prinovia.baza;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.DostawcaIDUrzadzenia;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.testTrypletowy.WspNormMobile;
import mobile.prinovia.ustawienia.Ustawienia;

/**
 * Synchronizuje bazę lokalną i bazę na serwerze
 */
public class SynchronizacjaDanych {
    /**
     * A single thread means repeated calls to uruchom are queued and run one after another, so two
     * syncs never touch the databases at once.
     */
    final private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so przyZakonczeniu can safely touch UI objects.
     */
    final private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written by wykonajWTle in the background and read by przyZakonczeniu afterwards; the post to
     * the handler happens after the write, so the main thread sees the new value.
     */
    protected int liczbaZaimportowanychBadan = 0;

    public static final String DATA_SYNCHRONIZACJI = "dataSynchronizacji";

    /**
     * Returned by importujZKontaUrzadzenia instead of a count; being negative, it never triggers
     * the list refresh in przyZakonczeniu.
     */
    public static final int BLAD_BRAK_WERSJI_PODSTAWOWEJ = -1;

    /**
     * uruchamia synchronizację w oddzielnym wątku
     */
    public void uruchom(final Context context, final boolean pelnaSynchronizacja) {
        // The sync work and the main-thread post run in this order inside one task, so
        // przyZakonczeniu runs only after wykonajWTle has returned.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // uruchom synchronizację w wątku asynchronicznym
                wykonajWTle(context, pelnaSynchronizacja);

                // zakończ synchronizację w wątku interfejsu graficznego
                handler.post(new Runnable() {
                    @Override
                    public void run() {                        
                        przyZakonczeniu();
                    }
                });
            }
        });
    }

    /**
     * wykonuje synchronizację (wywoływane w wątku asynchronicznym)
     */
    protected void wykonajWTle(Context context, boolean pelnaSynchronizacja) {
        // If an exception is thrown, the assignment is skipped and the field keeps the count from
        // the previous run.
        try {
            if(pelnaSynchronizacja)
                liczbaZaimportowanychBadan = synchronizuj(context);
            else
                liczbaZaimportowanychBadan = importujZKontaUrzadzenia(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * kończy synchronizację i odświeża listę badań (wywoływane w wątku interfejsu graficznego)
     */
    protected void przyZakonczeniu() {
        // Only a positive count refreshes the list, so zero and the error code -1 leave it
        // untouched.
        if(liczbaZaimportowanychBadan > 0) {
            BadanieSluchu.uaktualnijListePrzegladanychBadan = true;
            if(BadanieSluchu.badanieSluchu != null && BadanieSluchu.badanieSluchu.get() != null)
                BadanieSluchu.badanieSluchu.get().uaktualnijListePrzegladanychBadan();
        }
    }

    /**
     * wysyła zaktualizowane, nowsze dane do bazy danych na serwerze
     */
    protected void uaktualnijBazeDanychSerwer(BazaDanychSerwer bazaSerwer, PrzegladanieWynikowFragment.WynikiBadan wynikiSerwer,
                                              BazaDanychLokalna bazaLokalna, PrzegladanieWynikowFragment.WynikiBadan wynikiLokalne,
                                              Timestamp aktualnyCzas) throws IOException {
        // sprawdzaj wyniki badań od końca
        for (int i = wynikiLokalne.idBadania.size() - 1; i >= 0; --i) {
            // sprawdź, czy zmodyfikowano lokalnie (znaleziono wyniki lokalne, które nie istnieją w bazie serwerowej lub są nowsze)
            int index = wynikiSerwer.idBadania.indexOf(wynikiLokalne.idBadania.get(i));
            // Matching is by test id, and a record is sent when the server lacks it or has a
            // strictly older modification time; for example, a local time of 2000 against a server
            // time of 1500 is uploaded, while equal times are skipped.
            if (index == -1 || (wynikiSerwer.dataModyfikacji.get(index) < wynikiLokalne.dataModyfikacji.get(i))) {
                // przetwórz i zapisz wyniki badania
                WspKalibMobile wspKalib = new WspKalibMobile(wynikiLokalne.wspKalib.get(i));
                int id = bazaSerwer.zapiszBadanie(wynikiLokalne.idBadania.get(i), new Timestamp(wynikiLokalne.data.get(i)),
                        new Timestamp(wynikiLokalne.dataModyfikacji.get(i)), aktualnyCzas,
                        wspKalib, AudiometriaTonalna.Dane.Parsuj(wynikiLokalne.daneAudiogramu.get(i)), WspNormMobile.Parsuj(wynikiLokalne.wspNorm.get(i)),
                        TestTrypletowy.Dane.Parsuj(wynikiLokalne.daneTestTrypletowy.get(i)),
                        wynikiLokalne.notatka.get(i), wynikiLokalne.notatka2.get(i), wynikiLokalne.wiek.get(i),
                        wynikiLokalne.usuniete.get(i) != 0);
                // Only a positive server id is treated as a successful save; the background noise
                // is then attached to that id and the local row learns its server id.
                if (id > 0) {
                    // zapisz szum tła
                    bazaSerwer.zapiszSzumTla(null, id, RejestratorSzumu.SzumTla.Parsuj(wynikiLokalne.szumTla.get(i)));

                    // zapisz id badania z serwera w lokalnej bazie danych
                    bazaLokalna.zapiszIdBadania(wynikiLokalne.id.get(i), id, wspKalib);
                }
            }
        }
    }

    /**
     * uaktualnia lokalną bazę danych na podstawie bazy danych na serwerze
     */
    protected int uaktualnijBazeDanychLokalna(PrzegladanieWynikowFragment.WynikiBadan wynikiSerwer, BazaDanychLokalna bazaLokalna,
                                  PrzegladanieWynikowFragment.WynikiBadan wynikiLokalne, Timestamp czas) {
        // zapisz zaktualizowane wyniki do bazy lokalnej
        int liczbaZaktualizowanych = 0;
        // Walks the server records from the end; each is looked up in the local list by test id.
        for (int i = wynikiSerwer.id.size() - 1; i >= 0; --i) {
            int index = wynikiLokalne.idBadania.indexOf(wynikiSerwer.idBadania.get(i));
            // Records just uploaded are still in their old form in wynikiSerwer, but their local
            // time is newer, so this strict comparison does not overwrite them.
            if (index == -1 || (wynikiLokalne.dataModyfikacji.get(index) < wynikiSerwer.dataModyfikacji.get(i))) {
                // Passing the existing local row id updates that row, while null makes it a new
                // insert.
                bazaLokalna.zapiszBadanie(index == -1 ? null : wynikiLokalne.id.get(index), wynikiSerwer.idBadania.get(i), new Timestamp(wynikiSerwer.data.get(i)),
                        new Timestamp(wynikiSerwer.dataModyfikacji.get(i)), czas,
                        WspKalibMobile.Parsuj(wynikiSerwer.wspKalib.get(i)), AudiometriaTonalna.Dane.Parsuj(wynikiSerwer.daneAudiogramu.get(i)),
                        RejestratorSzumu.SzumTla.Parsuj(wynikiSerwer.szumTla.get(i)), WspNormMobile.Parsuj(wynikiSerwer.wspNorm.get(i)),
                        TestTrypletowy.Dane.Parsuj(wynikiSerwer.daneTestTrypletowy.get(i)),
                        wynikiSerwer.notatka.get(i), wynikiSerwer.notatka2.get(i), wynikiSerwer.wiek.get(i),
                        wynikiSerwer.usuniete.get(i) != 0);
                ++liczbaZaktualizowanych;
            }
        }
        return liczbaZaktualizowanych;
    }

    /**
     * synchronizuje dane w bazie lokalnej i bazie na serwerze
     */
    public int synchronizuj(Context context) throws IOException {
        SharedPreferences preferencje = PreferenceManager.getDefaultSharedPreferences(context);

        // This single timestamp marks every record written in this run and is also saved as the
        // last sync time.
        Timestamp aktualnyCzas = Repozytorium.podajAktualnyCzas();
        Timestamp czasSynchronizacji = new Timestamp(0);

        // połącz do bazy danych
        BazaDanychLokalna bazaLokalna = new BazaDanychLokalna(context);
        BazaDanychSerwer bazaSerwer = new BazaDanychSerwer(context);

        // pobierz wyniki badań z serwera i z bazy lokalnej
        PrzegladanieWynikowFragment.WynikiBadan wynikiSerwer = new PrzegladanieWynikowFragment.WynikiBadan();
        PrzegladanieWynikowFragment.WynikiBadan wynikiLokalne = new PrzegladanieWynikowFragment.WynikiBadan();
        // Both lists are read before any writes, so the upload and download steps compare against
        // the same snapshot.
        bazaSerwer.wczytajBadania(wynikiSerwer, czasSynchronizacji);
        bazaLokalna.wczytajBadania(wynikiLokalne, czasSynchronizacji);

        // wyślij zaktualizowane, nowsze dane do bazy na serwerze
        uaktualnijBazeDanychSerwer(bazaSerwer, wynikiSerwer, bazaLokalna,
                wynikiLokalne, aktualnyCzas);

        // uaktualnij bazę lokalną
        int liczbaZaktualizowanych = uaktualnijBazeDanychLokalna(wynikiSerwer, bazaLokalna, wynikiLokalne, aktualnyCzas);

        // Only the flag is set here; the on-screen refresh happens later in przyZakonczeniu,
        // driven by the returned count.
        if(liczbaZaktualizowanych > 0) {
            // wymuś odświeżenie listy przeglądanych badań
            BadanieSluchu.uaktualnijListePrzegladanychBadan = true;
        }

        // w przypadku zmiany statusu weryfikacji konta - zaktualizuj ustawienia
        if(!preferencje.getBoolean(Ustawienia.KONTO_ZWERYFIKOWANE, false) && bazaSerwer.sprawdzCzyKontoZweryfikowane())
            preferencje.edit().putBoolean(Ustawienia.KONTO_ZWERYFIKOWANE, true).apply();

        // zapisz stempel czasowy synchronizacji
        preferencje.edit().putLong(DATA_SYNCHRONIZACJI, aktualnyCzas.getTime()).apply();

        return liczbaZaktualizowanych;
    }

    /**
     * podaje id urządzenia wersji podstawowej
     */
    public String podajIdUrzadzeniaWersjiPodstawowej(Context context) {
        // The device id is the first column of the first row; an empty result or a null cursor
        // gives null.
        Cursor cursor = context.getContentResolver().query(DostawcaIDUrzadzenia.CONTENT_URI, null, null, null, null);
        String idUrzadzenia = null;
        if(cursor != null) {
            if (cursor.moveToFirst())
                idUrzadzenia = cursor.getString(0);

            cursor.close();
        }

        return idUrzadzenia;
    }

    /**
     * importuje dane z konta urządzenia
     */
    public int importujZKontaUrzadzenia(Context context) throws IOException {
        Timestamp aktualnyCzas = Repozytorium.podajAktualnyCzas();

        // połącz do bazy danych
        BazaDanychLokalna bazaLokalna = new BazaDanychLokalna(context);
        BazaDanychSerwer bazaSerwer = new BazaDanychSerwer(context);

        // pobierz wyniki badań z serwera i z bazy lokalnej
        PrzegladanieWynikowFragment.WynikiBadan wynikiSerwer = new PrzegladanieWynikowFragment.WynikiBadan();
        PrzegladanieWynikowFragment.WynikiBadan wynikiLokalne = new PrzegladanieWynikowFragment.WynikiBadan();
        String idUrzadzenia = podajIdUrzadzeniaWersjiPodstawowej(context);
        // Stops before any server access when the device id cannot be found.
        if(idUrzadzenia == null)
            return BLAD_BRAK_WERSJI_PODSTAWOWEJ;

        // The server read is narrowed to this device id, while the local read takes all records so
        // matches can be found by test id.
        bazaSerwer.wczytajBadania(wynikiSerwer, null, idUrzadzenia, null);
        bazaLokalna.wczytajBadania(wynikiLokalne, null);

        int liczbaZaktualizowanych = uaktualnijBazeDanychLokalna(wynikiSerwer, bazaLokalna,
                wynikiLokalne, aktualnyCzas);

        if(liczbaZaktualizowanych > 0) {
            // The nested full sync may change more records, but its count is not added; only the
            // imported count is returned.
            if(Ustawienia.czySynchronizacja(context))
                synchronizuj(context);

            // wymuś odświeżenie listy przeglądanych badań
            BadanieSluchu.uaktualnijListePrzegladanychBadan = true;
        }

        return liczbaZaktualizowanych;
    }
}
