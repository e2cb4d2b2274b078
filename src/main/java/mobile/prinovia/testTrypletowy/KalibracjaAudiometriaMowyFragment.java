/*
 * Runs a three-page dialog before TestTrypletowyFragment starts its test: it waits for headphones,
 * loads the digits through bazaCyfr, then lets the user set a comfortable speech level for the
 * right ear and then the left. The int stan drives it: uaktualnij redraws page number, text,
 * spinner, slider and buttons from it, and onClick and onResume branch on it. The flag
 * koniecPrzetwarzania ends both the 100 ms headphone polling loop and the word queue fed by
 * generator callbacks. Calls run in order sprawdzajSluchawki, ladujCyfry,
 * rozpocznijOdtwarzanieSlow per ear, then rozpocznijBadanie, which passes both levels to the
 * target fragment and closes the dialog.
 */
package mobile.prinovia.testTrypletowy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import prinovia.GeneratorDzwieku;

import mobile.prinovia.pro.R;

public class KalibracjaAudiometriaMowyFragment extends DialogFragment implements View.OnClickListener, GeneratorDzwieku.NasluchGenerowaniaSygDzwiekowego, DialogInterface.OnKeyListener, SeekBar.OnSeekBarChangeListener
{
    /** Klucz zapisanego stanu wskazujący stan. */
    public static final String STAN      = "stan";

    /** Klucz zapisanego stanu wskazujący stronę kalibracji. */
    public static final String STR_KALIB = "strKalib";

    /**
     * Bundle keys for the two comfort levels and for the word currently being played.
     */
    public static final String KOMFORT_NAT = "komfortNat";

    public static final String NR_SLOWA = "nrSlowa";

    /**
     * States in the order the dialog passes through them; uaktualnij and
     * uaktualnijPrzyciskiOKPomin test LADOWANIE_CYFR < stan, so the values must stay ascending
     * with KALIBRACJA_MOWY last.
     */
    protected static final int SPRAWDZANIE_SLUCHAWEK    = 0;
    protected static final int LADOWANIE_CYFR           = 1;
    protected static final int KALIBRACJA_MOWY          = 2;

    /**
     * Ear being calibrated, also used as the index into komfortNat: 0 is the right ear, 1 the
     * left.
     */
    protected static final int STR_KALIB_P = 0;
    protected static final int STR_KALIB_L = 1;

    protected View           widok;
    protected TextView       nrKrzywej;
    protected TextView       etykieta;
    protected FrameLayout    kontrolki;
    protected ProgressBar    ikonaPrzetwarzania;
    protected Button         przyciskOk;
    protected Button         przyciskPomin;
    protected SeekBar        pasekGlosnosci;
    protected Button         przyciskCiszej;
    protected Button         przyciskGlosniej;

    /**
     * Taken from the target TestTrypletowyFragment in onCreateDialog; stays null when there is no
     * target.
     */
    protected mobile.prinovia.GeneratorDzwieku generatorDzwieku;

    protected int stan;
    protected int strKalib;
    protected int nrSlowa;
    /**
     * Set to true to end the headphone polling loop and stop queuing further words; cleared again
     * when polling or playback restarts.
     */
    protected boolean koniecPrzetwarzania;

    /**
     * Slider range in dB: minNat maps to progress 0 and maxNat to the bar's maximum.
     */
    protected double minNat;
    protected double maxNat;
    /**
     * Comfort level per ear, indexed by STR_KALIB_P and STR_KALIB_L.
     */
    protected double[] komfortNat;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder buider = new AlertDialog.Builder(getActivity());
        widok = requireActivity().getLayoutInflater().inflate(R.layout.kalibracja_mowy, null);

        nrKrzywej = widok.findViewById(R.id.etykietaNrStrony);
        etykieta  = widok.findViewById(R.id.etykietaInfoKalibMowy);
        etykieta.setText(podajOpis());

        kontrolki   = widok.findViewById(R.id.kontrolki);
        ikonaPrzetwarzania = widok.findViewById(R.id.ikonaPrzetwarzania);

        pasekGlosnosci = widok.findViewById(R.id.pasekGlosnosci);
        pasekGlosnosci.setOnSeekBarChangeListener(this);

        przyciskCiszej = widok.findViewById(R.id.przyciskCiszej);
        przyciskCiszej.setOnClickListener(this);
        przyciskGlosniej = widok.findViewById(R.id.przyciskGlosniej);
        przyciskGlosniej.setOnClickListener(this);

