/*
 * Shows a single-choice dialog listing ways to log in to the server: the account stored in the
 * server database, Android system accounts (one chooser entry on API 26+, or each account found
 * when GET_ACCOUNTS is granted), and an e-mail-and-password option. podajAdapterListy fills the
 * parallel lists nazwyKont and typyKont, whose indexes match the list rows. onCreateDialog then
 * pre-checks the row that matches the synchronised account saved in shared preferences. The OK
 * button's click is rerouted to onClick, which acts on the row's type: it opens the password
 * dialog, starts the system account chooser or starts a LogujNaSerwer login. Cancel, Back and a
 * cancelled chooser each finish the hosting activity.
 */
package mobile.prinovia.ustawienia;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

/**
 * Okienko dialogowe wyboru konta do zalogowania (istniejące konto, inny email, istniejące w bazie danych aplikacji).
 *
 */

public class WyborKontaFragment extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Kod zapytania pobierania wybranego istniejącego konta.
     */
    public static final int KOD_ZAPYTANIA_WYBOR_KONTA = 0;

    /**
     * Klucz odwołania do tekstu opcji.
     */
    public static final String OPCJA = "opcja";

    /**
     * Typ konta opcji logowania mailem z hasłem.
     */
    public static final String WYBOR_KONTA_INNY_EMAIL_TYP_KONTA = "other.email";

    /**
     * Typ konta opcji wybór istniejącego konta.
     */
    public static final String WYBOR_KONTA_WBUDOWANEGO_TYP_KONTA = "existing.account";

    /**
     * Klucz odwołania do zapamiętanego loginu konta na serwerze, jeśli jest.
     */
    public static final String PRINOVIA_LOGIN = "prinoviaLogin";

    /**
     * Klucz odwołania do zapamiętanego hasła konta na serwerze, jeśli jest.
     */
    public static final String PRINOVIA_HASLO = "prinoviaHaslo";

    /**
     * Rodzaje istniejących w systemie rozpoznawanych kont.
     */
    public static final String[] KONTA_WBUDOWANE_TYP_KONTA = {"com.google"};

    /**
     * Typy tokenów odpowiadające kontom istniejącym w systemie,
     * które rozpoznaję.
     */
    public static final String[] KONTA_WBUDOWANE_TYP_TOKENA = {"https://www.googleapis.com/auth/userinfo.email"};

    /**
     * Rodzaj konta z bazy danych serwera.
     */
    public static final String PRINOVIA_TYP_KONTA = "mobile.prinovia";

    /**
     * Nazwy tekstowe kont lub opcji wyboru po kolei
     * w jednakowej kolejności co typyKont.
     */
    protected final ArrayList<String> nazwyKont = new ArrayList<>();

    /**
     * Nazwy typów kont lub opcji wyboru po kolei
     * w jednakowej kolejności co nazwyKont.
     */
    protected final ArrayList<String> typyKont = new ArrayList<>();

    /**
     * Przycisk okienka służący do zaakceptowania wyboru i wysłania danych dalej.
     */
    protected Button przyciskOk;

    /**
     * Widok listy opcji konta dla logowania do serwera.
     */
    ListView listaOpcji;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The title resource contains a %%nazwa placeholder that is replaced with the application
        // name.
        builder.setTitle(getString(R.string.tytulWlasciwosciWyborKonta).replace("%%nazwa", this.getString(R.string.nazwaAplikacji)));
        @SuppressLint("InflateParams") View layout = requireActivity().getLayoutInflater().inflate(R.layout.wybor_konta, null);
        builder.setView(layout);

        listaOpcji = layout.findViewById(R.id.listaOpcji);
        // Building the adapter also refills nazwyKont and typyKont, so the lists must be ready
        // before the saved account is matched below.
        listaOpcji.setAdapter(podajAdapterListy());
        listaOpcji.setOnItemClickListener(this);

        // Stays -1 when nothing is stored or when no row has both the same name and type; in that
        // case the OK button starts disabled (see onShow).
        int zaznaczone = -1;
        String konto = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString(BazaDanychSerwer.SYNCHRONIZACJA_KONTO, null);
        String konto_typ = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString(BazaDanychSerwer.SYNCHRONIZACJA_TYP_KONTA, null);
        if (konto != null && konto_typ != null)
            for (int i = 0; i < Math.min(nazwyKont.size(), typyKont.size()); i++) {
                if (konto.equals(nazwyKont.get(i)) && konto_typ.equals(typyKont.get(i)))
                    zaznaczone = i;
            }
        listaOpcji.setItemChecked(zaznaczone, true);

        // A null listener here, with the real listener set on the Button in onShow, keeps the
        // dialog open after OK so that onClick decides whether and when to dismiss it.
        builder.setPositiveButton(R.string.przyciskOk, null);
        builder.setNegativeButton(R.string.przyciskAnuluj, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requireActivity().finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the whole activity, not just the dialog; returning false lets the
                // dialog still handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    requireActivity().finish();
                }
                return false;
            }
        });

        final AlertDialog okienko_dialogowe = builder.create();
        okienko_dialogowe.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The buttons exist only once the dialog is shown, so they are fetched here rather
                // than while building it.
                android.app.AlertDialog dialog = (android.app.AlertDialog) getDialog();
                if (dialog != null) {
                    przyciskOk = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    if (przyciskOk != null) {
                        // OK is usable only if a row was pre-checked; otherwise onItemClick
                        // enables it on the first tap.
                        przyciskOk.setEnabled(listaOpcji.getCheckedItemPosition() != -1);
                        przyciskOk.setOnClickListener(WyborKontaFragment.this);
                    }
                }
            }
        });

        okienko_dialogowe.setInverseBackgroundForced(true);
        // Tapping outside must not close the dialog, since only OK, Cancel and Back lead to a
        // defined next step.
        okienko_dialogowe.setCanceledOnTouchOutside(false);

        return okienko_dialogowe;
    }

    /**
     * Maps a system account type to its token type by index in the parallel arrays
     * KONTA_WBUDOWANE_TYP_KONTA and KONTA_WBUDOWANE_TYP_TOKENA, and the loop stops at the first
     * match. For example "com.google" is at index 0, so the token type at index 0 is returned; any
     * other type, or null, gives null.
     */
    public static String podajTypTokena(String nazwa_typu_konta) {
        String wynik = null;
        for (int i = 0; (wynik == null) && i < KONTA_WBUDOWANE_TYP_TOKENA.length; i++) {
            if (WyborKontaFragment.KONTA_WBUDOWANE_TYP_KONTA[i].equals(nazwa_typu_konta)) {
                wynik = WyborKontaFragment.KONTA_WBUDOWANE_TYP_TOKENA[i];
            }
        }
        return wynik;
    }

    /**
     * Dodaj konta wbudowane w systemie do listy kont
     * do wybierania tak, by uniknąć powtórzeń nazw już obecnych na liście.
     *
     * @param pozycjeListyNazw        Ewentualne dotychczasowe pozycje listy.
     * @param pozycjeListyNazwTypKont Typy kont dotychczasowych pozycji listy.
     * @param typ_konta               Typ konta do pobrania.
     */
    protected void dodajKontaWbudowane(@NonNull ArrayList<String> pozycjeListyNazw,
                                       @NonNull ArrayList<String> pozycjeListyNazwTypKont,
                                       @NonNull String typ_konta) {
        for (Account konto :
                AccountManager.get(requireActivity()).getAccountsByType(typ_konta)) {
            // Duplicates are detected by name only, so a system account with the same name as the
            // stored server account is not added again, even if its type differs.
            if (!pozycjeListyNazw.contains(konto.name)) {
                pozycjeListyNazw.add(konto.name);
                // konto.type equals typ_konta here, since the accounts were fetched by that type.
                pozycjeListyNazwTypKont.add(konto.type);
            }
        }
    }

    /**
     * Stwórz adapter list opcji.
     */
    protected SimpleAdapter podajAdapterListy() {
        // Clearing first keeps the lists from gaining duplicate rows each time the dialog is
        // rebuilt.
        nazwyKont.clear();
        typyKont.clear();

        //opcja z konta zapamiętanego w bazie danych serwera
        BazaDanychSerwer bdSrv = new BazaDanychSerwer(getContext());
        // The stored server account, when present, is always row 0.
        if (bdSrv.podajKonto() != null) {
            nazwyKont.add(bdSrv.podajKonto());
            typyKont.add(bdSrv.podajTypKonta());
        }

        //opcja z AccountManager
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            nazwyKont.add(requireActivity().getString(R.string.opcjaKontoIstniejace));
            typyKont.add(WYBOR_KONTA_WBUDOWANEGO_TYP_KONTA);
        } else if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.GET_ACCOUNTS)) {
            for (String typ_konta : KONTA_WBUDOWANE_TYP_KONTA)
                dodajKontaWbudowane(nazwyKont, typyKont, typ_konta);
        }

        //opcja z edittext dla mail+pass
        nazwyKont.add(requireActivity().getString(R.string.opcjaInneKonto));
        // The e-mail-and-password row is always last. Example on API 26+ with a stored account:
        // the names are [stored name, existing-account label, other-account label] and the types
        // are [stored type, existing.account, other.email].
        typyKont.add(WYBOR_KONTA_INNY_EMAIL_TYP_KONTA);

        //dopiero na koniec do listOfMaps
        List<Map<String, String>> listaItemowWarstw = new ArrayList<>();
        // Each row map holds only the name under OPCJA; the type stays in typyKont at the same
        // index, which onClick reads using the checked position.
        for (int i = 0; i < Math.min(nazwyKont.size(), typyKont.size()); i++) {
            Map<String, String> warstwa = new HashMap<>(2);
            warstwa.put(OPCJA, nazwyKont.get(i));
            listaItemowWarstw.add(warstwa);
        }


        // The single-choice row layout lets the ListView track one checked position, read back
        // later with getCheckedItemPosition.
        return new SimpleAdapter(requireActivity(), listaItemowWarstw, android.R.layout.simple_list_item_single_choice, new String[]{OPCJA}, new int[]{android.R.id.text1});
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Any tap checks a row, so OK can be enabled without looking at which row it was.
        android.app.AlertDialog dialog = (android.app.AlertDialog) getDialog();
        if (dialog != null)
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is wired to this listener, and the comparison ignores clicks from any
        // other view.
        if (przyciskOk == view) {
            int pozycja = listaOpcji.getCheckedItemPosition();
            if (pozycja != -1) {
                // The branches test the checked row's type in a fixed order. Anything the first
                // three branches do not match, such as system accounts listed below API 26, falls
                // into the last branch.
                if (WYBOR_KONTA_INNY_EMAIL_TYP_KONTA.equals(typyKont.get(pozycja))) {
                    if (getDialog() != null)
                        getDialog().dismiss();
                    (new LogowanieZHaslemFragment()).show(requireActivity().getSupportFragmentManager(), null);
                } else if (PRINOVIA_TYP_KONTA.equals(typyKont.get(pozycja))) {
                    // For the server account type, login uses the login and password remembered in
                    // shared preferences; either is null if it was never saved.
                    if (getDialog() != null)
                        getDialog().dismiss();

                    //logowanie zapamiętanym loginem i hasłem
                    SharedPreferences prefy = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                    (new LogujNaSerwer(
                            prefy.getString(PRINOVIA_LOGIN, null),
                            PRINOVIA_TYP_KONTA,
                            prefy.getString(PRINOVIA_HASLO, null))).uruchomPom();
                } else if (WYBOR_KONTA_WBUDOWANEGO_TYP_KONTA.equals(typyKont.get(pozycja)) && Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                    // The dialog stays open while the system chooser runs; onActivityResult then
                    // dismisses it or finishes the activity, depending on the result.
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, KONTA_WBUDOWANE_TYP_KONTA, null, null, null, null), KOD_ZAPYTANIA_WYBOR_KONTA);
                } else {
                    // System accounts listed directly are logged in by name and type, with no
                    // password.
                    if (getDialog() != null)
                        getDialog().dismiss();
                    (new LogujNaSerwer(nazwyKont.get(pozycja), typyKont.get(pozycja), null)).uruchomPom();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int kodZapytania, int wynik, Intent dane) {
        // Only the chooser request started from onClick is handled here; the super call still runs
        // for every request code.
        if (kodZapytania == KOD_ZAPYTANIA_WYBOR_KONTA) {
            if (wynik == Activity.RESULT_OK) {
                // The chosen account's name and type come from the standard AccountManager extras
                // and are passed to LogujNaSerwer without a password.
                String konto = dane.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String typ_konta = dane.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                if (getDialog() != null)
                    getDialog().dismiss();
                (new LogujNaSerwer(konto, typ_konta, null)).uruchomPom();
            } else {
                // Cancelling the chooser ends the whole activity, as Cancel and Back do.
                requireActivity().finish();
            }
        }

        super.onActivityResult(kodZapytania, wynik, dane);
    }
}
