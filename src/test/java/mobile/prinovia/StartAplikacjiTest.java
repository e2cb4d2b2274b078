/*
 * Robolectric tests of how the pro activity starts. On a first launch the terms dialog shows, and
 * accepting it stores "OK" and leads to a main menu with three options. Declining the terms
 * finishes the activity. Pressing Back during the background job started from menu option 2
 * cancels it. The second test reads the static field BadanieSluchu.zadanieWTle, which holds the
 * running job until the back key clears it.
 */
package mobile.prinovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;

import mobile.prinovia.pro.R;
import mobile.prinovia.wybor.WyborGlownyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAplikacjiTest {

    @Test
    public void pierwszyStartPokazujeRegulaminIMenuGlowne() {
        mobile.prinovia.pro.BadanieSluchu aktywnosc =
                Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
        Aplikacja.czekaj(() -> true);
        AlertDialog regulamin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(regulamin.isShowing());
        // The pro subclass must leave BadanieSluchu.APLIKACJA_PRO true.
        assertTrue(BadanieSluchu.APLIKACJA_PRO);

        Aplikacja.kliknij(regulamin.getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting stores "OK" under KLUCZ_REGULAMIN in the activity's preferences, read back
        // here with null as the default.
        assertEquals("OK", BadanieSluchu.podajWlasciwosci(aktywnosc).getString(BadanieSluchu.KLUCZ_REGULAMIN, null));

        WyborGlownyFragment menu = Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class);
        ListView lista = menu.getView().findViewById(R.id.listaOpcji);
        // The pro main menu lists exactly three options.
        assertEquals(3, lista.getAdapter().getCount());
    }

    @Test
    public void wsteczAnulujeZadanieWTle() {
        mobile.prinovia.pro.BadanieSluchu aktywnosc = Aplikacja.uruchom();
        ListView menu = Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class).getView().findViewById(R.id.listaOpcji);
        // Clicking row 2 of the main menu starts the background job that the static field
        // zadanieWTle then holds.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        BadanieSluchu.ZadanieWTle zadanie = BadanieSluchu.zadanieWTle;
        assertNotNull(zadanie);

        // Back must be consumed (true) and clear the field, while the job still runs to sukces;
        // the check below then expects no toast and an activity that stays open.
        assertTrue(aktywnosc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(BadanieSluchu.zadanieWTle);
        Aplikacja.czekaj(() -> zadanie.sukces);
        Aplikacja.czekaj(() -> true);
        // Without the cancel, an empty result list shows a toast
        assertNull(ShadowToast.getLatestToast());
        assertFalse(aktywnosc.isFinishing());
    }

    @Test
    public void anulowanieRegulaminuZamykaAplikacje() {
        mobile.prinovia.pro.BadanieSluchu aktywnosc =
                Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
        Aplikacja.czekaj(() -> true);
        // Declining the terms must finish the activity.
        Aplikacja.kliknij(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(aktywnosc.isFinishing());
    }
}
