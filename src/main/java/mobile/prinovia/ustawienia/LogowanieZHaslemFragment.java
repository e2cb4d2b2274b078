/*
 * Shows a dialog for logging in with an e-mail and password, pre-filled from the default shared
 * preferences under WyborKontaFragment.PRINOVIA_LOGIN and PRINOVIA_HASLO. The OK button's listener
 * is attached only once the dialog is shown, so invalid input keeps the dialog open with error
 * marks, while valid input dismisses it and starts LogujNaSerwer with PRINOVIA_TYP_KONTA. Two
 * links swap this dialog for the password reminder or password change dialog, and Cancel or Back
 * finishes the hosting activity.
 */
package mobile.prinovia.ustawienia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import mobile.prinovia.pro.R;

/**
 * Pozwala na podanie konta prinovia, z użyciem loginu oraz hasła (zamiast tokena, jak przy normalnym logowaniu).
 */
public class LogowanieZHaslemFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateDialog and in the show listener, then read by onClick; przyciskOk stays
     * null until the dialog has been shown.
     */
    protected Button przyciskOk;
    protected EditText login, haslo;
    protected View widok;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.tytulWlasciwosciLogowanie);
        widok = requireActivity().getLayoutInflater().inflate(R.layout.logowanie, null);
        login = widok.findViewById(R.id.okienkoEdycjiLogin);
        haslo = widok.findViewById(R.id.okienkoEdycjiHaslo);
        final CheckBox opcjaPokazHaslo = widok.findViewById(R.id.opcjaPokazHaslo);
        TekstWybieralny przypomnijHaslo = widok.findViewById(R.id.przypomnijHaslo);
        TekstWybieralny zmienHaslo = widok.findViewById(R.id.zmienHaslo);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        login.setText(pref.getString(WyborKontaFragment.PRINOVIA_LOGIN, null));
        haslo.setText(pref.getString(WyborKontaFragment.PRINOVIA_HASLO, null));
        haslo.setHint(getString(R.string.podpowiedzHaslo).replace("%%nazwa", getString(R.string.nazwaAplikacji)));
        // When a login is already stored, focus starts in the password field.
        if(pref.getString(WyborKontaFragment.PRINOVIA_LOGIN, null) != null)
            haslo.requestFocus();

        opcjaPokazHaslo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A variation alone carries no input class, so TYPE_CLASS_TEXT is combined with
                // the visible or masked password variation.
                int typ = isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                haslo.setInputType(InputType.TYPE_CLASS_TEXT | typ);
            }
        });

        przypomnijHaslo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDialog() is null when the fragment has no dialog; otherwise this dialog is
                // dismissed before the next one is shown on the same activity, so only one is
                // visible.
                if(getDialog() != null) {
                    getDialog().dismiss();
                    (new PrzypomnienieHaslaFragment()).show(requireActivity().getSupportFragmentManager(), null);
                }
            }
        });

        zmienHaslo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getDialog() != null) {
                    getDialog().dismiss();
                    (new ZmianaHaslaFragment()).show(requireActivity().getSupportFragmentManager(), null);
                }
            }
        });

        // A builder listener would close the dialog on every tap; passing null and setting this
        // fragment as the button's own click listener after show lets invalid input keep it open.
        builder.setPositiveButton(R.string.przyciskOk, null);
        builder.setNegativeButton(R.string.przyciskAnuluj, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requireActivity().finish();
            }
        });
        builder.setView(widok);

        // Back also finishes the activity; returning false keeps the default cancel.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                    requireActivity().finish();
                return false;
            }
        });

        AlertDialog okienkoDialogowe = builder.create();

        okienkoDialogowe.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton can only return the positive button once the dialog is shown, which is
                // why the lookup happens here.
                AlertDialog okienko = (AlertDialog) getDialog();
                if(okienko != null) {
                    przyciskOk = okienko.getButton(DialogInterface.BUTTON_POSITIVE);
                    if(przyciskOk != null)
                        przyciskOk.setOnClickListener(LogowanieZHaslemFragment.this);
                }
            }
        });

        okienkoDialogowe.setInverseBackgroundForced(true);
        // Outside taps are ignored, so the dialog is left only through OK, Cancel, Back or one of
        // the links.
        okienkoDialogowe.setCanceledOnTouchOutside(false);

        return okienkoDialogowe;
    }

    @Override
    public void onClick(View v) {
        // The login must match Patterns.EMAIL_ADDRESS and the password needs at least five
        // characters: "abcd" fails, "abcde" passes. Both errors can be set at once; the login
        // check runs second, so focus lands on the login field when both fail.
        if(przyciskOk == v) {
            boolean bladLoginu = (login.getText() == null || !Patterns.EMAIL_ADDRESS.matcher(login.getText()).matches());
            boolean bladHasla = (haslo.getText() == null || haslo.getText().length() < 5);
            if (bladHasla) {
                haslo.setError(getString(R.string.etykietaZaKrotkieHaslo));
                haslo.requestFocus();
            }
            if (bladLoginu) {
                login.setError(getString(R.string.etykietaNiepoprawnyEmail));
                login.requestFocus();
            }
            // Only with both fields valid is the dialog closed and the task started through
            // uruchomPom with the entered strings.
            if (!bladLoginu && !bladHasla) {
                if(getDialog() != null)
                    getDialog().dismiss();
                (new LogujNaSerwer(login.getText().toString(), WyborKontaFragment.PRINOVIA_TYP_KONTA, haslo.getText().toString())).uruchomPom();
            }
        }
    }
}
