/*
 * Shows the choice of calibration coefficient (averaged, from the last calibration, from earlier
 * examinations, or a new recalibration) and opens the next screen for the tapped row. Coefficients
 * come in through ustalArgumenty as strings in the fragment arguments. onCreate parses them back,
 * preferring saved state, and onSaveInstanceState writes them again together with the flag saying
 * whether the earlier-examination list is expanded. podajPozycje maps logical sections to row
 * indexes, and the recalibration row moves down by the number of rows that rozwinListeWsp inserts
 * into the inherited opcje and ikony lists and that zwinListeWsp removes. Choosing a coefficient
 * starts tonal audiometry, recalibration starts Bekesy calibration, and each opens an information
 * dialog over the new screen.
 */
package mobile.prinovia.wybor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaBekesyego.KalibracjaBekesyegoFragment;
import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.pro.R;

/**
 * Fragment wyboru współczynnika kalibracji
 *
 */
public class WyborWspKalibracjiFragment extends WyborFragment implements AdapterView.OnItemClickListener {
    /**
     * stały ciąg znaków identyfikujący argument przekazywany przez Bundle
     */
    public static final String WSP_KALIB_USREDNIONE = "wspKalibUsrednione";
    /**
     * Keys used both in the fragment arguments and in the saved instance state, so onCreate can
     * read either bundle the same way.
     */
    public static final String WSP_KALIB_OSTATNIA_KALIBRACJA = "wspKalibOstatniaKalibracja";
    public static final String WSP_KALIB_POPRZEDNICH_BADAN = "wspKalibPoprzednichBadan";
    public static final String DATY_POPRZEDNICH_BADAN = "datyPoprzednichBadan";

    /**
     * Only onSaveInstanceState writes this key and ustalArgumenty does not, so a fragment built
     * from fresh arguments starts with the list collapsed.
     */
    public static final String WYSWIETLANIE_LISTY_WSP = "wyswietlanieListyWsp";

    /**
     * Logical section numbers passed to podajPozycje, not row indexes; the row of section 3
     * depends on whether the earlier-examination list is expanded.
     */
    public static final int POZYCJA_WSP_KALIB_USREDNIONE = 0;
    public static final int POZYCJA_WSP_KALIB_OSTATNIA_KALIBRACJA = 1;
    public static final int POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN = 2;
    public static final int POZYCJA_REKALIBRACJA = 3;

    public WspKalibMobile wspKalibUsrednione = null;
    public WspKalibMobile wspKalibOstatniaKalibracja = null;
    /**
     * Parallel lists: rozwinListeWsp pairs element i of the coefficients with element i of the
     * dates, so both are expected to have the same length.
     */
    public ArrayList<String> wspKalibZPoprzednichBadan = null;
    public ArrayList<String> datyPoprzednichBadan = null;
    /**
     * True while the earlier-examination coefficients are shown as extra rows below the
     * earlier-examinations row.
     */
    public Boolean wyswietlanieListyWsp = false;

    /**
     * konstruktor inicjalizujący
     */
    public WyborWspKalibracjiFragment() {
        super();

        // Icons in the order of sections 0 to 3; rozwinListeWsp and zwinListeWsp replace the icon
        // at the earlier-examinations row with an expand or storage icon.
        ArrayList<Integer> ikony = new ArrayList<>();
        ikony.add(R.drawable.ic_database);
        ikony.add(R.drawable.ic_action_replay);
        ikony.add(R.drawable.ic_action_storage);
        ikony.add(R.drawable.ic_action_new);

        inicjalizuj(R.string.etykietaWyborWspKalibOpisWyboru, R.array.opcjeWyboruWspKalib,
                R.array.opisOpcjiWyboruWspKalib, ikony);
    }

    /**
     * ustawia argumenty fragmentu
     */
    public void ustalArgumenty(WspKalibMobile wspKalibUsrednione, WspKalibMobile wspKalibOstatniaKalibracja,
                               ArrayList<String> wspKalibZPoprzednichBadan, ArrayList<String> datyPoprzednichBadan) {
        // The existing bundle is reused when present, so keys already stored in it are kept.
        Bundle argumenty = getArguments();
        if (argumenty == null)
            argumenty = new Bundle();
        // Coefficients are stored as strings from doLancuchaZnakow and rebuilt with
        // WspKalibMobile.Parsuj in onCreate; an absent coefficient is stored as null.
        argumenty.putString(WSP_KALIB_USREDNIONE, (wspKalibUsrednione != null ?
                wspKalibUsrednione.doLancuchaZnakow() : null));
        argumenty.putString(WSP_KALIB_OSTATNIA_KALIBRACJA, (wspKalibOstatniaKalibracja != null ?
                wspKalibOstatniaKalibracja.doLancuchaZnakow() : null));
        argumenty.putStringArrayList(WSP_KALIB_POPRZEDNICH_BADAN, wspKalibZPoprzednichBadan);
        argumenty.putStringArrayList(DATY_POPRZEDNICH_BADAN, datyPoprzednichBadan);
        setArguments(argumenty);
    }

