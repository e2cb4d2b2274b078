/*
 * Checks the rules of the digits-in-noise test with no audio: TestTrypletowy is started without a
 * generator and is driven by answering its current triplet. The tests trace the SNR staircase, the
 * switch from the first ear to the second, an early end and the end callback. Other tests cover
 * the psychometric fit in WykresZrozMowy.FunkcjePsychometryczne and the round trip of
 * TestTrypletowy.Dane and WspNorm through their strings.
 */
package prinovia.testTrypletowy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prinovia.NasluchAudiogramu;

/** The rules of the digits-in-noise test: staircase, end of an ear, the fit and the stored string. */
@RunWith(RobolectricTestRunner.class)
public class TestTrypletowyRegulyTest {
    /**
     * Collects whatever przyZakonczeniuBadania receives, so a test can check whether the end was
     * reported and with which object.
     */
    private final List<Object> zakonczone = new ArrayList<>();

    /** A test on the app's scale (-20 to 4 dB SNR in 2 dB steps), started without a generator: its triplets are only drawn. */
    private TestTrypletowy rozpocznij(int liczbaTrypletow) {
        TestTrypletowy test = new TestTrypletowy(null);
        // Gives 13 levels, -20, -18 … 4 dB, so index 12 is 4 dB, the top of the scale.
        test.ustalDane(new TestTrypletowy.Dane(-20.0, 4.0, 2.0));
        test.ustalWspNorm(new WspNorm("pl"));
        test.ustalLiczbeTrypletow(liczbaTrypletow);
        test.ustalNasluchAudiogramu(new NasluchAudiogramu() {
            public void przyAktualizacji(Object o) {
            }

            public void przyZakonczeniuBadania(Object o) {
                zakonczone.add(o);
            }
        });
        test.rozpocznij();
        return test;
    }

    /** Answers the current triplet with the first given number of digits right, "?" for the rest. */
    private static void odpowiedz(TestTrypletowy test, int poprawnych) {
        // The triplet is cloned so the test's own digits stay intact; '?' is coded as its offset
        // from '0', the same coding as the digits.
        int[] odpowiedz = test.tryplet.clone();
        for (int i = poprawnych; i < 3; i++)
            odpowiedz[i] = '?' - '0';
        test.sprawdzTryplet(odpowiedz);
    }

    @Test
    public void schodyZaleznieOdLiczbyPoprawnychCyfrWGranicachSkali() {
        TestTrypletowy test = rozpocznij(24);
        // The staircase starts at 4.0 dB, the top of the scale.
        List<Double> snr = new ArrayList<>(List.of(test.podajAktParamMowy()));
        for (int poprawnych : new int[] {3, 2, 1, 0, 0, 3, 3, 3, 3, 3, 3, 3}) {
            odpowiedz(test, poprawnych);
            snr.add(test.podajAktParamMowy());
        }
        // Trace: 3 right steps down 4 dB (4→0), 2 right down 2 (0→-2), 1 right up 2 (-2→0), 0
        // right up 4 (0→4), another 0 stays at the top 4, then each 3 right steps 4 down until it
        // is clamped at -20.
        assertEquals(List.of(4.0, 0.0, -2.0, 0.0, 4.0, 4.0, 0.0, -4.0, -8.0, -12.0, -16.0, -20.0, -20.0), snr);
        // After 12 of the 24 triplets, the test is still on the first curve.
        assertEquals(0, test.podajAktKrzywa());
        // 12 answered triplets give 3 digits each, 36 in all.
        assertEquals(36, Arrays.stream(test.podajDane().lSlow[0]).sum());
    }

    @Test
    public void uchoKonczySieLiczbaTrypletowAlboBrakiemOdpowiedziNaGorzeSkali() {
        TestTrypletowy test = rozpocznij(3);
        for (int i = 0; i < 3; i++)
            odpowiedz(test, 3);
        // after 3 triplets the left ear starts at the top of the scale
        assertEquals(1, test.podajAktKrzywa());
        assertEquals(4.0, test.podajAktParamMowy(), 0);
        assertTrue(zakonczone.isEmpty());

        // 6 digits at the top of the scale, none right, end the left ear early, and with it the test
        odpowiedz(test, 0);
        // One missed triplet at the top gives only 3 digits, which is not enough to end the ear.
        assertEquals(4.0, test.podajAktParamMowy(), 0);
        assertTrue(zakonczone.isEmpty());
        odpowiedz(test, 0);
        // The second missed triplet makes 6 digits at 4 dB, which ends the last ear, so the
        // listener receives the test object once.
        assertEquals(List.of(test), zakonczone);
        assertEquals(-1, test.podajAktInd());
        // All 6 digits sit at index 12, the 4 dB level.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6}, test.podajDane().lSlow[1]);
    }

