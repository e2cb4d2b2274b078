/*
 * Checks the app's server client against the stub server in one pass: it creates an account, has a
 * direct call with a wrong password refused, then saves one study for this device and reads it
 * back. The steps share the stub server and the static device id, so the order matters: the server
 * starts first, and the id is set before the save and the read.
 */
package mobile.prinovia.baza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.ustawienia.Zeton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prinovia.audiometriaTonalna.AudiometriaTonalna;

/** The app's own server client against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SerwerZastepczyTest {

    @Test
    public void badanieZapisaneWracaAKontoDostajeKlucz() throws Exception {
        SerwerTestowy.uruchom();
        BazaDanychSerwer serwer = new BazaDanychSerwer(RuntimeEnvironment.getApplication());
        // The same static id is passed to the read below, so the saved study is looked up under
        // it.
        BadanieSluchu.idUrzadzenia = "urzadzenie-testu-serwera";

        String klucz = serwer.dodajKonto("jan@przyklad.pl", "mobile.prinovia", "haslo1", null);
        assertNotNull(klucz);
        // Calls the server directly with the login's token but a wrong password, and expects null
        // instead of a key.
        assertNull(BazaDanychSerwer.baza.pobierzWartosc("dodajKontoMobile4", "jan@przyklad.pl", "zle",
                Zeton.wygeneruj("jan@przyklad.pl")));

        // Drops the milliseconds, so 12345 ms becomes 12000 ms.
        Timestamp teraz = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
        AudiometriaTonalna.Dane pomiar = new AudiometriaTonalna.Dane(new int[]{1000, 2000}, 2, 40);
        int id = serwer.zapiszBadanie(null, teraz, teraz, teraz, new WspKalibMobile(0), pomiar, null, null,
                "notatka", null, null, false);
        assertTrue(id > 0);

        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        assertTrue(serwer.wczytajBadania(wyniki, null, BadanieSluchu.idUrzadzenia, null));
        assertEquals(1, wyniki.id.size());
        assertEquals(id, (int) wyniki.idBadania.get(0));
        assertEquals(pomiar.doLancuchaZnakow(), wyniki.daneAudiogramu.get(0));
        assertEquals("notatka", wyniki.notatka.get(0));
    }
}
