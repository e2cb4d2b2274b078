/*
 * These Robolectric tests check how the device's local database and the account's server database
 * are merged by the sync, and how results saved by the free app are imported. Helpers write
 * results straight into BazaDanychLokalna or BazaDanychSerwer. They read both sides back with
 * wczytajBadania into the same "date|note|age|deleted" strings, so whole lists can be compared.
 * One test plays two devices in one process by swapping the database file and the default
 * preferences between turns. The others build an account without screens through zalozKonto and
 * call SynchronizacjaDanych directly.
 */
package mobile.prinovia.baza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.DostawcaIDUrzadzenia;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.pro.R;
import mobile.prinovia.ustawienia.EkranyKonta;
import mobile.prinovia.ustawienia.Ustawienia;
import mobile.prinovia.ustawienia.UstawieniaImport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import prinovia.audiometriaTonalna.AudiometriaTonalna;

/** Job 27 (sync) and job 28 (import from the free app), and the merge rules of the sync. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizacjaTest {

    /**
     * Every helper uses this application as its context, so within one test they all share one
     * local database file and one set of default preferences.
     */
    private static Context kontekst() {
        return RuntimeEnvironment.getApplication();
    }

    /** A result the device already has in its database. */
    private static int zapiszLokalnie(long data, String notatka, String wiek) {
        Timestamp czas = new Timestamp(data);
        // The same timestamp fills all three time arguments. The returned local id is what
        // idNaSerwerze and the local zapiszNotatke, zapiszWiek and usunBadanie calls take later.
        return new BazaDanychLokalna(kontekst()).zapiszBadanie(null, null, czas, czas, czas, new WspKalibMobile(0),
                new AudiometriaTonalna.Dane(new int[]{1000, 2000}, 2, 40), null, null, null, notatka, null, wiek, false);
    }

    /** The results (also the deleted ones) as "date|note|age|deleted", newest first. */
    private static List<String> opis(PrzegladanieWynikowFragment.WynikiBadan wyniki) {
        List<String> opis = new ArrayList<>();
        // The lists in WynikiBadan are read as parallel lists indexed together, so id, data,
        // notatka, wiek and usuniete must be equally long; order is kept as wczytajBadania gives
        // it.
        for (int i = 0; i < wyniki.id.size(); i++)
            opis.add(wyniki.data.get(i) + "|" + wyniki.notatka.get(i) + "|" + wyniki.wiek.get(i) + "|" + wyniki.usuniete.get(i));
        return opis;
    }

    private static List<String> lokalne() {
        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        // Every read in these tests passes Timestamp(0), and the expected lists then hold every
        // saved result, deleted ones included.
        new BazaDanychLokalna(kontekst()).wczytajBadania(wyniki, new Timestamp(0));
        return opis(wyniki);
    }

    private static List<String> naSerwerze() {
        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        try {
            // The server read can fail in two ways, returning false or throwing; both fail the
            // test. The IOException is wrapped in an AssertionError so callers need no throws
            // clause.
            assertTrue(new BazaDanychSerwer(kontekst()).wczytajBadania(wyniki, new Timestamp(0)));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return opis(wyniki);
    }

    /** The visible text fields in a view tree. */
    private static List<EditText> polaTekstowe(View widok) {
        List<EditText> pola = new ArrayList<>();
        // Only fields that are shown are kept. The recursion walks the tree depth first, so index
        // 0 is the first visible field in layout order.
        if (widok instanceof EditText && widok.isShown())
            pola.add((EditText) widok);
        if (widok instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) widok).getChildCount(); i++)
                pola.addAll(polaTekstowe(((ViewGroup) widok).getChildAt(i)));
        return pola;
    }

    /** The other device's turn: this device's database and preferences are swapped with the other's. */
    private static Map<String, ?> zmienUrzadzenie(File bazaDrugiego, Map<String, ?> ustawieniaDrugiego) throws Exception {
        // The three moves rotate the files: the current database goes to ".kopia", the other
        // device's file takes its place, then ".kopia" becomes the other device's file. On the
        // first call the other file does not exist yet, so this device starts with no database.
        File baza = kontekst().getDatabasePath(BazaDanychLokalna.DbHelper.DATABASE_NAME), kopia = new File(baza + ".kopia");
        Files.move(baza.toPath(), kopia.toPath());
        if (bazaDrugiego.exists())
            Files.move(bazaDrugiego.toPath(), baza.toPath());
        Files.move(kopia.toPath(), bazaDrugiego.toPath());
        SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(kontekst());
        // The current preferences are copied out before being removed and are returned, so the
        // caller can hand them back on the next swap.
        Map<String, ?> odlozone = new HashMap<>(ustawienia.getAll());
        SharedPreferences.Editor zmiana = ustawienia.edit();
        for (String klucz : odlozone.keySet())
            zmiana.remove(klucz);
        ustawieniaDrugiego.forEach((klucz, wartosc) -> {
            // Restored values must be Boolean, Long or String; any other type reaches the String
            // cast.
            if (wartosc instanceof Boolean) zmiana.putBoolean(klucz, (Boolean) wartosc);
            else if (wartosc instanceof Long) zmiana.putLong(klucz, (Long) wartosc);
            else zmiana.putString(klucz, (String) wartosc);
        });
        // commit writes synchronously, so the next launch already sees the other device's
        // preferences.
        zmiana.commit();
        return odlozone;
    }

    @Test
    public void dwaUrzadzeniaZJednymKontemMajaTeSameWyniki() throws Exception {
        // Device B: its result goes to the account when sync is turned on.
        File bazaDrugiegoUrzadzenia = new File(kontekst().getCacheDir(), "bazaDrugiegoUrzadzenia");
        FragmentActivity urzadzenieB = EkranyKonta.uruchom("urzadzenie-B");
        // B's result is saved before login, so before login it exists only in B's local database.
        zapiszLokalnie(1700000000000L, "z urządzenia B", null);
        EkranyKonta.zalogujEmailem(urzadzenieB, "dwa.urzadzenia@przyklad.pl", "haslo123");
        // With Map.of() device A starts with empty preferences, and B's database is set aside in
        // bazaDrugiegoUrzadzenia.
        Map<String, ?> ustawieniaB = zmienUrzadzenie(bazaDrugiegoUrzadzenia, Map.of());

        // Device A: its own result goes up, B's comes down.
        FragmentActivity urzadzenieA = EkranyKonta.uruchom("urzadzenie-A");
        zapiszLokalnie(1700001000000L, "z urządzenia A", "45");
        EkranyKonta.zalogujEmailem(urzadzenieA, "dwa.urzadzenia@przyklad.pl", "haslo123");
        // Newest first: A's result (1700001000000, age "45") comes before B's (1700000000000, no
        // age), and neither is marked deleted (0).
        assertEquals(List.of("1700001000000|z urządzenia A|45|0", "1700000000000|z urządzenia B|null|0"), lokalne());
        assertEquals(lokalne(), naSerwerze());

        // On A the user changes B's note in the results: the change goes to the server.
        Aplikacja.wybierz(urzadzenieA.findViewById(R.id.listaOpcji), 2);
        Aplikacja.czekaj(() -> Aplikacja.fragment(urzadzenieA, PrzegladanieWynikowFragment.class) != null);
        PrzegladanieWynikowFragment przegladanie = Aplikacja.fragment(urzadzenieA, PrzegladanieWynikowFragment.class);
        // Row 1 is the second row in newest-first order, which is B's older result.
        Aplikacja.wybierz(przegladanie.getView().findViewById(R.id.listaBadan), 1);
        assertTrue(przegladanie.getView().findViewById(R.id.etykietaNotatka).performLongClick());
        Aplikacja.czekaj(() -> true);
        AlertDialog notatka = (AlertDialog) Aplikacja.fragment(urzadzenieA, PrzegladanieWynikowFragment.TworzenieNotatki.class).getDialog();
        polaTekstowe(notatka.getWindow().getDecorView()).get(0).setText("zmieniona na A");
        Aplikacja.kliknij(notatka.getButton(DialogInterface.BUTTON_POSITIVE));
        // The sync runs after the background task ends, so the server is polled until it shows the
        // new note before the local list is checked.
        Aplikacja.czekaj(() -> BadanieSluchu.zadanieWTle == null);
        List<String> wynikiA = List.of("1700001000000|z urządzenia A|45|0", "1700000000000|zmieniona na A|null|0");
        Aplikacja.czekaj(() -> wynikiA.equals(naSerwerze()));
        assertEquals(wynikiA, lokalne());

        // B starts again with its own database: the sync at start brings A's result and A's change.
        zmienUrzadzenie(bazaDrugiegoUrzadzenia, ustawieniaB);
        assertEquals(List.of("1700000000000|z urządzenia B|null|0"), lokalne());
        EkranyKonta.uruchom("urzadzenie-B");
        Aplikacja.czekaj(() -> wynikiA.equals(lokalne()));
        assertEquals(wynikiA, naSerwerze());
    }

    /** The free app's results: saved on the server with its device id and no account, as its Repozytorium saves them. */
    private static void zapiszWWersjiPodstawowej(long... daty) throws Exception {
        for (long data : daty) {
            Timestamp czas = new Timestamp(data);
            // No account is given here, so these rows stand for what the free app left on the
            // server.
            new BazaDanychSerwer(kontekst()).zapiszBadanie(null, czas, czas, czas, new WspKalibMobile(0),
                    new AudiometriaTonalna.Dane(new int[]{1000, 2000}, 2, 40), null, null, "z wersji podstawowej", null, null, false);
        }
    }

    @Test
    public void importZWersjiPodstawowej() throws Exception {
        FragmentActivity aplikacja = EkranyKonta.uruchom("urzadzenie-importu");
        zapiszWWersjiPodstawowej(1700100000000L, 1700200000000L);
        zapiszLokalnie(1700300000000L, "w wersji pro", null);
        Ustawienia ustawienia = EkranyKonta.otworzUstawienia(aplikacja);

        EkranyKonta.kliknijWlasciwosc(ustawienia, R.string.wlasciwosciImportBadan);
        // No DostawcaIDUrzadzenia provider is registered yet, so the import screen finishes at
        // once with the missing-free-app toast.
        ActivityController<UstawieniaImport> bezWersjiPodstawowej = EkranyKonta.otworzDziecko(ustawienia, UstawieniaImport.class);
        Aplikacja.czekaj(() -> bezWersjiPodstawowej.get().isFinishing());
        assertEquals(ustawienia.getString(R.string.etykietaBrakWersjiDarmowej), ShadowToast.getTextOfLatestToast());

        // The free app is installed: its provider gives its device id.
        Robolectric.buildContentProvider(DostawcaIDUrzadzenia.class).create("mobile.prinovia.idUrzadzenia");
        EkranyKonta.kliknijWlasciwosc(ustawienia, R.string.wlasciwosciImportBadan);
        ActivityController<UstawieniaImport> zWersjiPodstawowej = EkranyKonta.otworzDziecko(ustawienia, UstawieniaImport.class);
        Aplikacja.czekaj(() -> zWersjiPodstawowej.get().isFinishing());
        // The toast template's %%liczba placeholder is filled with the count, here 2.
        assertEquals(ustawienia.getString(R.string.etykietaZaimportowanoBadania).replace("%%liczba", "2"), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("1700300000000|w wersji pro|null|0", "1700200000000|z wersji podstawowej|null|0",
                "1700100000000|z wersji podstawowej|null|0"), lokalne());
    }

    /** The pro app on a device whose free app saved results of these dates; sync on with a new account (set without screens). */
    private static BazaDanychSerwer zalozKonto(String login, long... datyWWersjiPodstawowej) throws Exception {
        EkranyKonta.uruchom("urzadzenie-" + login);
        zapiszWWersjiPodstawowej(datyWWersjiPodstawowej);
        BazaDanychSerwer serwer = new BazaDanychSerwer(kontekst());
        // The value returned by dodajKonto is passed as the third argument to ustalKonto. The sync
        // preference is then set directly and committed so SynchronizacjaDanych sees it.
        serwer.ustalKonto(login, Ustawienia.PRINOVIA_TYP_KONTA, serwer.dodajKonto(login, Ustawienia.PRINOVIA_TYP_KONTA, "haslo123", null));
        PreferenceManager.getDefaultSharedPreferences(kontekst()).edit().putBoolean(kontekst().getString(R.string.wlasciwosciSynchronizacja), true).commit();
        return serwer;
    }

    private static int idNaSerwerze(int id) {
        PrzegladanieWynikowFragment.WynikiBadan wyniki = new PrzegladanieWynikowFragment.WynikiBadan();
        new BazaDanychLokalna(kontekst()).wczytajBadania(wyniki, new Timestamp(0));
        // The local id is mapped to the server id through the parallel lists. It is called only
        // after a sync, and indexOf gives -1 for an unknown id, which makes get throw.
        return wyniki.idBadania.get(wyniki.id.indexOf(id));
    }

    @Test
    public void nowszaZmianaWygrywaWObieStrony() throws Exception {
        BazaDanychSerwer serwer = zalozKonto("nowsza@przyklad.pl");
        BazaDanychLokalna lokalna = new BazaDanychLokalna(kontekst());
        int pierwsze = zapiszLokalnie(1700000000000L, "pierwsze", "40"), drugie = zapiszLokalnie(1700000001000L, "drugie", "40");
        // This first sync uploads both results so each gets a server id before the conflicting
        // edits.
        new SynchronizacjaDanych().synchronizuj(kontekst());
        Timestamp wczesniej = new Timestamp(1700000005000L), pozniej = new Timestamp(1700000009000L);

        // The first result: the server's change is older than the local one; the second: the other way round.
        serwer.zapiszNotatke(idNaSerwerze(pierwsze), new Timestamp(1700000000000L), wczesniej, "serwer starsza", null);
        lokalna.zapiszNotatke(pierwsze, pozniej, pozniej, "lokalna nowsza", null);
        lokalna.zapiszWiek(drugie, wczesniej, wczesniej, 30);
        serwer.zapiszWiek(idNaSerwerze(drugie), new Timestamp(1700000001000L), pozniej, 50);
        new SynchronizacjaDanych().synchronizuj(kontekst());

        // After the merge both sides must show the second result's age as "50;40", not the local
        // 30, and the first result's local note.
        List<String> oczekiwane = List.of("1700000001000|drugie|50;40|0", "1700000000000|lokalna nowsza|40|0");
        assertEquals(oczekiwane, lokalne());
        assertEquals(oczekiwane, naSerwerze());
    }

    @Test
    public void usuniecieWedrujeWObieStrony() throws Exception {
        BazaDanychSerwer serwer = zalozKonto("usuniecie@przyklad.pl");
        int usunieteLokalnie = zapiszLokalnie(1700000000000L, "usunięte lokalnie", null);
        int usunieteNaSerwerze = zapiszLokalnie(1700000001000L, "usunięte na serwerze", null);
        zapiszLokalnie(1700000002000L, "zostaje", null);
        new SynchronizacjaDanych().synchronizuj(kontekst());

        Timestamp pozniej = new Timestamp(1700000009000L);
        new BazaDanychLokalna(kontekst()).usunBadanie(usunieteLokalnie, pozniej, pozniej);
        // Each side deletes a different result at the same later time, and a third result stays
        // untouched. After the sync both deletions appear on both sides as 1, and deleted rows
        // stay in the lists.
        serwer.usunBadanie(idNaSerwerze(usunieteNaSerwerze), new Timestamp(1700000001000L), pozniej);
        new SynchronizacjaDanych().synchronizuj(kontekst());

        List<String> oczekiwane = List.of("1700000002000|zostaje|null|0", "1700000001000|usunięte na serwerze|null|1", "1700000000000|usunięte lokalnie|null|1");
        assertEquals(oczekiwane, lokalne());
        assertEquals(oczekiwane, naSerwerze());
    }

    @Test
    public void ponownaSynchronizacjaIImportNiczegoNieDublują() throws Exception {
        zalozKonto("duplikaty@przyklad.pl", 1700000000000L);
        Robolectric.buildContentProvider(DostawcaIDUrzadzenia.class).create("mobile.prinovia.idUrzadzenia");
        zapiszLokalnie(1700000001000L, "w wersji pro", null);
        SynchronizacjaDanych synchronizacja = new SynchronizacjaDanych();
        // The account was made with one free-app result, so one result is imported next to the
        // single pro result.
        assertEquals(1, synchronizacja.importujZKontaUrzadzenia(kontekst()));

        List<String> oczekiwane = List.of("1700000001000|w wersji pro|null|0", "1700000000000|z wersji podstawowej|null|0");
        assertEquals(oczekiwane, lokalne());
        assertEquals(oczekiwane, naSerwerze());
        // A second sync and a second import both report 0 and leave both lists unchanged, so
        // nothing is added twice.
        assertEquals(0, synchronizacja.synchronizuj(kontekst()));
        assertEquals(0, synchronizacja.importujZKontaUrzadzenia(kontekst()));
        assertEquals(oczekiwane, lokalne());
        assertEquals(oczekiwane, naSerwerze());
    }
}
