package mobile.prinovia.audiometriaTonalna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.baza.BazaDanychLokalna;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;
import mobile.prinovia.ustawienia.Ustawienia;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers for the tone test: start with headphones plugged in, pick list rows, finish the test. */
public final class PrzebiegBadania {

    /** Starts the stub server and the pro app, accepts the terms and plugs in wired headphones. */
    public static ActivityController<mobile.prinovia.pro.BadanieSluchu> uruchom() throws Exception {
        SerwerTestowy.uruchom();
        ActivityController<mobile.prinovia.pro.BadanieSluchu> kontroler =
                Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup();
        Aplikacja.czekaj(() -> true);
        Aplikacja.kliknij(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AudioManager dzwiek = (AudioManager) kontroler.get().getSystemService(Context.AUDIO_SERVICE);
        dzwiek.setWiredHeadsetOn(true);
        shadowOf(dzwiek).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        return kontroler;
    }

    /** Turns sync on with a new account on the stub server, as the settings' login does; returns the app's server client. */
    public static BazaDanychSerwer wlaczSynchronizacje(String login) throws Exception {
        SerwerTestowy.uruchom();
        Context kontekst = RuntimeEnvironment.getApplication();
        BazaDanychSerwer serwer = new BazaDanychSerwer(kontekst);
        serwer.ustalKonto(login, Ustawienia.PRINOVIA_TYP_KONTA, serwer.dodajKonto(login, Ustawienia.PRINOVIA_TYP_KONTA, "haslo1", null));
        PreferenceManager.getDefaultSharedPreferences(kontekst).edit()
                .putBoolean(kontekst.getString(R.string.wlasciwosciSynchronizacja), true).commit();
        return serwer;
    }

    /** A part of the server's copy of the study saved locally at this time, once the app's background upload has brought it there. */
    public static String naSerwerze(BazaDanychSerwer serwer, long data, Function<PrzegladanieWynikowFragment.WynikiBadan, List<String>> czesc) {
        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        String[] wynik = new String[1];
        Aplikacja.czekaj(() -> {
            try {
                int i = serwer.wczytajBadania(wyniki, null) ? wyniki.data.indexOf(data) : -1;
                return i >= 0 && (wynik[0] = czesc.apply(wyniki).get(i)) != null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        return wynik[0];
    }

    /** Which rows of the option list on screen are enabled, e.g. "+-+". */
    public static String aktywne(FragmentActivity aktywnosc) {
        ListView lista = aktywnosc.findViewById(R.id.listaOpcji);
        StringBuilder wynik = new StringBuilder();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            wynik.append(lista.getAdapter().isEnabled(i) ? '+' : '-');
        return wynik.toString();
    }

    /** Taps an enabled row of the option list on screen and waits for the task it starts. */
    public static void wybierz(FragmentActivity aktywnosc, int pozycja) {
        ListView lista = aktywnosc.findViewById(R.id.listaOpcji);
        assertTrue(lista.getAdapter().isEnabled(pozycja));
        Aplikacja.wybierz(lista, pozycja);
        Aplikacja.czekaj(() -> BadanieSluchu.zadanieWTle == null);
    }

    /** Lets the chart's animations (40 ms steps) run to their end. */
    public static void czekajNaWykres() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    public static void kliknij(View widok) {
        Aplikacja.kliknij(widok);
        czekajNaWykres();
    }

    /** The tone test on screen after its info dialog was closed with OK. */
    public static AudiometriaTonalnaFragment rozpocznij(FragmentActivity aktywnosc) {
        AudiometriaTonalnaFragment badanie = Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class);
        AlertDialog informacja = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(informacja.isShowing());
        kliknij(informacja.getButton(DialogInterface.BUTTON_POSITIVE));
        return badanie;
    }

    /** Accepts every remaining threshold as it stands; returns the studies saved, newest first, once the results screen lists them. */
    public static PrzegladanieWynikowFragment.WynikiBadan dokoncz(FragmentActivity aktywnosc) {
        AudiometriaTonalnaFragment badanie = Aplikacja.fragment(aktywnosc, AudiometriaTonalnaFragment.class);
        View zatwierdz = badanie.przyciskNaGranicySlyszenia.isShown() ? badanie.przyciskNaGranicySlyszenia : badanie.przyciskZatwierdzProg;
        for (int i = 0; i < 30 && !badanie.audiometria.czyPrzebadanoWszystkieProgi(); i++)
            kliknij(zatwierdz);
        Aplikacja.czekaj(() -> aktywnosc.findViewById(R.id.listaBadan) != null);
        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        new BazaDanychLokalna(aktywnosc).wczytajBadania(wyniki, null);
        assertEquals(wyniki.id.size(), ((ListView) aktywnosc.findViewById(R.id.listaBadan)).getAdapter().getCount());
        return wyniki;
    }
}