    /**
     * wywoływana przy tworzeniu fragmentu
     *
     * @param savedInstanceState zapisany stan fragmentu; gdy go brak, używane są argumenty fragmentu
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // w argumentach przekazano obiekt json WspKalib - rozpakuj go
        Bundle argumenty;
        // Saved state takes priority over the arguments because it also holds the expansion flag
        // and the values current when the state was saved.
        if (savedInstanceState != null)
            argumenty = savedInstanceState;
        else
            argumenty = getArguments();
        if (argumenty != null) {
            wspKalibUsrednione = WspKalibMobile.Parsuj(argumenty.getString(WSP_KALIB_USREDNIONE));
            wspKalibOstatniaKalibracja = WspKalibMobile.Parsuj(argumenty.getString(WSP_KALIB_OSTATNIA_KALIBRACJA));
            wspKalibZPoprzednichBadan = argumenty.getStringArrayList(WSP_KALIB_POPRZEDNICH_BADAN);
            datyPoprzednichBadan = argumenty.getStringArrayList(DATY_POPRZEDNICH_BADAN);

            wyswietlanieListyWsp = argumenty.getBoolean(WYSWIETLANIE_LISTY_WSP, false);
        }
    }

    /**
     * tworzy widok fragmentu
     *
     * @param inflater           kreator widoku
     * @param container          kontener, w którym jest osadzony klient fragmentu
     * @param savedInstanceState stan fragmentu, przekazywany do klasy bazowej
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // widok is the view created by the base class in super.onCreateView, so that call must
        // come first.
        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);

        listaOpcji.setOnItemClickListener(this);

        // opcje na początku są dostępne
        aktywny = new boolean[listaOpcji.getAdapter().getCount()];
        Arrays.fill(aktywny, true);
        // w zależności od tego, co do tej pory zostało zapisane, niektóre opcje mogą być nieaktywne
        final int pozycjaUsrednione = podajPozycje(POZYCJA_WSP_KALIB_USREDNIONE);
        if (pozycjaUsrednione >= 0)
            aktywny[pozycjaUsrednione] = (wspKalibUsrednione != null && wspKalibUsrednione.saDane());
        final int pozycjaOstatniaKalibracja = podajPozycje(POZYCJA_WSP_KALIB_OSTATNIA_KALIBRACJA);
        if (pozycjaOstatniaKalibracja >= 0)
            aktywny[pozycjaOstatniaKalibracja] = (wspKalibOstatniaKalibracja != null &&
                    wspKalibOstatniaKalibracja.saDane());
        final int pozycjaPoprzednichBadan = podajPozycje(POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN);
        // The earlier-examinations row is enabled only when there is at least one stored
        // coefficient.
        if (pozycjaPoprzednichBadan >= 0)
            aktywny[pozycjaPoprzednichBadan] = (wspKalibZPoprzednichBadan != null &&
                    wspKalibZPoprzednichBadan.size() != 0);

        // After recreation with the saved flag set, the rows for the earlier coefficients are
        // inserted again.
        if (wyswietlanieListyWsp)
            rozwinListeWsp();

        return widok;
    }

    /**
     * zapisuje stan fragmentu
     */
    @Override
    public void onSaveInstanceState(Bundle stanFragmentu) {
        stanFragmentu.putString(WSP_KALIB_USREDNIONE, wspKalibUsrednione != null ?
                wspKalibUsrednione.doLancuchaZnakow() : null);
        stanFragmentu.putString(WSP_KALIB_OSTATNIA_KALIBRACJA, wspKalibOstatniaKalibracja != null ?
                wspKalibOstatniaKalibracja.doLancuchaZnakow() : null);
        stanFragmentu.putStringArrayList(WSP_KALIB_POPRZEDNICH_BADAN, wspKalibZPoprzednichBadan);
        stanFragmentu.putStringArrayList(DATY_POPRZEDNICH_BADAN, datyPoprzednichBadan);

        stanFragmentu.putBoolean(WYSWIETLANIE_LISTY_WSP, wyswietlanieListyWsp);

        // The base class state is saved after this fragment's own keys.
        super.onSaveInstanceState(stanFragmentu);
    }