        buider.setView(widok);

        // Null listeners here; the real ones are attached in onShow.
        buider.setPositiveButton(R.string.przyciskOk, null);
        buider.setNegativeButton(R.string.przyciskPomin, null);

        buider.setOnKeyListener(this);

        AlertDialog dialog = buider.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                AlertDialog d = (AlertDialog)dialogInterface;

                // Ukrywa treść wiadomości okna dialogowego, żeby nie zajmowała miejsca.
                TextView wiadomosc = d.findViewById(android.R.id.message);
                if (wiadomosc != null)
                    wiadomosc.setVisibility(View.GONE);

                // Setting the listener on the Button itself replaces the dialog's default handler,
                // so pressing OK or Skip no longer closes the dialog and onClick decides what
                // happens next.
                przyciskOk = d.getButton(AlertDialog.BUTTON_POSITIVE);
                if(przyciskOk != null)
                    przyciskOk.setOnClickListener(KalibracjaAudiometriaMowyFragment.this);

                przyciskPomin = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(przyciskPomin != null)
                    przyciskPomin.setOnClickListener(KalibracjaAudiometriaMowyFragment.this);

                if(przyciskOk != null)
                    nrKrzywej.setTextColor(przyciskOk.getCurrentTextColor());

                // The buttons exist only from here on, so their state is set now; uaktualnij skips
                // them while they are still null.
                uaktualnijPrzyciskiOKPomin();
            }
        });
        dialog.setInverseBackgroundForced(true);
        dialog.setCanceledOnTouchOutside(false); // Żeby się nie zamykał, gdy użytkownik kliknie poza nim.

        // Defaults for a fresh dialog: page 1, right ear, word 1; a restored Bundle overrides them
        // below.
        stan = SPRAWDZANIE_SLUCHAWEK;
        strKalib = STR_KALIB_P;
        nrSlowa = 1;
        if (getTargetFragment() != null)
        {
            generatorDzwieku = ((TestTrypletowyFragment)getTargetFragment()).podajGeneratorDzwieku();
            // Ustalenie wartości krańcowych dla poziomu natężenia dźwięku.
            minNat = 40.0;
            // Example: if podajMaxGlosnosc(1000.0) gives 95, maxNat is 90 and both ears start at
            // the midpoint 40 + 50 / 2 = 65.
            maxNat = generatorDzwieku.podajMaxGlosnosc(1000.0) - 5.0;// Odejmuje 5 dB.

            komfortNat = new double[]{minNat + (maxNat - minNat)/2.0, minNat + (maxNat - minNat)/2.0};

            // Jeśli przywrócono zapisany stan, to odczytuje go.
            if (savedInstanceState != null)
            {
                stan     = savedInstanceState.getInt(STAN, SPRAWDZANIE_SLUCHAWEK);
                strKalib = savedInstanceState.getInt(STR_KALIB, STR_KALIB_P);
                komfortNat = savedInstanceState.getDoubleArray(KOMFORT_NAT);
                nrSlowa = savedInstanceState.getInt(NR_SLOWA, 1);
            }
            uaktualnij();
        }

        return dialog;
    }

    @Override
    public void onResume()
    {
        // A dialog restored in KALIBRACJA_MOWY also goes through ladujCyfry, which resumes the
        // saved ear and word once loading ends.
        super.onResume();

        // Rozpoczyna proces sprawdzania, czy są podłączone słuchawki, lub ładowanie cyfr.
        if(stan == SPRAWDZANIE_SLUCHAWEK)
            sprawdzajSluchawki();
        else
            ladujCyfry();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops the polling loop and keeps the generator callback from queuing more words while
        // the dialog is paused.
        koniecPrzetwarzania = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(STAN,     stan);
        outState.putInt(STR_KALIB, strKalib);
        outState.putDoubleArray(KOMFORT_NAT, komfortNat);
        outState.putInt(NR_SLOWA, nrSlowa);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Zdejmuje Fragment ze stosu wstecz.
        requireFragmentManager().popBackStack();
    }

    /**
     * Podaje opis całej karty.
     * @return opis.
     */
    private Spanned podajOpis()
    {
        // Returns null without a context or for a state outside the three known ones; the
        // headphone check runs on every call, so the polling loop refreshes the hint as headphones
        // are plugged in or out.
        if (getContext() != null)
        {
            boolean sluchawkiPodlaczone = mobile.prinovia.GeneratorDzwieku.czyPodlaczoneSluchawki(getContext());

            String opisWykonania = getResources().getString(R.string.etykietaOpisWykonaniaTestuTrypletowego);
            String opisPodlaczeniaSluchawek = getResources().getString(R.string.etykietaOpisPodlaczSluchawki);
            String opisKalibracjiMowy = getResources().getString(R.string.etykietaOpisKalibracjaMowy);

            String uchoPrawe = "<font color='#FF0000'>"+getResources().getString(R.string.etykietaUchoPrawe)+"</font>";
            String uchoLewe  = "<font color='#0000FF'>"+getResources().getString(R.string.etykietaUchoLewe) +"</font>";

            // Page 1 adds the plug-in hint only while no headphones are detected; page 3 names the
            // ear being calibrated, red for right and blue for left, which is why only it goes
            // through Html.fromHtml.
            if(stan == SPRAWDZANIE_SLUCHAWEK)
                return SpannableString.valueOf(sluchawkiPodlaczone ? opisWykonania : opisWykonania + "\n\n" + opisPodlaczeniaSluchawek);
            else if(stan == LADOWANIE_CYFR)
                return SpannableString.valueOf(opisKalibracjiMowy+"\n\n");
            else if(stan == KALIBRACJA_MOWY)
                return Html.fromHtml(opisKalibracjiMowy+"<br><br>" + (strKalib == STR_KALIB_P ? uchoPrawe : uchoLewe));
        }
        return null;
    }

    /**
     * Podaje przesunięcie paska głośności (SeekBar-a).
     * @return przesunięcie paska głośności.
     */
    private int podajPrzesuwPaskaGlosnosci()
    {
        // Maps komfortNat[strKalib] linearly from [minNat, maxNat] onto [0, max]. Example: max
        // 100, minNat 40, maxNat 90, level 65 gives round(100 * 25 / 50) = 50.
        double rozw = pasekGlosnosci.getMax();
        return (int)Math.round(rozw * (komfortNat[strKalib] - minNat)/(maxNat - minNat));
    }

    /**
     * Ustala komfortowy poziom natężenia dźwięku na podstawie położenia paska głośności.
     */
    protected void ustalKomfortNat()
    {
        // Inverse of podajPrzesuwPaskaGlosnosci: progress 50 of 100 with range 40 to 90 gives 40 +
        // 50 * 50 / 100 = 65, so a level written here lands on one of the bar's steps.
        komfortNat[strKalib] = minNat + (maxNat - minNat) * pasekGlosnosci.getProgress() / pasekGlosnosci.getMax();
    }

    /**
     * Uruchamia cykliczne uaktualnianie GUI, na czas sprawdzania podłączenia słuchawek.
     */
    public void uaktualniajCyklicznie()
    {
        uaktualnij();

        // Reschedules itself every 100 ms on the calling thread's Looper; the chain ends once the
        // state leaves SPRAWDZANIE_SLUCHAWEK or koniecPrzetwarzania is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if(stan == SPRAWDZANIE_SLUCHAWEK && !koniecPrzetwarzania)
                    uaktualniajCyklicznie();
            }
        }, 100);
    }

    /**
     * Uaktualnia poprawność przycisków OK i Pomijam.
     */
    protected void uaktualnijPrzyciskiOKPomin()
    {
        // Skip is shown only on the headphone page while none are connected; OK is enabled there
        // once headphones are detected, disabled while digits load, and enabled throughout
        // calibration.
        boolean sluchawkiPodlaczone = mobile.prinovia.GeneratorDzwieku.czyPodlaczoneSluchawki(getContext());

        if(przyciskPomin != null)
            przyciskPomin.setVisibility( (stan == SPRAWDZANIE_SLUCHAWEK && !sluchawkiPodlaczone) ? View.VISIBLE :  View.INVISIBLE );

        if(przyciskOk != null)
            przyciskOk.setEnabled( stan == SPRAWDZANIE_SLUCHAWEK && sluchawkiPodlaczone || LADOWANIE_CYFR < stan );
    }

    /**
     * Uaktualnia zawartość GUI.
     */
    public void uaktualnij()
    {
        int nrStr;

        // Page number: 1 for the headphone check, 2 while loading and for the right ear, 3 for the
        // left ear.
        if(stan == SPRAWDZANIE_SLUCHAWEK)
            nrStr = 1;
        else if(stan == LADOWANIE_CYFR || (stan == KALIBRACJA_MOWY && strKalib == STR_KALIB_P))
            nrStr = 2;
        else
            nrStr = 3;

        nrKrzywej.setText(nrStr + "/3");
        etykieta.setText(podajOpis());
        ikonaPrzetwarzania.setVisibility(stan == LADOWANIE_CYFR ? View.VISIBLE : View.INVISIBLE);
        pasekGlosnosci.setVisibility(stan == KALIBRACJA_MOWY ? View.VISIBLE : View.INVISIBLE);
        // If this moves the bar, onProgressChanged fires and writes the rounded bar position back
        // into komfortNat[strKalib].
        pasekGlosnosci.setProgress(podajPrzesuwPaskaGlosnosci());

        // Quieter and Louder appear only during calibration and are disabled at the ends of the
        // bar.
        przyciskCiszej.setVisibility(LADOWANIE_CYFR < stan ? View.VISIBLE : View.INVISIBLE);
        przyciskGlosniej.setVisibility(LADOWANIE_CYFR < stan ? View.VISIBLE : View.INVISIBLE);

        przyciskGlosniej.setEnabled(pasekGlosnosci.getProgress() != pasekGlosnosci.getMax());
        przyciskCiszej.setEnabled(pasekGlosnosci.getProgress() != 0);

        kontrolki.setVisibility(stan == SPRAWDZANIE_SLUCHAWEK ? View.GONE : View.VISIBLE);
        uaktualnijPrzyciskiOKPomin();
    }

    /**
     * Sprawdza i jeśli trzeba, prosi o podłączenie słuchawek.
     */
    public void sprawdzajSluchawki()
    {
        // Clearing koniecPrzetwarzania lets the loop in uaktualniajCyklicznie keep rescheduling
        // itself.
        stan = SPRAWDZANIE_SLUCHAWEK;
        koniecPrzetwarzania = false;

        uaktualniajCyklicznie();
    }

    /**
     * Ładuje cyfry.
     */
    public void ladujCyfry()
    {
        stan = LADOWANIE_CYFR;
        // Setting koniecPrzetwarzania ends the polling loop and keeps any running playback from
        // queuing more words.
        koniecPrzetwarzania = true;
        uaktualnij();

        // Without a target fragment nothing is loaded and the dialog stays on the spinner page.
        if (getTargetFragment() != null)
            ((TestTrypletowyFragment) getTargetFragment()).bazaCyfr.rozpocznij(new TestTrypletowyFragment.NasluchBazyCyfr()
            {
                @Override
                public void przyZakonczeniuLadowania()
                {
                    // A dialog closed or paused while loading plays nothing; onResume loads again.
                    if (isResumed())
                        rozpocznijOdtwarzanieSlow(nrSlowa, strKalib);
                }

                @Override
                public void przyBledzie()
                {
                    // A loading error closes the dialog without starting the test.
                    dismiss();
                }
            });
    }

    private void wpiszSlowo(mobile.prinovia.GeneratorDzwieku generatorDzwieku, int numer)
    {
        // Only the ear being calibrated gets its comfort level. Every other level argument is
        // CISZA.
        generatorDzwieku.odtworzSlowo( strKalib == STR_KALIB_P ? komfortNat[STR_KALIB_P] : GeneratorDzwieku.CISZA,
                                       strKalib == STR_KALIB_L ? komfortNat[STR_KALIB_L] : GeneratorDzwieku.CISZA,
                                       GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA,
                                       numer, 0 );
    }

    /**
     * Rozpoczyna odtwarzanie cyfr w kanale <strong>strKalib</strong>.
     */
    public void rozpocznijOdtwarzanieSlow(int numer, int strKalib)
    {
        // Used for both ears; only the first word is written here, and every later one is queued
        // from przyWpisaniuDzwiekuDoBufora.
        stan = KALIBRACJA_MOWY;
        this.strKalib = strKalib;
        this.nrSlowa = numer;
        koniecPrzetwarzania = false;
        uaktualnij();

        // Registering this dialog makes the generator call przyWpisaniuDzwiekuDoBufora, which
        // keeps the words coming.
        generatorDzwieku.ustalNasluchGenerowaniaSygDzwiekowego(this);

        // Anuluje poprzedni sygnał dźwiękowy przed wpisaniem nowego słowa.
        generatorDzwieku.anulujSygnalDzwiekowy();

        wpiszSlowo(generatorDzwieku, nrSlowa);

        generatorDzwieku.rozpocznij();
    }

    /**
     * Wołane, gdy generator wpisze dźwięk do bufora. <br><br>
     * Wpisuje kolejne słowo do odtworzenia.
     */
    @Override
    public void przyWpisaniuDzwiekuDoBufora(int bufor, int liczbaProbekWBuforze)
    {
        // Queues the next word each time the generator fills a buffer, so speech plays without
        // gaps until the state changes or koniecPrzetwarzania is set.
        if(stan == KALIBRACJA_MOWY && !koniecPrzetwarzania)
        {
            // Word numbers cycle through 0 to 9: starting from 1 the sequence is 2, 3, ..., 9, 0,
            // 1; the current value is saved so a restore resumes at the same word.
            nrSlowa = ++nrSlowa % 10;
            wpiszSlowo(generatorDzwieku, nrSlowa);
        }
    }

    @Override
    public void onClick(View v)
    {
        if(przyciskOk == v)
        {
            if(stan == SPRAWDZANIE_SLUCHAWEK)
            {
                ladujCyfry();
            }else if(stan == KALIBRACJA_MOWY)
            {
                if(strKalib == STR_KALIB_P)
                {
                    // The left ear starts at the level chosen for the right ear, and playback
                    // restarts from word 1 in the left channel.
                    komfortNat[STR_KALIB_L] = komfortNat[STR_KALIB_P];
                    rozpocznijOdtwarzanieSlow(1, STR_KALIB_L);
                }else
                {
                    rozpocznijBadanie();
                }
            }
        }else if(przyciskPomin == v)
        {
            // Skip leaves the headphone page without headphones and goes straight to loading.
            ladujCyfry();
        }else if(przyciskCiszej == v || przyciskGlosniej == v)
        {
            // One slider step per press; the SeekBar keeps progress within 0 and its max, and
            // onProgressChanged updates the level. API 24 and later animate the move.
            int przesun = przyciskCiszej == v ? -1 : 1;
            if (Build.VERSION.SDK_INT < 24)
            {
                pasekGlosnosci.setProgress(pasekGlosnosci.getProgress() + przesun);
            }
            else
            {
                pasekGlosnosci.setProgress(pasekGlosnosci.getProgress() + przesun, true);
            }
        }
    }

    /**
     * Powoduje, że rozpoczyna się właściwy test dla znalezionego komfortowego poziomu głośności.
     */
    public void rozpocznijBadanie()
    {
        // Set before the signal is cancelled, so the generator callback queues no further words.
        koniecPrzetwarzania = true;
        if (getTargetFragment() != null)
        {
            final TestTrypletowyFragment fragmentTestu = (TestTrypletowyFragment) getTargetFragment();

            fragmentTestu.testTrypletowy.ustalKomfortNat(komfortNat);

            generatorDzwieku.anulujSygnalDzwiekowy();

            // The test fragment starts 500 ms later, after this dialog has been dismissed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragmentTestu.rozpocznijBadanie();
                }
            }, 500);

            dismiss();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Volume keys act as Quieter and Louder only while both buttons are visible, that is
        // during calibration; returning true consumes the key so the system volume stays
        // unchanged, otherwise false lets the system handle it. Only key-down events count, so
        // releasing the key adds no second step.
        if(event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            if(przyciskGlosniej != null && przyciskGlosniej.getVisibility() == View.VISIBLE)
                if(przyciskCiszej != null && przyciskCiszej.getVisibility() == View.VISIBLE)
                {
                    onClick(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? przyciskCiszej : przyciskGlosniej);
                    return true;
                }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Runs for drags, button presses and setProgress calls from uaktualnij alike, since
        // fromUser is not checked.
        ustalKomfortNat();

        // Kontroluje poprawność włączeniowa przycisków.
        przyciskGlosniej.setEnabled(pasekGlosnosci.getProgress() != pasekGlosnosci.getMax());
        przyciskCiszej.setEnabled(pasekGlosnosci.getProgress() != 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar){}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar){}
}
