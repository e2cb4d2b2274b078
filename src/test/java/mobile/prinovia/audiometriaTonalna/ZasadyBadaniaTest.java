package mobile.prinovia.audiometriaTonalna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.GeneratorDzwieku;
import mobile.prinovia.WspKalibMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

import prinovia.Audiogram;
import prinovia.FFT;
import prinovia.Narzedzia;
import prinovia.audiometriaBekesyego.AudiogramBekesyego;
import prinovia.audiometriaBekesyego.AudiometriaBekesyego;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

/**
 * The rules that the tone tests rest on: the engines' order and levels, the sound they play, the charts, the stored
 * data and the FFT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZasadyBadaniaTest.ZapisKrotkichProbek.class)
public class ZasadyBadaniaTest {

    /** Robolectric's AudioTrack, which reports only byte writes to its listeners, made to report the app's 16-bit writes too. */
    @Implements(AudioTrack.class)
    public static class ZapisKrotkichProbek extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] dane, int poczatek, int rozmiar, int format, boolean blokujaco) {
            ByteBuffer bajty = ByteBuffer.allocate(2 * rozmiar).order(ByteOrder.LITTLE_ENDIAN);
            bajty.asShortBuffer().put(dane, poczatek, rozmiar);
            return native_write_byte(bajty.array(), 0, 2 * rozmiar, format, blokujaco) / 2;
        }
    }

    @Test
    public void kolejnoscCzestotliwosciIUszuOrazGranicePoziomu() {
        AudiometriaTonalna silnik = silnik(generator(), 40);
        List<String> kolejnosc = new ArrayList<>();
        while (!silnik.czyPrzebadanoWszystkieProgi()) {
            kolejnosc.add((silnik.podajAktKrzywe()[0] ? "P" : "L") + silnik.podajAktCzestotliwosc());
            silnik.zatwierdzProg();
            PrzebiegBadania.czekajNaWykres();
        }
        assertEquals("[P1000, P500, P250, P2000, P4000, L1000, L500, L250, L2000, L4000]", kolejnosc.toString());

        silnik = silnik(generator(), 40);
        for (int i = 0; i < 13; i++) { // 5 dB steps down to the lowest level, -20 dB, and once more
            assertEquals(1000, (int) silnik.podajAktCzestotliwosc());
            silnik.zmienIntensywnoscDzwieku(false);
            PrzebiegBadania.czekajNaWykres();
        }
        assertEquals(500, (int) silnik.podajAktCzestotliwosc());
        assertEquals(-20, silnik.podajDane().krzywaProgowa[0][2], 0);
        assertFalse(silnik.podajDane().pozaZakresem[0][2]);
        for (int i = 0; i < 30 && silnik.podajAktCzestotliwosc() == 500; i++) { // up past the loudest tone that the device can play
            silnik.zmienIntensywnoscDzwieku(true);
            PrzebiegBadania.czekajNaWykres();
        }
        float najglosniej = silnik.podajDane().krzywaProgowa[0][1];
        assertTrue(najglosniej > 60 && najglosniej % 5 == 0);
        assertTrue(silnik.podajDane().pozaZakresem[0][1] && silnik.podajDane().przebadano[0][1]);
    }

    @Test
    public void szumMaskujacyGraWUchuPrzeciwnymDoTonu() {
        List<double[]> fragmenty = nasluchuj();
        GeneratorDzwieku generator = generator();
        AudiometriaTonalna silnik = silnik(generator, 50);
        silnik.rozpocznij();
        // a 50 dB tone is masked with 40 dB noise: the noise's RMS is 10 dB below the tone's RMS, i.e. 0.224 of its peak
        double[] prawe = stan(fragmenty);
        assertEquals(0.224, prawe[1] / prawe[2], 0.03); // noise on the left (channel 0) to the tone on the right (channel 1)
        silnik.zmienStrone(new boolean[]{false, true});
        double[] lewe = stan(fragmenty);
        assertEquals(0.224, lewe[3] / lewe[0], 0.03);
        generator.zakoncz(false);
    }

    /** A device whose every music volume index, the lowest too, is audible: 3 dB a step below the loudest. */
    @Implements(AudioManager.class)
    public static class SlyszalnyNajnizszyIndeks extends ShadowAudioManager {
        @Implementation
        protected float getStreamVolumeDb(int strumien, int indeks, int urzadzenie) {
            return -3f * (getStreamMaxVolume(strumien) - indeks);
        }
    }

    @Test
    @Config(shadows = SlyszalnyNajnizszyIndeks.class)
    public void tonGraNaUrzadzeniuZNajnizszymIndeksemGlosnosciPowyzejZera() {
        // from API 28 the levels come from the device the sound goes to; this one's music volume starts at index 1
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMinVolume(1);
        ShadowAudioTrack.setRoutedDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build());
        List<double[]> fragmenty = nasluchuj();
        GeneratorDzwieku generator = generator();
        silnik(generator, 40).rozpocznij();
        assertTrue(stan(fragmenty)[2] > 0);
        int indeks = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue("indeks " + indeks, 1 <= indeks && indeks <= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        generator.zakoncz(false);
    }

    @Test
    public void bekesySzumMaskujacyGraWUchuPrzeciwnymDoTonu() {
        List<double[]> fragmenty = nasluchuj();
        GeneratorDzwieku generator = generator();
        AudiometriaBekesyego bekesy = new AudiometriaBekesyego(generator);
        AudiogramBekesyego.Dane dane = new AudiogramBekesyego.Dane(4);
        for (int krzywa : new int[]{0, 2}) { // a curve of the right ear and one of the left, both from 50 dB at 1 kHz
            dane.czestotliwosci[krzywa] = new double[]{1000};
            dane.krzywa[krzywa] = new double[]{50};
        }
        bekesy.ustalDane(dane);
        bekesy.start();
        // the rising tone, over 40 dB, is masked with 40 dB noise in the other ear
        double[] prawe = stan(fragmenty);
        assertTrue(prawe[1] + " " + prawe[2], 0.05 < prawe[1] / prawe[2] && prawe[1] / prawe[2] < 0.3);
        bekesy.ustalAktKrzywa(2);
        bekesy.startKrzywej();
        double[] lewe = stan(fragmenty);
        assertTrue(lewe[3] + " " + lewe[0], 0.05 < lewe[3] / lewe[0] && lewe[3] / lewe[0] < 0.3);
        generator.zakoncz(false);
    }

    @Test
    public void bekesyPoKrzywejGraNastepnaNiezakonczona() {
        GeneratorDzwieku generator = generator();
        AudiometriaBekesyego bekesy = new AudiometriaBekesyego(generator);
        AudiogramBekesyego.Dane dane = new AudiogramBekesyego.Dane(4);
        for (int krzywa : new int[]{0, 1}) { // the first curve ends now; the second was finished before it
            dane.czestotliwosci[krzywa] = new double[]{250, AudiogramBekesyego.CZEST_KON + 1};
            dane.krzywa[krzywa] = new double[]{30, 30};
        }
        bekesy.ustalDane(dane);
        generator.rozpocznij(); // the first curve's tone still sounds
        bekesy.zakonczonoKrzywa();
        assertEquals(2, bekesy.podajAktKrzywa());
        assertTrue(bekesy.czyTrwaOdtwarzanie());
        generator.zakoncz(false);
    }

    @Test
    public void wykresDociagaDoKrancaAPunktyMierzyWgSwoichKolumn() {
        // a touch that locks no direction, after a drag that stopped near the end: the chart still snaps to the end
        Audiogram wykres = new Audiogram();
        wykres.rozpocznijPrzesuwanie();
        wykres.przesun(0.95f);
        wykres.zakonczPrzesuwanie();
        wykres.rozpocznijPrzesuwanie();
        wykres.zakonczPrzesuwanie();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, wykres.podajPrzesuniecieZakresuCzest(), 0);

        // the Békésy chart's 12 columns: on a narrow chart a point is 0.6 of a column wide
        class Bekesy extends AudiogramBekesyego {
            float punkt() {
                return rozmPkt;
            }
        }
        Bekesy bekesy = new Bekesy();
        bekesy.ustalRozmiar(600, 2000);
        assertEquals(600 * 0.6 / 12, bekesy.punkt(), 0.01);
    }

    @Test
    public void zapisaneDaneWracajaAPrzycietaProbkaLiczySieDoRms() {
        // a result without timing data is stored as the seven base fields, and reads back
        AudiometriaTonalna.Dane bezCzasow = new AudiometriaTonalna.Dane(new int[]{500, 1000}, 2, 40);
        bezCzasow.czas = null;
        String zapis = bezCzasow.doLancuchaZnakow();
        assertEquals(7, zapis.split("\\|").length);
        assertArrayEquals(new int[]{500, 1000}, AudiometriaTonalna.Dane.Parsuj(zapis).czestotliwosci);
        // a stored string cut short is refused
        assertNull(AudiogramTonalny.Dane.Parsuj("500;1000|40;40|00|11"));
        // the lowest 16-bit sample, as a clipped recording holds, counts in full in the RMS
        assertEquals(32768, Narzedzia.obliczRMS(0, new short[]{Short.MIN_VALUE, 0}), 0.5);
    }

    @Test
    public void widmoSinusaMaMocWJegoPrazkuIZostawiaSygnal() {
        short[] sygnal = new short[1024];
        for (int i = 0; i < sygnal.length; i++)
            sygnal[i] = (short) Math.round(1000 * Math.sin(2 * Math.PI * 8 * i / 256));
        short[] kopia = sygnal.clone();
        double[] widmo = FFT.Widmo(sygnal, 256, 4);
        assertArrayEquals(kopia, sygnal);
        assertEquals(128, widmo.length);
        double reszta = -widmo[8];
        for (double moc : widmo)
            reszta += moc;
        assertEquals(1000 * 1000 / 2.0, widmo[8], 500);
        assertEquals(0, reszta, 1);
    }

    /** Peak and RMS levels of each fragment written to the AudioTrack. */
    private static List<double[]> nasluchuj() {
        List<double[]> fragmenty = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((sciezka, dane, format) -> {
            short[] probki = new short[dane.length / 2];
            ByteBuffer.wrap(dane).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(probki);
            fragmenty.add(poziomy(probki));
        });
        return fragmenty;
    }

    /** The generator as AudiometriaTonalnaFragment sets it up for a test without calibration. */
    private static GeneratorDzwieku generator() {
        GeneratorDzwieku generator = new GeneratorDzwieku((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        WspKalibMobile bezKalibracji = new WspKalibMobile(WspKalibMobile.RodzajKalib.BRAK, WspKalibMobile.RodzajSluchawek.INNE, WspKalibMobile.RodzajPoziomuRef.MAX);
        generator.ustalTypRetspl(GeneratorDzwieku.TypRetspl.TABLICA);
        generator.ustalTabliceRetspl(new double[][]{bezKalibracji.czest, bezKalibracji.zeroRef});
        generator.ustalOkresStym(0.5);
        generator.przygotuj();
        return generator;
    }

    private static AudiometriaTonalna silnik(GeneratorDzwieku generator, int poziom) {
        AudiometriaTonalna silnik = new AudiometriaTonalna(generator);
        silnik.ustalSkokNatezenia(5);
        silnik.ustalDane(new AudiometriaTonalna.Dane(new int[]{250, 500, 1000, 2000, 4000}, 2, poziom), true);
        PrzebiegBadania.czekajNaWykres();
        return silnik;
    }

    /** Peak and RMS of each channel of interleaved stereo (channel 0 = left): {peak L, RMS L, peak R, RMS R}. */
    private static double[] poziomy(short[] probki) {
        double[] wynik = new double[4];
        for (int i = 0; i < probki.length; i++) {
            wynik[2 * (i % 2)] = Math.max(wynik[2 * (i % 2)], Math.abs(probki[i]));
            wynik[2 * (i % 2) + 1] += 2.0 * probki[i] * probki[i] / probki.length;
        }
        wynik[1] = Math.sqrt(wynik[1]);
        wynik[3] = Math.sqrt(wynik[3]);
        return wynik;
    }

    /** The levels of a steady stretch (two written halves of a 0.5 s buffer) once the generator has settled on its new sound. */
    private static double[] stan(List<double[]> fragmenty) {
        int od = fragmenty.size() + 6;
        Aplikacja.czekaj(() -> fragmenty.size() >= od + 2);
        double[] a = fragmenty.get(od), b = fragmenty.get(od + 1);
        return new double[]{Math.max(a[0], b[0]), Math.hypot(a[1], b[1]) / Math.sqrt(2), Math.max(a[2], b[2]), Math.hypot(a[3], b[3]) / Math.sqrt(2)};
    }
}
