/*
 * Shows an about dialog with the app icon, name, version and two clickable link labels, hosted by
 * an activity that sets no layout of its own. The fragment fills the inflated layout, and OK or
 * Back finishes the activity together with the dialog.
 */
package mobile.prinovia.ustawienia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.pro.R;

/**
 * Krótkie informacje na temat aplikacji.
 */
public class OAplikacji extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OAplikacjiFragment().show(getSupportFragmentManager(), null);
    }

    public static class OAplikacjiFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            final View widok = requireActivity().getLayoutInflater().inflate(R.layout.o_aplikacji, null);

            // Icon and name come from BadanieSluchu constants, not from the layout.
            ImageView logo = widok.findViewById(R.id.logoOProgramie);
            logo.setImageResource(BadanieSluchu.IKONA);

            TextView nazwaAplikacji = widok.findViewById(R.id.etykietaNazwaAplikacji);
            nazwaAplikacji.setText(BadanieSluchu.NAZWA_APLIKACJI);

            TextView wersja = widok.findViewById(R.id.etykietaWersja);
            // The version label gets the package's versionName in place of "%%wersja"; when the
            // package info cannot be found the label is hidden rather than shown empty.
            try {
                PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
                wersja.setText(getString(R.string.etykietaWersja).replace("%%wersja", pInfo.versionName));
            }
            catch(PackageManager.NameNotFoundException e) {
                wersja.setVisibility(View.GONE);
            }

            // LinkMovementMethod makes the link spans in these two labels respond to taps; their
            // text is defined by the layout.
            TextView emailAutora = widok.findViewById(R.id.etykietaEmailAutora);
            emailAutora.setMovementMethod(LinkMovementMethod.getInstance());

            TextView adresWeb = widok.findViewById(R.id.etykietaStronaWeb);
            adresWeb.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(widok);
            // OK ends the hosting activity, which would otherwise stay open with no content.
            builder.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requireActivity().finish();
                }
            });

            // Back finishes the activity too; returning false keeps the default cancel.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK)
                        requireActivity().finish();
                    return false;
                }
            });

            AlertDialog okno = builder.create();

            okno.setInverseBackgroundForced(true);
            // Outside taps are ignored, so the dialog closes only through OK or Back.
            okno.setCanceledOnTouchOutside(false);

            return okno;
        }
    }
}
