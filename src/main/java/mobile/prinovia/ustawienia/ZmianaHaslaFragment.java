/*
 * Shows a form for changing the server password. The login and current password are prefilled from
 * the shared-preference keys that WyborKontaFragment defines, and a checkbox toggles plain-text
 * display of both password fields. The OK button is relabelled and rerouted in onShow; onClick
 * validates the fields and, when all pass, starts ZmianaHaslaNaSerwerze and closes the dialog.
 * That task asks BazaDanychSerwer to change the password and, when a verified token comes back,
 * saves the new credentials, binds the account to the token and runs a data synchronisation.
 * Cancel and Back finish the hosting activity.
 */
package mobile.prinovia.ustawienia;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.SynchronizacjaDanych;
import mobile.prinovia.pro.R;

/**
 * Okienko zmiany hasła do serwera.
 *
 */

public class ZmianaHaslaFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Przycisk okienka służący do zaakceptowania formularza i wysłania danych dalej.
     */
    protected Button przyciskOk;

    /**
     * Pole formularza z nazwą loginu.
     */
    protected EditText login;

    /**
     * Pole formularza z hasłem do logowania.
     */
    protected EditText haslo;

    /**
     * Pole formularza z nowym hasłem.
     */
    protected EditText noweHaslo;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.tytulWlasciwosciZmianaHasla);
        @SuppressLint("InflateParams") View layout = requireActivity().getLayoutInflater().inflate(R.layout.zmiana_hasla, null);
        builder.setView(layout);

        login = layout.findViewById(R.id.okienkoEdycjiLogin);
        haslo = layout.findViewById(R.id.okienkoEdycjiHaslo);
        noweHaslo = layout.findViewById(R.id.okienkoEdycjiNoweHaslo);
        CheckBox wyswietlaneHaslo = layout.findViewById(R.id.opcjaPokazHaslo);
        SharedPreferences prefy = PreferenceManager.getDefaultSharedPreferences(getActivity());
        login.setText(prefy.getString(WyborKontaFragment.PRINOVIA_LOGIN, null));
        haslo.setText(prefy.getString(WyborKontaFragment.PRINOVIA_HASLO, null));
        haslo.setHint(getString(R.string.podpowiedzHaslo).replace("%%nazwa", getString(R.string.nazwaAplikacji)));
        // With both stored values present, only the new password is left to type, so focus moves
        // there.
        if (null != prefy.getString(WyborKontaFragment.PRINOVIA_LOGIN, null) && null != prefy.getString(WyborKontaFragment.PRINOVIA_HASLO, null)) {
            noweHaslo.requestFocus();
        }

        wyswietlaneHaslo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean zaznaczone) {
                int typ;
                if (zaznaczone)
                    typ = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                else
                    typ = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                // Only the two password fields switch; the login field keeps its own input type.
                haslo.setInputType(InputType.TYPE_CLASS_TEXT | typ);
                noweHaslo.setInputType(InputType.TYPE_CLASS_TEXT | typ);
            }
        });

        //w pionie od razu pokaż klawiaturę dla pola z fokusem
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // A zero delay still posts the call to run after the current work, once the dialog's
            // focused view exists; it does nothing if no view has focus.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (requireActivity().getCurrentFocus() != null)
                        ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(requireActivity().getCurrentFocus(), 0);
                }
            }, 0);
        }

        // A null listener here, with the real listener set in onShow, keeps the dialog open after
        // a failed validation.
        builder.setPositiveButton(R.string.przyciskOk, null);
        builder.setNegativeButton(R.string.przyciskAnuluj, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requireActivity().finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back finishes the activity; returning false leaves the dialog's own key handling
                // in place.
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
                android.app.AlertDialog dialog = (android.app.AlertDialog) getDialog();
                if (dialog != null) {
                    // The buttons exist only once the dialog is shown, so they are fetched here.
                    przyciskOk = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    if (przyciskOk != null) {
                        przyciskOk.setText(getString(R.string.przyciskZmien));
                        przyciskOk.setOnClickListener(ZmianaHaslaFragment.this);
                    }
                }
            }
        });

        okienko_dialogowe.setInverseBackgroundForced(true);
        okienko_dialogowe.setCanceledOnTouchOutside(false);

        return okienko_dialogowe;
    }

    @Override
    public void onClick(View view) {
        boolean bladEmail = null == login.getText() || false == android.util.Patterns.EMAIL_ADDRESS.matcher(login.getText()).matches();
        // Both password fields need at least 5 characters: "abcd" (4 characters) fails and "abcde"
        // passes.
        boolean bladHaslo = null == haslo.getText() || 5 > haslo.getText().length();
        boolean bladHasloNowe = null == noweHaslo.getText() || 5 > noweHaslo.getText().length(); //powiedzmy min 5

        // The checks run bottom-up, so the last requestFocus, and with it the focus, lands on the
        // topmost invalid field. For example, a bad e-mail and a short new password both show
        // errors, with focus on the login.
        if (bladHasloNowe) {
            noweHaslo.setError(getString(R.string.etykietaZaKrotkieHaslo));
            noweHaslo.requestFocus();
        }
        if (bladHaslo) {
            haslo.setError(getString(R.string.etykietaZaKrotkieHaslo));
            haslo.requestFocus();
        }
        if (bladEmail) {
            login.setError(getString(R.string.etykietaNiepoprawnyEmail));
            login.requestFocus();
        }
        // The dialog closes only when all three checks pass; otherwise it stays open with the
        // errors shown.
        if (!bladEmail && !bladHaslo && !bladHasloNowe) {
            // The account always gets the server account type, whatever was picked in
            // WyborKontaFragment.
            Account konto = new Account(login.getText().toString(), WyborKontaFragment.PRINOVIA_TYP_KONTA);
            (new ZmianaHaslaNaSerwerze(konto, haslo.getText().toString(), noweHaslo.getText().toString())).uruchom();
            if (getDialog() != null)
                getDialog().dismiss();
        }
    }

    /**
     * Zmiana hasła na serwerze jako zadanie w tle.
     * Pozytywna odpowiedź generuje zapisanie nowej wersji hasła w klasycznych ustawieniach.
     */
    public static class ZmianaHaslaNaSerwerze extends UstawieniaSynchronizacja.ZadanieWTle {
        /**
         * Dane konta do podpięcia w bazie danych.
         */
        protected final Account konto;

        /**
         * Dotychczasowe hasło.
         */
        protected final String haslo;

        /**
         * Nowe hasło, po zmianie na serwerze samo staje się hasłem.
         */
        protected final String noweHaslo;

        @Override
        protected boolean wykonajWTleZKontrolaBledu(@NonNull Context context) throws IOException {
            BazaDanychSerwer bdSrv = new BazaDanychSerwer(context);
            // A non-null result is the verified token that shows the change succeeded; on null,
            // nothing is saved or synchronised.
            String zeton_sprawdzony = bdSrv.zmienHaslo(konto.name, haslo, noweHaslo);
            if (null != zeton_sprawdzony) {
                //zapisz nowe dane logowania w ustawieniach
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                preferences.edit().putString(WyborKontaFragment.PRINOVIA_LOGIN, konto.name).apply();
                // The new password replaces the old one in preferences, so later logins through
                // the stored-account row in WyborKontaFragment use it.
                preferences.edit().putString(WyborKontaFragment.PRINOVIA_HASLO, noweHaslo).apply();

                //ustal konto z nowym żetonem i zsynchronizuj dane
                bdSrv = new BazaDanychSerwer(context);
                // A fresh BazaDanychSerwer binds the account name and type to the new token, and
                // only then does synchronisation run.
                bdSrv.ustalKonto(konto.name, konto.type, zeton_sprawdzony);
                (new SynchronizacjaDanych()).synchronizuj(context);
            }
            // Success is reported by whether a token came back; an IOException from the server
            // call is thrown on to the caller.
            return null != zeton_sprawdzony;
        }


        @Override
        protected void przyZakonczeniuZSukcesem() {
            // Calls zakoncz(true) on the static UstawieniaSynchronizacja.ustawieniaSynchronizacja
            // instance, then confirms the change with a long toast shown on podajAktywnosc().
            UstawieniaSynchronizacja.ustawieniaSynchronizacja.zakoncz(true);
            Toast.makeText(podajAktywnosc(), R.string.etykietaHasloZostaloZmienione, Toast.LENGTH_LONG).show();
        }

        /**
         * The values are kept as given, and both password strings are passed unchanged to
         * zmienHaslo.
         */
        public ZmianaHaslaNaSerwerze(Account konto, String haslo, String noweHaslo) {
            this.konto = konto;
            this.haslo = haslo;
            this.noweHaslo = noweHaslo;
        }
    }
}
