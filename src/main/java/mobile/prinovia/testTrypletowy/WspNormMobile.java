/*
 * Adds Android persistence to norm coefficients. Each language's coefficients are stored as a
 * string under its own preference key and read back through the inherited parse method. A
 * successful server fetch records the update time and then saves the data. The static check limits
 * server requests to one per twelve hours by stamping the time whenever it allows one.
 */
package mobile.prinovia.testTrypletowy;

import android.content.Context;
import android.content.SharedPreferences;

import prinovia.testTrypletowy.WspNorm;

import java.io.IOException;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.baza.BazaDanychSerwer;

/** Klasa rozszerzająca klasę WspNorm o metody specyficzne dla Androida (zapis do SharedPreferences
 * i wczytywanie z bazy danych na serwerze). */
public class WspNormMobile extends WspNorm {
    public static final String KLUCZ_WSP_NORM = "kluczWspNorm";
    public static final String CZAS_OST_AKTUALIZACJI = "czasOstAktualizacji";

    protected WspNormMobile() {
        super();
    }

    protected WspNormMobile(String jezyk) {
        super(jezyk);
    }

    /** Fabryka produkująca obiekt klasy. */
    public static WspNormMobile Parsuj(String lancuchDanych) {
        // Returns null instead of a half-filled object when the text does not parse.
        WspNormMobile wspNormMobile = new WspNormMobile();
        if(!wspNormMobile.parsuj(lancuchDanych))
            return null;
        return wspNormMobile;
    }

    private String podajKlucz() {
        // Each language gets its own key; without a language there is no key, so wczytaj returns
        // false and zapisz writes nothing.
        return jezyk == null ? null : KLUCZ_WSP_NORM+"_"+jezyk;
    }

    /** Wczytanie z SharedPreferences. */
    public boolean wczytaj(Context kontekst) {
        String klucz = podajKlucz();
        if(kontekst == null || klucz == null)
            return false;
        return parsuj(BadanieSluchu.podajWlasciwosci(kontekst).getString(klucz, null));
    }

    /** Zapis do SharedPreferences. */
    public void zapisz(Context kontekst) {
        String klucz = podajKlucz();
        if(klucz == null)
            return;
        String lanc = doLancuchaZnakow();
        SharedPreferences.Editor e = BadanieSluchu.podajWlasciwosci(kontekst).edit();
        e.putString(klucz, lanc);
        e.apply();
    }

    /** Wczytanie z bazy danych na serwerze. */
    public boolean wczytajZSerwera(Context kontekst) {
        try {
            // The time stamp and the local copy are written only after a successful fetch; an
            // IOException is swallowed and yields false.
            if(kontekst != null && (new BazaDanychSerwer(kontekst)).wczytajWspNorm(this)) {
                //wpis do SharedPreferences
                SharedPreferences.Editor w = BadanieSluchu.podajWlasciwosci(kontekst).edit();
                w.putLong(CZAS_OST_AKTUALIZACJI, System.currentTimeMillis());
                w.apply();
                zapisz(kontekst);
                return true;
            }
        } catch(IOException e) {}
        return false;
    }

    /** Metoda używana, żeby ograniczyć liczbę żądań nowych współczynników norm (maksymalnie co pół doby). */
    public static boolean czySprawdzicAktualizacje(Context kontekst) {
        if (kontekst != null) {
            SharedPreferences w = BadanieSluchu.podajWlasciwosci(kontekst);
            long czasOstAktualizacji = w.getLong(CZAS_OST_AKTUALIZACJI, 0);
            // 1000·3600·12 = 43,200,000 ms. The stamp is written whenever true is returned, so the
            // next true comes only after twelve hours, whether or not the fetch that follows
            // succeeds.
            if (czasOstAktualizacji == 0 || czasOstAktualizacji + 1000L * 3600 * 12 < System.currentTimeMillis()) {
                SharedPreferences.Editor e = w.edit();
                e.putLong(CZAS_OST_AKTUALIZACJI, System.currentTimeMillis());
                e.apply();
                return true;
            }
        }
        return false;
    }
}
