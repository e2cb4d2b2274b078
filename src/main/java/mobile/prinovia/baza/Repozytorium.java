/*
 * Chooses where hearing-test data lives. When BadanieSluchu.APLIKACJA_PRO is set, writes and reads
 * go to the local database, and with synchronization enabled in settings each write then pushes
 * changes to the server. Otherwise each operation goes straight to the server through
 * BazaDanychSerwer. Writes take one timestamp from podajAktualnyCzas and use it for every date
 * field of that call.
 */
package mobile.prinovia.baza;

import android.content.Context;

import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.testTrypletowy.WspNormMobile;

public class Repozytorium {
    public static int zapiszBadanie(final Context context,
                                    final WspKalibMobile kalibracja, final AudiometriaTonalna.Dane audio,
                                    final RejestratorSzumu.SzumTla szumTla, final WspNormMobile normy,
                                    final TestTrypletowy.Dane trypletowy) throws IOException {
        Timestamp data = podajAktualnyCzas();
        int idBadania;
        if (mobile.prinovia.BadanieSluchu.APLIKACJA_PRO) {
            BazaDanychLokalna baza = new BazaDanychLokalna(context);
            idBadania = baza.zapiszBadanie(null, null, data, data, data, kalibracja, audio,
              szumTla, normy, trypletowy, null, null, null, false);
            // The upload runs on a separate background thread, so the caller returns without
            // waiting for the network.
            if (mobile.prinovia.ustawienia.Ustawienia.czySynchronizacja(context)) {
                // Final locals so the anonymous Runnable can capture them.
                final int idLokalne = idBadania;
                final Timestamp zapisywanaData = data;
                ExecutorService wykonawca = Executors.newSingleThreadExecutor();
                wykonawca.execute(new Runnable() {
                    @Override
                    public void run() {
                        int idBadania;
                        try {
                            BazaDanychSerwer baza = new BazaDanychSerwer(context);
                            idBadania = baza.zapiszBadanie(
                              null, zapisywanaData, zapisywanaData,
                              zapisywanaData, kalibracja, audio,
                              normy, trypletowy, null,
                              null, null, false);
                            // Only a positive server id leads to sending the noise data and
                            // recording the server id against the local row.
                            if (idBadania > 0) {
                                new BazaDanychSerwer(context).zapiszSzumTla(
                                        null, idBadania, szumTla);
                                new BazaDanychLokalna(context).zapiszIdBadania(
                                  idLokalne, idBadania, kalibracja);
                            }
                        }
                        catch (IOException err) {
                            //użytkownikowi nie przeszkadzamy
                        }
                    }
                });
                // shutdown lets the queued upload finish and then ends the thread; it does not
                // wait for it.
                wykonawca.shutdown();
            }
            // In this mode the caller always receives -1, not the local id.
            idBadania = -1;
        }
        else {
            // The server id is returned directly, 0 when no reply came; with id 0 and a null local
            // id, zapiszSzumTla sends nothing.
            idBadania = new BazaDanychSerwer(context).zapiszBadanie(null, data,data,data,
              kalibracja, audio, normy, trypletowy, null, null, null, false);
            new BazaDanychSerwer(context).zapiszSzumTla(null, idBadania, szumTla);
        }
        return idBadania;
    }

    public static void usunBadanie(Context context, ArrayList<Integer> idBadania) throws IOException {
        // One timestamp covers every id in the list.
        Timestamp data = podajAktualnyCzas();
        if (mobile.prinovia.BadanieSluchu.APLIKACJA_PRO) {
            BazaDanychLokalna baza = new BazaDanychLokalna(context);
            for (int i = 0; i < idBadania.size(); i++)
                baza.usunBadanie(idBadania.get(i), data, data);
            // Synchronization runs once after all local deletions, not once per id.
            if (mobile.prinovia.ustawienia.Ustawienia.czySynchronizacja(context))
                new SynchronizacjaDanych().uruchom(context, true);
        }
        else {
            BazaDanychSerwer baza = new BazaDanychSerwer(context);
            // An IOException ends the loop; ids before it stay deleted on the server.
            for (int i = 0; i < idBadania.size(); i++)
                baza.usunBadanie(idBadania.get(i), data, data);
        }
    }

    public static boolean wczytajBadania(Context context, PrzegladanieWynikowFragment.WynikiBadan dane)
            throws IOException {
        // Both sources are queried with a null date.
        return mobile.prinovia.BadanieSluchu.APLIKACJA_PRO
                ? new BazaDanychLokalna(context).wczytajBadania(dane, null)
                : new BazaDanychSerwer(context).wczytajBadania(dane, null);
    }

    public static void wczytajListeWspKalib(Context context, ArrayList<String> identyfikatory,
      ArrayList<String> daty, int rodzajSluchawek) throws IOException {
        if (mobile.prinovia.BadanieSluchu.APLIKACJA_PRO)
            new BazaDanychLokalna(context).wczytajListeWspKalib(context, identyfikatory, daty,
              rodzajSluchawek);
        else
            new BazaDanychSerwer(context).wczytajListeWspKalib(context, identyfikatory, daty,
              rodzajSluchawek);
    }

    public static void zapiszNotatke(Context context, Integer idBadania, String notatka, String notatka2)
            throws IOException {
        Timestamp data = podajAktualnyCzas();
        // Same flow as usunBadanie: a local save followed by one synchronization run, or a direct
        // server save.
        if (mobile.prinovia.BadanieSluchu.APLIKACJA_PRO) {
            BazaDanychLokalna baza = new BazaDanychLokalna(context);
            baza.zapiszNotatke(idBadania, data, data, notatka, notatka2);
            if (mobile.prinovia.ustawienia.Ustawienia.czySynchronizacja(context))
                new SynchronizacjaDanych().uruchom(context, true);
        }
        else
            new BazaDanychSerwer(context).zapiszNotatke(idBadania, data, data, notatka, notatka2);
    }

    public static void zapiszWiek(Context context, Integer idBadania, Integer wiek)
            throws IOException {
        Timestamp data = podajAktualnyCzas();
        // Same flow as zapiszNotatke, with the age in place of the notes.
        if (mobile.prinovia.BadanieSluchu.APLIKACJA_PRO) {
            BazaDanychLokalna baza = new BazaDanychLokalna(context);
            baza.zapiszWiek(idBadania, data, data, wiek);
            if (mobile.prinovia.ustawienia.Ustawienia.czySynchronizacja(context))
                new SynchronizacjaDanych().uruchom(context, true);
        }
        else
            new BazaDanychSerwer(context).zapiszWiek(idBadania, data, data, wiek);
    }

    public static Timestamp podajAktualnyCzas() {
        // Integer division drops the millisecond part, e.g. 12345678 ms becomes 12345000, so every
        // timestamp produced here holds whole seconds.
        return new Timestamp((new java.util.Date()).getTime()/1000*1000); //wyeliminowanie milisekund
    }

}
