/*
 * Headphone choice screen with three rows. Rows 0 and 1 read the boolean preference
 * wlasciwosciWyborWspKalib (default false) and start a background task for Z_ZESTAWU or INNE
 * headphones. Row 2 goes straight to tonal audiometry with calibration BRAK for INNE headphones.
 * Each task loads coefficients in wykonajWTleZKontrolaBledu and picks the next screen in
 * przyZakonczeniuZSukcesem from which objects ended up holding data. The choice is between tonal
 * audiometry, a coefficient-choice screen, Bekesy calibration and
 * BrakWspKalibSluchawkiZZestawuFragment.
 */
package mobile.prinovia.wybor;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaBekesyego.KalibracjaBekesyegoFragment;
import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;

public class WyborSluchawekFragment extends WyborFragment implements AdapterView.OnItemClickListener {

// klasa WczytanieWspKalibracjiDlaSluchawekZZestawu ------------------------------------------------------------------

    public static class WczytanieWspKalibracjiDlaSluchawekZZestawu extends BadanieSluchu.ZadanieWTle
    {
        // własności
        private final WspKalibMobile wspKalib = new WspKalibMobile(WspKalibMobile.RodzajKalib.USREDNIONA, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX);
        /**
         * Averaged coefficients fetched from the server only when the preference is on; kept apart
         * from wspKalib, which serves the mode where it is off.
         */
        private final WspKalibMobile wspKalibUsrednione = new WspKalibMobile(WspKalibMobile.RodzajKalib.USREDNIONA, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX);
        /**
         * Last biological calibration, read from local storage when the preference is on.
         */
        private WspKalibMobile wspKalibOstatniaKalibracja = new WspKalibMobile(WspKalibMobile.RodzajKalib.BIOLOGICZNA, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX);
        /**
         * Parallel to datyPoprzednichBadan: entry i of each list describes the same earlier
         * examination.
         */
        private final ArrayList<String> wspKalibPoprzednichBadan = new ArrayList<>();
        private final ArrayList<String> datyPoprzednichBadan = new ArrayList<>();
        /**
         * Copy of the preference: true lets the user choose among coefficient sets, false uses the
         * averaged set directly.
         */
        private final boolean wyborWspKalib;

        public WczytanieWspKalibracjiDlaSluchawekZZestawu(boolean wyborWspKalibracji)
        {
            wyborWspKalib = wyborWspKalibracji;
        }

        // implementacja metod interfejsu ZadanieWTle
        @Override
        public void przyRozpoczeciu()
        {
            // With the preference off, the local copy is read first on this thread; the progress
            // icon appears only when that read fails and a server fetch will follow. With the
            // preference on, the icon is always shown.
            if(!wyborWspKalib) {
                if (!wspKalib.wczytaj(podajAktywnosc())) {
                    BadanieSluchu.badanieSluchu.get().pokazIkonePrzetwarzania();
                }
            }
            else {
                BadanieSluchu.badanieSluchu.get().pokazIkonePrzetwarzania();
            }
        }

        @Override
        public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
        {
            if(!wyborWspKalib) {
                // The server is asked only when the local read gave no data, and the answer is
                // saved locally only when the server read returned true.
                if (!wspKalib.saDane())
                    if (new BazaDanychSerwer(kontekst).wczytajWspKalib(wspKalib))
                        wspKalib.zapisz(kontekst);
            }
            else {
                // The server result is not checked here; przyZakonczeniuZSukcesem tests saDane
                // instead.
                new BazaDanychSerwer(kontekst).wczytajWspKalib(wspKalibUsrednione);
                wspKalibOstatniaKalibracja.wczytaj(kontekst);
                Repozytorium.wczytajListeWspKalib(kontekst, wspKalibPoprzednichBadan, datyPoprzednichBadan, WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU);
            }
            // Always reports success, so the outcome is decided only by which objects hold data.
            return true;
        }

        @Override
        public void przyZakonczeniuZSukcesem()
        {
            // Branch order matters. With the preference off and no coefficients either locally or
            // from the server, the last branch opens BrakWspKalibSluchawkiZZestawuFragment. With
            // it on, missing averaged data also lands there, even if a last calibration exists.
            if(!wyborWspKalib && wspKalib.saDane()) {
                AudiometriaTonalnaFragment nast = new AudiometriaTonalnaFragment();
                nast.ustalArgumenty(wspKalib);
                BadanieSluchu.badanieSluchu.get().zamienFragment(nast, false);
                AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej okno = new AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej();
                okno.setTargetFragment(nast, 0);
                // The activity's support fragment manager is used because this static task has no
                // fragment of its own.
                okno.show(BadanieSluchu.badanieSluchu.get().getSupportFragmentManager(), null);
            }
            else if(wyborWspKalib && wspKalibUsrednione.saDane()) {
                WyborWspKalibracjiFragment nast = new WyborWspKalibracjiFragment();
                nast.ustalArgumenty(wspKalibUsrednione, wspKalibOstatniaKalibracja, wspKalibPoprzednichBadan, datyPoprzednichBadan);
                BadanieSluchu.badanieSluchu.get().zamienFragment(nast, false);
            }
            else {
                BadanieSluchu.badanieSluchu.get().zamienFragment(new BrakWspKalibSluchawkiZZestawuFragment(), false);
            }
        }
    }

// klasa WczytanieWspKalibracjiDlaInnychSluchawek --------------------------------------------------------------------

