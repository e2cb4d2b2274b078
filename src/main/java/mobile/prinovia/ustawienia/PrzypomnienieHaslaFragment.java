/*
 * Dialog that asks for an e-mail address and, once it is valid, starts a background task asking
 * the server to e-mail the password to that address. The positive button's handler is attached in
 * onShow so that an invalid address keeps the dialog open with an error. Cancel and Back finish
 * the host activity. When the task succeeds, it finishes the activity held in
 * UstawieniaSynchronizacja.ustawieniaSynchronizacja and shows a toast with the outcome.
 */
package mobile.prinovia.ustawienia;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

public class PrzypomnienieHaslaFragment extends DialogFragment implements View.OnClickListener
{
   protected EditText login;
   protected Button przyciskOk;

   @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.tytulWlasciwosciPrzypomnienieHasla);

      View widok = requireActivity().getLayoutInflater().inflate(R.layout.przypomnienie_hasla, null);

      login = widok.findViewById(R.id.okienkoEdycjiLogin);

      // The keyboard is raised automatically only in portrait orientation.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         // Pokazanie okienka pojawiającego się z klawiaturą ekranową musi być wykonane z lekkim opóźnieniem
         login.postDelayed(new Runnable() {
            // Posting defers focus and keyboard until after the current message, when the view is
            // attached. A delay of 0 still queues the call.
            @Override public void run() { login.requestFocus(); ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(login, 0); }
         }, 0);
      }

      builder.setView(widok);

      // A button listener set through the builder would dismiss the dialog even on bad input. The
      // real listener is therefore attached in onShow instead.
      builder.setPositiveButton(R.string.przyciskWyslij, null);
      builder.setNegativeButton(R.string.przyciskAnuluj, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            requireActivity().finish();
         }
      });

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

      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener (new DialogInterface.OnShowListener()
      {
         @Override
         public void onShow(DialogInterface dialog)
         {
            AlertDialog d = (AlertDialog) getDialog();
            if (d != null)
            {
               // getButton returns the button only after the dialog has been shown, which is why
               // this happens here.
               przyciskOk = d.getButton(Dialog.BUTTON_POSITIVE);
               if (przyciskOk != null)
               {
                  // Relabels the button from przyciskWyslij to przyciskOk.
                  przyciskOk.setText(getString(R.string.przyciskOk));
                  przyciskOk.setOnClickListener(PrzypomnienieHaslaFragment.this);
               }
            }
         }
      });
      dialog.setInverseBackgroundForced(true);
      dialog.setCanceledOnTouchOutside(false);

      return dialog;
   }

   @Override
   public void onClick(View v)
   {
      if (przyciskOk == v)
      {
         boolean blad = false;

         // Uses Android's Patterns.EMAIL_ADDRESS. For example, "jan@" fails, gets an error marker
         // and keeps focus, and the dialog stays open.
         if (login.getText() == null || !Patterns.EMAIL_ADDRESS.matcher(login.getText()).matches())
         {
            blad = true;
         }
         if (blad)
         {
            login.setError(getString(R.string.etykietaNiepoprawnyEmail));
            login.requestFocus();
         }

         if (!blad)
         {
            // The address becomes the Account name, together with the account type from
            // WyborKontaFragment.
            Account konto = new Account(login.getText().toString(), WyborKontaFragment.PRINOVIA_TYP_KONTA);
            (new PrzypomnienieHaslaFragment.WyslijHaslo(konto)).uruchom();

            if (getDialog() != null)
               getDialog().dismiss();
         }
      }
   }

   /**
    * Klasa ZadanieWTle używana do wysłania hasła.
    */
   public static class WyslijHaslo extends UstawieniaSynchronizacja.ZadanieWTle
   {
      /**
       * The target e-mail address is carried in konto.name.
       */
      protected final Account konto;
      /**
       * Holds the server's answer. It stays false until wykonajWTleZKontrolaBledu stores the
       * result, and przyZakonczeniuZSukcesem reads it.
       */
      protected Boolean wyslano = false;

      /**
       * Konstruktor WyslijHaslo.
       * @param konto obiekt Account z adresem e-mail, na który ma zostać wysłane hasło.
       */
      public WyslijHaslo(Account konto)
      {
         this.konto = konto;
      }

      /**
       * Returns true even when the server does not know the address. That outcome travels in
       * wyslano instead, and only an IOException stops the task here.
       */
      @Override protected boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
      {
         BazaDanychSerwer bazaDanych = new BazaDanychSerwer(kontekst);
         wyslano = bazaDanych.wyslijEmailZHaslem(konto.name);
         return true;
      }

      @Override protected void przyZakonczeniuZSukcesem()
      {
         // Finishes the synchronization settings activity through its static reference before the
         // toast is shown.
         UstawieniaSynchronizacja.ustawieniaSynchronizacja.finish();

         // Replaces the "%%email" placeholder in the success text with the address.
         String komunikat = wyslano ?
               podajAktywnosc().getString(R.string.etykietaWyslanoEmail).replace("%%email", konto.name) :
               podajAktywnosc().getString(R.string.etykietaNieznanyEmail);

         Toast.makeText(podajAktywnosc(), komunikat, Toast.LENGTH_LONG).show();
      }
   }
}
