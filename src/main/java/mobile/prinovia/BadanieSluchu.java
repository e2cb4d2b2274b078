/*
 * Main activity that hosts the app's screens in a single frame. On a fresh start it also shows the
 * terms dialog and, in the pro build, starts data sync. It owns the action bar search field and
 * the processing icon. Static fields expose the live activity and the current background task to
 * ZadanieWTle, which reaches the activity only through the weak reference set in onResume and
 * cleared in onPause. A preference listener keeps the scoring-method switch and the triplet-test
 * interpretation consistent, and the music stream volume is saved on resume and restored on pause.
 */
package mobile.prinovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import prinovia.Narzedzia;

import java.lang.ref.WeakReference;
import java.util.List;

import mobile.prinovia.baza.BazaDanychLokalna;
import mobile.prinovia.baza.SynchronizacjaDanych;
import mobile.prinovia.pro.R;
import mobile.prinovia.ustawienia.Ustawienia;
import mobile.prinovia.wybor.WyborGlownyFragment;

public class BadanieSluchu extends AppCompatActivity
{
    /** Adres repozytorium */
    public static final String REPOZYTORIUM_ADRES = "www.repozytorium.example";
    
    /** Klucz informacji o przyjęciu regulaminu przez użytkownika w ustawieniach aplikacji */
    public static final String KLUCZ_REGULAMIN = "kluczRegulamin";
    
    /** Klucze do odwołania się do nazwy i ikony aplikacji w zależności czy jest light czy pro */
    public static boolean APLIKACJA_PRO;
    /**
     * Filled in onCreate from APLIKACJA_PRO, so both hold nothing until the first activity
     * instance is created.
     */
    public static String NAZWA_APLIKACJI;
    public static int IKONA;
    
    /** Nazwa pliku właściwości */
    public static final String PLIK_WLASCIWOSCI = "wlasciwosci";
    
    /**
     * Kontener używany do zapisywania wewnętrznych danych aplikacji
     *
     * @param kontekst         Element systemu Android
     * @return  obiekt SharedPreferences reprezentujący kontener
     */
    public static SharedPreferences podajWlasciwosci(Context kontekst) {
        // These private preferences are separate from the default shared preferences that the
        // listener in onCreate watches; the terms acceptance is stored here.
        return kontekst.getSharedPreferences(PLIK_WLASCIWOSCI, Context.MODE_PRIVATE);
    }
    
    /** Odwołanie do klasy aktualnie działającej aktywności */
    public static WeakReference<BadanieSluchu> badanieSluchu;
    
    /** Odwołanie do zadania w tle */
    public static ZadanieWTle zadanieWTle;
    
    /**
     * Zadanie w tle powiązane z aktywnością BadanieSluchu. Ikona przetwarzania jest
     * wyświetlana tylko w wersji light.
     */
    public static class ZadanieWTle extends mobile.prinovia.ZadanieWTle
    {
        /**
         * The processing icon is enabled only when APLIKACJA_PRO is false at the moment the task
         * is constructed.
         */
        public ZadanieWTle() {
            wyswietlanieIkonyPrzetwarzania = !BadanieSluchu.APLIKACJA_PRO;
        }
        
        @Override
        public mobile.prinovia.ZadanieWTle podajZadanieWTle() {
            return BadanieSluchu.zadanieWTle;
        }
        
        @Override
        public void ustalZadanieWTle(mobile.prinovia.ZadanieWTle zadanieWTle) {
            // The task is kept in the activity's static field, so it outlives activity recreation;
            // a non-null task of any other class makes this cast throw.
            BadanieSluchu.zadanieWTle = (BadanieSluchu.ZadanieWTle)zadanieWTle;
        }
        
        @Override
        public FragmentActivity podajAktywnosc() {
            // Returns null while the activity is paused, because onPause clears badanieSluchu, so
            // callers must handle having no activity.
            return badanieSluchu != null ? badanieSluchu.get() : null;
        }
        
        @Override
        public void pokazIkonePrzetwarzania() {
            // Both checks are needed: the reference is nulled in onPause, and the activity it
            // points to may already have been collected.
            if( badanieSluchu != null && badanieSluchu.get() != null )
                badanieSluchu.get().pokazIkonePrzetwarzania();
        }
        
        @Override
        public void ukryjIkonePrzetwarzania() {
            if( badanieSluchu != null && badanieSluchu.get() != null )
                badanieSluchu.get().ukryjIkonePrzetwarzania();
        }
    }
    
