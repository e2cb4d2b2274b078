/*
 * Runs a Bekesy audiometry test screen: it sets the shared tone generator to pulsed, modulated
 * tones, builds the audiometer around it, and restores its data from saved state or fragment
 * arguments. Pressing and releasing the "hear" button reverses the level direction, while the
 * start/stop, restart and next-curve buttons drive the audiometer. The audiometer reports back
 * through the audiogram listener methods, which post to a UI handler that refreshes the buttons
 * and redraws the panel. Test data survives recreation as a string written in onSaveInstanceState
 * and parsed again in onCreate.
 */
package mobile.prinovia.audiometriaBekesyego;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import prinovia.NasluchAudiogramu;
import prinovia.audiometriaBekesyego.AudiogramBekesyego;
import prinovia.audiometriaBekesyego.AudiometriaBekesyego;

import mobile.prinovia.BadanieFragment;
import mobile.prinovia.pro.R;

/**
 * Fragment wykonywania badania audiometrii Bekesyego.
 */
public class AudiometriaBekesyegoFragment extends BadanieFragment implements
        View.OnClickListener, NasluchAudiogramu, View.OnTouchListener {

    /**
     * Dane audiometrii potrzebne do ponownego utworzenia tego samego audiogramu.
     */
    protected static final String AUDIOMETRIA_DANE = "audiometria.dane";

    /**
     * Badana strona.
     */
    protected TextView badanaStrona;

    /**
     * Widok panelu audiometru Bekesyego.
     */
    protected PanelAudiometriiBekesyego panelAudiometriiBekesyego = null;

    /**
     * Przyciski używane podczas badania.
     */
    protected Button przyciskStartStop = null,
            przyciskRestartKrzywej = null,
            przyciskNastKrzywa = null,
            przyciskSlyszeNieslysze = null;

    /**
     * Audiometr Bekesyego.
     */
    protected AudiometriaBekesyego audiometria;

    /**
     * Uchwyt umożliwiający wykonywanie operacji na wątku UI.
     */
    protected final Handler uchwytUI = new Handler();

    /**
     * Widok fragmentu.
     */
    protected View widok;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicjalizacja generatora dźwięku dla potrzeb audiometrii Bekesyego
        generatorDzwieku.ustalOkresStym(0.5);
        generatorDzwieku.ustalModulacje(true);
        // The generator is prepared only after the stimulus period and modulation are set, so it
        // starts with these settings.
        generatorDzwieku.przygotuj();

        // Utworzenie audiometru Bekesyego.
        audiometria = new AudiometriaBekesyego(this.generatorDzwieku);

        audiometria.ustalTytul(getString(R.string.etykietaAudiometriaBekesyego));

        // Ustalenie kalibracji.
        audiometria.ustalOpis(
                wspKalib.podajOpis(getActivity(), false),
                wspKalib.podajOpis(getActivity(), true)
        );

        audiometria.ustalNasluchAudiogramu(this);
        // Converts a 22 sp cap into pixels, e.g. a scaledDensity of 2.0 gives a 44 px maximum font
        // size.
        audiometria.ustalMaxRozmiarCzcionki(
                22 * getResources().getDisplayMetrics().scaledDensity
        );

        // Odtworzenie wartości pól audiometrii.
        Bundle stanAudiometrii = savedInstanceState != null ? savedInstanceState : getArguments();
        // Saved state takes priority over the arguments. If neither bundle exists or parsing
        // yields null, the fallback below creates fresh data.
        AudiogramBekesyego.Dane dane = stanAudiometrii != null ?
                AudiogramBekesyego.Dane.Parsuj(stanAudiometrii.getString(AUDIOMETRIA_DANE)) :
                null;

        // Inicjalizacja danych audiometrii w przypadku niepowodzenia odtworzenia danych.
        if (dane == null) {
            dane = new AudiogramBekesyego.Dane(4);
        }

        // Data is assigned last, after the title, calibration description, listener and font cap
        // are in place.
        audiometria.ustalDane(dane);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        widok = inflater.inflate(R.layout.audiometria_bekesyego, container, false);

        if (getActivity() != null) {
            // Sensor landscape locks the screen to landscape but still lets it turn to either
            // landscape direction.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Pobieranie widoków
        panelAudiometriiBekesyego = widok.findViewById(R.id.panelAudiometriiBekesyego);

        przyciskStartStop = widok.findViewById(R.id.przyciskStartStop);
        przyciskStartStop.setOnClickListener(this);

        przyciskRestartKrzywej = widok.findViewById(R.id.przyciskRestartKrzywej);
        przyciskRestartKrzywej.setOnClickListener(this);

        przyciskNastKrzywa = widok.findViewById(R.id.przyciskNastKrzywa);
        przyciskNastKrzywa.setOnClickListener(this);

        badanaStrona = widok.findViewById(R.id.przetwarzanieRamka);

        przyciskSlyszeNieslysze = widok.findViewById(R.id.przyciskSlyszeNieslysze);
        // A touch listener is used instead of a click listener so that press and release reach
        // onTouch as separate events.
        przyciskSlyszeNieslysze.setOnTouchListener(this);

        // The panel draws from this same audiometer instance, so panel redraws show the current
        // curves.
        panelAudiometriiBekesyego.ustalAudiometrie(audiometria);

        return widok;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Data is stored only when present; if the key is missing, onCreate falls back to the
        // arguments or to fresh data.
        if (audiometria.podajDane() != null) {
            outState.putString(
                    AUDIOMETRIA_DANE,
                    audiometria.podajDane().doLancuchaZnakow()
            );
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void rozpocznijBadanie() {
        // The audiometer starts before the base class does its own start handling.
        audiometria.start();

        super.rozpocznijBadanie();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Buttons are refreshed on every start, since the audiometer may have changed state while
        // the fragment was stopped.
        uaktualnijPrzyciski();
    }

    @Override
    protected void wstrzymajBadanie(boolean badajPrzyWznowieniu, boolean blokujWznawianie) {
        // Playback stops first, passing on whether a restart is blocked, before the base class
        // handles the pause.
        audiometria.stop(blokujWznawianie);

        super.wstrzymajBadanie(badajPrzyWznowieniu, blokujWznawianie);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (audiometria.czyTrwaOdtwarzanie()) {
            // Playback that is still running is paused on a separate thread without blocking a
            // restart. badajPrzyWznowieniu is passed on unchanged.
            new Thread() {
                @Override
                public void run() {
                    wstrzymajBadanie(badajPrzyWznowieniu, false);
                }
            }.start();
        }
    }

    /*** Metoda symulująca zwolnienie przycisku "Słyszę" i zatrzymująca odtwarzanie. */
    protected void podniesPrzyciskSlysze() {
        // Builds a synthetic ACTION_UP at position 0,0. onTouch handles it like a real release,
        // setting the direction back to 1 and restoring the label.
        MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        przyciskSlyszeNieslysze.dispatchTouchEvent(motionEvent);
        // The obtained event goes back to the MotionEvent pool once dispatched.
        motionEvent.recycle();

        // Stops playback without blocking a restart, then refreshes the buttons to match the
        // stopped state.
        audiometria.stop(false);

        uaktualnijPrzyciski();
    }

    @Override
    protected void pokazOknoDialogoweMiernikaSzumu() {
        // Zwolnienie przycisku "Słyszę" i zatrzymanie badania.
        podniesPrzyciskSlysze();

        super.pokazOknoDialogoweMiernikaSzumu();
    }

    /*
     * Zapisywanie wyników badania po zakończeniu audiometrii.
     */
    protected void zapiszWyniki() {
    }

    /*
     * Metoda uaktualniająca przyciski w zależności od sytuacji podczas badania.
     */
    protected void uaktualnijPrzyciski() {

        // Aktualizacja widoków, o ile istnieją.
        if (przyciskStartStop != null) {
            // Label choice: playing gives przyciskStartStop3; stopped with an empty current curve
            // gives przyciskStartStop; stopped with a partly drawn curve gives przyciskStartStop2.
            int idTekstuStartStop = audiometria.czyTrwaOdtwarzanie() ?
                    R.string.przyciskStartStop3 :
                    audiometria.czyAktKrzywaPusta() ?
                            R.string.przyciskStartStop :
                            R.string.przyciskStartStop2;

            przyciskStartStop.setText(idTekstuStartStop);
            // Start/stop stays usable until the current curve is finished.
            przyciskStartStop.setEnabled(!audiometria.czyAktKrzywaZakonczona());
        }

        if (przyciskRestartKrzywej != null) {
            przyciskRestartKrzywej.setEnabled(!audiometria.czyTrwaOdtwarzanie());
        }

        if (badanaStrona != null) {
            // Curve indices 0 and 1 show the first side label in red; index 2 and above show the
            // second label in blue.
            badanaStrona.setText(
                    (audiometria.podajAktKrzywa() < 2) ?
                            R.string.etykietaBadanaStrona :
                            R.string.etykietaBadanaStrona2
            );
            badanaStrona.setTextColor(
                    (audiometria.podajAktKrzywa() < 2) ? Color.RED : Color.BLUE
            );
        }


        if (przyciskSlyszeNieslysze != null) {
            if (!audiometria.czyTrwaOdtwarzanie()) {
                // Without playback the button is cleared of its selected look and disabled below,
                // so it is only active while tones play.
                przyciskSlyszeNieslysze.setSelected(false);
            }

            przyciskSlyszeNieslysze.setEnabled(audiometria.czyTrwaOdtwarzanie());
        }
    }

    public void onClick(View view) {
        if (przyciskRestartKrzywej == view) {
            // The current curve is cleared before the test restarts, so it is drawn again from
            // empty.
            audiometria.wyczyscKrzywa();
            rozpocznijBadanie();
        }
        else if (przyciskStartStop == view) {
            if (audiometria.czyTrwaOdtwarzanie()) {
                // During playback this button pauses the test, passing on badajPrzyWznowieniu
                // unchanged.
                wstrzymajBadanie(badajPrzyWznowieniu, false);
            }
            else {
                // When stopped, a finished test saves its results; otherwise the test starts or
                // resumes.
                if (audiometria.czyBadanieZakonczone()) {
                    zapiszWyniki();
                }
                else {
                    rozpocznijBadanie();
                }
            }
        }
        else if (przyciskNastKrzywa == view) {
            audiometria.nastepnaKrzywa();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(final View v, final MotionEvent me) {
        // Wyłapywanie sygnałów od przycisku typu push button.
        if (przyciskSlyszeNieslysze == v && me.getAction() == MotionEvent.ACTION_DOWN) {
            // Holding the button reverses the level direction (-1); release or cancel below
            // restores it to 1.
            audiometria.ustalNowyKierunek(-1);
            przyciskSlyszeNieslysze.setText(R.string.przyciskSlyszeNieslysze2);
        }
        else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
            // This branch does not check the view, so it also handles the synthetic release sent
            // by podniesPrzyciskSlysze.
            audiometria.ustalNowyKierunek(1);
            przyciskSlyszeNieslysze.setText(R.string.przyciskSlyszeNieslysze);
        }

        // Returning false leaves the event unconsumed, so the button still runs its own press
        // handling.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Wyłapywanie sygnałów od przycisków.
        boolean obsluzone = false;

        // Mute stops playback without blocking a restart but is left unhandled, so the system
        // still processes it. Volume keys are consumed so the level cannot change during the test.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            audiometria.stop(false);

            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume changes are consumed here so the output level cannot change during the test.
            return true;
        }

        return obsluzone;
    }

    public void przyAktualizacji(Object obiektAudiogramu) {
        // UI work is posted to the handler rather than run directly in the callback.
        uchwytUI.post(
                new Runnable() {
                    public void run() {
                        uaktualnijPrzyciski();

                        // The panel is null until onCreateView has run, so the redraw is skipped
                        // before then.
                        if (panelAudiometriiBekesyego != null) {
                            panelAudiometriiBekesyego.invalidate();
                        }
                    }
                }
        );
    }

    public void przyZakonczeniuBadania(Object obiektAudiogramu) {
        // Results are saved on the handler's thread, the same one that posts the UI updates.
        uchwytUI.post(
                new Runnable() {
                    public void run() {
                        zapiszWyniki();
                    }
                }
        );
    }
}
