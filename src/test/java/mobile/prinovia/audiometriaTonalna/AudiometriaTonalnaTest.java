/*
 * Drives the pure-tone test screen with clicks, volume keys and touches, checking the engine's
 * current frequency, ear and level after each step. The first test runs a whole test without
 * calibration with server sync on, then compares the stored audiogram with the server's copy. The
 * second sets the stimulus-presentation and starting-level preferences and checks the single-curve
 * manual mode with its hold-to-play stimulus button. sprawdzStan reads the engine state, while
 * klawisz and dotknij send input and then let the main thread settle.
 */
package mobile.prinovia.audiometriaTonalna;

import static mobile.prinovia.audiometriaTonalna.PrzebiegBadania.kliknij;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import prinovia.audiometriaTonalna.AudiometriaTonalna;

/** Job 4: the pure-tone test from the main menu to the saved result on the results screen. */
@RunWith(RobolectricTestRunner.class)
public class AudiometriaTonalnaTest {

    @Test
    public void badanieBezKalibracjiZapisaneLokalnieINaSerwerzeIPokazane() throws Exception {
        BazaDanychSerwer serwer = PrzebiegBadania.wlaczSynchronizacje("tonalna@przyklad.pl");
        FragmentActivity aktywnosc = PrzebiegBadania.uruchom().get();
        // Main-menu option 0, then option 2 on the next list, before the test is started.
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 2);
        AudiometriaTonalnaFragment badanie = PrzebiegBadania.rozpocznij(aktywnosc);
        AudiometriaTonalna silnik = badanie.audiometria;
        // Without calibration the coefficient type is the BRAK / INNE / MAX combination.
        assertEquals(WspKalibMobile.podajRodzajWsp(WspKalibMobile.RodzajKalib.BRAK, WspKalibMobile.RodzajSluchawek.INNE,
                WspKalibMobile.RodzajPoziomuRef.MAX), new WspKalibMobile(badanie.getArguments().getString("wspKalib")).rodzajWsp);
        // The test starts at 1000 Hz on the right ear at 40 dB.
        sprawdzStan(silnik, 1000, true, 40);

        // "Heard" lowers the level by 5 dB, and "not heard" raises it by 5.
        kliknij(badanie.przyciskSlysze);
        sprawdzStan(silnik, 1000, true, 35);
        kliknij(badanie.przyciskNieSlysze);
        kliknij(badanie.przyciskNieSlysze); // 40 dB is the last level without masking noise: its note comes first
        AlertDialog informacja = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(informacja.isShowing());
        kliknij(informacja.getButton(DialogInterface.BUTTON_POSITIVE));
        // The press that opened the note left the level at 40; once the note is dismissed, the
        // next press gives 45.
        kliknij(badanie.przyciskNieSlysze);
        sprawdzStan(silnik, 1000, true, 45);
        // The volume keys also step the level by 5 dB: 45 → 40, then up twice to 50.
        klawisz(aktywnosc, KeyEvent.KEYCODE_VOLUME_DOWN);
        sprawdzStan(silnik, 1000, true, 40);
        klawisz(aktywnosc, KeyEvent.KEYCODE_VOLUME_UP);
        klawisz(aktywnosc, KeyEvent.KEYCODE_VOLUME_UP);
        sprawdzStan(silnik, 1000, true, 50);

        // The left ear keeps its own level, 40, and switching back restores the right ear's 50.
        kliknij(badanie.przyciskStrLewa);
        sprawdzStan(silnik, 1000, false, 40);
        kliknij(badanie.przyciskStrPrawa);
        // The next frequency starts at 40, and going back keeps 1000 Hz at 50.
        kliknij(badanie.przyciskNastepny);
        sprawdzStan(silnik, 2000, true, 40);
        kliknij(badanie.przyciskPoprzedni);
        sprawdzStan(silnik, 1000, true, 50);
        // This button moves on to 500 Hz at 40 dB.
        kliknij(badanie.przyciskNaGranicySlyszenia);
        sprawdzStan(silnik, 500, true, 40);

