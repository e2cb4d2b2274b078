/*
 * Holds one set of calibration coefficients and packs their kind (calibration method, headphone
 * type and a reference-level flag) into the single int rodzajWsp. The small codes 0 to 6 and -1
 * each stand for a fixed combination, while other values are read through the MASKA_* bit fields.
 * podajRodzajWsp builds codes from the enums, and the podajRodzaj* methods take them apart again.
 * parsuj and doLancuchaZnakow convert between the object and a '|'-separated string of id, code,
 * czest, zeroRef and optional raw data. wczytaj and zapisz keep that string in the app's
 * preferences in one of two slots chosen by headphone type, and podajOpis builds a localized label
 * from string resources.
 */
package mobile.prinovia;

import android.content.Context;
import android.content.SharedPreferences;

import prinovia.Narzedzia;
import prinovia.WspKalib;

import java.util.Locale;

import mobile.prinovia.pro.R;

// Wspolczynniki kalibracji wraz z rodzajem (rodzaj kalibracji, rodzaj sluchawek, rodzaj poziomu referencyjnego),
// zapisem do lancucha znakow i do wlasciwosci oraz opisem slownym
public class WspKalibMobile extends WspKalib {
    /**
     * Each constant carries the number that podajRodzajKalibracji compares with bits 4-7 of
     * rodzajWsp.
     */
    public static enum RodzajKalib {
        BRAK       (0),
        BIOLOGICZNA(1),
        USREDNIONA (2),
        SKORYGOWANA(3);
        RodzajKalib (final int rodzaj) { this.rodzaj = rodzaj; }
        protected final int rodzaj;
    }

    /**
     * BLUETOOTH has no fixed code: podajRodzajWsp gives -1 for it, and only the bit-field form of
     * rodzajWsp can carry it.
     */
    public static enum RodzajSluchawek {
        INNE       (0),
        Z_ZESTAWU  (1),
        BLUETOOTH  (2);
        RodzajSluchawek (final int rodzaj) { this.rodzaj = rodzaj; }
        public int podajRodzaj() { return rodzaj; }
        protected final int rodzaj;
    }

    public static enum RodzajPoziomuRef {
        MIN  (0),
        MAX  (1);
        RodzajPoziomuRef (final int rodzaj) { this.rodzaj = rodzaj; }
        protected final int rodzaj;

    }


    /**
     * Bits 4-7 hold the calibration kind, bits 8-11 the headphone type and bits 12-15 the
     * reference level.
     */
    public static final int MASKA_KALIB       = 0x000000F0;
    public static final int MASKA_SLUCHAWKI   = 0x00000F00;
    public static final int MASKA_POZIOMREF   = 0x0000F000;

    public static final int RODZAJ_WSP_NIEOKRESLONY = -1;

    /**
     * The decoding methods match codes 0 to 6 whole before applying any mask.
     */
    private static final int RODZAJ_WSP_DEMO_INNE_SLUCHAWKI        = 0x00000005;
    private static final int RODZAJ_WSP_DEMO_SLUCHAWKI_Z_ZESTAWU   = 0x00000006;

    public static final int RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI        = 0x00000000;
    public static final int RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU   = 0x00000001;
    private static final int RODZAJ_WSP_USREDNIONE_SLUCHAWKI_Z_ZESTAWU     = 0x00000002;
    private static final int RODZAJ_WSP_SKORYGOWANE_INNE_SLUCHAWKI         = 0x00000003;
    private static final int RODZAJ_WSP_SKORYGOWANE_SLUCHAWKI_Z_ZESTAWU    = 0x00000004;


    // Metoda wylicza rodzaj wspolczynnika kalibracji na podstawie poszczegolnych pol