    @Test
    public void dopasowanieOdtwarzaFunkcjeZOdpowiedzi() {
        TestTrypletowy.Dane dane = new TestTrypletowy.Dane(-20.0, 4.0, 2.0);
        for (int p = 2; p <= 9; p++) { // -16 to -2 dB SNR, 30 digits each, answered as by mu -9 dB, s 0.4/dB
            dane.lSlow[0][p] = 30;
            // Correct counts are rounded to whole digits, which is why the fit below is checked
            // only within a tolerance.
            dane.lOdpPrawidlowych[0][p] = (int) Math.round(30 * FunkcjaPsychometryczna.oblicz(dane.paramMowy[p], -9, 0.4));
        }
        WykresZrozMowy.FunkcjePsychometryczne funkcje = new WykresZrozMowy.FunkcjePsychometryczne();
        funkcje.dopasuj(dane);
        FunkcjaPsychometryczna prawe = funkcje.funkcje[0];
        assertEquals(-9, prawe.podajMu(), 0.2);
        assertEquals(0.4, prawe.podajS(), 0.04);
        // The triplet score is the digit probability cubed, checked here at -7 dB.
        assertEquals(Math.pow(prawe.oblicz(-7), 3), funkcje.podajFunPunktacjaWgTrypletow(0).oblicz(-7), 1e-12);
    }

    @Test
    public void wynikZapisanyWNapisieWracaTakiSam() {
        TestTrypletowy.Dane dane = new TestTrypletowy.Dane(-20.0, 4.0, 2.0);
        // Index 12 is 4 dB on curve 0 and index 5 is -10 dB on curve 1, matching the two entries
        // in przebieg.
        dane.lSlow[0][12] = 3;
        dane.lOdpPrawidlowych[0][12] = 3;
        dane.lTrypletowPrawidlowych[0][12] = 1;
        dane.lSlow[1][5] = 3;
        dane.lOdpPrawidlowych[1][5] = 1;
        dane.lSlowNiezroz[1][5] = 2;
        dane.przebieg = "4 P 123 123;-10 L 456 4??;";
        dane.komfortNat = new double[] {81.5, 78.5};
        dane.czas[0][12] = 2.5;
        dane.czas[1][5] = 7.25;
        dane.sluchawki[1][5] = true;
        // A norm parsed from its string; normaSRT must hold its two SRT values.
        WspNorm norma = WspNorm.Parsuj("1|pl|0;0.3;-0.4;0.2;0;-0.3;0.5;-0.2;0.1;-0.2;|-8.4;-6.1;|0.21;0.16;");

        // Everything set above must survive doLancuchaZnakow followed by Parsuj.
        TestTrypletowy.Dane odczytane = TestTrypletowy.Dane.Parsuj(dane.doLancuchaZnakow());
        assertArrayEquals(dane.paramMowy, odczytane.paramMowy, 0);
        for (int ucho = 0; ucho < 2; ucho++) {
            assertArrayEquals(dane.lSlow[ucho], odczytane.lSlow[ucho]);
            assertArrayEquals(dane.lOdpPrawidlowych[ucho], odczytane.lOdpPrawidlowych[ucho]);
            assertArrayEquals(dane.lSlowNiezroz[ucho], odczytane.lSlowNiezroz[ucho]);
            assertArrayEquals(dane.lTrypletowPrawidlowych[ucho], odczytane.lTrypletowPrawidlowych[ucho]);
            assertArrayEquals(dane.czas[ucho], odczytane.czas[ucho], 0);
            assertArrayEquals(dane.sluchawki[ucho], odczytane.sluchawki[ucho]);
        }
        assertEquals(dane.przebieg, odczytane.przebieg);
        assertArrayEquals(dane.komfortNat, odczytane.komfortNat, 0);
        // For the norm, string, object and string again must give the same text.
        assertEquals(norma.doLancuchaZnakow(), WspNorm.Parsuj(norma.doLancuchaZnakow()).doLancuchaZnakow());
        assertArrayEquals(new double[] {-8.4, -6.1}, norma.normaSRT, 0);
    }
}
