/*
 * Client for the hearing-test server. Each method combines its own arguments with device, locale
 * and stored-account data and makes a named remote call on the one shared
 * prinovia.BazaDanychSerwer instance. It then parses the reply into the caller's objects.
 * pobierzWartosc is used where a single value comes back and wykonajProcBazy where rows come back.
 * Account login, type and password live in the default SharedPreferences: ustalKonto writes them,
 * and the authenticated calls read the password back through podajHasloAndroid, so they send null
 * until ustalKonto has run. zapiszBadanie stores an unsaved calibration before sending the test
 * that refers to it.
 */
package mobile.prinovia.baza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import prinovia.Narzedzia;
import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.pro.R;
import mobile.prinovia.testTrypletowy.WspNormMobile;
import mobile.prinovia.ustawienia.WyborKontaFragment;
import mobile.prinovia.ustawienia.Zeton;

/**
 * Instances only add a Context for preference access; the server connection itself is static and
 * shared by all instances.
 */
public class BazaDanychSerwer {
    /** Ustawienie "host:port" kierujące oba serwery aplikacji na inny adres, np. serwer zastępczy */
    public static final String[] SERWER = System.getProperty("prinovia.serwer", "").split(":");

    public static String podajSerwer(String serwer) {
        return SERWER.length == 2 ? SERWER[0] : serwer;
    }

    public static int podajPort(int port) {
        // A non-numeric port in the property makes Integer.parseInt throw NumberFormatException;
        // because baza calls this during static initialization, the class then fails to
        // initialize.
        return SERWER.length == 2 ? Integer.parseInt(SERWER[1]) : port;
    }

    /**
     * Must stay below SERWER: static fields initialize top to bottom, so SERWER is already split
     * when podajSerwer and podajPort run here, while above it SERWER would still be null.
     */
    public static final prinovia.BazaDanychSerwer baza = new prinovia.BazaDanychSerwer(
      podajSerwer("www.serwer-badan.example"), podajPort(443), "");
    protected final Context context;
    /**
     * Host pinged by czyJestPolaczenieZInternetem; it does not depend on the configured server.
     */
    public static final String SERWER_REFERENCYJNY = "google.com";

    /**
     * Keys in the default SharedPreferences under which ustalKonto stores login, account type and
     * password.
     */
    public static final String SYNCHRONIZACJA_KONTO = "synchronizacjiKonto";
    public static final String SYNCHRONIZACJA_TYP_KONTA = "synchronizacjiTypKonta";
    public static final String SYNCHRONIZACJA_HASLO_ANDROID = "synchronizacjaHaslo";

    //testuje, czy jest dostępne połączenie z Internetem
    public static boolean czyJestPolaczenieZInternetem() {
        try {
            // Runs the system ping with one packet and blocks the calling thread until it exits;
            // exit status 0 means a reply came back, any other status means no connection.
            return Runtime.getRuntime().exec("ping -c 1 " + SERWER_REFERENCYJNY).waitFor() == 0;
        }
        catch(Exception err) {
            // Failure to start the process or an interruption while waiting also counts as no
            // connection.
            err.printStackTrace();
            return false;
        }
    }

    public BazaDanychSerwer(Context context) {
        this.context = context;
    }

    /**
     * Sends the stored id only when the coefficients already came from the database, otherwise
     * null, together with kind, device id, manufacturer and model. Returns false when no reply
     * comes or wspKalib.parsuj rejects it.
     */
    public boolean wczytajWspKalib(WspKalibMobile wspKalib) throws IOException {
        String producent = Build.MANUFACTURER;
        String model = Build.MODEL;
        Object odpowiedz = baza.pobierzWartosc("wczytajWspKalibMobile",
          wspKalib.saZapisaneWBazie() ? wspKalib.id : null, wspKalib.rodzajWsp, BadanieSluchu.idUrzadzenia,
          producent, model); //Integer
        return odpowiedz != null && wspKalib.parsuj(odpowiedz.toString());
    }

    public void zapiszWspKalib(WspKalibMobile wspKalib) throws IOException {
        // Kind BRAK sends null in place of the device id.
        String idUrzadzenia = wspKalib.podajRodzajKalibracji() != WspKalibMobile.RodzajKalib.BRAK ?
                BadanieSluchu.idUrzadzenia : null;
        String producent = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Indices 0 to 6 of zeroRef are all sent, so zeroRef needs at least seven elements or this
        // throws ArrayIndexOutOfBoundsException.
        Object odpowiedz = baza.pobierzWartosc("zapiszWspKalibMobile", wspKalib.rodzajWsp,
          idUrzadzenia, producent, model, wspKalib.zeroRef[0], wspKalib.zeroRef[1], wspKalib.zeroRef[2],
          wspKalib.zeroRef[3], wspKalib.zeroRef[4], wspKalib.zeroRef[5], wspKalib.zeroRef[6],
          wspKalib.daneSurowe);
        // A missing reply counts as a failed save, and wspKalib.id is left unchanged.
        if (odpowiedz == null)
            throw new IOException();
        // The reply must be the new record's id as decimal text; anything else throws
        // NumberFormatException.
        wspKalib.id = Integer.parseInt(odpowiedz.toString());
    }

