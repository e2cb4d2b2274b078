/*
 * Drives the account side of the settings through the EkranyKonta helpers, with the stub server
 * that EkranyKonta.uruchom starts and a separate device id for each test. Each test starts the
 * app, opens the settings, turns sync on (which opens UstawieniaSynchronizacja with the account
 * dialog) and acts in the dialogs that follow. It then lets zakonczDziecko hand the child's result
 * back to the settings screen before checking the default shared preferences, the latest toast and
 * the server log. The paths covered are e-mail login with later verification, a device Google
 * account, the password reminder, the password change, and an empty or wrong password.
 */
package mobile.prinovia.ustawienia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.SerwerTestowy;
import mobile.prinovia.ZadanieWTle;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.SynchronizacjaDanych;
import mobile.prinovia.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 24-26: turning sync on with an account, the password reminder, the password change; the login's error paths. */
@RunWith(RobolectricTestRunner.class)
public class KontaTest {

    /**
     * The store where the app writes the sync account, its Android password, the last sync date
     * and the verified flag, so the assertions read what the screens saved.
     */
    private static SharedPreferences ustawienia() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logowanieEmailemWlaczaSynchronizacjePoWeryfikacjiKontoZweryfikowane() throws Exception {
        // Returns only after the sync activity has finished and its result has reached the
        // settings screen, so the sync state below is final.
        Ustawienia ekran = EkranyKonta.zalogujEmailem(EkranyKonta.uruchom("urzadzenie-konta-email"), "logowanie@przyklad.pl", "haslo123");

        assertTrue(Ustawienia.czySynchronizacja(ekran));
        assertNull(shadowOf(ekran).getLastRequestedPermission()); // GET_ACCOUNTS is asked for only below Android O
        assertEquals("logowanie@przyklad.pl", ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_KONTO, null));
        assertNotNull(ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_HASLO_ANDROID, null));
        // A non-zero date shows that a sync ran straight after the login, not just that the
        // account was stored.
        assertTrue(ustawienia().getLong(SynchronizacjaDanych.DATA_SYNCHRONIZACJI, 0) > 0);
        // The default of true makes this fail if the key is missing, so it proves that the app
        // stored false for an account that has not yet been verified.
        assertFalse(ustawienia().getBoolean(Ustawienia.KONTO_ZWERYFIKOWANE, true));
        // The resource carries a %%login placeholder that the app fills with the e-mail; the
        // expected toast is built the same way.
        assertEquals(ekran.getString(R.string.informacjaOWyslaniuLinkaWeryfikujacego).replace("%%login", "logowanie@przyklad.pl"),
                ShadowToast.getTextOfLatestToast());
        // Only a contains check, with the note trimmed, because the summary also holds the login
        // around the unverified note.
        assertTrue(ekran.podajWlasciwosc(R.string.wlasciwosciSynchronizacja).getSummary().toString()
                .contains(ekran.getString(R.string.opisKontoNieZweryfikowane).trim()));

        // The user opens the link from the e-mail; the next start's sync sees the account verified.
        Matcher link = Pattern.compile("https://\\S+konto=logowanie%40przyklad.pl\\S+").matcher(SerwerTestowy.log);
        // Finds the verification link in the server log by its URL-encoded login (%40 for @); each
        // \S+ stops at whitespace, so the match ends at the end of the link.
        assertTrue(link.find());
        // Opening the link against the test server is what marks the account verified; anything
        // but HTTP 200 means verification did not happen.
        assertEquals(200, ((HttpsURLConnection) new URL(link.group()).openConnection()).getResponseCode());
        // A second start of the app, whose sync is expected to bring the verified flag down from
        // the server.
        Activity ponownie = Aplikacja.uruchom();
        // The default is false here, so the wait ends only once the app has really written true.
        Aplikacja.czekaj(() -> ustawienia().getBoolean(Ustawienia.KONTO_ZWERYFIKOWANE, false));
        Ustawienia ekranPonownie = EkranyKonta.otworzUstawienia(ponownie);
        // Once verified, %%niezweryfikowany is replaced by an empty string, so the summary must
        // match exactly with no note left in it.
        assertEquals(ekran.getString(R.string.opisWlasciwosciSynchrWl).replace("%%login", "logowanie@przyklad.pl").replace("%%niezweryfikowany", ""),
                ekranPonownie.podajWlasciwosc(R.string.wlasciwosciSynchronizacja).getSummary());

        // Sync off and on again: the dialog offers the stored account first, and it logs in with what was stored.
        EkranyKonta.kliknijWlasciwosc(ekranPonownie, R.string.wlasciwosciSynchronizacja);
        // Clicking the sync preference while sync is on turns it off, which the assertion confirms
        // before it is turned on again.
        assertFalse(Ustawienia.czySynchronizacja(ekranPonownie));
        ActivityController<UstawieniaSynchronizacja> synchronizacja = EkranyKonta.wlaczSynchronizacje(ekranPonownie);
        WyborKontaFragment wybor = Aplikacja.fragment(synchronizacja.get(), WyborKontaFragment.class);
        // Order matters: the stored account comes first, then the existing-account option, then
        // "another e-mail".
        assertEquals(List.of("logowanie@przyklad.pl", ekran.getString(R.string.opcjaKontoIstniejace), ekran.getString(R.string.opcjaInneKonto)), wybor.nazwyKont);
        // The stored account is pre-selected, so OK alone would reuse it.
        assertEquals(0, wybor.listaOpcji.getCheckedItemPosition());
        // Picking the stored account logs in with the stored password and opens no login dialog,
        // so the child can be finished right away.
        EkranyKonta.wybierzKonto(synchronizacja.get(), "logowanie@przyklad.pl");
        EkranyKonta.zakonczDziecko(ekranPonownie, synchronizacja);
        assertTrue(Ustawienia.czySynchronizacja(ekranPonownie));
    }

    @Test
    public void kontoGoogleUrzadzeniaDostajeKlucz() throws Exception {
        Activity aplikacja = EkranyKonta.uruchom("urzadzenie-konta-google");
        Account konto = new Account("jan.google@gmail.com", "com.google");
        AccountManager menedzerKont = AccountManager.get(aplikacja);
        // The shadow AccountManager now knows the account, so both the system chooser result and
        // the token requests below can resolve it.
        shadowOf(menedzerKont).addAccount(konto);

        Ustawienia ekran = EkranyKonta.otworzUstawienia(aplikacja);
        ActivityController<UstawieniaSynchronizacja> synchronizacja = EkranyKonta.wlaczSynchronizacje(ekran);
        // The existing-account option starts the system account chooser for a result instead of
        // opening a login dialog.
        EkranyKonta.wybierzKonto(synchronizacja.get(), ekran.getString(R.string.opcjaKontoIstniejace));
        // The system's account chooser: the user picks the device's Google account.
        ShadowActivity.IntentForResult wybor = shadowOf(synchronizacja.get()).getNextStartedActivityForResult();
        // Only the component is compared; the expected intent is built with the same account type
        // that the fragment filters by.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, WyborKontaFragment.KONTA_WBUDOWANE_TYP_KONTA,
                null, null, null, null).getComponent(), wybor.intent.getComponent());
        // Delivers RESULT_OK with the name and type extras, as the chooser returns them.
        shadowOf(synchronizacja.get()).receiveResult(wybor.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, konto.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, konto.type));
        // Google's authenticator gives a fresh token after the app invalidates one: here the token
        // is renewed after each task of the main thread (the stand-in reads the e-mail before '#').
        String typTokena = "oauth2:" + WyborKontaFragment.podajTypTokena(konto.type);
        // A 30-second cap, so the loop ends even if the activity never finishes; zakonczDziecko
        // then waits on its own.
        long koniec = System.currentTimeMillis() + 30000;
        for (int numer = 0; !synchronizacja.get().isFinishing() && System.currentTimeMillis() < koniec; numer++) {
            menedzerKont.setAuthToken(konto, typTokena, konto.name + "#" + numer);
            // When the main looper is idle, a 10 ms sleep lets background work post its results;
            // otherwise exactly one task runs, so a token renewal falls between every two tasks.
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        EkranyKonta.zakonczDziecko(ekran, synchronizacja);

        assertTrue(Ustawienia.czySynchronizacja(ekran));
        assertEquals(konto.name, ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_KONTO, null));
        // The account type is stored as well, telling a Google account apart from an e-mail one.
        assertEquals(konto.type, ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_TYP_KONTA, null));
        assertNotNull(ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_HASLO_ANDROID, null));
        // The default is false, so this shows that a device Google account is stored as verified
        // with no e-mail link.
        assertTrue(ustawienia().getBoolean(Ustawienia.KONTO_ZWERYFIKOWANE, false));
    }

    @Test
    public void przypomnienieHaslaWysylaEmail() throws Exception {
        Ustawienia ekran = EkranyKonta.otworzUstawienia(EkranyKonta.uruchom("urzadzenie-przypomnienia"));
        ActivityController<UstawieniaSynchronizacja> synchronizacja = EkranyKonta.otworzLogowanie(ekran);
        // The reminder control inside the login dialog replaces it with
        // PrzypomnienieHaslaFragment.
        Aplikacja.kliknij(Aplikacja.fragment(synchronizacja.get(), LogowanieZHaslemFragment.class).getDialog().findViewById(R.id.przypomnijHaslo));
        // The reminder dialog has only the login field, so a single id and text pair is passed.
        EkranyKonta.wypelnijIZatwierdz(Aplikacja.fragment(synchronizacja.get(), PrzypomnienieHaslaFragment.class),
                R.id.okienkoEdycjiLogin, "demo@prinovia.example");
        EkranyKonta.zakonczDziecko(ekran, synchronizacja);

        // The toast resource uses a %%email placeholder, filled the same way as the app fills it.
        assertEquals(ekran.getString(R.string.etykietaWyslanoEmail).replace("%%email", "demo@prinovia.example"), ShadowToast.getTextOfLatestToast());
        // (?s) lets .* cross newlines; the log must hold the recipient line, a one-line subject
        // and then a body line that contains demo1234.
        assertTrue(SerwerTestowy.log.toString().matches("(?s).*E-MAIL do: demo@prinovia.example\\s+Temat: [^\n]+\n[^\n]+demo1234.*"));
        // A reminder alone does not turn sync on.
        assertFalse(Ustawienia.czySynchronizacja(ekran));
    }

    @Test
    public void zmianaHaslaStareHasloNieDziala() throws Exception {
        Ustawienia ekran = EkranyKonta.otworzUstawienia(EkranyKonta.uruchom("urzadzenie-zmiany-hasla"));
        // The account is created directly on the server with the old password; a non-null result
        // shows the registration succeeded.
        BazaDanychSerwer serwer = new BazaDanychSerwer(ekran);
        assertNotNull(serwer.dodajKonto("zmiana@przyklad.pl", Ustawienia.PRINOVIA_TYP_KONTA, "stare1", null));

        ActivityController<UstawieniaSynchronizacja> synchronizacja = EkranyKonta.otworzLogowanie(ekran);
        // The change-password control in the login dialog opens ZmianaHaslaFragment.
        Aplikacja.kliknij(Aplikacja.fragment(synchronizacja.get(), LogowanieZHaslemFragment.class).getDialog().findViewById(R.id.zmienHaslo));
        // Three fields are filled: the login, the current password and the new one.
        EkranyKonta.wypelnijIZatwierdz(Aplikacja.fragment(synchronizacja.get(), ZmianaHaslaFragment.class), R.id.okienkoEdycjiLogin,
                "zmiana@przyklad.pl", R.id.okienkoEdycjiHaslo, "stare1", R.id.okienkoEdycjiNoweHaslo, "nowe12");
        EkranyKonta.zakonczDziecko(ekran, synchronizacja);

        assertEquals(ekran.getString(R.string.etykietaHasloZostaloZmienione), ShadowToast.getTextOfLatestToast());
        // A successful password change also leaves sync turned on.
        assertTrue(Ustawienia.czySynchronizacja(ekran));
        assertEquals("nowe12", ustawienia().getString(WyborKontaFragment.PRINOVIA_HASLO, null));
        // After the change, dodajKonto with the old password gets null, so the old password no
        // longer matches the existing account.
        assertNull(serwer.dodajKonto("zmiana@przyklad.pl", Ustawienia.PRINOVIA_TYP_KONTA, "stare1", null));
        // With the new password, the server returns the same Android password that the app stored
        // for sync.
        assertEquals(ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_HASLO_ANDROID, null),
                serwer.dodajKonto("zmiana@przyklad.pl", Ustawienia.PRINOVIA_TYP_KONTA, "nowe12", null));
    }

    @Test
    public void pustePoleIZleHasloNieWlaczajaSynchronizacji() throws Exception {
        Ustawienia ekran = EkranyKonta.otworzUstawienia(EkranyKonta.uruchom("urzadzenie-zlego-hasla"));
        ActivityController<UstawieniaSynchronizacja> synchronizacja = EkranyKonta.otworzLogowanie(ekran);
        LogowanieZHaslemFragment logowanie = Aplikacja.fragment(synchronizacja.get(), LogowanieZHaslemFragment.class);

        // An empty password is refused on the device before any request is made.
        EkranyKonta.wypelnijIZatwierdz(logowanie, R.id.okienkoEdycjiLogin, "demo@prinovia.example", R.id.okienkoEdycjiHaslo, "");
        assertEquals(ekran.getString(R.string.etykietaZaKrotkieHaslo),
                ((EditText) logowanie.getDialog().findViewById(R.id.okienkoEdycjiHaslo)).getError().toString());
        // The dialog stays open so the user can correct the field, and the static task field stays
        // null because nothing was sent to the server.
        assertTrue(logowanie.getDialog().isShowing());
        assertNull(UstawieniaSynchronizacja.zadanieNaSerwerze);

        // Only the password field is refilled; the login keeps the text from the previous attempt.
        EkranyKonta.wypelnijIZatwierdz(logowanie, R.id.okienkoEdycjiHaslo, "zlehaslo");
        // The wrong password is detected by the server, so the test waits until the message dialog
        // is attached.
        Aplikacja.czekaj(() -> Aplikacja.fragment(synchronizacja.get(), ZadanieWTle.OknoKomunikatuFragment.class) != null);
        ZadanieWTle.OknoKomunikatuFragment komunikat = Aplikacja.fragment(synchronizacja.get(), ZadanieWTle.OknoKomunikatuFragment.class);
        // The message text is read from a static field of the message fragment.
        assertEquals(ekran.getString(R.string.etykietaNiezgodneHaslo), ZadanieWTle.OknoKomunikatuFragment.komunikat);
        // Confirming the message lets the sync activity finish with its result.
        Aplikacja.kliknij(EkranyKonta.przycisk(komunikat, DialogInterface.BUTTON_POSITIVE));
        EkranyKonta.zakonczDziecko(ekran, synchronizacja);
        assertFalse(Ustawienia.czySynchronizacja(ekran));
        // A failed login leaves no Android password behind.
        assertNull(ustawienia().getString(BazaDanychSerwer.SYNCHRONIZACJA_HASLO_ANDROID, null));
    }
}
