/*
 * An activity with no content view of its own that at once shows a dialog for choosing one of
 * three stimulus presentation modes and the state of a manual-stimulus switch. The dialog fragment
 * reads both values from the shared preferences returned by BadanieSluchu.podajWlasciwosci, shows
 * them on radio buttons and a switch, and writes them back only when OK is pressed. OK, Cancel and
 * the Back key each finish the host activity, so the activity lives only as long as the dialog.
 * The switch can be changed only while a non-automatic mode is selected.
 */
package mobile.prinovia.ustawienia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.pro.R;

public class PrezentacjaBodzca extends FragmentActivity
{
   /**
    * Preference key for the mode. The stored int is one of the three constants below, and a
    * missing key reads as PREZENTACJA_BODZCA_AUTOMATYCZNA.
    */
   public static final String PREZENTACJA_BODZCA = "prezentacjaBodzca";
   public static final int PREZENTACJA_BODZCA_AUTOMATYCZNA = 0;
   public static final int PREZENTACJA_BODZCA_OBUUSZNA = 1;
   public static final int PREZENTACJA_BODZCA_ZAAWANSOWANA = 2;

   /**
    * Preference key for the switch state, which reads as false when missing.
    */
   public static final String BODZIEC_MANUALNY = "bodziecManualny";

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The dialog is the whole visible UI. The activity stays open until the fragment finishes
      // it.
      new PrezentacjaBodzcaFragment().show(getSupportFragmentManager(), null);
   }

   /**
    * The views are kept in fields so that onClick can read them, which means onCreateDialog must
    * have run first.
    */
   public static class PrezentacjaBodzcaFragment extends DialogFragment implements View.OnClickListener
   {
      protected RadioButton opcjaPrezentacjaAutomatyczna;
      protected RadioButton opcjaPrezentacjaObuuszna;
      protected RadioButton opcjaPrezentacjaZaawansowana;

      protected Switch przelacznikBodziecManualny;

      protected Button przyciskOk;
      protected Button przyciskAnuluj;

      @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
         builder.setTitle(getString(R.string.tytulWlasciwosciPrezentacjaBodzca));

         View widok = requireActivity().getLayoutInflater().inflate(R.layout.prezentacja_bodzca, null);

         SharedPreferences wlasciwosci = BadanieSluchu.podajWlasciwosci(getContext());

         opcjaPrezentacjaAutomatyczna = widok.findViewById(R.id.opcjaPrezentacjaBodzcaAutomatyczna);
         // All three buttons compare against the same stored value. For example, a stored 2 checks
         // only the ZAAWANSOWANA option, and a value outside 0..2 leaves none of them checked by
         // this code.
         opcjaPrezentacjaAutomatyczna.setChecked(wlasciwosci.getInt(PREZENTACJA_BODZCA, PREZENTACJA_BODZCA_AUTOMATYCZNA) == PREZENTACJA_BODZCA_AUTOMATYCZNA);
         opcjaPrezentacjaAutomatyczna.setOnClickListener(this);

         opcjaPrezentacjaObuuszna = widok.findViewById(R.id.opcjaPrezentacjaBodzcaObuuszna);
         opcjaPrezentacjaObuuszna.setChecked(wlasciwosci.getInt(PREZENTACJA_BODZCA, PREZENTACJA_BODZCA_AUTOMATYCZNA) == PREZENTACJA_BODZCA_OBUUSZNA);
         opcjaPrezentacjaObuuszna.setOnClickListener(this);

         opcjaPrezentacjaZaawansowana = widok.findViewById(R.id.opcjaPrezentacjaBodzcaZaawansowana);
         opcjaPrezentacjaZaawansowana.setChecked(wlasciwosci.getInt(PREZENTACJA_BODZCA, PREZENTACJA_BODZCA_AUTOMATYCZNA) == PREZENTACJA_BODZCA_ZAAWANSOWANA);
         opcjaPrezentacjaZaawansowana.setOnClickListener(this);

         przelacznikBodziecManualny = widok.findViewById(R.id.przelacznikBodziecManualny);
         przelacznikBodziecManualny.setChecked(wlasciwosci.getBoolean(BODZIEC_MANUALNY, false));
         // In automatic mode the switch is only disabled, not cleared, so its old checked state is
         // still saved on OK.
         przelacznikBodziecManualny.setEnabled(!opcjaPrezentacjaAutomatyczna.isChecked());

         przyciskOk = widok.findViewById(R.id.przyciskOk);
         przyciskOk.setOnClickListener(this);
         przyciskAnuluj = widok.findViewById(R.id.przyciskAnuluj);
         przyciskAnuluj.setOnClickListener(this);

         builder.setView(widok);

         // Back finishes the activity. Returning false still lets the dialog handle the key in its
         // usual way.
         builder.setOnKeyListener(new DialogInterface.OnKeyListener()
         {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
               if (keyCode == KeyEvent.KEYCODE_BACK)
                  requireActivity().finish();
               return false;
            }
         });

         final AlertDialog ad = builder.create();
         // Prevents an outside touch from dismissing the dialog while the empty activity stays
         // open.
         ad.setCanceledOnTouchOutside(false);

         ad.setOnShowListener(new DialogInterface.OnShowListener()
         {
            @Override
            public void onShow(DialogInterface dialog)
            {
               if (ad.getWindow() != null)
               {
                  // If the dialog layout contains a contentPanel view, it gets weight 1 so it
                  // takes the spare height. The cast assumes its parent is a LinearLayoutCompat.
                  View v = ad.getWindow().findViewById(R.id.contentPanel);
                  if (v != null)
                  {
                     LinearLayoutCompat.LayoutParams lp = (LinearLayoutCompat.LayoutParams) v.getLayoutParams();
                     lp.weight = 1.0f;
                  }
               }
            }
         });

         return ad;
      }

      @Override
      public void onClick(View v)
      {
         if (v == opcjaPrezentacjaAutomatyczna || v == opcjaPrezentacjaObuuszna || v == opcjaPrezentacjaZaawansowana)
         {
            // Choosing automatic disables the switch, and either other option enables it.
            przelacznikBodziecManualny.setEnabled(v == opcjaPrezentacjaAutomatyczna ? false : true);
         }
         else if (v == przyciskOk)
         {
            SharedPreferences wlasciwosci = BadanieSluchu.podajWlasciwosci(getContext());
            SharedPreferences.Editor edytorWlasciwosci = wlasciwosci.edit();

            // Falls back to automatic when no option is checked.
            int prezentacja = PREZENTACJA_BODZCA_AUTOMATYCZNA;
            if (opcjaPrezentacjaAutomatyczna.isChecked())
               prezentacja = PREZENTACJA_BODZCA_AUTOMATYCZNA;
            else if (opcjaPrezentacjaObuuszna.isChecked())
               prezentacja = PREZENTACJA_BODZCA_OBUUSZNA;
            else if (opcjaPrezentacjaZaawansowana.isChecked())
               prezentacja = PREZENTACJA_BODZCA_ZAAWANSOWANA;

            edytorWlasciwosci.putInt(PREZENTACJA_BODZCA, prezentacja);
            edytorWlasciwosci.putBoolean(BODZIEC_MANUALNY, przelacznikBodziecManualny.isChecked());

            // apply() writes asynchronously, so finishing right after it does not wait for the
            // disk write.
            edytorWlasciwosci.apply();

            requireActivity().finish();
         }
         else if (v == przyciskAnuluj)
         {
            // Nothing has been written, so Cancel discards every change made in the dialog.
            requireActivity().finish();
         }
      }
   }
}