    /**
     * Norms are looked up by language only; false when no reply comes or parsuj rejects it.
     */
    public boolean wczytajWspNorm(WspNormMobile wspNorm) throws IOException {
        Object odpowiedz = baza.pobierzWartosc("wczytajWspNormMobile", wspNorm.jezyk);
        return odpowiedz != null && wspNorm.parsuj(odpowiedz.toString());
    }

    public String dodajKonto(String login, String typKonta, String haslo, String token)
            throws IOException {
        String wynik;
        Object odpowiedz;
        // App accounts send login, password and a token from Zeton.wygeneruj. Every other account
        // type sends only its type and auth token, and login and password are ignored. A null reply
        // returns null.
        if (WyborKontaFragment.PRINOVIA_TYP_KONTA.equals(typKonta)) {
            odpowiedz = baza.pobierzWartosc("dodajKontoMobile4", login, haslo, Zeton.wygeneruj(login));
            wynik = odpowiedz != null ? odpowiedz.toString() : null;
        }
        else {
            odpowiedz = baza.pobierzWartosc("autoryzujIDodajKontoMobile", typKonta, token);
            wynik = odpowiedz != null ? odpowiedz.toString() : null;
        }
        return wynik;
    }

    public String zmienHaslo(String login, String stareHaslo, String noweHaslo)
            throws IOException {
        // Returns the reply text unchanged, or null when none comes.
        Object odpowiedz = baza.pobierzWartosc("zmienHasloMobile", login, stareHaslo, noweHaslo);
        return odpowiedz != null ? odpowiedz.toString() : null;
    }