    /**
     * Terms dialog. Accepting writes KLUCZ_REGULAMIN to the private preferences, and onCreate only
     * tests that the key exists, so the stored text is never read here.
     */
    public static class Regulamin extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle stanZapamietany) {
            AlertDialog.Builder okno = new AlertDialog.Builder(requireActivity());
            okno.setTitle(getString(R.string.etykietaRegulaminTytul));
            okno.setMessage(getString(R.string.etykietaRegulaminTekst));
            okno.setPositiveButton(R.string.przyciskOk,
                    (dialog, which) -> {
                        SharedPreferences.Editor zapisWlasciwosci =
                                podajWlasciwosci(requireActivity()).edit();
                        zapisWlasciwosci.putString(KLUCZ_REGULAMIN, "OK");
                        zapisWlasciwosci.apply();
                    }
            );
            // Declining finishes the activity, so the app cannot be used without accepting;
            // wyswietlOknoRegulaminu makes the dialog non-cancelable, so back and outside taps do
            // not dismiss it.
            okno.setNegativeButton(R.string.przyciskAnuluj,
                                    (dialog, which) -> requireActivity().finish());
        
            return okno.create();
        }
    }
    
    /**
     * Obsługa zdarzenia onCreate
     *
     * @param stanZapamietany     Stan zapamiętany wstrzymanej aktywności
     */
    @Override
    protected void onCreate(Bundle stanZapamietany) {
        super.onCreate(stanZapamietany);
        
        // Recomputed on every creation, so the static name and icon follow whatever APLIKACJA_PRO
        // holds when this runs.
        NAZWA_APLIKACJI = getString(APLIKACJA_PRO ? R.string.nazwaAplikacjiPro : R.string.nazwaAplikacji);
        IKONA = (APLIKACJA_PRO) ? R.drawable.ic_logo_pro : R.drawable.ic_logo;
        
        setContentView(R.layout.badanie_sluchu);
        
        // The device id is static, so it is read from Settings.Secure once per process and reused
        // by later instances.
        if( idUrzadzenia == null )
            idUrzadzenia = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // A null saved state means a fresh start rather than a recreation such as a rotation, so
        // the main fragment, terms check and sync run only once; on recreation the fragment
        // manager restores the fragments itself.
        if( stanZapamietany == null ) {
            // WyborGlownyFragment is never pushed to the back stack by zamienFragment, so it stays
            // the root screen.
            zamienFragment(new WyborGlownyFragment(), false);
            
            if( !podajWlasciwosci(getBaseContext()).contains(KLUCZ_REGULAMIN) )
                wyswietlOknoRegulaminu();
            
            // Sync starts only in the pro build and only when it is enabled in settings.
            if( APLIKACJA_PRO && Ustawienia.czySynchronizacja(this) ) {
                new SynchronizacjaDanych().uruchom(this, true);
            }
        }
        
        // The working directory for Narzedzia is the app-specific external files directory, and it
        // is set again on every creation.
        Narzedzia.katalogRoboczy = getBaseContext().getExternalFilesDir(null);
        
        // Uzgadnia metodę punktowania z interpretacją testu trypletowego
        nasluchZmianyWlasciwosci = new SharedPreferences.OnSharedPreferenceChangeListener() {
              @Override
            public void onSharedPreferenceChanged(SharedPreferences właściwości, String klucz) {
                  String kluczMetodaPunktowania = getString(R.string.wlasciwosciMetodaPunktowania);
                  String kluczInterpretacjaTestuTrypletowego =
                          getString(R.string.wlasciwosciInterpretacjaTestuTrypletowego);
                  
                  // Only the two coupled keys matter; a change to any other key returns at once.
                  if( !klucz.equals(kluczMetodaPunktowania) && !klucz.equals(kluczInterpretacjaTestuTrypletowego) )
                      return;
                  
                  boolean metodaPunktowania = właściwości.getBoolean(kluczMetodaPunktowania, false);
                  String interpretacjaTestuTrypletowego = właściwości.getString(
                          kluczInterpretacjaTestuTrypletowego, "1"
                  );
                  
                  // A conflict is interpretation "1" with the switch on, or "2" with it off;
                  // consistent pairs and any other interpretation value return here. This check
                  // also ends the loop: the write below fires the listener again, and that second
                  // call finds the pair consistent.
                  if(
                          !("1".equals(interpretacjaTestuTrypletowego) && metodaPunktowania
                          || "2".equals(interpretacjaTestuTrypletowego) && !metodaPunktowania)
                  )
                      return;
                  
                  // The key the user just changed wins. For example, turning the switch on while
                  // the interpretation is "1" writes "2", and setting the interpretation to "1"
                  // while the switch is on writes false.
                  if( klucz.equals(kluczMetodaPunktowania) )
                      właściwości.edit().putString(kluczInterpretacjaTestuTrypletowego,
                              metodaPunktowania ? "2" : "1").apply();
                  else if( klucz.equals(kluczInterpretacjaTestuTrypletowego) )
                      właściwości.edit().putBoolean(kluczMetodaPunktowania,
                              "2".equals(interpretacjaTestuTrypletowego)).apply();
             }
        };
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly; a listener kept only in a local variable could be collected and stop
        // firing.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(nasluchZmianyWlasciwosci);
    }
    
    
    /** Obiekt nasłuchujący zmiany właściwości */
    private SharedPreferences.OnSharedPreferenceChangeListener nasluchZmianyWlasciwosci;
    
    /** Pole szukania */
    protected SearchView kontrolkaSzukania;
    
    /** Ikona przetwarzania */
    protected MenuItem przetwarzanie;
    
    /** Menu wyświetlania badań */
    protected MenuItem rodzajWyswietlanychBadan;
    
    /** Ikona szukania */
    protected MenuItem szukanie;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are cached in fields so other methods can toggle them; they stay null until
        // this runs, which is why every user checks them first.
        getMenuInflater().inflate(R.menu.menu_akcji, menu);
        
        this.szukanie = menu.findItem(R.id.menuSzukanie);
        rodzajWyswietlanychBadan = menu.findItem(R.id.menuRodzajWyswietlanychBadan);
        this.przetwarzanie = menu.findItem(R.id.menuPrzetwarzanie);
        
        kontrolkaSzukania = (SearchView)szukanie.getActionView();
        
        kontrolkaSzukania.setOnSearchClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View widok) {
                    // The close button is looked up when search is opened, because the handler is
                    // attached to the expanded search view.
                    ImageView przyciskSkasuj = kontrolkaSzukania.findViewById(R.id.search_close_btn);
                    
                    // Usuń filtr po naciśnięciu przycisku zamknij
                    if( przyciskSkasuj != null ) {
                        przyciskSkasuj.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View widok) {
                                // Sending a null query with submit runs onQueryTextChange with
                                // empty text, which clears the results filter; the field then
                                // collapses.
                                kontrolkaSzukania.setQuery(null, true);
                                kontrolkaSzukania.setIconified(true);
                            }
                        });
                    }
                }
            }
        );
        
        kontrolkaSzukania.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // The filter is applied live on each text change; false is returned when no
                    // results list is visible, leaving the event to the search view's default
                    // handling.
                    PrzegladanieWynikowFragment przegladanieWynikowFragment = podajPrzegladanieWynikowFragment();
                    
                    if( przegladanieWynikowFragment != null ) {
                        przegladanieWynikowFragment.ustalFiltrTekstowy(kontrolkaSzukania.getQuery().toString());
                        return true;
                    }
                    
                    return false;
                }
                
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting only drops focus; returning false lets the SearchView run its
                    // default submit handling.
                    if( kontrolkaSzukania != null )
                        kontrolkaSzukania.clearFocus();
                    
                    return false;
                }
            }
        );
        
        // Restores menu visibility and the filter text for whichever fragment is showing now.
        uaktualnijKontrolkeSzukania();
        
        // The icon is shown if a background task is running or a show request arrived before the
        // menu existed.
        if( zadanieWTle != null || pokazIkonePrzetwarzaniaNaStarcie )
            pokazIkonePrzetwarzania();
        
        return super.onCreateOptionsMenu(menu);
    }
    
    
    /**
     * Obsługa zdarzenia onResume
     */
    @Override
    protected void onResume() {
        // The weak reference makes this activity reachable to ZadanieWTle only between onResume
        // and onPause.
        badanieSluchu = new WeakReference<>(this);
        // The volume is saved here and restored in onPause, so volume changes made while the app
        // is in front do not persist outside it.
        zapamietajPoziomDzwieku();
        
        // Budzi zadanie w tle oczekujące na wznowienie aktywności
        if( zadanieWTle != null )
            synchronized( zadanieWTle.synchrObj ) {
               zadanieWTle.synchrObj.notifyAll();
        }
        
        // This static flag requests a reload on return; uaktualnijListePrzegladanychBadan clears
        // it.
        if( uaktualnijListePrzegladanychBadan )
            uaktualnijListePrzegladanychBadan();
        
        super.onResume();
    }
    
    
    /**
     * Obsługa zdarzenia onPause
     */
    @Override
    protected void onPause() {
        // Restores the volume saved in onResume before the reference is dropped.
        przywrocPoziomDzwieku();
        // Cleared so that background tasks stop reaching an activity that is no longer in front.
        badanieSluchu = null;
        super.onPause();
    }
    
    
    /**
     * Obsługa zdarzenia wybrania menu
     *
     * @param pozycjaMenu     Wybrana pozycja menu
     * @return  Konsumuje zdarzenie jeżeli true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem pozycjaMenu) {
        // Only the settings item is handled here; every other item goes to the superclass.
        switch( pozycjaMenu.getItemId() ) {
            case R.id.menuUstawienia:
                startActivity(new Intent(this, Ustawienia.class));
                return true;
        }
        
        return super.onOptionsItemSelected(pozycjaMenu);
    }
    
    
    /**
     * Obsługa zdarzenia naciśnięcia klawisza. Klawisz wstecz anuluje zadanie w tle,
     * pozostałe zdarzenia są przekazywane do widocznych fragmentów.
     *
     * @param kodKlawisza      Wartość kodu klawisza
     * @param zdarzenie        Obiekt KeyEvent opisujący zdarzenie
     * @return  Konsumuje zdarzenie jeżeli true
     */
    @Override
    public boolean onKeyDown(int kodKlawisza, KeyEvent zdarzenie) {
        // While a background task runs, back cancels it and is consumed, so it neither pops a
        // fragment nor closes the activity.
        if( kodKlawisza == KeyEvent.KEYCODE_BACK && BadanieSluchu.zadanieWTle != null ) {
            BadanieSluchu.zadanieWTle.anuluj();
            return true;
        }
        
        List<Fragment> fragmenty =
                getSupportFragmentManager().getFragments();
        
        // The key is offered to each visible BadanieFragment or PrzegladanieWynikowFragment in
        // list order; the first to return true consumes it, otherwise default handling applies.
        for(int indeks=0; indeks < fragmenty.size(); indeks++)
            if( fragmenty.get(indeks) != null && fragmenty.get(indeks).isVisible() ) {
                if( fragmenty.get(indeks) instanceof BadanieFragment
                        && ((BadanieFragment)fragmenty.get(indeks)).onKeyDown(kodKlawisza, zdarzenie) )
                    return true;
                if( fragmenty.get(indeks) instanceof PrzegladanieWynikowFragment
                        && ((PrzegladanieWynikowFragment)fragmenty.get(indeks)).onKeyDown(kodKlawisza, zdarzenie) )
                    return true;
            }
        
        return super.onKeyDown(kodKlawisza, zdarzenie);
    }
    
    
    /**
     * Wyświetla ikonę przetwarzania
     */
    public void pokazIkonePrzetwarzania() {
        // If the menu does not exist yet, only the flag is cleared; onCreateOptionsMenu later
        // shows the icon whenever zadanieWTle is set.
        if( przetwarzanie != null )
            przetwarzanie.setActionView(R.layout.przetwarzanie);
        
        pokazIkonePrzetwarzaniaNaStarcie = false;
    }
    
    
    /**
     * Ukrywa ikonę przetwarzania
     */
    public void ukryjIkonePrzetwarzania() {
        pokazIkonePrzetwarzaniaNaStarcie = false;
        
        if( przetwarzanie != null )
            przetwarzanie.setActionView(null);
    }
    
    /** Poziom dźwięku strumienia STREAM_MUSIC zapamiętany przy wznowieniu aktywności */
    public static int poczPoziomDzwieku;
    
    /** Informacja, czy należy wyświetlić ikonę przetwarzania przy tworzeniu menu aktywności */
    public boolean pokazIkonePrzetwarzaniaNaStarcie = false;
    
    /** Właściwość zawierająca identyfikator urządzenia */
    public static String idUrzadzenia;
    
    /** Adres w sklepie Google Play */
    public static String LINK_GOOGLE_PLAY = "market://details?id=mobile.prinovia";
    
    /** Właściwość wskazująca, że przy zdarzeniu onResume należy uaktualnić listę badań. */
    public static boolean uaktualnijListePrzegladanychBadan;
    
    /**
     * Shows the fragment in R.id.ramka, tagged with its class name, which
     * podajPrzegladanieWynikowFragment relies on. With powrot true, the whole back stack is popped
     * first, returning to the root. Every fragment except WyborGlownyFragment is pushed to the
     * back stack, so back returns to the screen before it.
     */
    public void zamienFragment(Fragment fragment, boolean powrot) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        if( powrot )
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // A fragment that is already visible is left in place rather than replaced.
        if( !fragment.isVisible() )
           fragmentTransaction.replace(R.id.ramka, fragment, fragment.getClass().getName());
        if( !(fragment instanceof WyborGlownyFragment) )
            fragmentTransaction.addToBackStack(null);
        
        fragmentTransaction.commit();
    }
    
    
    /**
     * Wyświetla okno regulaminu
     */
    public void wyswietlOknoRegulaminu() {
        Regulamin regulamin = new Regulamin();
        
        // Non-cancelable, so only the OK or Cancel button closes it.
        regulamin.setCancelable(false);
        regulamin.show(getSupportFragmentManager(), null);
    }
    
    
    /**
     * Podaje odwołanie do obiektu PrzegladanieWynikowFragment
     */
    public PrzegladanieWynikowFragment podajPrzegladanieWynikowFragment() {
        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag(PrzegladanieWynikowFragment.class.getName());
        
        // The fragment is found by the class-name tag set in zamienFragment; a hidden or
        // back-stacked instance counts as absent, so callers get null unless the results list is
        // on screen.
        if( fragment instanceof PrzegladanieWynikowFragment && fragment.isVisible() )
            return (PrzegladanieWynikowFragment)fragment;
        else
            return null;
    }
    
    
    /**
     * Uaktualnij widok PrzegladanieWynikowFragment
     */
    public void uaktualnijListePrzegladanychBadan() {
        PrzegladanieWynikowFragment przegladanieWynikowFragment = podajPrzegladanieWynikowFragment();
        
        if( przegladanieWynikowFragment != null ) {
            // Reloads studies from the local database into a new WynikiBadan and replaces the
            // fragment's results with it.
            BazaDanychLokalna bazaDanych = new BazaDanychLokalna(this);
            PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();
            
            bazaDanych.wczytajBadania(wynikiBadan, null);
            przegladanieWynikowFragment.ustalWynikiBadan(wynikiBadan);
        }
        
        // Cleared even when no results list is visible, so a pending reload is dropped rather than
        // deferred.
        uaktualnijListePrzegladanychBadan = false;
    }
    
    
    /**
     * Ustala widoczność ikony szukania i menu rodzaju wyświetlanych badań
     */
    public void uaktualnijKontrolkeSzukania() {
        PrzegladanieWynikowFragment przegladanieWynikowFragment = podajPrzegladanieWynikowFragment();
        
        // The search and view-type items are shown only while the results list is visible.
        if( szukanie != null )
            szukanie.setVisible(przegladanieWynikowFragment != null);
        if( rodzajWyswietlanychBadan != null )
            rodzajWyswietlanychBadan.setVisible(przegladanieWynikowFragment != null);
        
        if( przegladanieWynikowFragment != null ) {
            String wzorzecFiltracji = przegladanieWynikowFragment.podajWzorzecFiltracji();
            
            if( kontrolkaSzukania != null ) {
                // Restores the fragment's own filter without submitting; the resulting text change
                // writes the same filter back through onQueryTextChange.
                kontrolkaSzukania.setQuery(wzorzecFiltracji, false);
                
                // A non-empty filter keeps the field expanded so the active filter stays visible,
                // and clearFocus stops the field from taking input focus.
                if( wzorzecFiltracji != null && !"".equals(wzorzecFiltracji) ) {
                    kontrolkaSzukania.setIconified(false);
                    kontrolkaSzukania.clearFocus();
                }
            }
        }
    }
    
    
    /**
     * Przekazuje wynik zapytania o uprawnienia do widocznych fragmentów BadanieFragment
     */
    @Override
    public void onRequestPermissionsResult(int kodZapytania, String[] uprawnienia, int[] wyniki) {
        List<Fragment> fragmenty = getSupportFragmentManager().getFragments();
        
        // Results go only to visible BadanieFragment instances, before the superclass handling.
        for(Fragment fragment: fragmenty)
            if( fragment instanceof BadanieFragment && fragment.isVisible() )
                 fragment.onRequestPermissionsResult(kodZapytania, uprawnienia, wyniki);
        
        super.onRequestPermissionsResult(kodZapytania, uprawnienia, wyniki);
    }
    
    /**
     * Zapamiętuje bieżący poziom dźwięku strumienia muzyki.
     */
    public void zapamietajPoziomDzwieku() {
        AudioManager audioService = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        // Only STREAM_MUSIC is saved, and it goes into a static field shared by all instances.
        poczPoziomDzwieku = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    
    /**
     * Przywraca zapamiętany poziom dźwięku strumienia muzyki.
     */
    public void przywrocPoziomDzwieku() {
        AudioManager audioService = (AudioManager)getSystemService(AUDIO_SERVICE);
        
        // Flags 0 means the volume is restored without showing the system volume UI.
        audioService.setStreamVolume(AudioManager.STREAM_MUSIC, poczPoziomDzwieku, 0);
    }
}
