/*
 * Robolectric tests that change settings on the Ustawienia screen by working its lists and dialogs
 * as a user would. Each test then follows the app to where it reads the setting: the tone test,
 * the triplet speech test, the results screen or the printed page. Earlier results are written
 * straight to the local database or repository, using the uncalibrated string KALIBRACJA_BRAK, so
 * the results screen has rows to show. The helpers at the end open settings from the options menu,
 * build each started activity from the intent the shadow recorded, click a preference by finding
 * its row in the root adapter, and pick rows in dialogs and option lists. A stub server is started
 * before the first test.
 */
package mobile.prinovia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.audiometriaTonalna.PanelAudiometriiTonalnej;
import mobile.prinovia.audiometriaTonalna.PanelAudiogramuTonalnego;
import mobile.prinovia.baza.BazaDanychLokalna;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.testTrypletowy.PanelAudiometriiMowy;
import mobile.prinovia.testTrypletowy.TestTrypletowyFragment;
import mobile.prinovia.testTrypletowy.WspNormMobile;
import mobile.prinovia.ustawienia.CzestBadania;
import mobile.prinovia.ustawienia.OAplikacji;
import mobile.prinovia.ustawienia.PrezentacjaBodzca;
import mobile.prinovia.ustawienia.Ustawienia;
import mobile.prinovia.wybor.WyborGlownyFragment;
import mobile.prinovia.wybor.WyborSluchawekFragment;
import mobile.prinovia.wybor.WyborWspKalibracjiInneSluchawkiFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;