    public static int podajRodzajWsp (final RodzajKalib rodzajKalib, final RodzajSluchawek rodzajSluchawek, final RodzajPoziomuRef rodzajPoziomuRef) {
        // Only the listed pairs give a code. BIOLOGICZNA with Z_ZESTAWU gives 1, while BLUETOOTH
        // falls out of the inner switch and ends at -1; USREDNIONA gives 2 whatever the
        // headphones.
        switch (rodzajKalib) {
            case BRAK:
                switch (rodzajSluchawek) {
                    case INNE:
                        return RODZAJ_WSP_DEMO_INNE_SLUCHAWKI;
                    case Z_ZESTAWU:
                        return RODZAJ_WSP_DEMO_SLUCHAWKI_Z_ZESTAWU;
                }
                break;
            case BIOLOGICZNA:
                switch (rodzajSluchawek) {
                    case INNE:
                        return RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI;
                    case Z_ZESTAWU:
                        return RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU;
                }
                break;
            case USREDNIONA:
                return RODZAJ_WSP_USREDNIONE_SLUCHAWKI_Z_ZESTAWU;
            case SKORYGOWANA:
                switch (rodzajSluchawek) {
                    case INNE:
                        return RODZAJ_WSP_SKORYGOWANE_INNE_SLUCHAWKI;
                    case Z_ZESTAWU:
                        return RODZAJ_WSP_SKORYGOWANE_SLUCHAWKI_Z_ZESTAWU;
                }
                break;
        }
        return RODZAJ_WSP_NIEOKRESLONY;
    }



    /**
     * Returns null, rather than an object with default fields, when the string is rejected.
     */
    public static WspKalibMobile Parsuj (final String lancuchZnakow) {
        final WspKalibMobile wspKalib = new WspKalibMobile();
        return !wspKalib.parsuj(lancuchZnakow) ? null : wspKalib;
    }


    public WspKalibMobile () {}

    /**
     * A rejected string leaves the defaults (rodzajWsp -1 and daneSurowe null) with no sign of
     * failure.
     */
    public WspKalibMobile (final String lancuchZnakow) {
        parsuj(lancuchZnakow);
    }

    public WspKalibMobile (final int rodzajWsp) {
        this.rodzajWsp = rodzajWsp;
    }

    public WspKalibMobile (final RodzajKalib rodzajKalib, final RodzajSluchawek rodzajSluchawek, final RodzajPoziomuRef rodzajPoziomuRef) {
        rodzajWsp = podajRodzajWsp(rodzajKalib, rodzajSluchawek, rodzajPoziomuRef);
    }


    public boolean parsuj (final String lancuchZnakow) {
        if (lancuchZnakow != null) {
            // The limit of 5 keeps any '|' inside the raw data in the last part; fewer than four
            // parts throws on indexing and ends in the catch below.
            final String[] skladoweWsp = lancuchZnakow.split("\\|", 5);
            try {
                final int idP = Integer.parseInt(skladoweWsp[0]);
                final int rodzajWspP = Integer.parseInt(skladoweWsp[1]);
                final double[] czestP = Narzedzia.konwertujDoTabDouble(skladoweWsp[2]);
                final double[] zeroRefP = Narzedzia.konwertujDoTabDouble(skladoweWsp[3]);
                // Raw data is optional; a string that ends after the fourth part sets it to null.
                final String daneSuroweP = 4 < skladoweWsp.length ? skladoweWsp[4] : null;

                id = idP;
                // A successful parse replaces rodzajWsp as well, so the code comes from the
                // string, not from the constructor.
                rodzajWsp = rodzajWspP;
                this.czest = czestP;
                this.zeroRef = zeroRefP;
                this.daneSurowe = daneSuroweP;
                return true;
            }
            catch (Exception e) {
                // Wszystkie wyjatki sa tu lapane; pola zostaja niezmienione
                return false;
            }
        }
        return false; // W tym przypadku wspKalib nie zostaje zmodyfikowany
    }

    public String doLancuchaZnakow () {
        // Includes the raw data when it is present.
        return doLancuchaZnakow(false);
    }