        PrzegladanieWynikowFragment.WynikiBadan wyniki = PrzebiegBadania.dokoncz(aktywnosc);
        assertEquals(1, wyniki.id.size());
        AudiometriaTonalna.Dane dane = AudiometriaTonalna.Dane.Parsuj(wyniki.daneAudiogramu.get(0));
        assertArrayEquals(new int[]{250, 500, 1000, 2000, 4000, 6000, 8000}, dane.czestotliwosci);
        // Only the right curve's 1000 Hz point differs: the 50 dB set above.
        assertArrayEquals(new float[]{40, 40, 50, 40, 40, 40, 40}, dane.krzywaProgowa[0], 0);
        assertArrayEquals(new float[]{40, 40, 40, 40, 40, 40, 40}, dane.krzywaProgowa[1], 0);
        assertArrayEquals(new boolean[]{true, true, true, true, true, true, true}, dane.sluchawki[1]);
        assertTrue(aktywnosc.findViewById(R.id.listaBadan).isShown());

        // The server copy, looked up by the result's date, must hold the same audiogram string.
        assertEquals(wyniki.daneAudiogramu.get(0), PrzebiegBadania.naSerwerze(serwer, wyniki.data.get(0), w -> w.daneAudiogramu));
    }

    @Test
    public void prezentacjaBodzcaIPoziomPoczatkowyZUstawien() throws Exception {
        Context kontekst = RuntimeEnvironment.getApplication();
        // Stimulus presentation 1 and manual stimulus are set before launch.
        BadanieSluchu.podajWlasciwosci(kontekst).edit().putInt("prezentacjaBodzca", 1).putBoolean("bodziecManualny", true).commit();
        PreferenceManager.getDefaultSharedPreferences(kontekst).edit()
                .putString(kontekst.getString(R.string.wlasciwosciIntensywnoscPoczatkowa), "0").commit();
        FragmentActivity aktywnosc = PrzebiegBadania.uruchom().get();
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 2);
        AudiometriaTonalnaFragment badanie = PrzebiegBadania.rozpocznij(aktywnosc);
        AudiometriaTonalna silnik = badanie.audiometria;
        // In this mode only one curve is kept.
        assertEquals(1, silnik.podajDane().krzywaProgowa.length);
        assertEquals(20, silnik.podajNatezenia()[0], 0);
        // The response buttons are relabelled to "Ciszej" and "Głośniej".
        assertEquals("Ciszej", badanie.przyciskSlysze.getText().toString());
        assertEquals("Głośniej", badanie.przyciskNieSlysze.getText().toString());
        assertFalse(badanie.przyciskNaGranicySlyszenia.isShown());
        assertTrue(badanie.przyciskObieStrony2.isShown() && badanie.przyciskZatwierdzProg.isShown());

        // The stimulus stays muted except while its button is held down.
        assertTrue(silnik.czyWyciszBodziec());
        dotknij(badanie.przyciskBodziec, MotionEvent.ACTION_DOWN);
        assertFalse(silnik.czyWyciszBodziec());
        dotknij(badanie.przyciskBodziec, MotionEvent.ACTION_UP);
        assertTrue(silnik.czyWyciszBodziec());
        // "Głośniej" raises the level from 20 to 25 dB.
        kliknij(badanie.przyciskNieSlysze);
        assertEquals(25, silnik.podajNatezenia()[0], 0);

        AudiometriaTonalna.Dane dane = AudiometriaTonalna.Dane.Parsuj(PrzebiegBadania.dokoncz(aktywnosc).daneAudiogramu.get(0));
        assertEquals(1, dane.krzywaProgowa.length);
        // Only the 1000 Hz point was changed, so the other frequencies stay at 20.
        assertArrayEquals(new float[]{20, 20, 25, 20, 20, 20, 20}, dane.krzywaProgowa[0], 0);
    }

    /**
     * Checks frequency, that exactly one ear is active (index 0 right, 1 left) and that ear's
     * level.
     */
    private static void sprawdzStan(AudiometriaTonalna silnik, int czestotliwosc, boolean prawe, float poziom) {
        assertEquals(czestotliwosc, (int) silnik.podajAktCzestotliwosc());
        assertArrayEquals(new boolean[]{prawe, !prawe}, silnik.podajAktKrzywe());
        assertEquals(poziom, silnik.podajNatezenia()[prawe ? 0 : 1], 0);
    }

    private static void klawisz(FragmentActivity aktywnosc, int kod) {
        // The key press must be consumed, while the release's result is ignored.
        assertTrue(aktywnosc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kod)));
        aktywnosc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kod));
        PrzebiegBadania.czekajNaWykres();
    }

    private static void dotknij(View widok, int akcja) {
        // Event times are 0, and the touch lands at 1,1 inside the view.
        widok.dispatchTouchEvent(MotionEvent.obtain(0, 0, akcja, 1, 1, 0));
        Aplikacja.czekaj(() -> true);
    }
}
