/*
 * Decides when to ask the user to rate the app, and shows that request as a dialog. Its state
 * lives in the preferences returned by BadanieSluchu.podajWlasciwosci: a "never show" flag and the
 * time of the first check. The first call of czyWyswietlicZapytanie records that time. The prompt
 * is due once at least three tests are done and three days have passed since then. The dialog's
 * rate and "don't show" buttons both set the flag, which stops every later check.
 */
package mobile.prinovia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import mobile.prinovia.pro.R;

public class Ocena {

    /**
     * Preference key for the first-check timestamp in milliseconds; 0, the default, means it has
     * not been stored yet.
     */
    private static final String OCENA_PIERWSZE_SPRAWDZENIE = "pierwszeSprawdzenie";
    private static final String OCENA_NIE_POKAZUJ = "ocenaNiePokazuj";
    private static final int MIN_LICZBA_DNI = 3;
    private static final int MIN_LICZBA_BADAN = 3;

    protected final Context kontekst;

    public Ocena(Context kontekst) {
        this.kontekst = kontekst;
    }

    /**
     * Returns false at once when the "never show" flag is set; liczbaBadan is the caller's count
     * of completed tests.
     */
    public boolean czyWyswietlicZapytanie(int liczbaBadan) {
        boolean wyswietlic = false;

        SharedPreferences wlasciwosci = BadanieSluchu.podajWlasciwosci(kontekst);
        boolean niePokazuj = wlasciwosci.getBoolean(OCENA_NIE_POKAZUJ, false);
        if (!niePokazuj) {
            long pierwszeSprawdzenie = wlasciwosci.getLong(OCENA_PIERWSZE_SPRAWDZENIE, 0);
            // The three-day wait runs from the first call of this method, which stores the current
            // time.
            if (pierwszeSprawdzenie == 0) {
                pierwszeSprawdzenie = System.currentTimeMillis();

                SharedPreferences.Editor edytor = wlasciwosci.edit();
                edytor.putLong(OCENA_PIERWSZE_SPRAWDZENIE, pierwszeSprawdzenie);
                edytor.apply();
            }

            boolean wykonanoMinLiczbaBadan = MIN_LICZBA_BADAN <= liczbaBadan;
            // 1000L * 60 * 60 * 24 * 3 = 259,200,000 ms; the long literal keeps the product in
            // long arithmetic.
            boolean uplynelyCoNajmniejDniOdPierwszegoSprawdzenia = pierwszeSprawdzenie + 1000L * 60 * 60 * 24 * MIN_LICZBA_DNI <= System.currentTimeMillis();
            wyswietlic = wykonanoMinLiczbaBadan && uplynelyCoNajmniejDniOdPierwszegoSprawdzenia;
        }

        return wyswietlic;
    }

    public void pokazOknoZapytania(){
        AlertDialog.Builder budowniczy = new AlertDialog.Builder(kontekst);
        // The "%%nazwa" placeholder in the title and message strings is replaced with the app
        // name.
        budowniczy.setTitle(kontekst.getString(R.string.tytulOcena).replace("%%nazwa", BadanieSluchu.NAZWA_APLIKACJI));
        budowniczy.setMessage(kontekst.getString(R.string.etykietaOcena).replace("%%nazwa", BadanieSluchu.NAZWA_APLIKACJI));

        budowniczy.setPositiveButton(R.string.przyciskOcen, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Once rated, the prompt is not shown again.
                BadanieSluchu.podajWlasciwosci(kontekst).edit().putBoolean(OCENA_NIE_POKAZUJ, true).apply();
                // Opens the store link with ACTION_VIEW through the stored context.
                kontekst.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BadanieSluchu.LINK_GOOGLE_PLAY)));
            }
        });

        // With no listener, "ask later" only closes the dialog and stores nothing, so a later
        // check can show the prompt again.
        budowniczy.setNeutralButton(R.string.przyciskZapytajPozniej, null);

        budowniczy.setNegativeButton(R.string.przyciskNiePokazuj, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor edytor = BadanieSluchu.podajWlasciwosci(kontekst).edit();
                edytor.putBoolean(OCENA_NIE_POKAZUJ, true);
                edytor.apply();

                dialog.dismiss();
            }
        });

        budowniczy.create().show();
    }
}
