/*
 * Base for the choice screens. A subclass constructor passes inicjalizuj the resource ids of a
 * label, an option-name array and an option-description array, plus icons indexed like the arrays.
 * onCreateView inflates the layout, installs the adapter from podajAdapterListy and sets the
 * label. The adapter pairs names with descriptions row by row and drops positions for which
 * pominPozycje returns true. The inner WyborListaAdapter reads the outer fields opcje, ikony and
 * aktywny to hide empty texts, place icons and dim disabled rows, and subclasses reach the
 * inflated view through widok to attach their listeners.
 */
package mobile.prinovia.wybor;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.prinovia.pro.R;

public class WyborFragment extends Fragment {

// stałe statyczne -----------------------------------------------------------------------------------------------------------------------

    public static final String OPCJA = "opcja";
    /**
     * Both keys name the two values of each row map and are the from-keys that bind them to text1
     * and text2.
     */
    public static final String OPIS = "opis";

// definicja klasy WyborListaAdapter  -----------------------------------------------------------------------------------------------------------------------

    public class WyborListaAdapter extends SimpleAdapter
    {

        public WyborListaAdapter(Context kontekst, List<? extends Map<String, ?>> dane, int idElementuLayoutu, String[] indeksyDoDanych, int[] idElementowUkladuDoWypelnienia) {
            super(kontekst, dane, idElementuLayoutu, indeksyDoDanych, idElementowUkladuDoWypelnienia);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // SimpleAdapter has already bound the row texts through the key mapping, and the steps
            // below only adjust visibility, opacity and the icon.
            View widokElementu = super.getView(position, convertView, parent);

            // setAlpha exists only from API level 11, so on older devices disabled rows are not
            // dimmed; on newer ones a disabled row is drawn at half opacity.
            if(android.os.Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT)
                widokElementu.setAlpha(isEnabled(position)? 1f : 0.5f);
            TextView tekst1 = widokElementu.findViewById(android.R.id.text1);
            TextView tekst2 = widokElementu.findViewById(android.R.id.text2);

            // A row map without a value for a key collapses that text view, so the row takes no
            // space for it.
            tekst1.setVisibility(opcje.get(position).get(OPCJA) != null ? View.VISIBLE : View.GONE);
            tekst2.setVisibility(opcje.get(position).get(OPIS) != null ? View.VISIBLE : View.GONE);

            ImageView ikona = widokElementu.findViewById(R.id.icon);
            // A missing icon list or an out-of-range row removes the icon and its space, while a
            // null entry keeps the space blank so the texts stay aligned with rows that do have
            // icons.
            if(ikony == null || position < 0 || position >= ikony.size())
                ikona.setVisibility(View.GONE);
            else if(ikony.get(position) == null)
                ikona.setVisibility(View.INVISIBLE);
            else
            {
                ikona.setImageResource(ikony.get(position));
                ikona.setVisibility(View.VISIBLE);
            }

            return widokElementu;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // When aktywny covers the row, its flag decides; positions outside the array, or a
            // null array, fall back to the SimpleAdapter default.
            return aktywny != null && position >=0 && position < aktywny.length ? aktywny[position] : super.isEnabled(position);
        }
    }

// własności -------------------------------------------------------------

    protected int idInformacji;
    protected int idOpcji;
    protected int idOpisuOpcji;
    /**
     * Icons indexed by position in the full resource arrays, as given to inicjalizuj.
     */
    protected ArrayList<Integer> bazaIkon;
    /**
     * Icons indexed by shown row after skipping, rebuilt together with opcje in podajAdapterListy.
     */
    protected ArrayList<Integer> ikony = null;
    /**
     * Per-row enabled flags; null leaves every row to the default.
     */
    protected boolean[] aktywny = null;

// pozostałe pola ---------------------------------------------------------------------------------------------------------

    protected List<Map<String, String>> opcje;
    /**
     * Root view from onCreateView, which subclasses read after calling the base method.
     */
    protected View widok;

// interfejs WyborFragment-----------------------------------------------------------------------------------------------

    public void inicjalizuj(int idInformacji, int idOpcji, int idOpisuOpcji, ArrayList<Integer> ikony) {
        // Only stores the ids; it must run before onCreateView, which is why subclasses call it
        // from their constructors. The icon list goes into bazaIkon, not ikony.
        this.idInformacji = idInformacji;
        this.idOpcji = idOpcji;
        this.idOpisuOpcji = idOpisuOpcji;
        this.bazaIkon = ikony;
    }

// interfejs Fragment -----------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        widok = inflater.inflate(R.layout.wybor, container, false);

        // Lets the activity rotate with the sensor in every orientation while this screen is
        // created.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        TextView etykieta = widok.findViewById(R.id.etykietaOpisWyboru);
        // wypełnianie adaptera
        listaOpcji.setAdapter(podajAdapterListy());

        etykieta.setText(idInformacji);

        return widok;
    }

    // metody do przeciążenia
    protected SimpleAdapter podajAdapterListy() {
        // Subclasses may override this; it rebuilds opcje and ikony on each call so that both stay
        // aligned with the rows.
        String[] nazwyWyborow = getResources().getStringArray(idOpcji);
        String[] opisyWyborow = getResources().getStringArray(idOpisuOpcji);

        opcje = new ArrayList<Map<String, String>>();
        ikony = new ArrayList<Integer>();

        // Only indices present in both arrays are used, so 3 names with 2 descriptions yield at
        // most 2 rows. bazaIkon needs an entry for every kept index.
        for(int i = 0; i < Math.min(nazwyWyborow.length, opisyWyborow.length); i++)
            if(!pominPozycje(i))
            {
                Map<String, String> wiersz = new HashMap<String, String>(2);
                wiersz.put(OPCJA, nazwyWyborow[i]);
                wiersz.put(OPIS, opisyWyborow[i]);
                opcje.add(wiersz);
                ikony.add(bazaIkon.get(i));
            }

        // wypełnianie adaptera
        return new WyborListaAdapter(getActivity(), opcje,
                R.layout.element_wyboru, new String[] {OPCJA, OPIS}, new int[]{ android.R.id.text1, android.R.id.text2} );
    }

    // metody do przeciążenia
    protected boolean pominPozycje(int numerPozycjiPodstawowejListy)
    {
        // By default no position is skipped.
        return false;
    }
}
