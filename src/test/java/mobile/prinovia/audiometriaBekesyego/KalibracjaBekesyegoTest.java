/*
 * Drives the Békésy calibration and the calibration verification through the real screens under
 * Robolectric, with the sound output kept in step with the test. The DzwiekWTakt shadow hands each
 * written audio fragment to the test through two semaphores. sledzTon then moves the main looper's
 * clock on by that fragment's length and acts as a listener whose threshold is PROG, pressing or
 * releasing the response button before the write may return. The tests check the stored
 * coefficients locally and on the test server, the verification dialog's difference, label and
 * colour, and the per-band conversion, including how a band with no points is rejected. The static
 * helpers start the app with a noisy microphone, plug in headphones, page through dialogs and
 * long-press list rows.
 */
package mobile.prinovia.audiometriaBekesyego;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.DoubleUnaryOperator;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.BadanieSluchu;
import mobile.prinovia.pro.R;
import mobile.prinovia.wybor.BrakWspKalibSluchawkiZZestawuFragment;
import mobile.prinovia.wybor.WyborGlownyFragment;
import mobile.prinovia.wybor.WyborSluchawekFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import prinovia.audiometriaBekesyego.AudiogramBekesyego;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

/** Békésy calibration (job 6) and calibration verification (job 7), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KalibracjaBekesyegoTest.DzwiekWTakt.class)
public class KalibracjaBekesyegoTest {

    /**
     * AudioTrack whose write blocks, as on a device, until the test has played the written
     * fragment, i.e. moved the host's clock on by its length.
     */
    @Implements(AudioTrack.class)
    public static class DzwiekWTakt extends ShadowAudioTrack {
        /**
         * Both semaphores start at zero, so the audio thread and the test wait on each other. Each
         * write releases zapisano once, and the test releases odegrano once per fragment it has
         * played.
         */
        static final Semaphore zapisano = new Semaphore(0), odegrano = new Semaphore(0);
        /**
         * Frames in the last write: the short count is halved, two shorts per frame, and sledzTon
         * turns this into the clock advance.
         */
        static volatile int ramek;
        /**
         * Set by play and cleared by native_stop. sledzTon keeps looping while it is true, so the
         * last fragment is still drained after the sweep ends.
         */
        static volatile boolean gra;

        /**
         * Records the fragment size, signals the test, then blocks until the test has advanced the
         * clock. Returning ile reports the whole buffer as written.
         */
        @Implementation
        protected int native_write_short(short[] dane, int od, int ile, int format, boolean blokuj) {
            ramek = ile / 2;
            zapisano.release();
            odegrano.acquireUninterruptibly();
            return ile;
        }

        /**
         * super.play keeps the shadow's own playing state before the flag is raised.
         */
        @Override
        @Implementation
        protected void play() {
            super.play();
            gra = true;
        }

        /**
         * Only clears the flag and does not call the superclass.
         */
        @Implementation
        protected void native_stop() {
            gra = false;
        }
    }

    /** Hearing threshold of the made-up listener: -30 dB at 125 Hz, 5 dB more per octave. */
    static final DoubleUnaryOperator PROG = f -> -30 + 5 * Math.log(f / 125) / Math.log(2);

    /**
     * Follows the bundled-headphones path from the main menu, taking option 0 on each list,
     * through the missing-coefficient screen and the information dialog to the sweep. It then
     * checks that the resulting coefficient drives the pure-tone test and is stored locally and on
     * the server.
     */
    @Test
    public void kalibracjaSluchawekZZestawuZapisujeWspolczynnikIZaczynaZNimBadanieTonalne() throws Exception {
        // A model of its own: the stub, shared by the JVM's tests, then has no averaged coefficient for it.
        ShadowBuild.setModel(getClass().getSimpleName());
        BadanieSluchu aktywnosc = uruchomZMikrofonem();
        // Remembers the server log length so the final check only sees requests made from here on.
        int poczatekLogu = SerwerTestowy.log.length();
        Aplikacja.wybierz(lista(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView()), 0);
        Aplikacja.wybierz(lista(Aplikacja.fragment(aktywnosc, WyborSluchawekFragment.class).getView()), 0);
        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, BrakWspKalibSluchawkiZZestawuFragment.class) != null);
        Aplikacja.wybierz(lista(Aplikacja.fragment(aktywnosc, BrakWspKalibSluchawkiZZestawuFragment.class).getView()), 0);
        AlertDialog informacja = (AlertDialog) ShadowDialog.getLatestDialog();
        Aplikacja.kliknij(informacja.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(informacja.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()); // page 2 waits for headphones
        // the app goes to the background with headphone checks queued: no checking goes on until it is back
        Thread.sleep(300);
        Aplikacja.kontroler.pause();
        Aplikacja.czekaj(() -> true);
        // While the app is paused, the dialog fragment has no headphone check running.
        assertNull(Aplikacja.fragment(aktywnosc, KalibracjaBekesyegoFragment.OknoInformacyjneOKalibracji.class).sprawdzanieSluchawek);
        Aplikacja.kontroler.resume();
        // Headphones go in only after resume, so the button can only be enabled by a check that
        // runs after the app is back.
        podlaczSluchawki();
        Aplikacja.czekaj(() -> informacja.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        przejdzOknoInformacyjne(1);
        // The sweep must ask the modulated-tone question exactly once.
        assertEquals(1, sledzTon(aktywnosc, Aplikacja.fragment(aktywnosc, KalibracjaBekesyegoFragment.class)));

        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class) != null);
        AudiometriaTonalnaFragment tonalna = Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class);
        // The coefficient reaches the pure-tone fragment as a string argument under "wspKalib".
        WspKalibMobile uzyty = new WspKalibMobile(tonalna.getArguments().getString("wspKalib"));
        assertEquals(WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU, uzyty.rodzajWsp);
        // The simulated listener presses above PROG, so each band's reference level must land
        // within 1.5 dB of PROG at that band's frequency.
        for (int i = 0; i < uzyty.czest.length; i++)
            assertEquals("pasmo " + uzyty.czest[i], PROG.applyAsDouble(uzyty.czest[i]), uzyty.zeroRef[i], 1.5);
        // The test takes index 2 as the 1000 Hz band and expects the tone generator to use exactly
        // that value there.
        assertEquals(uzyty.zeroRef[2], tonalna.podajGeneratorDzwieku().podajWspKalibZTablicy(1000), 1e-9);

        WspKalibMobile wPamieci = new WspKalibMobile(uzyty.rodzajWsp), naSerwerze = new WspKalibMobile(uzyty.rodzajWsp);
        assertTrue(wPamieci.wczytaj(aktywnosc));
        assertEquals(uzyty.doLancuchaZnakow(), wPamieci.doLancuchaZnakow());
        naSerwerze.id = uzyty.id;
        // The id must be positive and must reload the same coefficient from the server, within
        // 0.01 dB at index 2.
        assertTrue(uzyty.id > 0 && new BazaDanychSerwer(aktywnosc).wczytajWspKalib(naSerwerze));
        assertEquals(uzyty.zeroRef[2], naSerwerze.zeroRef[2], 0.01);
        assertTrue(SerwerTestowy.log.substring(poczatekLogu).contains("zapiszSzumTlaMobile2"));
    }

    /**
     * Stores a result whose coefficients lie 7 dB above PROG, then verifies it from the results
     * list and expects the difference to be shown as moderate agreement.
     */
    @Test
    public void weryfikacjaKalibracjiWynikuPokazujeRozniceIZgodnosc() throws Exception {
        BadanieSluchu aktywnosc = uruchomZMikrofonem();
        podlaczSluchawki();
        WspKalibMobile zapisana = new WspKalibMobile(WspKalibMobile.RodzajKalib.BIOLOGICZNA, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX);
        zapisana.zeroRef = new double[zapisana.czest.length];
        for (int i = 0; i < zapisana.czest.length; i++)
            zapisana.zeroRef[i] = PROG.applyAsDouble(zapisana.czest[i]) + 7;
        Repozytorium.zapiszBadanie(aktywnosc, zapisana, new AudiometriaTonalna.Dane(new int[]{1000, 2000}, 2, 40), null, null, null);

        // Option 2 of the main menu opens the results browser.
        Aplikacja.wybierz(lista(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView()), 2);
        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class) != null);
        PrzegladanieWynikowFragment wyniki = Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class);
        // A long press on the first row starts the list's selection mode, which creates trybAkcji.
        przytrzymaj(wyniki.getView().findViewById(R.id.listaBadan), 0);
        // The selection mode's overflow item, dispatched by the mode's menu as its popup does.
        Field trybAkcji = PrzegladanieWynikowFragment.class.getDeclaredField("trybAkcji");
        trybAkcji.setAccessible(true);
        Menu menu = ((ActionMode) trybAkcji.get(wyniki)).getMenu();
        assertTrue(menu.findItem(R.id.menuWeryfikujKalibracje).isVisible() && menu.findItem(R.id.menuWeryfikujKalibracje).isEnabled());
        menu.performIdentifierAction(R.id.menuWeryfikujKalibracje, 0);
        Aplikacja.czekaj(() -> true);
        // the screen turns: the information dialog comes back and still describes the bundled headphones
        Aplikacja.kontroler.recreate();
        // recreate gives a new activity instance. Later lookups use it, while strings and the
        // database still go through the first instance.
        BadanieSluchu obrocona = Aplikacja.kontroler.get();
        Aplikacja.czekaj(() -> true);
        AlertDialog informacja = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first click shows page 2, whose text is checked; przejdzOknoInformacyjne(2) then
        // clicks the remaining pages.
        Aplikacja.kliknij(informacja.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(obrocona.getString(R.string.etykietaOpisWeryfikacjiKalibracji2SluchawkiZZestawu),
                ((TextView) informacja.findViewById(R.id.etykietaInformacja)).getText().toString());
        przejdzOknoInformacyjne(2);
        assertEquals(1, sledzTon(obrocona, Aplikacja.fragment(obrocona, WeryfikacjaKalibracjiFragment.class)));

        Aplikacja.czekaj(() -> Aplikacja.fragment(obrocona, WeryfikacjaKalibracjiFragment.OknoDialogoweWynikuWeryfikacjiKalibracjiFragment.class) != null);
        View okno = Aplikacja.fragment(obrocona, WeryfikacjaKalibracjiFragment.OknoDialogoweWynikuWeryfikacjiKalibracjiFragment.class)
                .getDialog().getWindow().getDecorView();
        WspKalibMobile nowa = new WspKalibMobile(zapisana.rodzajWsp);
        assertTrue(new BazaDanychSerwer(aktywnosc).wczytajWspKalib(nowa));
        double roznica = 0;
        // Mean of the per-band differences, saved minus new, with each term already divided by the
        // band count.
        for (int i = 0; i < nowa.zeroRef.length; i++)
            roznica += (zapisana.zeroRef[i] - nowa.zeroRef[i]) / nowa.zeroRef.length;
        // Replaces everything but digits, dots, commas and minus signs with spaces and splits what
        // is left into numbers. The first number is the difference, and a decimal comma is turned
        // into a dot before parsing.
        String[] liczby = ((TextView) okno.findViewById(R.id.etykietaRoznicaWspKalib)).getText().toString().replaceAll("[^0-9.,-]+", " ").trim().split(" ");
        assertEquals(roznica, Double.parseDouble(liczby[0].replace(',', '.')), 0.1);
        assertEquals(aktywnosc.getString(R.string.etykietaZgodnoscUmiarkowana), ((TextView) okno.findViewById(R.id.etykietaZgodnosc)).getText().toString());
        // Moderate agreement is also shown as a yellow background on this indicator.
        assertEquals(Color.YELLOW, ((ColorDrawable) okno.findViewById(R.id.kontrolkaPoziomSzumu2).getBackground()).getColor());
    }

    /**
     * Feeds a made-up sweep of 18 points into the other-headphones calibration and expects seven
     * exact reference levels. It then removes the only point near 1000 Hz and expects the save to
     * be refused.
     */
    @Test
    public void poziomyOdniesieniaToMedianyWPasmachAPustePasmoUniewaznia() throws Exception {
        BadanieSluchu aktywnosc = uruchomZMikrofonem();
        Aplikacja.wybierz(lista(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView()), 0);
        // Option 1 on the headphones list leads to the other-headphones coefficient type asserted
        // below.
        Aplikacja.wybierz(lista(Aplikacja.fragment(aktywnosc, WyborSluchawekFragment.class).getView()), 1);
        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, KalibracjaBekesyegoFragment.class) != null);
        KalibracjaBekesyegoFragment kalibracja = Aplikacja.fragment(aktywnosc, KalibracjaBekesyegoFragment.class);
        // the panel, laid out, draws another chart handed to it at its own size
        PanelAudiometriiBekesyego panel = kalibracja.getView().findViewById(R.id.panelAudiometriiBekesyego);
        // A separate chart, created with a null argument, is used only to check the panel's
        // sizing.
        prinovia.audiometriaBekesyego.AudiometriaBekesyego inny = new prinovia.audiometriaBekesyego.AudiometriaBekesyego(null);
        panel.ustalAudiometrie(inny);
        // The panel must be laid out (width above zero) and must pass its own width and height to
        // a chart it is given.
        assertTrue(panel.getWidth() > 0 && panel.getWidth() == inny.podajSzerokosc() && panel.getHeight() == inny.podajWysokosc());
        // The fragment's own chart is put back so the conversion below reads the data set on it.
        panel.ustalAudiometrie(kalibracja.audiometria);
        // A data set with one curve; index 0 holds its frequencies and levels.
        AudiogramBekesyego.Dane przebieg = new AudiogramBekesyego.Dane(1);
        przebieg.czestotliwosci[0] = new double[]{125, 200, 250, 300, 400, 600, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000, 7000, 9000, 10000, 17000};
        przebieg.krzywa[0] = new double[]{10, -20, -24, -22, -18, -16, -15, -10, -12, -8, -6, -4, -2, 0, 1, 3, 5, 8};
        kalibracja.audiometria.ustalDane(przebieg);
        WspKalibMobile wynik = kalibracja.konwertujWynikiNaWspKalib();
        assertEquals(WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI, wynik.rodzajWsp);
        // Zero tolerance: each reference level must match exactly.
        assertArrayEquals(new double[]{-22, -17, -15, -10, -4, 0, 2}, wynik.zeroRef, 0);

        przebieg.czestotliwosci[0][6] = 1500; // no point left in the band around 1000 Hz
        kalibracja.zapiszWyniki(); // as at the end of the sweep
        Aplikacja.czekaj(() -> true);
        // With a band left empty, saving shows the invalid-calibration message.
        assertEquals(aktywnosc.getString(R.string.etykietaNiepoprawnaKalibracja),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Nothing is stored locally and the pure-tone test is not started.
        assertFalse(new WspKalibMobile(wynik.rodzajWsp).wczytaj(aktywnosc));
        assertNull(Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class));
    }

    /**
     * Starts the app on a device with an id, with background-noise monitoring on and the
     * microphone allowed; the microphone hears quiet white noise, each buffer once the host's
     * clock has reached its time.
     */
    static BadanieSluchu uruchomZMikrofonem() throws Exception {
        // The test server is started before the app, which is launched at the end.
        SerwerTestowy.uruchom();
        Context aplikacja = RuntimeEnvironment.getApplication();
        // A fixed device id per test class.
        Settings.Secure.putString(aplikacja.getContentResolver(), Settings.Secure.ANDROID_ID, "urzadzenie-" + KalibracjaBekesyegoTest.class.getSimpleName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Background-noise monitoring is switched on in the default preferences, which is why the
        // microphone source is needed.
        PreferenceManager.getDefaultSharedPreferences(aplikacja).edit()
                .putBoolean(aplikacja.getString(R.string.wlasciwosciMonitorowanieSzumuTla), true).apply();
        // A fixed seed makes the noise the same on every run.
        Random los = new Random(1);
        // Host-clock time at which the next buffer is due, held in an array so the anonymous class
        // can update it.
        long[] nastepny = {-1};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] bufor, int od, int ile, boolean blokuj) {
                // Each buffer is due its length later at 44100 Hz. For example, 4410 shorts add
                // 100 ms to the later of the previous due time and now, so a clock that has run
                // ahead restarts the schedule from now.
                nastepny[0] = Math.max(nastepny[0], SystemClock.uptimeMillis()) + ile * 1000L / 44100;
                // Waits for the looper clock to reach the due time, polling every millisecond, but
                // for no more than one second of real time.
                for (long limit = System.currentTimeMillis() + 1000; SystemClock.uptimeMillis() < nastepny[0] && System.currentTimeMillis() < limit; )
                    LockSupport.parkNanos(1000000);
                for (int i = od; i < od + ile; i++)
                    bufor[i] = (short) (los.nextGaussian() * 3);
                return ile;
            }
        });
        return Aplikacja.uruchom();
    }

    /** Plugs wired headphones in. */
    static void podlaczSluchawki() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Registers a wired-headphones output device and also sets the wired-headset flag.
        shadowOf(audioManager).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true);
        audioManager.setWiredHeadsetOn(true);
    }

    static ListView lista(View widok) {
        return widok.findViewById(R.id.listaOpcji);
    }

    /** Clicks OK on each page of the information dialog. */
    static void przejdzOknoInformacyjne(int strony) {
        AlertDialog okno = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every click goes to the same dialog, and it must be closed afterwards, so strony has to
        // equal the pages left.
        for (int i = 0; i < strony; i++)
            Aplikacja.kliknij(okno.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(okno.isShowing());
    }

    /** A long press on a list's row, as a finger gives it. */
    static void przytrzymaj(ListView lista, int wiersz) {
        // getChildAt counts visible children, so wiersz is a visible row index.
        View widok = lista.getChildAt(wiersz);
        // Moves the clock on a second before the press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, widok.getLeft() + 5, widok.getTop() + 5, 0));
        // Holds the finger past the tap and long-press timeouts with a 100 ms margin, so the long
        // press fires before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // The release keeps the press's down time and position, so the list sees one gesture.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, widok.getLeft() + 5, widok.getTop() + 5, 0));
        Aplikacja.czekaj(() -> true);
    }

    /**
     * Plays the sweep to its end, holding the "I hear" button while the tone is above PROG and
     * releasing it below; answers "modulated tone" to the question. Returns how often it came.
     */
    static int sledzTon(BadanieSluchu aktywnosc, KalibracjaBekesyegoFragment kalibracja) throws Exception {
        View przycisk = kalibracja.getView().findViewById(R.id.przyciskSlyszeNieslysze);
        int pytania = 0;
        boolean wcisniety = false;
        // Two minutes of real time at most.
        long koniec = System.currentTimeMillis() + 120000;
        // Loops until the sweep reports its end and no tone is playing.
        while (!kalibracja.audiometria.czyBadanieZakonczone() || DzwiekWTakt.gra) {
            assertTrue("przebieg trwa za długo", System.currentTimeMillis() < koniec);
            // Waits up to 5 ms for a written fragment.
            if (DzwiekWTakt.zapisano.tryAcquire(5, TimeUnit.MILLISECONDS)) {
                // Plays the fragment by moving the looper clock on by its length: frames × 10^9 /
                // 44100 ns, so 4410 frames give 100 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(DzwiekWTakt.ramek * 1000000000L / 44100));
                double[] f = kalibracja.audiometria.podajDane().czestotliwosci[0];
                // The listener compares the current level with PROG at the last swept frequency.
                // At 1000 Hz PROG is -30 + 5·3 = -15, so -14 counts as heard and -16 does not.
                boolean slyszy = kalibracja.audiometria.podajAktIntensywnosc() > PROG.applyAsDouble(f[f.length - 1]);
                // A touch is sent only when the heard state changes and the button is enabled.
                // wcisniety tracks the button as the app last saw it.
                if (slyszy != wcisniety && przycisk.isEnabled()) {
                    long t = SystemClock.uptimeMillis();
                    przycisk.dispatchTouchEvent(MotionEvent.obtain(t, t, slyszy ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
                    wcisniety = slyszy;
                }
                // Lets the blocked write return, marking the fragment as played.
                DzwiekWTakt.odegrano.release();
            } else if (!DzwiekWTakt.gra) {
                shadowOf(Looper.getMainLooper()).idle();
                AlertDialog pytanie = (AlertDialog) ShadowDialog.getLatestDialog();
                // Only the modulated-tone question is counted. After it the button is taken as
                // released, so the next heard tone presses it again.
                if (pytanie.isShowing() && aktywnosc.getString(R.string.sygnalModulowanyZapytanie)
                        .equals(shadowOf(pytanie).getMessage().toString())) {
                    pytania++;
                    wcisniety = false;
                    Aplikacja.kliknij(pytanie.getButton(DialogInterface.BUTTON_POSITIVE));
                }
            }
        }
        return pytania;
    }
}