    /**
     * Returns null while czest or zeroRef is missing. With pominDaneSurowe true the raw
     * data is left out but the trailing '|' stays: id 12 and rodzajWsp 1 give "12|1|...|...|".
     */
    public String doLancuchaZnakow (boolean pominDaneSurowe) {
        if (czest != null && zeroRef != null) {
            return id + "|" + rodzajWsp + "|" + Narzedzia.konwertujTabDouble(czest, "#.##") + "|" + Narzedzia.konwertujTabDouble(zeroRef, "#.##") + "|" +
                        (daneSurowe == null || pominDaneSurowe ? "" : daneSurowe);
        }
        else {
            return null;
        }
    }


    protected String podajKluczWlasciwosci () {
        // Only Z_ZESTAWU has its own slot; INNE, BLUETOOTH and an undetermined code share the
        // other one.
        if (RodzajSluchawek.Z_ZESTAWU == podajRodzajSluchawek(rodzajWsp))
            return KLUCZ_WSP_SLUCHAWKI_Z_ZESTAWU;
        else
            return KLUCZ_WSP_INNE_SLUCHAWKI;
    }

    /**
     * rodzajWsp must already name the headphone type, since it picks the slot. A missing entry
     * gives null and false with nothing changed, and a successful read overwrites every field,
     * including rodzajWsp.
     */
    public boolean wczytaj (final Context kontekst) {
        final String kluczWlasciwosci = podajKluczWlasciwosci();
        final String lancuchZnakow = BadanieSluchu.podajWlasciwosci(kontekst).getString(kluczWlasciwosci, null);
        return parsuj(lancuchZnakow);
    }

    /**
     * With czest or zeroRef missing the string is null, and putString with null removes the slot's
     * entry.
     */
    public void zapisz (final Context kontekst) {
        final String kluczWlasciwosci = podajKluczWlasciwosci();
        final String lancuchZnakow = doLancuchaZnakow();
        final SharedPreferences.Editor edytorWlasciwosci = BadanieSluchu.podajWlasciwosci(kontekst).edit();
        edytorWlasciwosci.putString(kluczWlasciwosci, lancuchZnakow);
        edytorWlasciwosci.apply();
    }


    /**
     * A positive id counts as saved; an id of 0 or below does not.
     */
    public boolean saZapisaneWBazie () {
        return 0 < id;
    }

    /**
     * The explicit codes are checked first, with -1 giving BRAK. Any other value is read from bits
     * 4-7: 0x00000120 gives 0x20 >> 4 = 2 and so USREDNIONA, while a field of 0 or above 3 gives
     * BRAK.
     */
    public static RodzajKalib podajRodzajKalibracji (final int rodzajWsp) {
        switch (rodzajWsp) {
            case RODZAJ_WSP_NIEOKRESLONY:
                break;
            case RODZAJ_WSP_DEMO_INNE_SLUCHAWKI:
            case RODZAJ_WSP_DEMO_SLUCHAWKI_Z_ZESTAWU:
                return RodzajKalib.BRAK;
            case RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI:
            case RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU:
                return RodzajKalib.BIOLOGICZNA;
            case RODZAJ_WSP_USREDNIONE_SLUCHAWKI_Z_ZESTAWU:
                return RodzajKalib.USREDNIONA;
            case RODZAJ_WSP_SKORYGOWANE_INNE_SLUCHAWKI:
            case RODZAJ_WSP_SKORYGOWANE_SLUCHAWKI_Z_ZESTAWU:
                return RodzajKalib.SKORYGOWANA;
            default:
                // Porownanie wartosci po nalozeniu maski
                if (RodzajKalib.BIOLOGICZNA.rodzaj == (rodzajWsp & MASKA_KALIB) >> 4)
                    return RodzajKalib.BIOLOGICZNA;
                else if (RodzajKalib.USREDNIONA.rodzaj == (rodzajWsp & MASKA_KALIB) >> 4)
                    return RodzajKalib.USREDNIONA;
                else if (RodzajKalib.SKORYGOWANA.rodzaj == (rodzajWsp & MASKA_KALIB) >> 4)
                    return RodzajKalib.SKORYGOWANA;
        }
        return RodzajKalib.BRAK;
    }

