/*
 * Tests the free variant of the app under DarmowaAplikacjaRunner. The first test saves a tone
 * result through Repozytorium, finds it on the results screen, and then checks against the server
 * that its id, audiogram text and date, a later note and age, and finally its deletion are all
 * there. The second test checks that the free app's settings screen has no data-storage preference
 * but does have the header preference.
 */
package mobile.prinovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.wybor.WyborGlownyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import prinovia.audiometriaTonalna.AudiometriaTonalna;

/** The free app, in a run of its own: its results are kept on the server. */
@RunWith(DarmowaAplikacjaRunner.class)
public class DarmowaAplikacjaTest {

    @Test
    public void wynikZapisanyNaSerwerzeWidacNaEkranieWynikow() throws Exception {
        // Started before the activity because both the save and the BazaDanychSerwer reads below
        // go to this server.
        SerwerTestowy.uruchom();
        BadanieSluchu aktywnosc = Robolectric.buildActivity(BadanieSluchu.class).setup().get();
        Aplikacja.czekaj(() -> true);
        // Accepts the first-start dialog by hand, because Aplikacja.uruchom builds the pro
        // activity class and this is the free one.
        Aplikacja.kliknij(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(BadanieSluchu.APLIKACJA_PRO);
        assertEquals("mobile.prinovia", aktywnosc.getPackageName());

        // Two frequencies on two ears, with every threshold at 40; doLancuchaZnakow of this object
        // is later compared with the text the server returns.
        AudiometriaTonalna.Dane pomiar = new AudiometriaTonalna.Dane(new int[]{1000, 2000}, 2, 40);
        int id = Repozytorium.zapiszBadanie(aktywnosc, new WspKalibMobile(0), pomiar, null, null, null);
        assertTrue(id > 0);

        ListView menu = Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView().findViewById(R.id.listaOpcji);
        // Entry 2 of the main menu opens the results screen, which is created asynchronously, so
        // the next step polls for it.
        Aplikacja.wybierz(menu, 2);
        Aplikacja.czekaj(() -> aktywnosc.podajPrzegladanieWynikowFragment() != null);
        PrzegladanieWynikowFragment wyniki = aktywnosc.podajPrzegladanieWynikowFragment();
        ListView lista = wyniki.getView().findViewById(R.id.listaBadan);
        assertEquals(1, lista.getAdapter().getCount());

        PrzegladanieWynikowFragment.WynikiBadan naSerwerze = new PrzegladanieWynikowFragment.WynikiBadan();
        new BazaDanychSerwer(aktywnosc).wczytajBadania(naSerwerze, null);
        // This reads the server directly, bypassing the screen. The id that the save returned must
        // equal the server record's id.
        assertEquals(id, (int) naSerwerze.idBadania.get(0));
        assertEquals(pomiar.doLancuchaZnakow(), naSerwerze.daneAudiogramu.get(0));
        assertNotNull(naSerwerze.dataText.get(0));

        Repozytorium.zapiszNotatke(aktywnosc, id, "notatka", null);
        Repozytorium.zapiszWiek(aktywnosc, id, 47);
        new BazaDanychSerwer(aktywnosc).wczytajBadania(naSerwerze, null);
        assertEquals("notatka", naSerwerze.notatka.get(0));
        // Only the prefix is checked, so the stored age may carry more than the bare number.
        assertTrue(naSerwerze.wiek.get(0).startsWith("47"));
        Repozytorium.usunBadanie(aktywnosc, new java.util.ArrayList<>(java.util.List.of(id)));
        new BazaDanychSerwer(aktywnosc).wczytajBadania(naSerwerze, null);
        assertEquals(0, naSerwerze.id.size());
    }

    @Test
    public void ustawieniaBezPrzechowywaniaDanych() {
        BadanieSluchu aktywnosc = Robolectric.buildActivity(BadanieSluchu.class).setup().get();
        Aplikacja.czekaj(() -> true);
        // Selects the settings item directly. The activity answers with an intent, and Ustawienia
        // is started from that intent so that it gets the same extras.
        aktywnosc.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menuUstawienia));
        android.content.Intent zamiar = org.robolectric.Shadows.shadowOf(aktywnosc).getNextStartedActivity();
        mobile.prinovia.ustawienia.Ustawienia ustawienia =
                Robolectric.buildActivity(mobile.prinovia.ustawienia.Ustawienia.class, zamiar).setup().get();
        // podajWlasciwosc gives null for a preference missing from the free app's screen and
        // non-null for the header preference, which both variants keep.
        assertNull(ustawienia.podajWlasciwosc(R.string.wlasciwosciPrzechowywanieDanych));
        assertNotNull(ustawienia.podajWlasciwosc(R.string.wlasciwosciNaglowek));
    }
}
