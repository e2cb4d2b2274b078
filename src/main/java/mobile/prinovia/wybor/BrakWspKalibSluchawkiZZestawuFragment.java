/*
 * Shows a two-option choice list for the RodzajSluchawek.Z_ZESTAWU headphones, with rows built by
 * the WyborFragment base from string arrays and two icons. Tapping row 0 replaces the current
 * screen with a Bekesy calibration screen set for BIOLOGICZNA calibration. Tapping row 1 opens
 * tonal audiometry with calibration BRAK. In both cases an information dialog targeted at the new
 * fragment is shown on top of it.
 */
package mobile.prinovia.wybor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaBekesyego.KalibracjaBekesyegoFragment;
import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.pro.R;

public class BrakWspKalibSluchawkiZZestawuFragment extends WyborFragment implements AdapterView.OnItemClickListener {

    public BrakWspKalibSluchawkiZZestawuFragment() {
        super();
        ArrayList<Integer> baza = new ArrayList<>();
        baza.add(R.drawable.ic_action_balance);
        baza.add(R.drawable.ic_action_forward);
        // Icons are matched to array entries by index, so entry 0 gets the balance icon and entry
        // 1 the forward icon; this class skips no position.
        inicjalizuj(R.string.etykietaSluchawkiZZestawuOpisWyboru, R.array.opcjeSluchawkiZZestawu, R.array.opisOpcjiSluchawkiZZestawu, baza);
    }

// interfejs Fragment -----------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call inflates the layout, fills the list and stores it in widok, so it must
        // come before widok is read here.
        super.onCreateView(inflater, container, savedInstanceState);
        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        listaOpcji.setOnItemClickListener(this);
        return widok;
    }

// interfejs AdapterView.OnItemClickListener ------------------------------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions equal the indices in R.array.opcjeSluchawkiZZestawu because the default
        // pominPozycje keeps every entry.
        switch(position) {
            case 0: {
                KalibracjaBekesyegoFragment nast = new KalibracjaBekesyegoFragment();
                nast.ustalArgumenty(new WspKalibMobile(WspKalibMobile.RodzajKalib.BIOLOGICZNA, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX));
                ((BadanieSluchu) requireActivity()).zamienFragment(nast, false);
                // The dialog is created after the fragment swap and given nast as its target, so
                // it is tied to the new screen and not to this one.
                KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji okno = new KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji();
                okno.setTargetFragment(nast, 0);
                okno.show(requireFragmentManager(), null);
            }
            break;
            case 1: {
                AudiometriaTonalnaFragment tonalNast = new AudiometriaTonalnaFragment();
                tonalNast.ustalArgumenty(new WspKalibMobile(WspKalibMobile.RodzajKalib.BRAK, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX));
                ((BadanieSluchu) requireActivity()).zamienFragment(tonalNast, false);
                AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej okno = new AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej();
                okno.setTargetFragment(tonalNast, 0);
                okno.show(requireFragmentManager(), null);
            }
            break;
        }
    }
}