    /**
     * wywoływana przy kliknięciu, obsługuje wybór opcji
     *
     * @param l obiekt ListView, w którym kliknięto
     * @param v widok klikniętego wiersza listy
     * @param i pozycja klikniętej opcji
     * @param l2 identyfikator klikniętego wiersza
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int i, long l2) {
        // Example: with three earlier coefficients expanded, section 2 is row 2 and recalibration
        // is row 3 + 3 = 6, so rows 3 to 5 are earlier-examination rows. When the list is
        // collapsed, recalibration is row 3 and no row lies between 2 and 3.
        boolean wybranoWspKalibUsrednione = (i == podajPozycje(POZYCJA_WSP_KALIB_USREDNIONE)),
                wybranoWspKalibOstatniaKalibracja = (i == podajPozycje(POZYCJA_WSP_KALIB_OSTATNIA_KALIBRACJA)),
                wybranoListeWspKalibZPoprzednichBadan = (i == podajPozycje(POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN)),
                wybranoBadanieZListyPoprzednichBadan = (podajPozycje(POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN) < i) &&
                        (i < podajPozycje(POZYCJA_REKALIBRACJA)),
                wybranoRekalibracja = (i == podajPozycje(POZYCJA_REKALIBRACJA));

        // Averaged, last-calibration and single earlier-examination rows all lead to tonal
        // audiometry and differ only in the coefficient passed.
        if (wybranoWspKalibUsrednione || wybranoWspKalibOstatniaKalibracja || wybranoBadanieZListyPoprzednichBadan) {
            AudiometriaTonalnaFragment audiometriaTonalnaFragment;
            WspKalibMobile wybranyWspKalib;
            if (wybranoWspKalibUsrednione)
                wybranyWspKalib = wspKalibUsrednione;
            else if (wybranoWspKalibOstatniaKalibracja)
                wybranyWspKalib = wspKalibOstatniaKalibracja;
            else
                wybranyWspKalib = new WspKalibMobile(wspKalibZPoprzednichBadan.get(i - podajPozycje(POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN) - 1));
            // The chosen coefficient is stored with the activity before the screen is replaced.
            wybranyWspKalib.zapisz(getActivity());
            // uruchom audiometrię tonalną z wybranym współczynnikiem
            audiometriaTonalnaFragment = new AudiometriaTonalnaFragment();
            audiometriaTonalnaFragment.ustalArgumenty(wybranyWspKalib);
            ((BadanieSluchu) requireActivity()).zamienFragment(audiometriaTonalnaFragment, false);
            AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej oknoInformacyjne =
                    new AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej();
            // The target fragment ties the dialog to the new audiometry fragment, not to this one.
            oknoInformacyjne.setTargetFragment(audiometriaTonalnaFragment, 0);
            oknoInformacyjne.show(requireFragmentManager(), null);
        } else if (wybranoListeWspKalibZPoprzednichBadan) {
            // rozwiń listę opcji, a jeśli jest rozwinięta, to zwiń ją
            if (!wyswietlanieListyWsp)
                rozwinListeWsp();
            else
                zwinListeWsp();
        } else if (wybranoRekalibracja) {
            // Overridable, so a subclass can start calibration with a different coefficient kind.
            wykonajRekalibracje();
        }
    }

    /**
     * uruchamia rekalibrację biologiczną
     */
    public void wykonajRekalibracje() {
        // The starting coefficient describes a biological calibration with headphones from the set
        // and the MAX reference level, and calibration runs with it as its argument.
        KalibracjaBekesyegoFragment kalibracjaBekesyegoFragment = new KalibracjaBekesyegoFragment();
        kalibracjaBekesyegoFragment.ustalArgumenty(new WspKalibMobile(WspKalibMobile.RodzajKalib.BIOLOGICZNA,
                WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX));
        ((BadanieSluchu) requireActivity()).zamienFragment(kalibracjaBekesyegoFragment, false);
        KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji oknoInformacyjne =
                new KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji();
        oknoInformacyjne.setTargetFragment(kalibracjaBekesyegoFragment, 0);
        oknoInformacyjne.show(requireFragmentManager(), null);
    }

