/*
 * Walks the pro app's test flow through PrzebiegBadania, from the headphone choice to the tone
 * test or the Bekesy calibration, and checks which screen follows each pick. The coefficient
 * string that the tone test is opened with, and the one stored in the finished result, are
 * compared with the expected calibration. For bundled headphones, the calibrations are seeded on
 * the stub server for the device model that ShadowBuild sets. A shared preference turns the
 * coefficient choice screens on, and can be changed in the middle of a test. Dialogs are closed
 * with back so the flow returns to the choice screens and the other options can be tried.
 */
package mobile.prinovia.wybor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaBekesyego.KalibracjaBekesyegoFragment;
import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.audiometriaTonalna.PrzebiegBadania;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: headphones and calibration choice, each path into the tone test with its coefficient. */
@RunWith(RobolectricTestRunner.class)
public class WyborSluchawekTest {
    /** The server's average of the two calibrations that kalibracjeNaSerwerze saves, as the app stores it. */
    private static final String USREDNIONE = "0|2|250;500;1000;2000;4000;6000;8000;|21;12.5;7;4;3;5;9;|";
    /**
     * The two coefficient kinds that the calibration screen receives as its rodzajWspKalib
     * argument: bundled headphones or other headphones.
     */
    private static final int Z_ZESTAWU = WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_SLUCHAWKI_Z_ZESTAWU;
    private static final int INNE = WspKalibMobile.RODZAJ_WSP_KALIB_BEKESY_INNE_SLUCHAWKI;

    /**
     * Held in a field so that zatrzymaj can pause and stop the activity after each test.
     */
    private ActivityController<mobile.prinovia.pro.BadanieSluchu> kontroler;

    @After
    public void zatrzymaj() {
        // It is null when a test failed before start ran.
        if (kontroler != null)
            kontroler.pause().stop();
    }

    @Test
    public void sluchawkiZZestawuZWyboremWspolczynnika() throws Exception {
        // Seeds two server calibrations for this model, whose average is USREDNIONE.
        kalibracjeNaSerwerze("Model wyboru");
        // With choice mode on, bundled headphones lead to the coefficient choice screen instead of
        // straight to the test.
        trybWyboru(true);
        FragmentActivity aktywnosc = start();
        PrzebiegBadania.wybierz(aktywnosc, 0);
        // The second pick at position 0 chooses bundled headphones; ekran then checks that exactly
        // the choice screen is visible.
        PrzebiegBadania.wybierz(aktywnosc, 0);
        ekran(aktywnosc, WyborWspKalibracjiFragment.class);
        assertEquals("+--+", PrzebiegBadania.aktywne(aktywnosc));
        PrzebiegBadania.wybierz(aktywnosc, 0);
        // The first option opens the tone test with the server average, and dokoncz shows that the
        // finished result stores that same string as its first coefficient.
        assertEquals(USREDNIONE, wspolczynnikBadania(aktywnosc));
        assertEquals(USREDNIONE, PrzebiegBadania.dokoncz(aktywnosc).wspKalib.get(0));

        // Back leaves the tone test; the wait lets the fragment transaction run before the next
        // picks.
        aktywnosc.onBackPressed();
        Aplikacja.czekaj(() -> true);
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 0);
        assertEquals("++++", PrzebiegBadania.aktywne(aktywnosc));
        PrzebiegBadania.wybierz(aktywnosc, 2);
        assertEquals("+++++", PrzebiegBadania.aktywne(aktywnosc));
        // Position 3 also opens the tone test with the server average.
        PrzebiegBadania.wybierz(aktywnosc, 3);
        assertEquals(USREDNIONE, wspolczynnikBadania(aktywnosc));

