/*
 * Lets the user choose which of the sixteen frequencies in czest a hearing test uses, and stores
 * the choice under CZEST_BADANIA in the preferences returned by BadanieSluchu.podajWlasciwosci.
 * The activity only hosts CzestBadaniaFragment, whose multi-choice list is pre-checked from
 * wczytajCzestWybrane; its OK button collects the checked rows, writes them with
 * zapiszCzestWybrane and finishes the activity. The boolean array wybor is the single state shared
 * by the list listener and the three buttons, and it has to be kept in step with the list view by
 * hand. An empty selection is saved as czestDomyslne, and a toast tells the user.
 */
package mobile.prinovia.ustawienia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import prinovia.Narzedzia;

import java.util.ArrayList;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.pro.R;

/**
 * Okienko pozwalające na wybór, jakie testy (tony) mają być przeprowadzane.
 */
public class CzestBadania extends FragmentActivity {

    /**
     * Klucz symbolizuja czestotliwosci testu do zapisu/odczytu ustawien badania
     */
    public static final String CZEST_BADANIA = "czestBadania";

    /**
     * Every frequency offered in the dialog; the index into this array is also the row index and
     * the index into nazwy and wybor, so reordering it reorders the list.
     */
    public static final int[] czest = new int[] { 125, 250, 500, 750, 1000, 1500, 2000, 3000, 4000,
            6000, 8000, 10000, 12000, 14000, 16000, 18000 };
    /**
     * Used when nothing is stored and when the user confirms an empty selection; each value also
     * occurs in czest, so the defaults button can check all of them, and their rows are drawn in
     * bold.
     */
    public static final int[] czestDomyslne = new int[] { 250, 500, 1000, 2000, 4000, 6000, 8000 };

    /**
     * Unboxes the list into a new int array of the same length and order; a null list gives null.
     */
    private static int[] konwertujListeNaTablice(ArrayList<Integer> lista) {
        if (lista == null)
            return null;
        int[] tablica = new int[lista.size()];
        for (int i = 0; i < lista.size(); ++i)
            tablica[i] = lista.get(i);
        return tablica;
    }