    /**
     * podaje pozycję na liście
     *
     * @param numerSekcji: <br/>
     *             0 - współczynnik uśredniony z ostatnich kalibracji <br/>
     *             1 - współczynnik z ostatniej kalibracji <br/>
     *             2 - współczynniki z poprzednich badań <br/>
     *             3 - rekalibracja <br/>
     * @return numer pozycji dla żądanego numeru sekcji
     */
    protected int podajPozycje(int numerSekcji) {
        // Subclasses override this to drop or shift sections, so every lookup in this class must
        // go through it instead of using the constants as indexes.
        switch (numerSekcji) {
            case POZYCJA_WSP_KALIB_USREDNIONE:
                return 0;
            case POZYCJA_WSP_KALIB_OSTATNIA_KALIBRACJA:
                return 1;
            case POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN:
                return 2;
            case POZYCJA_REKALIBRACJA:
                // Example: collapsed gives 3; expanded with two earlier coefficients gives 3 + 2 =
                // 5. The list size is read only while expanded.
                return 3 + (wyswietlanieListyWsp ? wspKalibZPoprzednichBadan.size() : 0);
            default:
                return -1;
        }
    }

    /**
     * rozwija listę współczynników kalibracji z poprzednich badań
     */
    public void rozwinListeWsp() {
        // The flag is set before the rows are inserted, so later lookups move the recalibration
        // row down by the inserted count.
        wyswietlanieListyWsp = true;

        final int pozycjaPoprzednichBadan = podajPozycje(POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN);
        // The icon at the same index is replaced, keeping ikony the same length as before.
        ikony.remove(pozycjaPoprzednichBadan);
        ikony.add(pozycjaPoprzednichBadan, R.drawable.ic_action_expand);

        for (int i = 0; i < wspKalibZPoprzednichBadan.size(); i++) {
            String etykietaPolaOpcja = getString(R.string.opcjaIdWspKalib);
            String etykietaPolaOpcjaLokalny = getString(R.string.opcjaLokalnyWspKalib);
            String etykietaPolaOpis = getString(R.string.opisOpcjiWspKalib);
            String etykietaPolaOpisListaBadan = getString(R.string.opisOpcjiListaBadan);
            String opis;
            Map<String, String> opcja;
            opcja = new HashMap<>(1);
            // Each stored string is turned back into a coefficient to read its id and kind
            // description.
            WspKalibMobile wspKalib = new WspKalibMobile(wspKalibZPoprzednichBadan.get(i));
            String nazwaOpcji = etykietaPolaOpcjaLokalny;
            // A coefficient with a positive id uses the label template with %%id replaced by the
            // id; otherwise the label for a local coefficient is used.
            if (wspKalib.id > 0) {
                nazwaOpcji = etykietaPolaOpcja;
                nazwaOpcji = nazwaOpcji.replace("%%id", ((Integer) wspKalib.id).toString());
            }
            String opisRodzajuWspKalib = wspKalib.podajOpisRodzajKalibracji(getActivity());
            // %%daty is replaced by the date at the same index. When a description of the
            // calibration kind exists, that text is inserted as %%listaBadan into a template that
            // also takes %%opisWspKalib.
            opis = etykietaPolaOpisListaBadan.replace("%%daty", datyPoprzednichBadan.get(i));
            if (opisRodzajuWspKalib != null) {
                opis = etykietaPolaOpis.replace("%%opisWspKalib", opisRodzajuWspKalib).replace("%%listaBadan", opis);
            }
            opcja.put(OPCJA, nazwaOpcji);
            opcja.put(OPIS, WspKalibMobile.zmienPoczNaWielkaLitere(opis));

            // Entry i goes directly after the earlier-examinations row, at row pos + 1 + i,
            // keeping the order of the list. The null icon keeps ikony aligned with opcje row by
            // row.
            opcje.add(pozycjaPoprzednichBadan + 1 + i, opcja);
            ikony.add(pozycjaPoprzednichBadan + 1 + i, null);
        }

        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        SimpleAdapter adapter = (SimpleAdapter) listaOpcji.getAdapter();
        // The adapter is notified so the list view redraws with the inserted rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * zwija listę współczynników kalibracji z poprzednich badań
     */
    public void zwinListeWsp() {
        // Clearing the flag moves the recalibration row back to its collapsed index.
        wyswietlanieListyWsp = false;

        final int pozycjaPoprzednichBadan = podajPozycje(POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN);
        ikony.remove(pozycjaPoprzednichBadan);
        ikony.add(pozycjaPoprzednichBadan, R.drawable.ic_action_storage);

        for (int i = 0; i < wspKalibZPoprzednichBadan.size(); i++) {
            // Removing the same index repeatedly works because each removal shifts the next
            // inserted row into that place; the loop count matches what rozwinListeWsp inserted if
            // the list size did not change in between.
            opcje.remove(pozycjaPoprzednichBadan + 1);
            ikony.remove(pozycjaPoprzednichBadan + 1);
        }

        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        SimpleAdapter adapter = (SimpleAdapter) listaOpcji.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