    public static class WczytanieWspKalibracjiDlaInnychSluchawek extends BadanieSluchu.ZadanieWTle
    {
        // własności
        private final WspKalibMobile wspKalibOstatniaKalibracja = new WspKalibMobile(WspKalibMobile.RodzajKalib.BIOLOGICZNA, WspKalibMobile.RodzajSluchawek.INNE, WspKalibMobile.RodzajPoziomuRef.MAX);
        private final ArrayList<String> wspKalibPoprzednichBadan = new ArrayList<>();
        private final ArrayList<String> datyPoprzednichBadan = new ArrayList<>();
        private final boolean wyborWspKalib;

        public WczytanieWspKalibracjiDlaInnychSluchawek(boolean wyborWspKalibracji)
        {
            wyborWspKalib = wyborWspKalibracji;
        }

        // implementacja metod interfejsu ZadanieWTle
        @Override
        public void przyRozpoczeciu()
        {
            // The progress icon appears only in choice mode and only when
            // BadanieSluchu.APLIKACJA_PRO is false.
            if(wyborWspKalib && !BadanieSluchu.APLIKACJA_PRO)
                BadanieSluchu.badanieSluchu.get().pokazIkonePrzetwarzania();
        }

        @Override
        public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
        {
            // The last calibration is always read. The list of earlier sets is read only in choice
            // mode, so otherwise it stays empty.
            wspKalibOstatniaKalibracja.wczytaj(kontekst);
            if(wyborWspKalib)
                Repozytorium.wczytajListeWspKalib(kontekst, wspKalibPoprzednichBadan, datyPoprzednichBadan, WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI);
            return true;
        }

        @Override
        public void przyZakonczeniuZSukcesem()
        {
            // Bekesy calibration opens only when there is neither a last calibration nor any
            // earlier set; e.g. with the preference off and nothing stored locally, the user goes
            // straight to calibration.
            if(!wspKalibOstatniaKalibracja.saDane() && wspKalibPoprzednichBadan.size() == 0) {
                KalibracjaBekesyegoFragment nast = new KalibracjaBekesyegoFragment();
                // Unlike the other calls here, this one passes the value from podajRodzajWsp for
                // BIOLOGICZNA, INNE and MAX, not a WspKalibMobile object.
                nast.ustalArgumenty(WspKalibMobile.podajRodzajWsp(WspKalibMobile.RodzajKalib.BIOLOGICZNA, WspKalibMobile.RodzajSluchawek.INNE, WspKalibMobile.RodzajPoziomuRef.MAX));
                BadanieSluchu.badanieSluchu.get().zamienFragment(nast, false);
                KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji okno = new KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji();
                okno.setTargetFragment(nast, 0);
                okno.show(BadanieSluchu.badanieSluchu.get().getSupportFragmentManager(), null);
            }
            else {
                // Choice mode gets the full selection screen with both lists; otherwise the prompt
                // subclass gets null lists. The averaged argument is null in both cases.
                WyborWspKalibracjiFragment nast = wyborWspKalib? new WyborWspKalibracjiInneSluchawkiFragment() : new MonitWspKalibracjiInneSluchawkiFragment();
                nast.ustalArgumenty(null, wspKalibOstatniaKalibracja, wyborWspKalib? wspKalibPoprzednichBadan : null, wyborWspKalib? datyPoprzednichBadan : null);
                BadanieSluchu.badanieSluchu.get().zamienFragment(nast, false);
            }
        }
    }

    public WyborSluchawekFragment() {
        super();
        ArrayList<Integer> baza = new ArrayList<>();
        baza.add(R.drawable.ic_action_headphones);
        baza.add(R.drawable.ic_action_headphones2);
        baza.add(R.drawable.ic_action_forward);
        inicjalizuj(R.string.etykietaWyboruSluchawekOpisWyboru, R.array.opcjeWyboruSluchawek, R.array.opisOpcjiWyboruSluchawek, baza);
    }

// interfejs Fragment -----------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The options-menu flag is set before the base onCreate.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        // Registering the list lets a long press on a row open this fragment's context menu.
        registerForContextMenu(listaOpcji);
        listaOpcji.setOnItemClickListener(this);
        return widok;
    }

// interfejs AdapterView.OnItemClickListener ------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(position)
        {
            case 0:
            {
                // A missing preference counts as false, so by default the averaged coefficients
                // are used without a choice.
                boolean wyborWspKalib = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.wlasciwosciWyborWspKalib), false);
                (new WczytanieWspKalibracjiDlaSluchawekZZestawu(wyborWspKalib)).uruchom();
            }
            break;
            case 1:
            {
                boolean wyborWspKalib = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.wlasciwosciWyborWspKalib), false);
                (new WczytanieWspKalibracjiDlaInnychSluchawek(wyborWspKalib)).uruchom();
            }
            break;
            case 2:
            {

                // Row 2 needs no loading, so it builds the tonal audiometry screen at once with
                // calibration BRAK for INNE headphones and shows its information dialog.
                AudiometriaTonalnaFragment nast = new AudiometriaTonalnaFragment();
                nast.ustalArgumenty(new WspKalibMobile(WspKalibMobile.RodzajKalib.BRAK, WspKalibMobile.RodzajSluchawek.INNE, WspKalibMobile.RodzajPoziomuRef.MAX));
                ((BadanieSluchu) requireActivity()).zamienFragment(nast, false);
                AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej okno = new AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej();
                okno.setTargetFragment(nast, 0);
                okno.show(requireFragmentManager(), null);
            }
        }
    }
}
