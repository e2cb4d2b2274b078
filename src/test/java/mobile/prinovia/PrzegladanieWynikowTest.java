/*
 * Drives the pro app's results screen as a user would. Each test seeds four results into the local
 * database, opens the list from the main menu or after a test, and then taps, long-presses,
 * searches, filters or drags. It checks the views, preferences, dialogs, started intents and
 * stored data that follow. The helpers share the fields aktywnosc, baza and wyniki:
 * uruchomZWynikami sets the first two and must run before any other helper, and otworzWyniki or
 * badanieTonalne sets wyniki before anything reads it. @After restores the locale and time zone
 * that wyslanieTekstuJson changes.
 */
package mobile.prinovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.audiometriaTonalna.KorektaKalibracjiFragment;
import mobile.prinovia.audiometriaTonalna.WynikiAudiometriiWgNormWiekowychFragment;
import mobile.prinovia.baza.BazaDanychLokalna;
import mobile.prinovia.pro.R;
import mobile.prinovia.testTrypletowy.WspNormMobile;
import mobile.prinovia.ustawienia.CzestBadania;
import mobile.prinovia.wybor.WyborGlownyFragment;
import mobile.prinovia.wybor.WyborSluchawekFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;

/** Jobs 9-17: the results screen (PrzegladanieWynikowFragment) opened from main-menu entry 2 or after a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Ocena reads System.currentTimeMillis(): instrumented, it follows Robolectric's clock.
@Config(qualifiers = "w731dp-h411dp-land", instrumentedPackages = "mobile.prinovia.Ocena")
public class PrzegladanieWynikowTest {

    /**
     * DZIEN is one day in milliseconds, and POCZATEK is the epoch time of day 0. Each seeded
     * result is a whole day later than the one before it, so the list order and the search by date
     * text are fixed.
     */
    private static final long DZIEN = 24L * 3600 * 1000, POCZATEK = 1709542800000L; // 2024-03-04
    /** Thresholds of result A (right ear; the left is 5 dB higher) and of result C (the median at age 70). */
    private static final float[] PROGI_A = {30, 35, 40, 45, 50, 55, 60}, PROGI_70_LAT = {23, 17, 17, 24, 40, 50, 56};

    private final Locale jezyk = Locale.getDefault();
    private final TimeZone strefa = TimeZone.getDefault();
    private mobile.prinovia.pro.BadanieSluchu aktywnosc;
    private BazaDanychLokalna baza;
    private PrzegladanieWynikowFragment wyniki;

    @After
    public void przywrocJezykIStrefe() {
        Locale.setDefault(jezyk);
        TimeZone.setDefault(strefa);
    }

    /**
     * Starts the app and stores, as its tests do, tone result A (day 0, note "kontrola roczna"), speech result
     * B (day 1, note "mowa"), tone result C (day 2) and speech result D (day 3). The list shows D, C, B, A.
     */
    private void uruchomZWynikami() {
        // Android creates the manifest's content providers when the process starts; Robolectric only on first use.
        Robolectric.setupContentProvider(mobile.prinovia.pro.DostawcaPlikow.class, "mobile.prinovia.pro.files");
        // Starts the pro activity, accepts its terms dialog and keeps the controller in
        // Aplikacja.kontroler for a later recreate.
        aktywnosc = Aplikacja.uruchom();
        baza = new BazaDanychLokalna(aktywnosc);
        // Results get database ids in save order: A is 1 and D is 4 here, and a later result E is
        // 5, as the JSON assertions read them.
        zapiszTonalne(0, PROGI_A, 5, "kontrola roczna");
        zapiszMowe(1, "mowa");
        zapiszTonalne(2, PROGI_70_LAT, 0, null);
        zapiszMowe(3, null);
    }

    private void zapiszTonalne(int dzien, float[] progi, int roznicaLewego, String notatka) {
        // Built for the default frequency set. The loop fills only progi.length entries, so both
        // threshold arrays used here have seven values, one per default frequency.
        AudiometriaTonalna.Dane dane = new AudiometriaTonalna.Dane(CzestBadania.czestDomyslne, 2, 40);
        for (int u = 0; u < 2; u++)
            for (int i = 0; i < progi.length; i++) {
                // Index u 0 is the right ear and 1 the left. With roznicaLewego 5, result A's left
                // ear reads 35 to 65, which the JSON export later shows.
                dane.krzywaProgowa[u][i] = progi[i] + u * roznicaLewego;
                dane.przebadano[u][i] = dane.sluchawki[u][i] = true;
                dane.czas[u][i] = 2.5;
            }
        // Biological kit-headphone calibration with id 5 and a 10 dB reference at each of the
        // seven frequencies. The statistics show this as "ID kalibracji 5", and the calibration
        // correction starts from these 10 dB values.
        WspKalibMobile kalibracja = new WspKalibMobile(WspKalibMobile.RodzajKalib.BIOLOGICZNA,
                WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, WspKalibMobile.RodzajPoziomuRef.MAX);
        kalibracja.id = 5;
        kalibracja.zeroRef = new double[]{10, 10, 10, 10, 10, 10, 10};
        Timestamp data = new Timestamp(POCZATEK + dzien * DZIEN);
        // One timestamp is used for all three date arguments, so the stored and modified times
        // match. The parsed background-noise string goes with the result.
        baza.zapiszBadanie(null, null, data, data, data, kalibracja, dane,
                RejestratorSzumu.SzumTla.Parsuj("60|30|35|28|25|40|45|38|33"), null, null, notatka, null, null, false);
    }

    private TestTrypletowy.Dane danePoprawnych() {
        // The JSON test expects an SNR of -14 at step 3 of data built from these arguments.
        TestTrypletowy.Dane dane = new TestTrypletowy.Dane(-20.0, 4.0, 2.0);
        for (int u = 0; u < 2; u++)
            for (int p = 3; p < 10; p++) {
                dane.lSlow[u][p] = 9;
                dane.lOdpPrawidlowych[u][p] = p - 2;
                dane.czas[u][p] = 4.5;
                dane.sluchawki[u][p] = true;
            }
        dane.komfortNat = new double[]{60, 62};
        return dane;
    }

    private void zapiszMowe(int dzien, String notatka) {
        Timestamp data = new Timestamp(POCZATEK + dzien * DZIEN);
        // Speech results carry no calibration (BRAK) and no tone data, only the parsed norms and
        // the digit-in-noise data.
        baza.zapiszBadanie(null, null, data, data, data, new WspKalibMobile(WspKalibMobile.RodzajKalib.BRAK,
                        WspKalibMobile.RodzajSluchawek.INNE, WspKalibMobile.RodzajPoziomuRef.MAX), null, null,
                WspNormMobile.Parsuj("1|pl|0;0.3;-0.4;0.2;0;-0.3;0.5;-0.2;0.1;-0.2;|-8.4;-6.1;|0.21;0.16;"),
                danePoprawnych(), notatka, null, null, false);
    }

    /** Main-menu entry 2, as the user taps it; waits for the results screen. */
    private void otworzWyniki() {
        ListView menu = Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView().findViewById(R.id.listaOpcji);
        Aplikacja.wybierz(menu, 2);
        // Assigns wyniki as a side effect of the condition, and waits until the fragment is
        // resumed and not merely added, so its list and menu exist.
        Aplikacja.czekaj(() -> (wyniki = Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class)) != null
                && wyniki.isResumed());
    }

    private ListView lista() {
        return wyniki.getView().findViewById(R.id.listaBadan);
    }

    private View widok(int id) {
        return aktywnosc.findViewById(id);
    }

    /** A finger held on the view for a second. */
    private void przytrzymaj(View widok) {
        // Window coordinates are used because the events go to the decor view, which routes them
        // to whatever lies under the view's centre through normal hit testing.
        int[] xy = new int[2];
        widok.getLocationInWindow(xy);
        float x = xy[0] + widok.getWidth() / 2f, y = xy[1] + widok.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View dekor = aktywnosc.getWindow().getDecorView();
        dekor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time is longer than the long-press timeout, so the view's
        // long-click handler fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The down time stays t so that both events form one gesture, while the event time moves
        // on to the clock after the hold.
        dekor.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Aplikacja.czekaj(() -> true);
    }

    /** An item of the selection mode's menu, as tapped. */
    private void akcja(int id) {
        // performIdentifierAction returns false when no item handles the id, so the assertion also
        // fails when selection mode has not started.
        assertTrue(wyniki.trybAkcji.getMenu().performIdentifierAction(id, 0));
        Aplikacja.czekaj(() -> true);
    }

    private AlertDialog okno() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void potwierdz() {
        Aplikacja.kliknij(okno().getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming starts a background task; the wait lasts until BadanieSluchu.zadanieWTle is
        // cleared, so that the saved or deleted state is in place before anything reads it.
        Aplikacja.czekaj(() -> BadanieSluchu.zadanieWTle == null);
    }

    private void wstecz() {
        // Both a down and an up event are sent, because back navigation reacts to the complete key
        // press.
        aktywnosc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        aktywnosc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Aplikacja.czekaj(() -> true);
    }

    private String rodzaje() {
        StringBuilder rodzaje = new StringBuilder();
        // Each list row is a Map whose "rodzaj" entry names the kind of result: PTA for a tone
        // result and DIN for a speech result, as the assertions show.
        for (int i = 0; i < lista().getCount(); i++)
            rodzaje.append(((java.util.Map<?, ?>) lista().getItemAtPosition(i)).get("rodzaj")).append(' ');
        return rodzaje.toString().trim();
    }

    private static Object pole(Object obiekt, String nazwa) throws Exception {
        // Walks from the object's class up through its superclasses until one of them declares the
        // field, so private fields of a superclass are found as well. If no class declares the
        // name, getSuperclass eventually returns null and the next lookup throws
        // NullPointerException.
        for (Class<?> klasa = obiekt.getClass(); ; klasa = klasa.getSuperclass())
            try {
                java.lang.reflect.Field pole = klasa.getDeclaredField(nazwa);
                pole.setAccessible(true);
                return pole.get(obiekt);
            } catch (NoSuchFieldException dalej) {
            }
    }

    private Object audiogram() {
        return ((mobile.prinovia.audiometriaTonalna.PanelAudiogramuTonalnego) widok(R.id.panelAudiogramuTonalnego)).podajAudiogramTonalny();
    }

    private void interpretacja(int wybor) {
        Aplikacja.kliknij(widok(R.id.menuInterpretacja));
        // The interpretation dialog is a plain list, and its position is the choice that gets
        // stored.
        Aplikacja.wybierz(okno().getListView(), wybor);
    }

    @Test
    public void przegladanieSzukanieFiltrIInterpretacja() throws Exception {
        uruchomZWynikami();
        // These switches are set before the screen opens, so its first render already shows the
        // classification and both statistics blocks.
        PreferenceManager.getDefaultSharedPreferences(aktywnosc).edit()
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciKlasyfikacjaNiedosluchu), true)
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciStatystykaAudiometriiTonalnej), true)
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciStatystykaTestuTrypletowego), true).apply();
        otworzWyniki();
        // Newest results come first: D, C, B, A.
        assertEquals("DIN PTA DIN PTA", rodzaje());

        // Position 3 is result A, the oldest, whose first right-ear threshold is 30.
        Aplikacja.wybierz(lista(), 3);
        String ekran = Aplikacja.teksty(wyniki.getView());
        assertEquals(View.VISIBLE, widok(R.id.panelAudiogramuTonalnego).getVisibility());
        assertEquals(View.GONE, widok(R.id.panelWykresuZrozMowy).getVisibility());
        assertEquals(30f, ((prinovia.audiometriaTonalna.AudiogramTonalny) audiogram()).podajDane().krzywaProgowa[0][0], 0);
        assertTrue(ekran, ekran.contains("43 dB HL (niedosłuch umiarkowany)")); // hearing-loss class
        assertTrue(ekran, ekran.contains("Biologiczna (ID kalibracji 5)") && ekran.contains("30.0 dB")); // statistics
        assertTrue(ekran, ekran.contains("kontrola roczna"));
        // For choices 0 to 3 the preference stores the index as text, and exactly the audiogram
        // flag with the same index is true. Choice 0 has no flag, so all three flags are false
        // then.
        String[] flagi = {null, "rysowanieStopniNiedosluchu", "rysowanieNormWiekowych", "rysowanieBananaMowy"};
        for (int wybor = 0; wybor < 4; wybor++) {
            interpretacja(wybor);
            assertEquals("" + wybor, PreferenceManager.getDefaultSharedPreferences(aktywnosc)
                    .getString(aktywnosc.getString(R.string.wlasciwosciInterpretacjaAudiogramu), null));
            for (int i = 1; i < 4; i++)
                assertEquals(flagi[i], i == wybor, pole(audiogram(), flagi[i]));
        }
        // The screenshot is only written under target for someone to look at; nothing reads it
        // back.
        zapiszEkran("target/przegladanie-wynikow.png");

        // Position 2 is result B, the speech result with the note "mowa", so the tone panel hides
        // and the speech chart shows.
        Aplikacja.wybierz(lista(), 2);
        ekran = Aplikacja.teksty(wyniki.getView());
        assertEquals(View.GONE, widok(R.id.panelAudiogramuTonalnego).getVisibility());
        assertEquals(View.VISIBLE, widok(R.id.panelWykresuZrozMowy).getVisibility());
        assertTrue(ekran, ekran.contains("Próg rozumienia mowy (SRT)") && ekran.contains("mowa"));
        Object wykres = ((mobile.prinovia.testTrypletowy.PanelWykresuZrozMowy) widok(R.id.panelWykresuZrozMowy)).podajWykresZrozMowy();
        // The speech chart draws norms by default. Interpretation choice 3 turns them off and
        // turns on the triplet-count drawing instead.
        assertEquals(true, pole(wykres, "czyRysujNormy"));
        interpretacja(3);
        assertEquals(false, pole(wykres, "czyRysujNormy"));
        assertEquals(true, pole(wykres, "czyRysujLiczbeTrypletow"));

        Aplikacja.kliknij(widok(R.id.search_button));
        TextView szukanie = aktywnosc.findViewById(R.id.search_src_text);
        // The search matches note text regardless of case, so "ROCZNA" finds only A's note,
        // "kontrola roczna".
        szukanie.setText("ROCZNA");
        Aplikacja.czekaj(() -> true);
        assertEquals("PTA", rodzaje());
        // dataText index 2 is the date text of the third row, B. Because the results lie a day
        // apart, only B matches.
        szukanie.setText(wyniki.wynikiBadan.dataText.get(2));
        Aplikacja.czekaj(() -> true);
        assertEquals("DIN", rodzaje());
        szukanie.setText("");
        Aplikacja.czekaj(() -> true);
        assertEquals("DIN PTA DIN PTA", rodzaje());

        // Each tap of the filter button moves on in the cycle tone only, speech only, all.
        for (String oczekiwane : new String[]{"PTA PTA", "DIN DIN", "DIN PTA DIN PTA"}) {
            Aplikacja.kliknij(widok(R.id.menuRodzajWyswietlanychBadan));
            assertEquals(oczekiwane, rodzaje());
        }
    }

    @Test
    public void notatkaZPrzytrzymaniaIZTrybuZaznaczania() {
        uruchomZWynikami();
        // Turns on the second note field, so the note dialog offers both fields and the screen
        // shows etykietaNotatka2.
        PreferenceManager.getDefaultSharedPreferences(aktywnosc).edit()
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciNotatka2), true).apply();
        otworzWyniki();
        Aplikacja.wybierz(lista(), 3);
        ((android.widget.ScrollView) widok(R.id.przewijanieAudiogramu)).fullScroll(View.FOCUS_DOWN);
        przytrzymaj(widok(R.id.etykietaNotatka));
        // Long-pressing the note opens the TworzenieNotatki dialog, already filled with the
        // current note.
        PrzegladanieWynikowFragment.TworzenieNotatki notatka = Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.TworzenieNotatki.class);
        assertEquals("kontrola roczna", notatka.okienkoNotatki.getText().toString());
        notatka.okienkoNotatki.setText("kontrola po leczeniu");
        notatka.okienkoNotatki2.setText("Jan Kowalski");
        potwierdz();
        assertEquals("kontrola po leczeniu", ((TextView) widok(R.id.etykietaNotatka)).getText().toString());
        assertEquals("Jan Kowalski", ((TextView) widok(R.id.etykietaNotatka2)).getText().toString());

        // Long-pressing row 0 (D) starts selection mode with that row selected, so the annotation
        // goes to D.
        przytrzymaj(lista().getChildAt(0));
        akcja(R.id.menuDodajAdnotacje);
        Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.TworzenieNotatki.class).okienkoNotatki.setText("szum w tle");
        potwierdz();

        // Back closes the results screen. Reopening it shows the first row, D, by default, which
        // proves the notes were read back from storage.
        wstecz();
        assertNull(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        otworzWyniki();
        assertEquals("szum w tle", ((TextView) widok(R.id.etykietaNotatka)).getText().toString());
        Aplikacja.wybierz(lista(), 3);
        assertEquals("kontrola po leczeniu", ((TextView) widok(R.id.etykietaNotatka)).getText().toString());
        assertEquals("Jan Kowalski", ((TextView) widok(R.id.etykietaNotatka2)).getText().toString());
    }

    @Test
    public void usuwaniePoPotwierdzeniuAZamkniecieGdyNicNieZostaje() {
        uruchomZWynikami();
        otworzWyniki();
        przytrzymaj(lista().getChildAt(0));
        akcja(R.id.menuUsunBadanie);
        // The single-item prompt names the date and time texts of the selected row.
        assertEquals("Usunąć badanie z dnia " + wyniki.wynikiBadan.dataText.get(0) + ", godz. "
                + wyniki.wynikiBadan.czasText.get(0) + "?", shadowOf(okno()).getMessage().toString());
        potwierdz();
        // D is gone and the list reads C, B, A.
        assertEquals("PTA DIN PTA", rodzaje());

        przytrzymaj(lista().getChildAt(0));
        // The long press selected row 0; checking rows 1 and 2 brings the selection to all three
        // remaining results.
        Aplikacja.kliknij(lista().getChildAt(1).findViewById(R.id.checkBox1));
        Aplikacja.kliknij(lista().getChildAt(2).findViewById(R.id.checkBox1));
        akcja(R.id.menuUsunBadanie);
        assertEquals("Usunąć wybrane badania (3)?", shadowOf(okno()).getMessage().toString());
        potwierdz();
        // With no results left, the screen closes and the main menu is shown again.
        assertNull(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        assertNotNull(Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView());
    }

    /** The send intent inside the chooser that the app started. */
    private Intent wyslane() {
        // The app wraps its send intent in a chooser, and the real intent travels as EXTRA_INTENT.
        Intent wybor = shadowOf(aktywnosc).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, wybor.getAction());
        Intent wyslij = wybor.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, wyslij.getAction());
        return wyslij;
    }

    @Test
    public void wyslanieJpgZNaglowkiemILogo() throws Exception {
        uruchomZWynikami();
        // A solid red 300 by 100 PNG is saved to the app's files as logo.png; the preference
        // "wynikWyborLogo" points to it by name.
        Bitmap logo = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFFF0000);
        try (FileOutputStream plik = aktywnosc.openFileOutput("logo.png", 0)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, plik);
        }
        PreferenceManager.getDefaultSharedPreferences(aktywnosc).edit()
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciKlasyfikacjaNiedosluchu), true)
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciStatystykaAudiometriiTonalnej), true)
                .putString(aktywnosc.getString(R.string.wlasciwosciNaglowek), "PORADNIA AUDIOLOGICZNA")
                .putBoolean(aktywnosc.getString(R.string.wlasciwosciLogo), true).putString("wynikWyborLogo", "logo.png").apply();
        // Result E on day 4 is the newest and so takes row 0. Its long note must wrap on the page.
        zapiszTonalne(4, PROGI_A, 5, "Pacjent zgłasza szumy uszne od dwóch miesięcy, nasilające się wieczorem; "
                + "zalecono kontrolę za pół roku oraz badanie impedancyjne i konsultację laryngologiczną.");
        otworzWyniki();
        przytrzymaj(lista().getChildAt(0));
        akcja(R.id.menuWyslijBadanieJpg);

        Intent wyslij = wyslane();
        assertEquals("message/rfc822", wyslij.getType());
        Uri adres = wyslij.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a file named audiogram_ plus 8 and 6 digits, served under the app's
        // file-provider authority.
        assertTrue(adres.toString(), adres.toString().matches("content://mobile\\.prinovia\\.pro\\.files/audiogram_\\d{8}_\\d{6}\\.jpg"));
        // (the provider's stream is left open: closing its descriptor needs java.io opened to Robolectric)
        Bitmap strona = BitmapFactory.decodeStream(aktywnosc.getContentResolver().openInputStream(adres));
        assertNotNull(strona);
        // The logo (red) heads the page's first row and the header's dark text stands right of it. The long
        // note wraps within the page, so the left ear's chart (blue curve) lies whole on it, clear of its edge.
        int czerwone = 0, ciemne = 0, niebieskiePrawy = 0, brzeg = strona.getWidth() - 40;
        for (int y = 0; y < strona.getHeight(); y++)
            for (int x = 0; x < strona.getWidth(); x++) {
                int kolor = strona.getPixel(x, y), r = (kolor >> 16) & 255, g = (kolor >> 8) & 255, b = kolor & 255;
                boolean gora = y < strona.getHeight() / 8;
                czerwone += gora && x < brzeg / 3 && r > 200 && g < 60 ? 1 : 0;
                ciemne += gora && x > brzeg / 3 && r < 80 && g < 80 ? 1 : 0;
                niebieskiePrawy = b > 150 && r < 100 && g < 100 ? x : niebieskiePrawy;
            }
        assertTrue("logo " + czerwone, czerwone > 1000);
        assertTrue("nagłówek " + ciemne, ciemne > 100);
        assertTrue("krzywa ucha lewego do " + niebieskiePrawy, 0 < niebieskiePrawy && niebieskiePrawy < brzeg);
    }

    @Test
    public void wyslanieTekstuJson() throws Exception {
        // Fixes the locale and time zone so that the hours in "date" and "modificationDate" come
        // out the same on every machine.
        Locale.setDefault(new Locale("pl", "PL"));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        uruchomZWynikami();
        // E: tone and speech in one result, with a server id and a later modification date.
        AudiometriaTonalna.Dane tonalne = new AudiometriaTonalna.Dane(new int[]{500, 1000}, 2, 40);
        // A time of 1.25 s comes out as 1.3 in the JSON, so durations are exported rounded to one
        // decimal.
        tonalne.czas[0][1] = 1.25;
        // The modification time is one day and one hour after the test date, and the JSON shows
        // both times.
        Timestamp data = new Timestamp(POCZATEK + 4 * DZIEN), zmiana = new Timestamp(POCZATEK + 5 * DZIEN + 3600000);
        baza.zapiszBadanie(null, 77, data, zmiana, zmiana, new WspKalibMobile(0), tonalne, null, null,
                danePoprawnych(), "badanie \"łączone\"", null, null, false);
        otworzWyniki();
        przytrzymaj(lista().getChildAt(0));
        // Row 4 is A. The export follows list order, so the array holds E and then A.
        Aplikacja.kliknij(lista().getChildAt(4).findViewById(R.id.checkBox1));
        akcja(R.id.menuWyslijBadanieTxt);

        Intent wyslij = wyslane();
        assertEquals("text/plain", wyslij.getType());
        JSONArray json = new JSONArray(wyslij.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, json.length());
        JSONObject e = json.getJSONObject(0), a = json.getJSONObject(1);
        assertEquals(5, e.getInt("id"));
        assertEquals(77, e.getInt("id2"));
        assertEquals("2024-03-08 10:00:00", e.getString("date"));
        assertEquals("2024-03-09 11:00:00", e.getString("modificationDate"));
        assertEquals("badanie \"łączone\"", e.getString("note"));
        JSONObject ton = e.getJSONObject("pureToneAudiogram");
        assertEquals("[500,1000]", ton.getJSONArray("frequency").toString());
        assertEquals(1.3, ton.getJSONObject("rightEar").getJSONArray("duration").getDouble(1), 1e-9);
        assertEquals("[40,40]", ton.getJSONObject("leftEar").getJSONArray("threshold").toString());
        JSONObject mowa = e.getJSONObject("digitInNoise");
        assertEquals(-14.0, mowa.getJSONArray("snr").getDouble(3), 1e-9);
        assertEquals(4.5, mowa.getJSONObject("leftEar").getJSONArray("duration").getDouble(3), 1e-9);
        assertEquals(1, mowa.getJSONObject("rightEar").getJSONArray("correctDigits").getInt(3));
        assertEquals(1, a.getInt("id"));
        // A was never given a server id, so id2 is JSON null rather than missing.
        assertTrue(a.isNull("id2"));
        assertEquals("[35,40,45,50,55,60,65]", a.getJSONObject("pureToneAudiogram").getJSONObject("leftEar").getJSONArray("threshold").toString());

        // A new selection holding only row 1, which is D with id 4, a speech-only result.
        przytrzymaj(lista().getChildAt(1));
        akcja(R.id.menuWyslijBadanieTxt);
        json = new JSONArray(wyslane().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, json.length());
        assertEquals(4, json.getJSONObject(0).getInt("id"));
        assertTrue(json.getJSONObject(0).has("digitInNoise"));
    }

    @Test
    public void drukPrzezWebViewIPrintManager() throws Exception {
        uruchomZWynikami();
        // the logo is switched on, but no logo file was chosen: the page goes without one
        PreferenceManager.getDefaultSharedPreferences(aktywnosc).edit().putBoolean(aktywnosc.getString(R.string.wlasciwosciLogo), true).apply();
        otworzWyniki();
        // Row 3 is A, a tone result, so the printed page carries an audiogram image.
        przytrzymaj(lista().getChildAt(3));
        akcja(R.id.menuDrukujBadanie);

        android.webkit.WebView strona = (android.webkit.WebView) pole(wyniki, "widokStrony");
        ShadowWebView cien = shadowOf(strona);
        java.util.regex.Matcher obraz = java.util.regex.Pattern.compile("src=\"(content://mobile\\.prinovia\\.pro\\.files/audiogram_[0-9_]+\\.png)\"")
                .matcher(cien.getLastLoadDataWithBaseURL().data);
        assertTrue(cien.getLastLoadDataWithBaseURL().data, obraz.find());
        assertNotNull(BitmapFactory.decodeStream(aktywnosc.getContentResolver().openInputStream(Uri.parse(obraz.group(1)))));
        // Printing waits for the page to load, so calling onPageFinished by hand sends the page on
        // to PrintManager.
        cien.getWebViewClient().onPageFinished(strona, null); // the page has loaded
        // Robolectric has no print service: PrintManager.print reports that and returns.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").stream().anyMatch(wpis -> wpis.msg.contains("print not available")));
        // The screen drops its WebView once it has handed the page on.
        assertNull(pole(wyniki, "widokStrony"));
    }

    @Test
    public void normyWiekoweNajlepszyWiekICentyl() throws Exception {
        uruchomZWynikami();
        otworzWyniki();
        // Row 1 is C, whose thresholds are the median at age 70.
        przytrzymaj(lista().getChildAt(1));
        akcja(R.id.menuPokazWynikiWgWieku);
        // the screen turns: the activity and its fragments come back from their saved state
        Aplikacja.kontroler.recreate();
        aktywnosc = Aplikacja.kontroler.get();
        Aplikacja.czekaj(() -> true);
        WynikiAudiometriiWgNormWiekowychFragment normy = Aplikacja.fragment(aktywnosc, WynikiAudiometriiWgNormWiekowychFragment.class);
        // Dragging the chart down by a fifth of its height raises the age from 50 by 20 years.
        View wykres = normy.getView().findViewById(R.id.panelAudiogramuTonalnegoZNormami);
        przeciagnijWDol(wykres, wykres.getHeight() / 5f);
        assertEquals(70, ((android.widget.NumberPicker) normy.getView().findViewById(R.id.wyborWieku)).getValue());
        Aplikacja.kliknij(normy.getView().findViewById(R.id.przyciskZatwierdzWiek));

        String tekst = Aplikacja.teksty(okno().getWindow().getDecorView());
        assertTrue(tekst, tekst.contains("odpowiadają 50. centylowi norm dla wieku 70 lat. Szacowany wiek słuchu: 70 lat."));
        assertTrue(tekst, tekst.contains("Twój słuch jest typowy dla Twojego wieku."));
        PrzegladanieWynikowFragment.WynikiBadan zapisane = new PrzegladanieWynikowFragment.WynikiBadan();
        // The age is saved in the background; the loop polls the database until C's entry, index
        // 1, reads "70".
        Aplikacja.czekaj(() -> baza.wczytajBadania(zapisane, null) && "70".equals(zapisane.wiek.get(1)));
        potwierdz();
        assertNull(Aplikacja.fragment(aktywnosc, WynikiAudiometriiWgNormWiekowychFragment.class));
        assertTrue(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class).isVisible());
    }

    @Test
    public void korektaKalibracjiZapisujeSkorygowaneWspolczynniki() throws Exception {
        uruchomZWynikami();
        // Sets eight frequencies, including 1500 Hz, which the picker shows as 1.5kHz.
        BadanieSluchu.podajWlasciwosci(aktywnosc).edit().putString(CzestBadania.CZEST_BADANIA, "250;500;1000;1500;2000;4000;6000;8000;").apply();
        otworzWyniki();
        // Row 3 is A, the tone result with the calibration whose id is 5.
        przytrzymaj(lista().getChildAt(3));
        akcja(R.id.menuKorygujKalibracje);
        assertEquals(aktywnosc.getString(R.string.etykietaOpisKorekcjiKalibracji), shadowOf(okno()).getMessage().toString());
        Aplikacja.kliknij(okno().getButton(DialogInterface.BUTTON_POSITIVE));
        KorektaKalibracjiFragment korekta = Aplikacja.fragment(aktywnosc, KorektaKalibracjiFragment.class);
        assertEquals("[250Hz, 500Hz, 1kHz, 1.5kHz, 2kHz, 4kHz, 6kHz, 8kHz]", java.util.Arrays.toString(
                ((android.widget.NumberPicker) korekta.getView().findViewById(R.id.wyborCzest)).getDisplayedValues()));
        android.widget.NumberPicker prog = korekta.getView().findViewById(R.id.wyborProgu);
        // The picker's values start at 1, so value - 1 indexes its displayed texts. The thresholds
        // start at 40 dB.
        assertEquals("40dB", prog.getDisplayedValues()[prog.getValue() - 1]);
        // The right ear at 250 Hz is dragged down two steps (one step per 10 mm) to 50 dB; the other 15 thresholds stay at 40 dB.
        przeciagnijWDol(korekta.getView().findViewById(R.id.panelAudiometriiTonalnej),
                android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_MM, 20.5f, aktywnosc.getResources().getDisplayMetrics()));
        assertEquals("50dB", prog.getDisplayedValues()[prog.getValue() - 1]);
        // Eight frequencies on two ears make 16 thresholds, and each confirm accepts one of them.
        // The one-second idle lets the chart move to the next threshold.
        for (int i = 0; i < 16; i++) {
            Aplikacja.kliknij(korekta.getView().findViewById(R.id.przyciskZatwierdzWiek));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the chart moves on to the next threshold
        }
        Aplikacja.czekaj(() -> BadanieSluchu.zadanieWTle == null);
        assertNull(Aplikacja.fragment(aktywnosc, KorektaKalibracjiFragment.class));

        // new = old 10 dB + mean over ears of (threshold in result A - threshold entered now)
        WspKalibMobile skorygowane = WspKalibMobile.Parsuj(BadanieSluchu.podajWlasciwosci(aktywnosc).getString("kluczWspSluchawkiZZestawu", null));
        assertEquals(WspKalibMobile.RodzajKalib.SKORYGOWANA, skorygowane.podajRodzajKalibracji());
        assertEquals(WspKalibMobile.RodzajSluchawek.Z_ZESTAWU, skorygowane.podajRodzajSluchawek());
        // First entry: A's right ear is 30 and left 35, and the entered values are 50 and 40, so
        // the mean difference is (-20 - 5) / 2 = -12.5 and 10 - 12.5 = -2.5. Second entry: ((35 -
        // 40) + (40 - 40)) / 2 = -2.5, giving 7.5.
        assertEquals("[-2.5, 7.5, 12.5, 17.5, 22.5, 27.5, 32.5]", java.util.Arrays.toString(skorygowane.zeroRef));
    }

    /** A one-frequency tone test without calibration, from main-menu entry 0; it ends on the results screen. */
    private void badanieTonalne() {
        ListView menu = Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView().findViewById(R.id.listaOpcji);
        Aplikacja.wybierz(menu, 0);
        // Position 2 of the headphone list is followed by a dialog that is accepted before the
        // test starts.
        Aplikacja.wybierz(Aplikacja.fragment(aktywnosc, WyborSluchawekFragment.class).getView().findViewById(R.id.listaOpcji), 2);
        Aplikacja.kliknij(okno().getButton(DialogInterface.BUTTON_POSITIVE));
        AudiometriaTonalnaFragment badanie = Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class);
        // With one frequency and two ears, two answers at the threshold button finish the test;
        // each is followed by one second of looper time.
        for (int i = 0; i < 2; i++) {
            Aplikacja.kliknij(badanie.getView().findViewById(R.id.przyciskNaGranicySlyszenia));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Aplikacja.czekaj(() -> (wyniki = Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class)) != null && wyniki.isResumed());
    }

    @Test
    public void ocenaPoBadaniuGdyCoNajmniejTrzyWynikiITrzyDni() throws Exception {
        SerwerTestowy.uruchom();
        uruchomZWynikami();
        // A single frequency keeps each test run to two answers.
        BadanieSluchu.podajWlasciwosci(aktywnosc).edit().putString(CzestBadania.CZEST_BADANIA, "1000").apply();
        ((android.media.AudioManager) aktywnosc.getSystemService(android.content.Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        badanieTonalne();
        // The four seeded results plus the new one make 5.
        assertEquals(5, lista().getCount());
        wstecz(); // the first check after a test only starts the three days
        assertNull(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        // Ocena reads this advanced clock, so the three days have now passed and at least three
        // results exist.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        badanieTonalne();
        wstecz();
        assertEquals("Oceń aplikację Prinovia Słuch Pro", shadowOf(okno()).getTitle().toString());
        assertTrue(wyniki.isVisible());
        // The neutral button means "ask later": back closes the screen, and the next test asks
        // again.
        Aplikacja.kliknij(okno().getButton(DialogInterface.BUTTON_NEUTRAL));
        wstecz();
        assertNull(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        // "ask later" asks again after the next test; once the user has rated, it asks no more
        badanieTonalne();
        wstecz();
        // The positive button opens the app's store link; after that the user counts as having
        // rated, and the final run shows no dialog.
        Aplikacja.kliknij(okno().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(BadanieSluchu.LINK_GOOGLE_PLAY, shadowOf(aktywnosc).getNextStartedActivity().getDataString());
        wstecz();
        assertNull(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
        badanieTonalne();
        wstecz();
        assertNull(Aplikacja.fragment(aktywnosc, PrzegladanieWynikowFragment.class));
    }

    /** A finger dragged down the view from its upper quarter. */
    private void przeciagnijWDol(View widok, float odleglosc) {
        long t = SystemClock.uptimeMillis();
        // The point is in view coordinates, because the events go to the view itself; it sits at
        // the centre of the width and a quarter of the way down.
        float x = widok.getWidth() / 2f, y = widok.getHeight() / 4f;
        widok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        widok.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + odleglosc, 0));
        widok.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + odleglosc, 0));
        // One second of looper time lets whatever the view posts in response to the drag run
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void zapiszEkran(String plik) throws Exception {
        View dekor = aktywnosc.getWindow().getDecorView();
        // The bitmap has the decor view's current size, so this only works after layout.
        Bitmap obraz = Bitmap.createBitmap(dekor.getWidth(), dekor.getHeight(), Bitmap.Config.ARGB_8888);
        dekor.draw(new Canvas(obraz));
        try (FileOutputStream wyjscie = new FileOutputStream(plik)) {
            obraz.compress(Bitmap.CompressFormat.PNG, 100, wyjscie);
        }
    }
}