    /**
     * This getter and the two below return null until ustalKonto has stored a value under their
     * key.
     */
    public String podajKonto() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
          SYNCHRONIZACJA_KONTO, null);
    }

    public String podajHasloAndroid() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                SYNCHRONIZACJA_HASLO_ANDROID, null);
    }

    public String podajTypKonta() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
          SYNCHRONIZACJA_TYP_KONTA, null);
    }

    /**
     * Writes login, type and password together and zeroes the value under
     * SynchronizacjaDanych.DATA_SYNCHRONIZACJI. apply() updates the in-memory preferences at once
     * and writes to disk in the background, and a null value removes its key.
     */
    public void ustalKonto(String login, String typKonta, String haslo) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString(SYNCHRONIZACJA_KONTO, login);
        e.putString(SYNCHRONIZACJA_TYP_KONTA, typKonta);
        e.putString(SYNCHRONIZACJA_HASLO_ANDROID, haslo);
        e.putLong(SynchronizacjaDanych.DATA_SYNCHRONIZACJI, 0L);
        e.apply();
    }

    public int zapiszBadanie(
            Integer idBadania, Timestamp data, Timestamp dataZmian,
            Timestamp dataModyfikacji, WspKalibMobile wspKalib, AudiometriaTonalna.Dane danePomiaru,
            WspNormMobile wspNorm, TestTrypletowy.Dane daneTestuTrypletowego, String notatka,
            String notatka2, String wiek, boolean usuniete)
            throws IOException {
        // The test refers to the calibration by id, so an unsaved calibration is saved first; if
        // that save throws, no test data is sent.
        if (!wspKalib.saZapisaneWBazie())
            zapiszWspKalib(wspKalib);
        // Below API 21 only the language code is sent, e.g. "pl"; from API 21, where
        // Locale.toLanguageTag exists, the full tag such as "pl-PL" is sent.
        String langTag = Locale.getDefault().getLanguage();
        if (21 <= android.os.Build.VERSION.SDK_INT)
            langTag = Locale.getDefault().toLanguageTag();
        // Optional parts go as null: the calibration id while it is still unsaved, and audiogram,
        // norms and triplet-test data when absent. The deleted flag is sent as 1 or 0.
        Object odpowiedz = baza.pobierzWartosc("zapiszBadanieMobile", podajHasloAndroid(),
          BadanieSluchu.idUrzadzenia, langTag, idBadania, data, dataZmian, dataModyfikacji,
          wspKalib.saZapisaneWBazie() ? wspKalib.id : null,
          danePomiaru != null ? danePomiaru.doLancuchaZnakow() : null,
          wspNorm != null ? wspNorm.id : null,
          daneTestuTrypletowego != null ? daneTestuTrypletowego.doLancuchaZnakow() : null, notatka,
            notatka2, wiek, usuniete ? 1 : 0);
        // Returns the server's id for the test, or 0 when no reply came; Repozytorium acts on it
        // only when it is above 0.
        return odpowiedz != null ? Integer.parseInt(odpowiedz.toString()) : 0;
    }

    /**
     * On a null result wyniki stays untouched and false is returned; otherwise wyniki is cleared,
     * sized, filled row by row and its dates formatted.
     */
    public boolean wczytajBadania(PrzegladanieWynikowFragment.WynikiBadan wyniki,
                                  String haslo, String idUrzadzenia, Timestamp data) throws IOException {
        ArrayList<ArrayList<Object>> wynikZapytania = baza.wykonajProcBazy(
          "wczytajBadaniaMobile4", haslo, idUrzadzenia, data);
        if (wynikZapytania != null) {
            wyniki.wyczysc();
            wyniki.przygotuj(wynikZapytania.size());
            for (int i = 0; i < wynikZapytania.size(); i++) {
                ArrayList<Object> wynik = wynikZapytania.get(i);
                // Columns are fixed by position: 0 and 1 are ids, 2 and 3 timestamps kept as epoch
                // milliseconds, 4 to 10 and 12 texts kept as null when absent, and 11 the deleted
                // flag.
                wyniki.id.add(((Number) wynik.get(0)).intValue());
                wyniki.idBadania.add(((Number) wynik.get(1)).intValue());
                wyniki.data.add(((Timestamp) wynik.get(2)).getTime());
                wyniki.dataModyfikacji.add(((Timestamp) wynik.get(3)).getTime());
                wyniki.wspKalib.add(wynik.get(4) != null ? wynik.get(4).toString() : null);
                wyniki.daneAudiogramu.add(wynik.get(5) != null ? wynik.get(5).toString() : null);
                wyniki.wspNorm.add(wynik.get(6) != null ? wynik.get(6).toString() : null);
                wyniki.daneTestTrypletowy.add(wynik.get(7) != null ? wynik.get(7).toString() : null);
                wyniki.notatka.add(wynik.get(8) != null ? wynik.get(8).toString() : null);
                wyniki.notatka2.add(wynik.get(9) != null ? wynik.get(9).toString() : null);
                wyniki.wiek.add(wynik.get(10) != null ? wynik.get(10).toString() : null);
                // A null or false flag becomes 0, true becomes 1.
                wyniki.usuniete.add(wynik.get(11) != null && ((Boolean) wynik.get(11)) ? 1 : 0);
                wyniki.szumTla.add(wynik.get(12) != null ? wynik.get(12).toString() : null);
            }
            wyniki.formatujDate();
        }
        return wynikZapytania != null;
    }

    /**
     * Uses the stored account password and this device's id.
     */
    public boolean wczytajBadania(PrzegladanieWynikowFragment.WynikiBadan wyniki, Timestamp data)
            throws IOException {
        return wczytajBadania(wyniki, podajHasloAndroid(), BadanieSluchu.idUrzadzenia, data);
    }

    /**
     * Fills wartosci with calibration ids and opisyWartosci with their dates, index for index; the
     * int headphone kind is converted through podajRodzajSluchawek before sending.
     */
    public void wczytajListeWspKalib(Context context, ArrayList<String> wartosci,
      ArrayList<String> opisyWartosci, int rodzajSluchawek) throws IOException {
        String producent = Build.MANUFACTURER;
        String model = Build.MODEL;
        ArrayList<ArrayList<Object>> wynik = baza.wykonajProcBazy(
                "wczytajListeWspKalibMobile2", podajHasloAndroid(), BadanieSluchu.idUrzadzenia,
                producent, model, WspKalibMobile.podajRodzajSluchawek(rodzajSluchawek).podajRodzaj());
        // Both lists are cleared even when the call then returns nothing, so no old entries
        // remain.
        wartosci.clear();
        opisyWartosci.clear();
        String separatorListyDatLokalny = context.getString(R.string.separatorListyDat);
        String separatorListyDatSerwerowy = context.getString(R.string.separatorAlternatywnyListyDat);
        // No result from the server leaves both lists empty.
        for (int i = 0; wynik != null && i < wynik.size(); i++) {
            wartosci.add(wynik.get(i).get(0).toString()); //id
            // Dates arrive with the alternative list separator and are rewritten with the local
            // separator from resources.
            opisyWartosci.add(Narzedzia.konwertujDatyNaFormatLokalny(
              wynik.get(i).get(1).toString(), separatorListyDatLokalny, separatorListyDatSerwerowy));
        }
    }

    /**
     * Thresholds change only when the reply is exactly one row of four values: prog1 allowed,
     * prog1 alarm, prog2 allowed, prog2 alarm. Any other shape keeps the current values. A
     * non-numeric value throws NumberFormatException after the earlier fields are already set.
     */
    public void wczytajProgiSzumuTla(RejestratorSzumu.ProgiSzumu prog1, RejestratorSzumu.ProgiSzumu prog2)
            throws IOException {
        String producent = Build.MANUFACTURER;
        String model = Build.MODEL;
        ArrayList<ArrayList<Object>> wynik = baza.wykonajProcBazy(
          "wczytajProgiSzumuTlaMobile", producent, model);
        if (wynik != null && wynik.size() == 1 && wynik.get(0) != null && wynik.get(0).size() == 4) {
            prog1.wartDopuszczalna = Float.parseFloat(wynik.get(0).get(0).toString());
            prog1.wartAlarmowa = Float.parseFloat(wynik.get(0).get(1).toString());
            prog2.wartDopuszczalna = Float.parseFloat(wynik.get(0).get(2).toString());
            prog2.wartAlarmowa = Float.parseFloat(wynik.get(0).get(3).toString());
        }
    }

    /**
     * Sends the stored password, device id, test id and the previous and new change times; the
     * returned rows are discarded.
     */
    public void usunBadanie(int idBadania, Timestamp poprzednia, Timestamp nowa) throws IOException {
        baza.wykonajProcBazy("usunBadanieMobile4", podajHasloAndroid(), BadanieSluchu.idUrzadzenia,
                idBadania, poprzednia, nowa);
    }

    /**
     * Same pattern as usunBadanie, with the two notes appended; the result is discarded.
     */
    public void zapiszNotatke(Integer idBadania, Timestamp dataPoprzedniejNotatki,
    Timestamp dataZapisuNotatki, String notatka, String notatka2) throws IOException {
        baza.wykonajProcBazy("zapiszNotatkeMobile4", podajHasloAndroid(), BadanieSluchu.idUrzadzenia,
          idBadania, dataPoprzedniejNotatki, dataZapisuNotatki, notatka, notatka2);
    }

    /**
     * Same pattern as usunBadanie, with the age appended; the result is discarded.
     */
    public void zapiszWiek(Integer idBadania, Timestamp dataPoprzedniegoWiek,
                               Timestamp dataZapisuWiek, Integer wiek) throws IOException {
        baza.wykonajProcBazy("zapiszWiekMobile2", podajHasloAndroid(), BadanieSluchu.idUrzadzenia,
                idBadania, dataPoprzedniegoWiek, dataZapisuWiek, wiek);
    }

    public void zapiszSzumTla(Integer idBadaniaLokalne, Integer idBadaniaSerwerowe,
                              RejestratorSzumu.SzumTla daneSzumuTla) throws IOException {
        // && binds tighter than ||, so the call is skipped when there is no noise data, or when
        // neither id is positive. For example, a null local id with server id 15 still sends,
        // while 0 and 0 returns.
        if (daneSzumuTla == null || (idBadaniaLokalne == null || idBadaniaLokalne <= 0)
                && (idBadaniaSerwerowe == null || idBadaniaSerwerowe <= 0))
            return;

        baza.wykonajProcBazy("zapiszSzumTlaMobile2", idBadaniaLokalne, idBadaniaSerwerowe,
                daneSzumuTla.czasRejestracji, daneSzumuTla.laeq, daneSzumuTla.laf10,
                daneSzumuTla.laf50, daneSzumuTla.laf90, daneSzumuTla.ldeq,
                daneSzumuTla.ldf10, daneSzumuTla.ldf50, daneSzumuTla.ldf90);
    }

    public boolean wyslijEmailZHaslem(String adres) throws IOException {
        // True only when the reply reads "true" in any letter case; a null or other reply gives
        // false.
        Object odpowiedz = baza.pobierzWartosc("wyslijEmailZHaslem", adres, Locale.getDefault().getLanguage());
        return odpowiedz != null && Boolean.parseBoolean(odpowiedz.toString());
    }

    public void wyslijEmailZLinkiemWeryfikacyjnym() throws IOException {
        // Uses the stored account, which may be null; the result is discarded.
        baza.wykonajProcBazy("wyslijEmailZLinkiemWeryfikacyjnym", podajKonto(),
                Locale.getDefault().getLanguage());
    }

    public boolean sprawdzCzyKontoZweryfikowane() throws IOException {
        String konto = podajKonto();
        // Without a stored account the server is not contacted.
        if (konto == null)
            return false;
        Object wynik = baza.pobierzWartosc("sprawdzCzyKontoZweryfikowane", podajKonto());
        return wynik != null && Boolean.parseBoolean(wynik.toString());
    }
}
