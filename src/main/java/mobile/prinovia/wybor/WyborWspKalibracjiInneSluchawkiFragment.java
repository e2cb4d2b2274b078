package mobile.prinovia.wybor;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaBekesyego.KalibracjaBekesyegoFragment;

/**
 * Fragment wyboru współczynnika kalibracji innych sluchawek - pomija opcję współczynnika uśrednionego
 *
 */
public class WyborWspKalibracjiInneSluchawkiFragment extends WyborWspKalibracjiFragment {

    /**
     * Jak WyborWspKalibracjiFragment, tylko przy innych sluchawkach nie ma współczynnika uśrednionego.
     *
     * @param numerSekcji: <br/>
     *                     1 - współczynnik z ostatniej kalibracji <br/>
     *                     2 - współczynniki z poprzednich badań <br/>
     *                     3 - rekalibracja <br/>
     * @return numer pozycji dla żądanego numeru sekcji
     */
    protected int podajPozycje(int numerSekcji) {
        // There is no case for the averaged section, so it maps to -1. onCreateView then skips its
        // flag and onItemClick never matches it. Collapsed, the rows are: last calibration 0,
        // previous exams 1, recalibration 2; expanded, recalibration moves to 2 + list size.
        switch (numerSekcji) {
            case POZYCJA_WSP_KALIB_OSTATNIA_KALIBRACJA:
                return 0;
            case POZYCJA_WSP_KALIB_POPRZEDNICH_BADAN:
                return 1;
            case POZYCJA_REKALIBRACJA:
                return 2 + (wyswietlanieListyWsp ? wspKalibZPoprzednichBadan.size() : 0);
            default:
                return -1;
        }
    }

    /**
     * uruchamia rekalibrację
     */
    @Override
    public void wykonajRekalibracje() {
        KalibracjaBekesyegoFragment kalibracjaBekesyegoFragment = new KalibracjaBekesyegoFragment();
        // Unlike the base class, this passes a number instead of a preset coefficient.
        kalibracjaBekesyegoFragment.ustalArgumenty(WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI);
        ((BadanieSluchu) requireActivity()).zamienFragment(kalibracjaBekesyegoFragment, false);
        KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji oknoInformacyjne =
                new KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji();
        oknoInformacyjne.setTargetFragment(kalibracjaBekesyegoFragment, 0);
        oknoInformacyjne.show(requireFragmentManager(), null);
    }

    /**
     * pomija pozycję współczynnika uśrednionego
     *
     * @param i numer pozycji
     * @return prawda, jeśli pozycję należy pominąć
     */
    @Override
    protected boolean pominPozycje(int i) {
        // Row 0 of the option arrays is the averaged coefficient. Skipping it leaves the rows
        // aligned with the positions above.
        return (i == 0);
    }
}
