/*
 * Main menu with three options and no description label. Row 0 opens the headphone choice screen.
 * Row 1 starts the triplet test with calibration BRAK for RodzajSluchawek.INNE and shows the
 * KalibracjaAudiometriaMowyFragment dialog targeted at it. Row 2 starts the background task
 * WczytanieWynikowBadan, which fills a WynikiBadan object through Repozytorium and, when it
 * finishes successfully, either shows a toast if no results exist or opens the results screen with
 * them.
 */
package mobile.prinovia.wybor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.testTrypletowy.KalibracjaAudiometriaMowyFragment;
import mobile.prinovia.testTrypletowy.TestTrypletowyFragment;

public class WyborGlownyFragment extends WyborFragment implements AdapterView.OnItemClickListener {

// klasa WczytanieWynikowBadan ---------------------------------------------------------------------------------------

    public static class WczytanieWynikowBadan extends BadanieSluchu.ZadanieWTle
    {
        // własności
        protected final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();

        // implementacja metod interfejsu ZadanieWTle
        @Override
        public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
        {
            // Returns Repozytorium's result unchanged; the results it loads go into wynikiBadan,
            // which przyZakonczeniuZSukcesem reads.
            return Repozytorium.wczytajBadania(kontekst, wynikiBadan);
        }

        @Override
        protected void przyZakonczeniuZSukcesem()
        {
            Context kontekst = podajAktywnosc();
            // An empty id list means no saved examinations, so a toast is shown instead of an
            // empty results screen.
            if(wynikiBadan.id.size() == 0)
                Toast.makeText(kontekst, kontekst.getString(R.string.etykietaBrakWykonanychBadan), Toast.LENGTH_LONG).show();
            else {
                PrzegladanieWynikowFragment wyniki = new PrzegladanieWynikowFragment();
                wyniki.ustalArgumenty(kontekst, wynikiBadan, false);
                // The swap goes through the activity reached via BadanieSluchu.badanieSluchu,
                // because this static task holds no reference to the fragment that started it.
                BadanieSluchu.badanieSluchu.get().zamienFragment(wyniki, false);
            }
        }
    }

    public WyborGlownyFragment() {
        super();
        // Icon order follows row order: note, voice, collection.
        ArrayList<Integer> baza = new ArrayList<>();
        baza.add(R.drawable.ic_sharp_music_note);
        baza.add(R.drawable.ic_baseline_record_voice);
        baza.add(R.drawable.ic_action_collection);
        inicjalizuj(R.string.etykietaWyboruGlownegoOpisWyboru, R.array.opcjeWyboruGlownego, R.array.opisOpcjiWyboruGlownego, baza);
    }

// interfejs Fragment -----------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        listaOpcji.setOnItemClickListener(this);

        TextView etykieta = widok.findViewById(R.id.etykietaOpisWyboru);
        // Hides the label that the base class filled.
        etykieta.setVisibility(View.GONE);
        return widok;
    }

// interfejs AdapterView.OnItemClickListener ------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch(position)
        {
        	// Row positions equal the array indices, since nothing is skipped.
        	case 0:
        		((BadanieSluchu) requireActivity()).zamienFragment(new WyborSluchawekFragment(), false);
        		break;
        	case 1:
        	{
                TestTrypletowyFragment nast = new TestTrypletowyFragment();
                nast.ustalArgumenty(new WspKalibMobile(WspKalibMobile.RodzajKalib.BRAK, WspKalibMobile.RodzajSluchawek.INNE, WspKalibMobile.RodzajPoziomuRef.MAX));
                ((BadanieSluchu) requireActivity()).zamienFragment(nast, false);
                KalibracjaAudiometriaMowyFragment okno = new KalibracjaAudiometriaMowyFragment();
                okno.setTargetFragment(nast, 0);
                okno.show(requireFragmentManager(), null);
        		break;
        	}
        	// The last case needs no break because it ends the switch.
        	case 2:
                (new WczytanieWynikowBadan()).uruchom();
        }
    }
}