    /**
     * A missing value returns the static czestDomyslne array itself, an empty string returns an
     * empty array, and any other text is parsed by Narzedzia.konwertujDoTabInt; because of the
     * first case, callers must not modify the returned array.
     */
    public static int[] wczytajCzestWybrane(Activity parent) {
        SharedPreferences wlasciwosci = BadanieSluchu.podajWlasciwosci(parent);
        String czestTekst = wlasciwosci.getString(CZEST_BADANIA, null);
        int[] czest;
        if (czestTekst == null) {
            czest = czestDomyslne;
        } else if (czestTekst.equals(""))
            czest = new int[] {};
        else
            czest = Narzedzia.konwertujDoTabInt(czestTekst);
        return czest;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later wczytajCzestWybrane already sees the new value.
     */
    protected static void zapiszCzestWybrane(Activity parent, int[] czest) {
        SharedPreferences wlasciwosci = BadanieSluchu.podajWlasciwosci(parent);
        SharedPreferences.Editor edytor = wlasciwosci.edit();
        edytor.putString(CZEST_BADANIA, Narzedzia.konwertujTabInt(czest));
        edytor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the dialog is restored with the activity.
        if (savedInstanceState == null)
            new CzestBadaniaFragment().show(getSupportFragmentManager(), null);
    }

    public static class CzestBadaniaFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.tytulWlasciwosciCzestBadania));
            final View widok = requireActivity().getLayoutInflater().inflate(R.layout.czest_badania, null);

            int[] czestWybrane = wczytajCzestWybrane(requireActivity());

            // Row i shows czest[i] substituted for "%%czest" in the czestBadania string and starts
            // checked when wybor[i] is true.
            final CharSequence[] nazwy = new CharSequence[czest.length];
            final boolean[] wybor = new boolean[czest.length];
            for(int i=0; i<czest.length; ++i) {
                nazwy[i] = getString(R.string.czestBadania).replace("%%czest", Integer.valueOf(czest[i]).toString());
                // A StyleSpan over the whole label bolds the default frequencies, which are the
                // rows the defaults button will select.
                if(czyCzestDomyslna(czest[i])) {
                    SpannableString pogrubionyTekst = new SpannableString(nazwy[i]);
                    pogrubionyTekst.setSpan(new StyleSpan(Typeface.BOLD), 0, nazwy[i].length(), 0);
                    nazwy[i] = pogrubionyTekst;
                }
                // A row is checked if its frequency occurs anywhere in the stored selection;
                // stored values missing from czest are ignored. E.g. a stored {500, 1000} checks
                // rows 2 and 4, counting from 0.
                wybor[i] = false;
                for(int cz : czestWybrane)
                    wybor[i] |= (czest[i] == cz);
            }

            // Taps are only mirrored into wybor; nothing is saved until OK, so leaving with Back
            // discards the changes.
            builder.setMultiChoiceItems(nazwy, wybor, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean zaznaczone) {
                    wybor[which] = zaznaczone;
                }
            });

            final AlertDialog ad;

            // This OK button comes from the inflated layout, not from the builder, and its handler
            // closes the dialog by finishing the whole activity.
            final Button przyciskOk = widok.findViewById(R.id.przyciskOk);
            przyciskOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Integer> czestotliwosciWybrane = new ArrayList<Integer>();
                    for(int i=0; i<wybor.length; ++i)
                        if(wybor[i])
                            czestotliwosciWybrane.add(czest[i]);

                    // An empty selection is never stored; czestDomyslne is written in its place.
                    if(czestotliwosciWybrane.size() != 0)
                        zapiszCzestWybrane(getActivity(), konwertujListeNaTablice(czestotliwosciWybrane));
                    else {
                        zapiszCzestWybrane(getActivity(), czestDomyslne);
                        Toast.makeText(getActivity(), R.string.etykietaPrzywroconoCzestDomyslne, Toast.LENGTH_LONG).show();
                    }

                    requireActivity().finish();
                }
            });

            builder.setView(widok);

            // Back also finishes the hosting activity; returning false keeps the default cancel,
            // and without the finish the activity would stay open after the dialog closes.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK)
                        requireActivity().finish();
                    return false;
                }
            });

            // The dialog must exist before the next two listeners are created, since they call
            // ad.getListView(), and a final local has to be assigned before an anonymous class can
            // capture it.
            ad = builder.create();

            final Button przyciskCzestDomyslne = widok.findViewById(R.id.przyciskCzestDomyslne);
            przyciskCzestDomyslne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets exactly the defaults, writing both wybor and the list view, because
                    // setItemChecked does not pass through the multi-choice listener and wybor
                    // would otherwise not see the change.
                    for(int i=0; i<czest.length; ++i) {
                        wybor[i] = czyCzestDomyslna(czest[i]);
                        ad.getListView().setItemChecked(i, wybor[i]);
                    }
                }
            });

            final Button przyciskWszystkieCzest = widok.findViewById(R.id.przyciskWszystkieCzest);
            przyciskWszystkieCzest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks every row, again updating wybor and the list view together so OK
                    // saves what is shown.
                    for(int i=0; i<czest.length; ++i) {
                        wybor[i] = true;
                        ad.getListView().setItemChecked(i, wybor[i]);
                    }
                }
            });

            // Outside taps are ignored, so the dialog is left only through OK or Back.
            ad.setCanceledOnTouchOutside(false);

            ad.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // After showing, the panel holding the list gets layout weight 1 so it takes
                    // the free height of its LinearLayoutCompat parent; if the window or panel is
                    // missing nothing changes.
                    if (ad.getWindow() != null) {
                        View contentPanel = ad.getWindow().findViewById(R.id.contentPanel);
                        if (contentPanel != null) {
                            LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) contentPanel.getLayoutParams();
                            layoutParams.weight = 1.0f;
                        }
                    }
                }
            });

            return ad;
        }

        /**
         * True when cz equals one of the seven values in czestDomyslne.
         */
        private boolean czyCzestDomyslna(int cz) {
            for(Integer i : czestDomyslne)
                if(cz == i)
                    return true;
            return false;
        }
    }
}
