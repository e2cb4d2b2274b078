package mobile.prinovia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: start the app as a user does and wait for what its tasks post. */
public final class Aplikacja {

    /** The started activity's controller, e.g. to recreate it as a turn of the screen does. */
    public static ActivityController<mobile.prinovia.pro.BadanieSluchu> kontroler;

    /** Starts the pro app and accepts the terms dialog, as on a first start. */
    public static mobile.prinovia.pro.BadanieSluchu uruchom() {
        kontroler = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup();
        mobile.prinovia.pro.BadanieSluchu aktywnosc = kontroler.get();
        czekaj(() -> true);
        Dialog okno = ShadowDialog.getLatestDialog();
        if (okno instanceof AlertDialog && okno.isShowing())
            kliknij(((AlertDialog) okno).getButton(DialogInterface.BUTTON_POSITIVE));
        return aktywnosc;
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void czekaj(BooleanSupplier warunek) {
        long koniec = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (warunek.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < koniec);
        assertTrue("nie doczekano się stanu", warunek.getAsBoolean());
    }

    public static void kliknij(View widok) {
        assertTrue(widok.performClick());
        czekaj(() -> true);
    }

    public static void wybierz(ListView lista, int pozycja) {
        lista.performItemClick(lista.getAdapter().getView(pozycja, null, lista), pozycja, pozycja);
        czekaj(() -> true);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity aktywnosc, Class<T> klasa) {
        for (Fragment f : aktywnosc.getSupportFragmentManager().getFragments())
            if (klasa.isInstance(f))
                return (T) f;
        return null;
    }

    /** All texts shown in a view tree, one a line. */
    public static String teksty(View widok) {
        StringBuilder wynik = new StringBuilder();
        if (widok instanceof TextView && widok.isShown() && ((TextView) widok).getText().length() > 0)
            wynik.append(((TextView) widok).getText()).append('\n');
        if (widok instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) widok).getChildCount(); i++)
                wynik.append(teksty(((ViewGroup) widok).getChildAt(i)));
        return wynik.toString();
    }
}
