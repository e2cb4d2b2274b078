package mobile.prinovia.ustawienia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.pro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: the settings and account screens, reached from the app's start as a user reaches them. */
public final class EkranyKonta {

    /** Starts the pro app on a device with this id (ANDROID_ID), with the stub server running. */
    public static mobile.prinovia.pro.BadanieSluchu uruchom(String idUrzadzenia) throws Exception {
        SerwerTestowy.uruchom();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, idUrzadzenia);
        BadanieSluchu.idUrzadzenia = null;
        return Aplikacja.uruchom();
    }

    /** The settings screen, from the action bar's settings item. */
    public static Ustawienia otworzUstawienia(Activity aplikacja) {
        assertTrue(shadowOf(aplikacja).clickMenuItem(R.id.menuUstawienia));
        return Robolectric.buildActivity(Ustawienia.class, shadowOf(aplikacja).getNextStartedActivity()).setup().get();
    }

    /** Opens the nested screen "Wydruk i przechowywanie danych" and clicks the preference with this key in it. */
    public static void kliknijWlasciwosc(Ustawienia ustawienia, int klucz) {
        PreferenceScreen ekran = (PreferenceScreen) ustawienia.podajWlasciwosc(R.string.wlasciwosciDaneDrukowaniePrzechowywanie);
        if (ekran.getDialog() == null || !ekran.getDialog().isShowing())
            wybierz(ustawienia.getListView(), ekran);
        wybierz(ekran.getDialog().findViewById(android.R.id.list), ustawienia.podajWlasciwosc(klucz));
    }

    static void wybierz(ListView lista, Object pozycja) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (lista.getAdapter().getItem(i) == pozycja) {
                Aplikacja.wybierz(lista, i);
                return;
            }
        fail("brak pozycji " + pozycja);
    }

    /** The activity that the screen has just started, created as Android creates it. */
    public static <T extends Activity> ActivityController<T> otworzDziecko(Activity rodzic, Class<T> klasa) {
        Intent zamiar = shadowOf(rodzic).getNextStartedActivity();
        assertEquals(klasa.getName(), zamiar.getComponent().getClassName());
        ActivityController<T> dziecko = Robolectric.buildActivity(klasa, zamiar).setup();
        Aplikacja.czekaj(() -> true);
        return dziecko;
    }

    /** Waits until the child activity ends, hands its result to the parent and closes it. */
    public static void zakonczDziecko(Activity rodzic, ActivityController<? extends Activity> dziecko) {
        Aplikacja.czekaj(() -> dziecko.get().isFinishing());
        shadowOf(rodzic).receiveResult(dziecko.getIntent(), shadowOf(dziecko.get()).getResultCode(), shadowOf(dziecko.get()).getResultIntent());
        dziecko.pause().stop().destroy();
        Aplikacja.czekaj(() -> true);
    }

    /** Ticks sync in the settings: the sync screen opens with the account dialog. */
    public static ActivityController<UstawieniaSynchronizacja> wlaczSynchronizacje(Ustawienia ustawienia) {
        kliknijWlasciwosc(ustawienia, R.string.wlasciwosciSynchronizacja);
        return otworzDziecko(ustawienia, UstawieniaSynchronizacja.class);
    }

    /** In the account dialog, picks the option with this text and presses OK. */
    public static void wybierzKonto(UstawieniaSynchronizacja synchronizacja, String opcja) {
        WyborKontaFragment wybor = Aplikacja.fragment(synchronizacja, WyborKontaFragment.class);
        ListView lista = wybor.getDialog().findViewById(R.id.listaOpcji);
        int pozycja = wybor.nazwyKont.indexOf(opcja);
        assertTrue(opcja, pozycja >= 0);
        Aplikacja.wybierz(lista, pozycja);
        Aplikacja.kliknij(przycisk(wybor, DialogInterface.BUTTON_POSITIVE));
    }

    /** Fills the dialog's fields (by view id, then text) and presses its positive button. */
    public static void wypelnijIZatwierdz(DialogFragment okno, Object... polaITeksty) {
        for (int i = 0; i < polaITeksty.length; i += 2)
            ((EditText) okno.getDialog().findViewById((Integer) polaITeksty[i])).setText((String) polaITeksty[i + 1]);
        Aplikacja.kliknij(przycisk(okno, DialogInterface.BUTTON_POSITIVE));
    }

    public static android.widget.Button przycisk(DialogFragment okno, int ktory) {
        return ((AlertDialog) okno.getDialog()).getButton(ktory);
    }

    /** Ticks sync and picks "another e-mail": the sync screen with the login dialog. */
    public static ActivityController<UstawieniaSynchronizacja> otworzLogowanie(Ustawienia ustawienia) {
        ActivityController<UstawieniaSynchronizacja> synchronizacja = wlaczSynchronizacje(ustawienia);
        wybierzKonto(synchronizacja.get(), ustawienia.getString(R.string.opcjaInneKonto));
        return synchronizacja;
    }

    /** Turns sync on with an e-mail account: settings, sync, "another e-mail", login and password. */
    public static Ustawienia zalogujEmailem(Activity aplikacja, String login, String haslo) {
        Ustawienia ustawienia = otworzUstawienia(aplikacja);
        ActivityController<UstawieniaSynchronizacja> synchronizacja = otworzLogowanie(ustawienia);
        wypelnijIZatwierdz(Aplikacja.fragment(synchronizacja.get(), LogowanieZHaslemFragment.class),
                R.id.okienkoEdycjiLogin, login, R.id.okienkoEdycjiHaslo, haslo);
        zakonczDziecko(ustawienia, synchronizacja);
        return ustawienia;
    }
}