/** Settings (jobs 18-23): each one changed on the settings screen and checked where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class UstawieniaTest {

    @BeforeClass
    public static void serwer() throws Exception {
        // This runs once per class, but SerwerTestowy.uruchom returns at once if it already
        // started a process or something already answers on the port, so classes in one JVM share
        // one server.
        SerwerTestowy.uruchom();
    }

    /** The tone test's information dialog, left open, checks the headphones until its screen pauses, so it pauses here. */
    @After
    public void wstrzymajEkran() {
        Aplikacja.kontroler.pause();
    }

    @Test
    public void preferencjeBadaniaTonalnegoZmienioneWUstawieniachDzialajaWBadaniu() throws Exception {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        Toolbar pasekAkcji = ustawienia.findViewById(R.id.action_bar);
        assertTrue(pasekAkcji.isShown());
        assertEquals(BadanieSluchu.NAZWA_APLIKACJI, pasekAkcji.getTitle().toString());

        // Each click opens the preference's list dialog, and wybierzWOknie picks a row by index in
        // the latest dialog; the indexes follow the order of the entries, e.g. row 0 here is 20 dB
        // HL.
        kliknijPreferencje(ustawienia, R.string.wlasciwosciIntensywnoscPoczatkowa);
        wybierzWOknie(0); // 20 dB HL
        kliknijPreferencje(ustawienia, R.string.wlasciwosciSzumMaskujacy);
        wybierzWOknie(2); // wyłączony
        kliknijPreferencje(ustawienia, R.string.wlasciwosciSkokNatezenia);
        wybierzWOknie(2); // 2,5 dB
        // This entry is a toggle; turning it on is what lets the headphone choice below lead to a
        // list of earlier calibrations.
        kliknijPreferencje(ustawienia, R.string.wlasciwosciWyborWspKalib);
        assertEquals("20 dB HL", opis(ustawienia, R.string.wlasciwosciIntensywnoscPoczatkowa));
        assertEquals("Wyłączony", opis(ustawienia, R.string.wlasciwosciSzumMaskujacy));
        assertEquals("2,5 dB", opis(ustawienia, R.string.wlasciwosciSkokNatezenia));

        // The nested screen opens as a dialog of its own. Its toolbar must show the nested title,
        // and its navigation button (the first ImageButton found in the bar) must close only that
        // dialog, leaving the settings activity for onBackPressed.
        kliknijPreferencje(ustawienia, R.string.wlasciwosciDaneDrukowaniePrzechowywanie);
        Dialog zagniezdzony = ((PreferenceScreen) ustawienia.podajWlasciwosc(R.string.wlasciwosciDaneDrukowaniePrzechowywanie)).getDialog();
        Toolbar pasekZagniezdzony = widok(zagniezdzony.getWindow().getDecorView(), Toolbar.class);
        assertTrue(pasekZagniezdzony.isShown());
        assertEquals(ustawienia.getString(R.string.tytulWlasciwosciDaneDrukowaniePrzechowywanie), pasekZagniezdzony.getTitle().toString());
        Aplikacja.kliknij(widok(pasekZagniezdzony, ImageButton.class));
        assertFalse(zagniezdzony.isShowing());
        ustawienia.onBackPressed();

        // an earlier Békésy calibration of other headphones: with the choice mode on, the user picks it from a list
        new WspKalibMobile(KALIBRACJA_BRAK.replace("0|5|", "0|0|")).zapisz(aktywnosc);
        wybierz(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class), 0);
        wybierz(Aplikacja.fragment(aktywnosc, WyborSluchawekFragment.class), 1);
        // The calibration list appears later than the click, so the test waits for it; row 0 is
        // the calibration saved above.
        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, WyborWspKalibracjiInneSluchawkiFragment.class) != null);
        wybierz(Aplikacja.fragment(aktywnosc, WyborWspKalibracjiInneSluchawkiFragment.class), 0);
        AudiometriaTonalna badanie = ((PanelAudiometriiTonalnej) Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class)
                .getView().findViewById(R.id.panelAudiometriiTonalnej)).podajAudiometrie();
        // The first value of the first threshold curve equals the 20 dB HL start level picked
        // above, and the step equals 2.5 dB.
        assertEquals(20f, badanie.podajDane().krzywaProgowa[0][0], 0f);
        assertEquals(2.5f, badanie.podajSkokNatezenia(), 0f);
        // The masking choice has no getter, so the private field szumMaskujacy is read by
        // reflection; renaming that field breaks this test.
        java.lang.reflect.Field szum = AudiometriaTonalna.class.getDeclaredField("szumMaskujacy");
        szum.setAccessible(true);
        assertEquals(AudiometriaTonalna.SZUM_MASKUJACY_WYL, szum.getInt(badanie));
    }

    @Test
    public void preferencjeTestuTrypletowegoZmienioneWUstawieniachDzialajaWTescie() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciJezykWypowiedzi);
        // Row 11 of the language list must be Polish, so adding or reordering languages before it
        // moves this index.
        wybierzWOknie(11); // polski
        kliknijPreferencje(ustawienia, R.string.wlasciwosciLiczbaTrypletow);
        wybierzWOknie(0); // 12
        kliknijPreferencje(ustawienia, R.string.wlasciwosciInterpretacjaTestuTrypletowego);
        wybierzWOknie(2); // norms for triplet scoring: the scoring method follows it
        assertEquals("polski", opis(ustawienia, R.string.wlasciwosciJezykWypowiedzi));
        assertEquals("12", opis(ustawienia, R.string.wlasciwosciLiczbaTrypletow));
        ustawienia.onBackPressed();

        // Main menu option 1 opens the triplet test, whose speech panel holds the TestTrypletowy
        // read below.
        wybierz(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class), 1);
        TestTrypletowyFragment test = Aplikacja.fragment(aktywnosc, TestTrypletowyFragment.class);
        TestTrypletowy trypletowy = (TestTrypletowy) ((PanelAudiometriiMowy) test.getView().findViewById(R.id.panelAudiometriiMowy)).podajWykresZrozMowy();
        // The language shows up as the norm's code "pl" and the count as 12, while the scoring
        // item checked in the options menu follows the interpretation picked above.
        assertEquals("pl", trypletowy.podajWspNorm().jezyk);
        assertEquals(12, trypletowy.podajLiczbeTrypletow());
        assertTrue(shadowOf(aktywnosc).getOptionsMenu().findItem(R.id.menuPunktacjaWgTrypletow).isChecked());
    }

    @Test
    public void preferencjeWynikowZmienioneWUstawieniachDzialajaNaEkranieWynikow() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        // results of earlier tests: a tone test with a second note, then a speech test
        Timestamp czas = new Timestamp(1767225600000L);
        BazaDanychLokalna baza = new BazaDanychLokalna(aktywnosc);
        // The tone record carries the default frequencies and a second note; the null arguments
        // are fields that this test leaves empty.
        baza.zapiszBadanie(null, null, czas, czas, czas, new WspKalibMobile(KALIBRACJA_BRAK),
                new AudiometriaTonalna.Dane(CzestBadania.czestDomyslne, 2, 30), null, null, null, null, "druga notatka", null, false);
        czas = new Timestamp(czas.getTime() + 60000);
        // The speech record gets Polish norms parsed from a |-separated string and a set of
        // triplet data; only what the results screen shows for it is checked.
        baza.zapiszBadanie(null, null, czas, czas, czas, new WspKalibMobile(KALIBRACJA_BRAK), null, null,
                WspNormMobile.Parsuj("1|pl|0;0;0;0;0;0;0;0;0;0;|-8.4;-6.1;|0.21;0.16;"), new TestTrypletowy.Dane(-20.0, 4.0, 2.0), null, null, null, false);

        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciInterpretacjaAudiogramu);
        wybierzWOknie(2); // age norms
        kliknijPreferencje(ustawienia, R.string.wlasciwosciMetodaPunktowania); // the speech interpretation follows it
        // These clicks turn on the loss classification, both statistics and the second note, each
        // of which the results screen must then show.
        kliknijPreferencje(ustawienia, R.string.wlasciwosciKlasyfikacjaNiedosluchu);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciStatystykaAudiometriiTonalnej);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciStatystykaTestuTrypletowego);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciNotatka2);
        assertEquals("Normy wiekowe", opis(ustawienia, R.string.wlasciwosciInterpretacjaAudiogramu));
        ustawienia.onBackPressed();

        wybierz(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class), 2);
        // The results browser opened by main menu option 2 appears later than the click, hence the
        // wait.
        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class) != null);
        PrzegladanieWynikowFragment wyniki = Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class);
        ListView lista = wyniki.getView().findViewById(R.id.listaBadan);
        Aplikacja.wybierz(lista, 1); // the tone test
        View ekran = wyniki.getView();
        // the chart separator is drawn only with the age norms
        assertTrue(((PanelAudiogramuTonalnego) ekran.findViewById(R.id.panelAudiogramuTonalnego)).podajAudiogramTonalny().podajRysowanieSeparatoraWykresow());
        assertTrue(ekran.findViewById(R.id.klasyfikacjaNiedosluchu).isShown());
        assertTrue(ekran.findViewById(R.id.statystykaAudiometriiTonalnej).isShown());
        assertTrue(ekran.findViewById(R.id.etykietaNotatka2).isShown());

        Aplikacja.wybierz(lista, 0); // the speech test
        assertTrue(ekran.findViewById(R.id.statystykaTestuTrypletowego).isShown());
        // The interpretation menu item must open a dialog titled for the triplet test, with row 2
        // checked, matching the choice made in settings.
        assertTrue(shadowOf(aktywnosc).clickMenuItem(R.id.menuInterpretacja));
        Aplikacja.czekaj(() -> true);
        AlertDialog interpretacja = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Aplikacja.teksty(interpretacja.getWindow().getDecorView()).startsWith(aktywnosc.getString(R.string.tytulInterpretacjaTestuTrypletowego)));
        assertEquals(2, interpretacja.getListView().getCheckedItemPosition()); // norms for triplet scoring
    }

    @Test
    public void czestotliwosciWybraneWUstawieniachBadaBadanieTonalne() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciCzestBadania);
        // The frequency chooser is an activity of its own that shows a dialog, and each tap on a
        // row toggles that frequency.
        CzestBadania okno = uruchomione(ustawienia, CzestBadania.class);
        androidx.appcompat.app.AlertDialog wybor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        Aplikacja.wybierz(wybor.getListView(), 0);  // + 125 Hz
        Aplikacja.wybierz(wybor.getListView(), 9);  // - 6000 Hz
        Aplikacja.wybierz(wybor.getListView(), 10); // - 8000 Hz
        Aplikacja.kliknij(wybor.findViewById(R.id.przyciskOk));
        // OK must finish the chooser activity, so that Back on settings returns to the main
        // activity.
        assertTrue(okno.isFinishing());
        ustawienia.onBackPressed();

        // The tone test reads the saved choice and must hold exactly these six frequencies, in
        // ascending order.
        assertArrayEquals(new int[] {125, 250, 500, 1000, 2000, 4000}, badanieTonalne(aktywnosc).podajDane().czestotliwosci);
    }

    @Test
    public void pustyWyborCzestotliwosciPrzywracaDomyslne() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciCzestBadania);
        uruchomione(ustawienia, CzestBadania.class);
        androidx.appcompat.app.AlertDialog wybor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The all-frequencies button is pressed first, and each row is then tapped once; the test
        // expects this to leave no frequency chosen.
        Aplikacja.kliknij(wybor.findViewById(R.id.przyciskWszystkieCzest));
        for (int i = 0; i < CzestBadania.czest.length; i++)
            Aplikacja.wybierz(wybor.getListView(), i);
        Aplikacja.kliknij(wybor.findViewById(R.id.przyciskOk));
        // OK with an empty choice must show the restore toast instead of saving an empty list.
        assertEquals(aktywnosc.getString(R.string.etykietaPrzywroconoCzestDomyslne), ShadowToast.getTextOfLatestToast());
        ustawienia.onBackPressed();

        // The tone test then uses CzestBadania.czestDomyslne, not an empty array.
        assertArrayEquals(CzestBadania.czestDomyslne, badanieTonalne(aktywnosc).podajDane().czestotliwosci);
    }

    @Test
    public void prezentacjaBodzcaWybranaWUstawieniachObowiazujeWBadaniu() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciPrezentacjaBodzca);
        PrezentacjaBodzca okno = uruchomione(ustawienia, PrezentacjaBodzca.class);
        Dialog wybor = ShadowDialog.getLatestDialog();
        Switch manualny = wybor.findViewById(R.id.przelacznikBodziecManualny);
        // Picking the binaural option is what enables the manual-stimulus switch.
        assertFalse(manualny.isEnabled()); // automatic mode: no manual stimulus
        Aplikacja.kliknij(wybor.findViewById(R.id.opcjaPrezentacjaBodzcaObuuszna));
        assertTrue(manualny.isEnabled());
        manualny.performClick();
        Aplikacja.kliknij(wybor.findViewById(R.id.przyciskOk));
        assertTrue(okno.isFinishing());
        ustawienia.onBackPressed();

        AudiometriaTonalna badanie = badanieTonalne(aktywnosc);
        assertEquals(1, badanie.podajDane().krzywaProgowa.length); // both ears together
        assertTrue(badanie.czyWyciszBodziec()); // the tone sounds only while the stimulus button is held
        View ekran = Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class).getView();
        // In manual mode the stimulus and confirm buttons show, and the button for a tone at the
        // edge of hearing is hidden.
        assertTrue(ekran.findViewById(R.id.przyciskBodziec).isShown());
        assertTrue(ekran.findViewById(R.id.przyciskZawierdzProg).isShown());
        assertFalse(ekran.findViewById(R.id.przyciskNaGranicySlyszenia).isShown());
    }

    @Test
    public void monitorowanieSzumuPytaOMikrofonIDzialaWBadaniu() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        CheckBoxPreference monitorowanie = (CheckBoxPreference) ustawienia.podajWlasciwosc(R.string.wlasciwosciMonitorowanieSzumuTla);
        // Checking the box asks for RECORD_AUDIO first, and the box stays unchecked until the
        // answer arrives.
        kliknijPreferencje(ustawienia, R.string.wlasciwosciMonitorowanieSzumuTla);
        ShadowActivity.PermissionsRequest prosba = shadowOf(ustawienia).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, prosba.requestedPermissions);
        assertFalse(monitorowanie.isChecked()); // not before the answer

        // The permission is granted in the shadow application, and the answer is delivered by
        // calling onRequestPermissionsResult directly with the recorded request code.
        shadowOf(ustawienia.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ustawienia.onRequestPermissionsResult(prosba.requestCode, prosba.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(monitorowanie.isChecked());
        ustawienia.onBackPressed();

        badanieTonalne(aktywnosc);
        // The tone test screen then registers background noise.
        assertTrue(Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class).czyRejestracjaSzumuTla());
    }

    @Test
    public void odmowaMikrofonuNieWlaczaMonitorowania() {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciMonitorowanieSzumuTla);
        ShadowActivity.PermissionsRequest prosba = shadowOf(ustawienia).getLastRequestedPermission();
        // A denial must leave both the checkbox and the stored default preference false under the
        // same string key.
        ustawienia.onRequestPermissionsResult(prosba.requestCode, prosba.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(((CheckBoxPreference) ustawienia.podajWlasciwosc(R.string.wlasciwosciMonitorowanieSzumuTla)).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(aktywnosc).getBoolean(aktywnosc.getString(R.string.wlasciwosciMonitorowanieSzumuTla), false));
    }

    @Test
    public void oAplikacjiPokazujeIkoneNazweIWersjeZManifestu() throws Exception {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciOAplikacji);
        uruchomione(ustawienia, OAplikacji.class);
        Dialog okno = ShadowDialog.getLatestDialog();
        ApplicationInfo aplikacja = aktywnosc.getApplicationInfo();
        ImageView ikona = okno.findViewById(R.id.logoOProgramie);
        // The dialog's icon must come from the manifest's application icon resource and its name
        // from the application label; the version line is "Wersja " followed by the package's
        // versionName.
        assertEquals(aplikacja.icon, shadowOf(ikona.getDrawable()).getCreatedFromResId());
        assertEquals(aplikacja.loadLabel(aktywnosc.getPackageManager()).toString(),
                ((TextView) okno.findViewById(R.id.etykietaNazwaAplikacji)).getText().toString());
        assertEquals("Wersja " + aktywnosc.getPackageManager().getPackageInfo(aktywnosc.getPackageName(), 0).versionName,
                ((TextView) okno.findViewById(R.id.etykietaWersja)).getText().toString());
    }

    @Test
    public void naglowekILogoWybraneWUstawieniachSaNaWydruku() throws Exception {
        BadanieSluchu aktywnosc = Aplikacja.uruchom();
        // This saved tone result gives the results list a first row to print.
        Repozytorium.zapiszBadanie(aktywnosc, new WspKalibMobile(KALIBRACJA_BRAK), new AudiometriaTonalna.Dane(
                CzestBadania.czestDomyslne, 2, 30), null, null, null); // a result of an earlier test
        wybierz(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class), 2);
        Aplikacja.czekaj(() -> Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class) != null);
        // A first print before any logo is set serves as the baseline page; maKolor scans it pixel
        // by pixel and must not find the logo colour.
        Bitmap stronaBez = wydrukuj(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        assertFalse(maKolor(stronaBez, KOLOR_LOGO));

        Ustawienia ustawienia = otworzUstawienia(aktywnosc);
        kliknijPreferencje(ustawienia, R.string.wlasciwosciDaneDrukowaniePrzechowywanie);
        PreferenceScreen wydruk = (PreferenceScreen) ustawienia.podajWlasciwosc(R.string.wlasciwosciDaneDrukowaniePrzechowywanie);
        ListView listaWydruku = wydruk.getDialog().findViewById(android.R.id.list);
        String naglowek = "Przychodnia Słuchu\nul. Cicha 1\n00-001 Warszawa\ntel. 22 000 00 00\nGabinet 2\nlek. A. Nowak";
        // Preferences inside the nested screen are clicked through its dialog's android.R.id.list,
        // not the top-level settings list.
        kliknijPreferencje(wydruk, listaWydruku, ustawienia.podajWlasciwosc(R.string.wlasciwosciNaglowek));
        AlertDialog oknoNaglowka = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) oknoNaglowka.findViewById(android.R.id.edit)).setText(naglowek);
        Aplikacja.kliknij(oknoNaglowka.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(naglowek, opis(ustawienia, R.string.wlasciwosciNaglowek));

        // the user picks an 800x400 picture in the gallery; the chooser hands it back as its result
        Bitmap obraz = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        obraz.eraseColor(KOLOR_LOGO);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        obraz.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri adresObrazu = Uri.parse("content://galeria.testu/obrazy/7");
        Robolectric.setupContentProvider(Galeria.class, "galeria.testu");
        shadowOf(ustawienia.getContentResolver()).registerInputStreamSupplier(adresObrazu, () -> new ByteArrayInputStream(png.toByteArray()));
        kliknijPreferencje(wydruk, listaWydruku, ustawienia.podajWlasciwosc(R.string.wlasciwosciLogo));
        // The logo entry starts a chooser for a result, and the intent wrapped in EXTRA_INTENT
        // must ask for any image type.
        ShadowActivity.IntentForResult wybor = shadowOf(ustawienia).getNextStartedActivityForResult();
        assertEquals("image/*", ((Intent) wybor.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The pick is delivered as RESULT_OK with the picture's URI as data, the same way the
        // chooser would return it.
        shadowOf(ustawienia).receiveResult(wybor.intent, Activity.RESULT_OK, new Intent().setData(adresObrazu));
        Aplikacja.czekaj(() -> true);

        String nazwaLogo = PreferenceManager.getDefaultSharedPreferences(ustawienia).getString(Ustawienia.WYNIK_WYBOR_LOGO, null);
        // The saved name matches the DISPLAY_NAME that Galeria returns when it is queried without
        // a projection.
        assertEquals("logo_przychodni.png", nazwaLogo);
        assertEquals("Wybrane logo: logo_przychodni.png", opis(ustawienia, R.string.wlasciwosciLogo));
        assertTrue(((CheckBoxPreference) ustawienia.podajWlasciwosc(R.string.wlasciwosciLogo)).isChecked());
        byte[] plikLogo = Files.readAllBytes(ustawienia.getFileStreamPath(nazwaLogo).toPath());
        // Bytes 1 to 3 of any PNG file read "PNG", so this checks that the stored logo was written
        // as PNG.
        assertEquals("PNG", new String(plikLogo, 1, 3, "ASCII"));
        Bitmap logo = BitmapFactory.decodeByteArray(plikLogo, 0, plikLogo.length);
        assertEquals(200, logo.getWidth()); // scaled down to a quarter of the 750 dp page width or less
        // The height shrinks by the same factor, 400 to 100, which keeps the picture's 2:1 ratio.
        assertEquals(100, logo.getHeight());
        ustawienia.onBackPressed();

        // The second print, made after Back, is compared with the baseline: it must now contain
        // the logo colour and be taller.
        Bitmap strona = wydrukuj(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        assertTrue(maKolor(strona, KOLOR_LOGO));
        // the header's six lines make the page taller than the logo alone could (at most 5 text sizes)
        assertTrue(strona.getHeight() - stronaBez.getHeight() > 5 * 14 * aktywnosc.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Prints the first result of the list (long press, then Print in the action mode) and gives the printed page. */
    static Bitmap wydrukuj(PrzegladanieWynikowFragment wyniki) {
        ListView listaBadan = wyniki.getView().findViewById(R.id.listaBadan);
        // A long press on row 0 opens the fragment's action mode, whose menu must handle the print
        // item.
        listaBadan.getOnItemLongClickListener().onItemLongClick(listaBadan, listaBadan.getChildAt(0), 0, 0);
        assertTrue(wyniki.trybAkcji.getMenu().performIdentifierAction(R.id.menuDrukujBadanie, 0));
        Aplikacja.czekaj(() -> true);
        // The print writes a page file whose name starts with audiogram_. Exactly one such file is
        // expected, and it is deleted after decoding so that a later call finds only its own page.
        File[] strony = wyniki.requireContext().getFilesDir().listFiles((katalog, nazwa) -> nazwa.startsWith("audiogram_"));
        assertEquals(1, strony.length);
        Bitmap strona = BitmapFactory.decodeFile(strony[0].getPath());
        assertTrue(strony[0].delete());
        return strona;
    }

    /**
     * The scan goes row by row and stops at the first exact ARGB match, so a page without the
     * colour is scanned in full.
     */
    static boolean maKolor(Bitmap obraz, int kolor) {
        for (int y = 0; y < obraz.getHeight(); y++)
            for (int x = 0; x < obraz.getWidth(); x++)
                if (obraz.getPixel(x, y) == kolor)
                    return true;
        return false;
    }

    /**
     * This opaque colour is used only for the test picture, so finding it on a printed page shows
     * that the logo was drawn.
     */
    static final int KOLOR_LOGO = 0xFF00C800;
    /**
     * The calibration in the |-separated form that WspKalibMobile reads: seven frequencies
     * followed by seven zero values.
     */
    static final String KALIBRACJA_BRAK = "0|5|250;500;1000;2000;4000;6000;8000|0;0;0;0;0;0;0";

    /**
     * The gallery that the image chooser hands the picture from, listing its id column first as the media store
     * does (the picture's bytes are registered with the resolver).
     */
    public static class Galeria extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] kolumny, String warunek, String[] argumenty, String porzadek) {
            // Without a projection, the cursor has the id, file path and display name columns and
            // one row for picture 7; with a projection, it uses the requested columns and a row
            // holding just 0.
            MatrixCursor kursor = new MatrixCursor(kolumny != null ? kolumny : new String[] {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME});
            kursor.addRow(kolumny != null ? new Object[] {0} : new Object[] {7, "/storage/emulated/0/Pictures/logo_przychodni.png", "logo_przychodni.png"});
            return kursor;
        }

        /**
         * Every URI is reported as image/png, and insert, delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues wartosci) { return null; }
        @Override public int delete(Uri uri, String warunek, String[] argumenty) { return 0; }
        @Override public int update(Uri uri, ContentValues wartosci, String warunek, String[] argumenty) { return 0; }
    }

    // --- helpers: the settings screen as a user works it ---

    /** The tone test without calibration, from the main menu, as the app reads the settings for it. */
    static AudiometriaTonalna badanieTonalne(BadanieSluchu aktywnosc) {
        // Main menu option 0, then headphone option 2, opens the tone test; its panel then gives
        // the running AudiometriaTonalna.
        wybierz(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class), 0);
        wybierz(Aplikacja.fragment(aktywnosc, WyborSluchawekFragment.class), 2);
        return ((PanelAudiometriiTonalnej) Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class)
                .getView().findViewById(R.id.panelAudiometriiTonalnej)).podajAudiometrie();
    }

    static Ustawienia otworzUstawienia(Activity aktywnosc) {
        // The settings item of the options menu must be handled, and the activity it starts must
        // be Ustawienia.
        assertTrue(shadowOf(aktywnosc).clickMenuItem(R.id.menuUstawienia));
        return uruchomione(aktywnosc, Ustawienia.class);
    }

    /** The activity that z just started, brought up as the system would. */
    static <T extends Activity> T uruchomione(Activity z, Class<T> klasa) {
        // This takes the next intent the shadow recorded from z, so calls must follow the starts
        // in order. It checks the target class, then builds the activity from that same intent so
        // any extras reach it.
        Intent zamiar = shadowOf(z).getNextStartedActivity();
        assertEquals(klasa.getName(), zamiar.getComponent().getClassName());
        T aktywnosc = Robolectric.buildActivity(klasa, zamiar).setup().get();
        Aplikacja.czekaj(() -> true);
        return aktywnosc;
    }

    /** The first view of the given class in the tree. */
    static <T extends View> T widok(View korzen, Class<T> klasa) {
        // The search is depth-first over children in index order, and the root itself counts; it
        // returns null when nothing matches.
        if (klasa.isInstance(korzen))
            return klasa.cast(korzen);
        for (int i = 0; korzen instanceof ViewGroup && i < ((ViewGroup) korzen).getChildCount(); i++) {
            T znaleziony = widok(((ViewGroup) korzen).getChildAt(i), klasa);
            if (znaleziony != null)
                return znaleziony;
        }
        return null;
    }

    static void kliknijPreferencje(Ustawienia ustawienia, int klucz) {
        kliknijPreferencje(ustawienia.getPreferenceScreen(), ustawienia.getListView(), ustawienia.podajWlasciwosc(klucz));
    }

    static void kliknijPreferencje(PreferenceScreen ekran, ListView lista, Preference preferencja) {
        // The preference is compared by identity with each row of the root adapter, and that row
        // index is clicked in the list. A preference that is not on this screen fails with its
        // key.
        for (int i = 0; i < ekran.getRootAdapter().getCount(); i++)
            if (ekran.getRootAdapter().getItem(i) == preferencja) {
                Aplikacja.wybierz(lista, i);
                return;
            }
        throw new AssertionError("brak pozycji " + preferencja.getKey());
    }

    /** The summary line that the settings list shows under the preference. */
    static String opis(Ustawienia ustawienia, int klucz) {
        // The summary must be set; a null summary makes toString throw a NullPointerException.
        return ustawienia.podajWlasciwosc(klucz).getSummary().toString();
    }

    static void wybierzWOknie(int pozycja) {
        // This always uses the latest dialog, so it must come right after the click that opened
        // it.
        Aplikacja.wybierz(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), pozycja);
    }

    static void wybierz(androidx.fragment.app.Fragment wybor, int pozycja) {
        // Each option fragment lists its choices in R.id.listaOpcji, so the same row click works
        // for the main menu and the headphone and calibration lists.
        Aplikacja.wybierz(wybor.getView().findViewById(R.id.listaOpcji), pozycja);
    }
}