        // Back on the latest dialog closes it and returns to the choice screen, where position 4
        // starts a new calibration of bundled headphones.
        ShadowDialog.getLatestDialog().onBackPressed();
        Aplikacja.czekaj(() -> true);
        PrzebiegBadania.wybierz(aktywnosc, 4);
        assertEquals(Z_ZESTAWU, rodzajKalibracji(aktywnosc));
    }

    @Test
    public void sluchawkiZZestawuOdRazuZeWspolczynnikiemUsrednionym() throws Exception {
        // Choice mode is not set here, so two picks at position 0 go straight to the tone test
        // with the averaged coefficient.
        kalibracjeNaSerwerze("Model bez wyboru");
        FragmentActivity aktywnosc = start();
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 0);
        assertEquals(USREDNIONE, wspolczynnikBadania(aktywnosc));
        assertEquals(USREDNIONE, PrzebiegBadania.dokoncz(aktywnosc).wspKalib.get(0));
    }

    @Test
    public void sluchawkiZZestawuBezWspolczynnikow() throws Exception {
        // No calibrations are seeded for this model, so bundled headphones lead to the
        // missing-coefficient screen.
        ShadowBuild.setModel("Model bez kalibracji");
        FragmentActivity aktywnosc = start();
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 0);
        ekran(aktywnosc, BrakWspKalibSluchawkiZZestawuFragment.class);
        // Position 0 on that screen starts a calibration.
        PrzebiegBadania.wybierz(aktywnosc, 0);
        assertEquals(Z_ZESTAWU, rodzajKalibracji(aktywnosc));

        ShadowDialog.getLatestDialog().onBackPressed();
        Aplikacja.czekaj(() -> true);
        // Position 1 skips calibration; the tone test is given a coefficient whose kind is the one
        // built from BRAK, Z_ZESTAWU and MAX.
        PrzebiegBadania.wybierz(aktywnosc, 1);
        String bezKalibracji = wspolczynnikBadania(aktywnosc);
        assertEquals(WspKalibMobile.podajRodzajWsp(WspKalibMobile.RodzajKalib.BRAK, WspKalibMobile.RodzajSluchawek.Z_ZESTAWU,
                WspKalibMobile.RodzajPoziomuRef.MAX), new WspKalibMobile(bezKalibracji).rodzajWsp);
        assertEquals(bezKalibracji, PrzebiegBadania.dokoncz(aktywnosc).wspKalib.get(0));
    }

    @Test
    public void inneSluchawkiZKalibracjaLubBezNiej() throws Exception {
        FragmentActivity aktywnosc = start();
        PrzebiegBadania.wybierz(aktywnosc, 0);
        // With nothing stored yet, other headphones go straight to a calibration of kind INNE.
        PrzebiegBadania.wybierz(aktywnosc, 1);
        assertEquals(INNE, rodzajKalibracji(aktywnosc));

        // a calibration of these headphones made meanwhile, as KalibracjaBekesyegoFragment stores it
        WspKalibMobile kalibracja = new WspKalibMobile(INNE);
        // Seven values, one for each frequency, matching the seven frequencies in USREDNIONE.
        kalibracja.zeroRef = new double[]{30, 20, 10, 8, 6, 9, 15};
        kalibracja.id = 0;
        kalibracja.zapisz(aktywnosc);
        // Closing the calibration's dialog returns to the headphone choice.
        ShadowDialog.getLatestDialog().onBackPressed();
        Aplikacja.czekaj(() -> true);
        PrzebiegBadania.wybierz(aktywnosc, 1);
        // Now that a calibration is stored, other headphones lead to the prompt screen instead of
        // a new calibration.
        ekran(aktywnosc, MonitWspKalibracjiInneSluchawkiFragment.class);
        assertEquals("++", PrzebiegBadania.aktywne(aktywnosc));
        // Position 0 uses the stored calibration, and its string reaches the tone test and the
        // result unchanged.
        PrzebiegBadania.wybierz(aktywnosc, 0);
        assertEquals(kalibracja.doLancuchaZnakow(), wspolczynnikBadania(aktywnosc));
        assertEquals(kalibracja.doLancuchaZnakow(), PrzebiegBadania.dokoncz(aktywnosc).wspKalib.get(0));

        // Choice mode is turned on mid-test, so the next pass shows the choice screen for other
        // headphones.
        trybWyboru(true);
        aktywnosc.onBackPressed();
        Aplikacja.czekaj(() -> true);
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 1);
        ekran(aktywnosc, WyborWspKalibracjiInneSluchawkiFragment.class);
        assertEquals("+++", PrzebiegBadania.aktywne(aktywnosc));
        // Position 2 on that screen starts a new calibration of kind INNE.
        PrzebiegBadania.wybierz(aktywnosc, 2);
        assertEquals(INNE, rodzajKalibracji(aktywnosc));
    }

    private FragmentActivity start() throws Exception {
        // Stored in the field so that the @After method can stop it.
        kontroler = PrzebiegBadania.uruchom();
        return kontroler.get();
    }

    /** Two bundled-headphone calibrations that other phones of this model sent to the server. */
    private static void kalibracjeNaSerwerze(String model) throws Exception {
        // The server must be running before the model is set and the calibrations are sent.
        SerwerTestowy.uruchom();
        ShadowBuild.setModel(model);
        BazaDanychSerwer serwer = new BazaDanychSerwer(RuntimeEnvironment.getApplication());
        // Averaging the two rows per frequency gives USREDNIONE, for example (20+22)/2 = 21 at 250
        // Hz and (12+13)/2 = 12.5 at 500 Hz.
        for (double[] zeroRef : new double[][]{{20, 12, 6, 3, 2, 4, 8}, {22, 13, 8, 5, 4, 6, 10}}) {
            WspKalibMobile kalibracja = new WspKalibMobile(Z_ZESTAWU);
            kalibracja.zeroRef = zeroRef;
            serwer.zapiszWspKalib(kalibracja);
        }
    }

    private static void trybWyboru(boolean wybor) {
        Context kontekst = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the next screen already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(kontekst).edit()
                .putBoolean(kontekst.getString(R.string.wlasciwosciWyborWspKalib), wybor).commit();
    }

    /** The screen shown, which must be of exactly this class (BadanieSluchu tags each screen with its class name). */
    private static <T extends Fragment> T ekran(FragmentActivity aktywnosc, Class<T> klasa) {
        // The screen is looked up by its class name as tag; the cast throws if a fragment of
        // another class carries that tag.
        T ekran = klasa.cast(aktywnosc.getSupportFragmentManager().findFragmentByTag(klasa.getName()));
        // It must be visible as well as present, so a fragment that is only still attached does
        // not pass.
        assertTrue(ekran != null && ekran.isVisible());
        return ekran;
    }

    /** The coefficient that the tone test on screen was opened with. */
    private static String wspolczynnikBadania(FragmentActivity aktywnosc) {
        // The tone test gets its coefficient through the wspKalib argument.
        return ekran(aktywnosc, AudiometriaTonalnaFragment.class).getArguments().getString("wspKalib");
    }

    /** The kind of coefficient that the calibration on screen will make; its sweep is not run here. */
    private static int rodzajKalibracji(FragmentActivity aktywnosc) {
        KalibracjaBekesyegoFragment kalibracja = ekran(aktywnosc, KalibracjaBekesyegoFragment.class);
        // The calibration opens with an information dialog, which must be showing.
        Dialog informacja = ShadowDialog.getLatestDialog();
        assertTrue(informacja.isShowing());
        // The result is -1 if the argument is missing.
        return kalibracja.getArguments().getInt("rodzajWspKalib", -1);
    }
}
