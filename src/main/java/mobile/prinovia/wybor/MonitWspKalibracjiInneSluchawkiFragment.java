/*
 * Reuses the coefficient-choice screen for other headphones with its own label and arrays, but
 * hides two of the base options and remaps the positions of the rows that remain.
 */
package mobile.prinovia.wybor;

import mobile.prinovia.pro.R;

public class MonitWspKalibracjiInneSluchawkiFragment extends WyborWspKalibracjiInneSluchawkiFragment {

    public MonitWspKalibracjiInneSluchawkiFragment() {
        super();
        inicjalizuj(R.string.etykietaInneSluchawkiOpisWyboru, R.array.opcjeInneSluchawki, R.array.opisOpcjiInneSluchawki, bazaIkon);
    }

    /**
     * Maps a position of the shown list to a value for the parent's handling: 1 gives 0, 3 gives
     * the size of wspKalibZPoprzednichBadan plus one when wyswietlanieListyWsp is set (e.g. 4
     * entries give 5), otherwise 1, and any other position gives -1.
     */
    @Override
    protected int podajPozycje(int numerPozycjiModyfikowanejListy) {
        switch (numerPozycjiModyfikowanejListy)
        {
            case 1:
            {
                return 0;
            }
            case 3:
            {
                return (wyswietlanieListyWsp? wspKalibZPoprzednichBadan.size() : 0) + 1;
            }
            default:
            {
                return -1;
            }
        }
    }

    /**
     * Drops base positions 0 and 2 when WyborFragment builds the rows, so with four base entries
     * only entries 1 and 3 appear, as rows 0 and 1.
     */
    @Override
    protected boolean pominPozycje(int numerPozycjiPodstawowejListy)
    {
        switch (numerPozycjiPodstawowejListy)
        {
            case 0:
            case 2:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }
}
