/*
 * These tests check the digits-in-noise test and its speech calibration, using audio captured by
 * the Odtwarzanie shadow track. The first test goes from the main menu through the three
 * calibration pages and plays 24 triplets, answering by a fixed rule tied to the current SNR. It
 * then checks the SNR tracks, the saved result and the results screen under both scorings. The
 * second checks the calibration buttons without headphones, silence while the app is paused, and
 * that back closes the test. The third drives GeneratorDzwieku directly and checks that the right
 * ear's digit, tone and noise all land on channel 1.
 */
package mobile.prinovia.testTrypletowy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.GeneratorDzwieku;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.BazaDzwiekow;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.wybor.WyborGlownyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import prinovia.Adres;
import prinovia.Narzedzia;
import prinovia.testTrypletowy.TestTrypletowy;

/** The digits-in-noise test from the main menu, and the ear channels its digits play on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Odtwarzanie.class)
public class TestTrypletowyEkranTest {
    /**
     * Indexed by digit, so PRZYCISKI_CYFR[d] is the button that enters d.
     */
    private static final int[] PRZYCISKI_CYFR = {R.id.przycisk0, R.id.przycisk1, R.id.przycisk2, R.id.przycisk3,
            R.id.przycisk4, R.id.przycisk5, R.id.przycisk6, R.id.przycisk7, R.id.przycisk8, R.id.przycisk9};

    @Test
    public void testOdMenuPrzezKalibracjeDoZapisanegoWyniku() throws Exception {
        SerwerTestowy.uruchom();
        Context kontekst = RuntimeEnvironment.getApplication();
        // These preferences are committed before the launch so the test reads them. With 12
        // triplets set, the loop below runs 24 triplets, 12 on each of the two curves.
        PreferenceManager.getDefaultSharedPreferences(kontekst).edit()
                .putString(kontekst.getString(R.string.wlasciwosciJezykWypowiedzi), "pl")
                .putString(kontekst.getString(R.string.wlasciwosciLiczbaTrypletow), "12")
                .putBoolean(kontekst.getString(R.string.wlasciwosciStatystykaTestuTrypletowego), true).commit();
        mobile.prinovia.pro.BadanieSluchu aktywnosc = Aplikacja.uruchom();
        // Headphones are connected before the menu item is chosen; the second test shows OK stays
        // disabled without them.
        podlaczSluchawki(aktywnosc);

        Aplikacja.wybierz(aktywnosc.findViewById(R.id.listaOpcji), 1);
        TestTrypletowyFragment test = Aplikacja.fragment(aktywnosc, TestTrypletowyFragment.class);
        KalibracjaAudiometriaMowyFragment kalibracja = Aplikacja.fragment(aktywnosc, KalibracjaAudiometriaMowyFragment.class);
        AlertDialog okno = (AlertDialog) kalibracja.getDialog();
        TextView strona = okno.findViewById(R.id.etykietaNrStrony);
        SeekBar pasek = okno.findViewById(R.id.pasekGlosnosci);
        assertEquals("1/3", strona.getText().toString());
        Aplikacja.kliknij(okno.getButton(DialogInterface.BUTTON_POSITIVE));

        // Page 2: norms and the 11 recordings of the chosen language, then digits in the right ear only
        Odtwarzanie.czekaj(() -> kalibracja.stan == KalibracjaAudiometriaMowyFragment.KALIBRACJA_MOWY);
        assertEquals("2/3", strona.getText().toString());
        assertTrue(SerwerTestowy.log.toString().contains("dźwięk pl/noise.mp3"));
        assertTrue(new File(aktywnosc.getFilesDir(), "pl/9.mp3").isFile());
        assertTrue(BadanieSluchu.podajWlasciwosci(aktywnosc).getString(WspNormMobile.KLUCZ_WSP_NORM + "_pl", "").startsWith("1|pl|"));
        // Two seconds means 88200 frames at 44100 Hz. Digits for the right ear must be over 30
        // times louder on channel 1 than on channel 0.
        double[] rms = sluchaj(2000);
        assertTrue("cyfry ucha prawego na kanale 1: " + rms[0] + " " + rms[1], rms[1] > 30 * rms[0]);
        pasek.setProgress(15);
        Aplikacja.kliknij(okno.findViewById(R.id.przyciskCiszej));
        // One step quieter and then the volume-up key bring the bar back to 15; the dialog must
        // consume the key event.
        assertTrue(okno.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(15, pasek.getProgress());
        double komfortPrawe = kalibracja.komfortNat[0];
        // The comfort level is the share 15/20 of the range from minNat to maxNat; with a range of
        // 0 to 20, for example, it would be 15.
        assertEquals(kalibracja.minNat + (kalibracja.maxNat - kalibracja.minNat) * 15 / 20, komfortPrawe, 1e-9);

        // Page 3: the left ear starts at the right ear's level
        Aplikacja.kliknij(okno.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("3/3", strona.getText().toString());
        // The first second is dropped so the measured window holds only left-ear digits after the
        // page change.
        sluchaj(1000);
        rms = sluchaj(2000);
        assertTrue("cyfry ucha lewego na kanale 0: " + rms[0] + " " + rms[1], rms[0] > 30 * rms[1]);
        Aplikacja.kliknij(okno.findViewById(R.id.przyciskCiszej));
        double komfortLewe = kalibracja.komfortNat[1];
        // The left ear starts at the right ear's level, and one quieter step lowers it by a
        // twentieth of the range.
        assertEquals(komfortPrawe - (kalibracja.maxNat - kalibracja.minNat) / 20, komfortLewe, 1e-9);
        Aplikacja.kliknij(okno.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(okno.isShowing());
        // Clearing here means the noise check on the first triplet measures only sound from the
        // test itself.
        Odtwarzanie.wyczysc();

        // The test: a listener who gets every digit down to -6 dB SNR, two of three at -8 dB, none below
        TestTrypletowy tryplety = test.testTrypletowy;
        // The private tryplet field is read through reflection to learn which digits were played.
        Field pole = TestTrypletowy.class.getDeclaredField("tryplet");
        pole.setAccessible(true);
        View widok = test.getView();
        TextView okienko = widok.findViewById(R.id.okienkoCyfr);
        List<List<Double>> snr = List.of(new ArrayList<>(), new ArrayList<>());
        for (int n = 0; n < 24; n++) {
            Odtwarzanie.czekaj(() -> tryplety.podajLiczbeOdtworzonychCyfr() == 3);
            int[] tryplet = (int[]) pole.get(tryplety);
            double aktSnr = tryplety.podajAktParamMowy();
            snr.get(tryplety.podajAktKrzywa()).add(aktSnr);
            if (n == 0) {
                rms = Odtwarzanie.rmsKanalow();
                assertTrue("szum w obu uszach: " + rms[0] + " " + rms[1], rms[0] > 0 && rms[1] > 0);
                // On the first triplet a wrong digit, one above the first played digit modulo 10,
                // is entered and then taken back with Cofnij.
                Aplikacja.kliknij(widok.findViewById(PRZYCISKI_CYFR[(tryplet[0] + 1) % 10]));
                Aplikacja.kliknij(widok.findViewById(R.id.przyciskCofnij));
            }
            for (int i = 0; i < 3; i++)
                Aplikacja.kliknij(widok.findViewById(aktSnr >= -6 || aktSnr >= -8 && i < 2
                        ? PRZYCISKI_CYFR[tryplet[i]] : R.id.przyciskNieWiem));
            if (n == 0) {
                // A fourth digit must not reach the window, which still shows only the converted
                // triplet.
                Aplikacja.kliknij(widok.findViewById(R.id.przycisk0));
                assertEquals(Narzedzia.konwertujTryplet(tryplet), okienko.getText().toString());
            }
            if (n == 12)
                shadowOf(aktywnosc).clickMenuItem(R.id.menuPunktacjaWgTrypletow);
            Aplikacja.kliknij(widok.findViewById(R.id.przyciskZatwierdzTryplet));
        }
        // Under the answer rule each track falls 4, 0, -4, -8, reaches -10 where nothing is heard,
        // and then swings between -10 and -6.
        List<Double> oczekiwane = List.of(4.0, 0.0, -4.0, -8.0, -10.0, -6.0, -10.0, -6.0, -10.0, -6.0, -10.0, -6.0);
        assertEquals(oczekiwane, snr.get(0));
        assertEquals(oczekiwane, snr.get(1));

        // Saved through Repozytorium; the results screen shows the chart and the statistics
        Odtwarzanie.czekaj(() -> Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class) != null);
        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        assertTrue(Repozytorium.wczytajBadania(aktywnosc, wyniki));
        assertEquals(1, wyniki.id.size());
        assertTrue(wyniki.wspNorm.get(0).startsWith("1|pl|"));
        TestTrypletowy.Dane zapisane = TestTrypletowy.Dane.Parsuj(wyniki.daneTestTrypletowy.get(0));
        // Each of the 24 triplets is stored as one ";"-separated entry in przebieg.
        assertEquals(24, zapisane.przebieg.split(";").length);
        // The saved comfort levels must match the calibration values to within 0.051.
        assertArrayEquals(new double[] {komfortPrawe, komfortLewe}, zapisane.komfortNat, 0.051);
        PrzegladanieWynikowFragment przegladanie = Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class);
        assertEquals(View.VISIBLE, przegladanie.getView().findViewById(R.id.panelWykresuZrozMowy).getVisibility());
        String teksty = Aplikacja.teksty(przegladanie.getView());
        assertTrue(teksty, teksty.contains("Punktacja wg trypletów. ID normy: 1, język: pl"));
        assertTrue(teksty, teksty.contains("Ucho prawe\n-7.8 dB (wynik prawidłowy)\nUcho lewe\n-7.8 dB (wynik prawidłowy)"));

        shadowOf(aktywnosc).clickMenuItem(R.id.menuInterpretacja);
        Aplikacja.czekaj(() -> true);
        Aplikacja.wybierz(((AlertDialog) Aplikacja.fragment(aktywnosc,
                PrzegladanieWynikowFragment.WyborPrezentacjiWynikowTestuTrypletowego.class).getDialog()).getListView(), 1);
        teksty = Aplikacja.teksty(przegladanie.getView());
        assertTrue(teksty, teksty.contains("Punktacja wg cyfr. ID normy: 1, język: pl"));
        assertTrue(teksty, teksty.contains("Ucho prawe\n-8.3 dB (wynik graniczny)\nUcho lewe\n-8.3 dB (wynik graniczny)"));
        // Scoring by digits counts 24 triplets times 3 digits, which gives 72, and moves both ears
        // from -7.8 dB to -8.3 dB.
        assertTrue(teksty, teksty.contains("Liczba cyfr\n72"));
    }

    @Test
    public void bezSluchawekOkNieczynneAPowrotZamykaTest() throws Exception {
        SerwerTestowy.uruchom();
        mobile.prinovia.pro.BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Aplikacja.wybierz(aktywnosc.findViewById(R.id.listaOpcji), 1);
        AlertDialog okno = (AlertDialog) Aplikacja.fragment(aktywnosc, KalibracjaAudiometriaMowyFragment.class).getDialog();
        // Without headphones OK is disabled and the negative button is visible; after the headset
        // is added and 200 ms pass, this swaps.
        assertFalse(okno.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, okno.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        podlaczSluchawki(aktywnosc);
        Odtwarzanie.odczekaj(200);
        assertTrue(okno.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.INVISIBLE, okno.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // OK loads the digits; the app goes to the background as they come in: nothing plays until it is back
        KalibracjaAudiometriaMowyFragment kalibracja = Aplikacja.fragment(aktywnosc, KalibracjaAudiometriaMowyFragment.class);
        TestTrypletowyFragment.BazaCyfr cyfry = Aplikacja.fragment(aktywnosc, TestTrypletowyFragment.class).bazaCyfr;
        assertTrue(okno.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Loading is polled with real sleeps, up to 30 s, until every digit sound has loaded.
        for (long koniec = System.currentTimeMillis() + 30000; cyfry.podajLiczbeZaladowanychDzwiekow() < cyfry.podajMaxLiczbeZaladowanychDzwiekow(); Thread.sleep(10))
            assertTrue("cyfry się nie wczytały", System.currentTimeMillis() < koniec);
        Thread.sleep(100);
        Aplikacja.kontroler.pause();
        Odtwarzanie.wyczysc();
        Odtwarzanie.odczekaj(1000);
        // While paused, one second passes with nothing written to the track; after resume the
        // calibration must reach speech and play on channel 1.
        assertEquals(0, Odtwarzanie.kanaly()[0].length);
        Aplikacja.kontroler.resume();
        Odtwarzanie.czekaj(() -> kalibracja.stan == KalibracjaAudiometriaMowyFragment.KALIBRACJA_MOWY);
        assertTrue(sluchaj(1000)[1] > 0);

        okno.onBackPressed();
        Aplikacja.czekaj(() -> true);
        // Back on the dialog removes the test fragment and shows the main menu again.
        assertNull(Aplikacja.fragment(aktywnosc, TestTrypletowyFragment.class));
        assertTrue(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).isVisible());
    }

    /** The right ear's digit plays, whole, on the channel of the right ear's tone and noise: channel 1. */
    @Test
    public void cyfraUchaPrawegoCalaNaKanaleTonuISzumuUchaPrawego() throws Exception {
        SerwerTestowy.uruchom();
        Context kontekst = RuntimeEnvironment.getApplication();
        BazaDzwiekow cyfry = new BazaDzwiekow(Adres.podajAdresyCyfr(BazaDanychSerwer.podajSerwer(""),
                BazaDanychSerwer.podajPort(443), "", "pl"), true, kontekst.getFilesDir() + "/pl/");
        // The pl digits are loaded into the files directory's "pl/" folder before the generator is
        // given them.
        cyfry.wykonuj();
        Narzedzia.katalogRoboczy = kontekst.getExternalFilesDir(null);
        GeneratorDzwieku generator = new GeneratorDzwieku((AudioManager) kontekst.getSystemService(Context.AUDIO_SERVICE));
        generator.ustalBazeDzwiekow(cyfry);
        generator.ustalSzumMowy(cyfry.podajSygDzwiekowy(0, 10), new float[] {1, 1});
        generator.ustalOkresStym(0.5);
        generator.przygotuj();
        generator.rozpocznij();

        generator.odtworzSlowo(60, -100, -100, -100, 3, 0);
        double[] cyfra = sluchaj(2000);
        // the recording, scaled, sample for sample to its end: found by its loudest sample among
        // the frames where only channel 1 sounds (silence has the same background in both)
        short[][] kanaly = Odtwarzanie.kanaly();
        // This is recording 3, the same index passed to odtworzSlowo.
        short[] nagranie = cyfry.podajSygDzwiekowy(0, 3);
        int szczytNagrania = 0, szczyt = 0;
        for (int i = 0; i < nagranie.length; i++)
            if (Math.abs(nagranie[i]) > Math.abs(nagranie[szczytNagrania]))
                szczytNagrania = i;
        // The peak is sought only in frames where channel 0 is exactly 0, so it cannot fall in the
        // shared background.
        for (int k = 0; k < kanaly[1].length; k++)
            if (kanaly[0][k] == 0 && Math.abs(kanaly[1][k]) > Math.abs(kanaly[1][szczyt]))
                szczyt = k;
        // Example: a recording peak of 10000 at index 5000 and a channel-1 peak of 2500 at frame
        // 30000 give skala 0.25, and sample i is compared with frame 25000 + i.
        double skala = kanaly[1][szczyt] / (double) nagranie[szczytNagrania];
        // Every sample must match within 2, and the whole recording must fit in the captured
        // window, or the frame index runs out of range.
        for (int i = 0; i < nagranie.length; i++)
            assertEquals("próbka " + i + " z " + nagranie.length, nagranie[i] * skala,
                    kanaly[1][szczyt - szczytNagrania + i], 2);

        generator.odtworzTonISzum(1000, 1000, 60, -100, -100, -100, false);
        double[] ton = sluchaj(1500);
        generator.odtworzTonISzum(1000, 1000, -100, -100, 60, -100, false);
        double[] szum = sluchaj(1500);
        generator.zakoncz(false);
        // The digit, the tone and the noise each need channel 1 to be over 30 times louder than
        // channel 0.
        for (double[] rms : new double[][] {cyfra, ton, szum})
            assertTrue(rms[0] + " " + rms[1], rms[1] > 30 * rms[0]);
    }

    private static void podlaczSluchawki(Context kontekst) {
        AudioManager audio = (AudioManager) kontekst.getSystemService(Context.AUDIO_SERVICE);
        // Both the wired-headset flag and a wired-headset output device are set, so either kind of
        // check finds headphones.
        audio.setWiredHeadsetOn(true);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
    }

    /** RMS of channels 0 and 1 over the next given time of sound. */
    private static double[] sluchaj(long milisekundy) {
        // Clearing first means only sound written from now on counts.
        Odtwarzanie.wyczysc();
        // The wait is in frames at 44100 per second, matching the timing in Odtwarzanie; for
        // example 1000 ms needs 44100 frames.
        Odtwarzanie.czekaj(() -> Odtwarzanie.kanaly()[0].length >= milisekundy * 44100 / 1000);
        // The RMS covers only frames where the channels differ, as rmsKanalow computes it.
        return Odtwarzanie.rmsKanalow();
    }
}