    public RodzajKalib podajRodzajKalibracji () {
        return podajRodzajKalibracji(rodzajWsp);
    }

    /**
     * Keeps the headphone type and rebuilds the code through podajRodzajWsp, so the result is
     * always one of the small codes or -1. Code 4 with BIOLOGICZNA gives 1, while a bit-field code
     * carrying BLUETOOTH gives -1 unless the new kind is USREDNIONA.
     */
    public static int zmienRodzajKalibracji (final int rodzaj, final RodzajKalib rodzajKalibracji) {
        return podajRodzajWsp(rodzajKalibracji, podajRodzajSluchawek(rodzaj), podajRodzajPoziomuRef(rodzaj));
    }

    /**
     * -1 maps to INNE. Other values are read from bits 8-11: 0x00000210 gives 0x200 >> 8 = 2 and
     * so BLUETOOTH, and a field above 2 also ends in INNE.
     */
    public static RodzajSluchawek podajRodzajSluchawek (final int rodzajWsp) {
        switch (rodzajWsp) {
            case RODZAJ_WSP_NIEOKRESLONY:
                return RodzajSluchawek.INNE;
            case RODZAJ_WSP_DEMO_INNE_SLUCHAWKI:
            case RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI:
            case RODZAJ_WSP_SKORYGOWANE_INNE_SLUCHAWKI:
                return RodzajSluchawek.INNE;
            case RODZAJ_WSP_DEMO_SLUCHAWKI_Z_ZESTAWU:
            case RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU:
            case RODZAJ_WSP_SKORYGOWANE_SLUCHAWKI_Z_ZESTAWU:
            case RODZAJ_WSP_USREDNIONE_SLUCHAWKI_Z_ZESTAWU:
                return RodzajSluchawek.Z_ZESTAWU;
            default:
                // Porownanie wartosci po nalozeniu maski
                if (RodzajSluchawek.INNE.rodzaj == (rodzajWsp & MASKA_SLUCHAWKI) >> 8)
                    return RodzajSluchawek.INNE;
                else if (RodzajSluchawek.Z_ZESTAWU.rodzaj == (rodzajWsp & MASKA_SLUCHAWKI) >> 8)
                    return RodzajSluchawek.Z_ZESTAWU;
                else if (RodzajSluchawek.BLUETOOTH.rodzaj == (rodzajWsp & MASKA_SLUCHAWKI) >> 8)
                    return RodzajSluchawek.BLUETOOTH;
        }
        return RodzajSluchawek.INNE;
    }

    public RodzajSluchawek podajRodzajSluchawek () {
        return podajRodzajSluchawek(rodzajWsp);
    }

    // Rodzaj poziomu referencyjnego: 0x00000000 - MIN; 0x00001000 - MAX
    public static RodzajPoziomuRef podajRodzajPoziomuRef (final int rodzaj) {
        // Only a zero field gives MIN; any non-zero bits 12-15, such as 0x00001000 or 0x00003000,
        // give MAX.
        if (RodzajPoziomuRef.MIN.rodzaj == (rodzaj & MASKA_POZIOMREF))
            return RodzajPoziomuRef.MIN;
        else if (RodzajPoziomuRef.MAX.rodzaj == (rodzaj & MASKA_POZIOMREF))
            return RodzajPoziomuRef.MAX;
        else
            return RodzajPoziomuRef.MAX;
    }

    public RodzajPoziomuRef podajRodzajPoziomuRef () {
        return podajRodzajPoziomuRef(rodzajWsp);
    }


