package mobile.prinovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import mobile.prinovia.pro.R;
import mobile.prinovia.wybor.WyborGlownyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartAplikacjiTest {

    @Test
    public void pierwszyStartPokazujeRegulaminIMenuGlowne() {
        mobile.prinovia.pro.BadanieSluchu aktywnosc =
                Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
        Aplikacja.czekaj(() -> true);
        AlertDialog regulamin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(regulamin.isShowing());
        assertTrue(BadanieSluchu.APLIKACJA_PRO);

        Aplikacja.kliknij(regulamin.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("OK", BadanieSluchu.podajWlasciwosci(aktywnosc).getString(BadanieSluchu.KLUCZ_REGULAMIN, null));

        WyborGlownyFragment menu = Aplikacja.fragment(aktywnosc, WyborGlownyFragment.class);
        ListView lista = menu.getView().findViewById(R.id.listaOpcji);
        assertEquals(3, lista.getAdapter().getCount());
    }

    @Test
    public void anulowanieRegulaminuZamykaAplikacje() {
        mobile.prinovia.pro.BadanieSluchu aktywnosc =
                Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
        Aplikacja.czekaj(() -> true);
        Aplikacja.kliknij(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(aktywnosc.isFinishing());
    }
}