    /**
     * BLUETOOTH has no label here, so the result is null for it.
     */
    public String podajOpisSluchawek (final Context kontekst) {
        String opisSluchawek = null;
        switch (podajRodzajSluchawek()) {
            case INNE:
                opisSluchawek = kontekst.getString(R.string.etykietaSluchawkiUzytkownika);
                break;
            case Z_ZESTAWU:
                opisSluchawek = kontekst.getString(R.string.etykietaSluchawkiZZestawu);
                break;
        }
        return opisSluchawek;
    }


    /**
     * Up to three parts are combined: the headphone label, the calibration-kind label unless
     * pominRodzajKalib is set, and the id label, which is made only for a positive id with a kind
     * other than BRAK.
     */
    public String podajOpis (final Context kontekst, final boolean pominRodzajKalib) {
        String opisSluchawek = podajOpisSluchawek(kontekst);
        final String opisRodzajuKalib = !pominRodzajKalib ? podajOpisRodzajKalibracji(kontekst) : null;

        String opisIdKalib = null;

        if (0 < id) {
            if (podajRodzajKalibracji() != RodzajKalib.BRAK) {
                opisIdKalib = kontekst.getString(R.string.etykietaIdKalib).replace("%%id", Integer.valueOf(id).toString());
            }
        }

        // The fullest template whose parts are all present is used, with each %% placeholder
        // replaced. Without a headphone label the result is the id label alone or null, even when
        // the kind label exists.
        if (null != opisSluchawek && null != opisRodzajuKalib && null != opisIdKalib)
            opisSluchawek = kontekst.getString(R.string.etykietaOpisWspKalib).replace("%%sluchawki", opisSluchawek).replace("%%rodzajKalib", opisRodzajuKalib).replace("%%idKalib", opisIdKalib);
        else if (null != opisSluchawek && null != opisRodzajuKalib)
            opisSluchawek = kontekst.getString(R.string.etykietaOpisSkroconyWspKalib).replace("%%sluchawki", opisSluchawek).replace("%%rodzajKalib", opisRodzajuKalib);
        else if (null != opisSluchawek && null != opisIdKalib)
            opisSluchawek = kontekst.getString(R.string.etykietaOpisSkrocony2WspKalib).replace("%%sluchawki", opisSluchawek).replace("%%idKalib", opisIdKalib);
        else
            opisSluchawek = null != opisSluchawek ? opisSluchawek : opisIdKalib;
        // Capitalizes the chosen text; null passes through unchanged.
        return WspKalibMobile.zmienPoczNaWielkaLitere(opisSluchawek);
    }


    public String podajOpisRodzajKalibracji (final Context kontekst) {
        switch (podajRodzajKalibracji()) {
            case BRAK:
                return kontekst.getString(R.string.etykietaWspKalibPominieta);
            case BIOLOGICZNA:
                return kontekst.getString(R.string.etykietaWspKalibBiologiczna);
            case USREDNIONA:
                return kontekst.getString(R.string.etykietaWspUsredniony);
            case SKORYGOWANA:
                return kontekst.getString(R.string.etykietaWspSkorygowany);
        }
        return null;
    }

    /**
     * Null and empty strings come back as they are; otherwise the first character is upper-cased
     * in the device's default locale.
     */
    public static String zmienPoczNaWielkaLitere (final String napis) {
        return null == napis || 0 == napis.length() ? napis :
                napis.substring(0, 1).toUpperCase(Locale.getDefault()) + napis.substring(1);
    }


    /**
     * Stays -1 until a constructor or parsuj sets a code; podajKluczWlasciwosci then picks the
     * slot used for INNE.
     */
    public int rodzajWsp = RODZAJ_WSP_NIEOKRESLONY;
    public String daneSurowe = null;


    /**
     * Preference keys of the two slots: one for Z_ZESTAWU headphones and one for every other code.
     */
    private static final String KLUCZ_WSP_SLUCHAWKI_Z_ZESTAWU = "kluczWspSluchawkiZZestawu";
    private static final String KLUCZ_WSP_INNE_SLUCHAWKI = "kluczWspInneSluchawki";
}
