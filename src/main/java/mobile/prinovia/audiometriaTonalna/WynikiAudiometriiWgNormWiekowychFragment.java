package mobile.prinovia.audiometriaTonalna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import prinovia.NasluchAudiogramu;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.StatProguSlyszenia;

import java.io.IOException;
import java.lang.reflect.Field;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.ustawienia.CzestBadania;
import mobile.prinovia.ustawienia.Ustawienia;

/**
 * Fragment wyswietlajacy audiogram normy wiekowe i pozwalajacy na dopasowanie wieku pacjenta.
 */
public class WynikiAudiometriiWgNormWiekowychFragment extends Fragment implements NasluchAudiogramu, View.OnClickListener{
    /** Identyfikator parametru z wybranym badaniem */
    public static final String ID_BADANIA = "idBadania";
    /** Identyfikator parametru z danymi audiogramu */
    public static final String AUDIOGRAM_DANE = "audiogramDane";
    /** Minimalny wiek pacjenta */
    public static final int WIEK_MIN = 18;
    /** Wiek domyslny */
    public static final int WIEK_START = 50;
    /** Maksymalny wiek pacjenta */
    public static final int WIEK_MAX = 90;

    /** Badanie sluchu */
    protected Integer idBadania;
    /** Dane audiogramu tonalnego */
    protected AudiogramTonalny.Dane daneAudiogramu;
    /** Widok elementu interfesju uzytkownika */
    protected View widok;
    /** Panel audiogramu tonalnego z danymi z normami */
    protected PanelAudiogramuTonalnegoZNormami panelAudiogramuTonalnegoZNormami;
    /** Regulacja wieku pacjenta */
    protected NumberPicker wyborWieku;
    /** Przycisk do zatwierdzenia dopasowania do normy wiekowej  */
    protected Button przyciskZatwierdz;

    /**
     * Umieszcza identyfikator badania i dane audiogramu w obiekcie argumentow.
     * @param idBadania Identyfikator badania sluchu.
     * @param audiogramDane Dane audiogramu tonalnego.
     */
    public void ustalArgumenty(Integer idBadania, String audiogramDane){
        // Reuses any existing arguments bundle, so other keys already stored in it are kept.
        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        // putInt unboxes the Integer, so a null idBadania throws NullPointerException.
        args.putInt(ID_BADANIA, idBadania);
        args.putString(AUDIOGRAM_DANE, audiogramDane);

        setArguments(args);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a saved state exists, both values are read from it instead of from the arguments. A
        // key missing from the bundle yields null for the audiogram string and 0 for the id.
        if (savedInstanceState == null) savedInstanceState = getArguments();
        if (savedInstanceState != null){
            // Audiogram tonalny
            daneAudiogramu = AudiogramTonalny.Dane.Parsuj(savedInstanceState.getString(AUDIOGRAM_DANE));
            // Badanie sluchu
            idBadania = savedInstanceState.getInt(ID_BADANIA);
        }
    }
    
    /**
     * The confirm button starts disabled and is enabled by the first przyAktualizacji. The age
     * picker may be absent from the layout, and every use of it checks for null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inicjalizuj widok
        widok = inflater.inflate(R.layout.wyniki_audiometrii_wg_norm_wiekowych, container, false);
        // Blokuj obrot ekranu
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Ustal panel audiogramu z normami
        panelAudiogramuTonalnegoZNormami = widok.findViewById(R.id.panelAudiogramuTonalnegoZNormami);
        // Ustal wyglad audiogramu
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalTytul(getString(R.string.etykietaSiatkaCentylowa));
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalRysowanieSiatkiCentylowej(true);
        // Ustal dane audiogramu tonalnego
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalDane(daneAudiogramu, false);
        // Nastaw nasluch zmian audiogramu
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalNasluchAudiogramu(this);
        // Ustal kolory krzywych
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalKoloryKrzywych(0xffffcccc, 0xffccccff, 0xffbebebe);
        // Ustal kolor wykresu
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalKolorWykresu(0xffbebebe);
        // Ustal wiek domysny
        panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalWiekDlaSiatkiCentylowej(WIEK_START);
        // Ustal regulacje wieku pacjenta
        wyborWieku = widok.findViewById(R.id.wyborWieku);
        // Jesli istnieje ...
        if (wyborWieku != null){
            // Sformatuj wartosc
            wyborWieku.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    // The placeholder "%%wiek" in the label string is replaced with the picker
                    // value.
                    return getString(R.string.etykietaWiek).replace("%%wiek", Integer.valueOf(value).toString());
                }
            });
            // Ustal zakres wieku
            wyborWieku.setMinValue(WIEK_MIN);
            wyborWieku.setMaxValue(WIEK_MAX);
            // Domyslny wiek
            wyborWieku.setValue(WIEK_START);
            // Wylacz zawijanie wartosci na brzegach zakresu
            wyborWieku.setWrapSelectorWheel(false);
            // Nastaw sluchacza zmiany wieku
            wyborWieku.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Ustal wiek dla siatki centylowej
                    panelAudiogramuTonalnegoZNormami.audiogramTonalny.ustalWiekDlaSiatkiCentylowej(newVal);
                }
            });
            // Usun filtry wewnetrznego pola tekstowego (dostep przez refleksje)
            try {
                // Reads the picker's private "mInputText" field by reflection and clears its input
                // filters, so the formatted label text is not restricted by them. If the field is
                // absent or inaccessible, the exception is only printed and the picker keeps its
                // default filters.
                Field f = NumberPicker.class.getDeclaredField("mInputText");
                f.setAccessible(true);
                EditText inputText = (EditText)f.get(wyborWieku);
                if (inputText != null) inputText.setFilters(new InputFilter[0]);
            }
            catch(Exception e){ e.printStackTrace(); }
        }

        // Znajdz przycisk
        przyciskZatwierdz = widok.findViewById(R.id.przyciskZatwierdzWiek);
        // Nastaw sluchacz
        przyciskZatwierdz.setOnClickListener(this);
        // Domyslnie nieaktywny
        przyciskZatwierdz.setEnabled(false);

        return widok;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Audiogram tonalny
        if (panelAudiogramuTonalnegoZNormami.audiogramTonalny.podajDane() != null) outState.putString(AUDIOGRAM_DANE, panelAudiogramuTonalnegoZNormami.audiogramTonalny.podajDane().doLancuchaZnakow());
        // Badanie sluchu
        outState.putInt(ID_BADANIA, idBadania);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void przyAktualizacji(Object argument) {
        // Called when the audiogram changes. The audiogram's age is rounded and copied into the
        // picker, which clamps it to 18..90 because wrapping is off. NumberPicker.setValue does
        // not fire the change listener, so this does not loop back into
        // ustalWiekDlaSiatkiCentylowej.
        panelAudiogramuTonalnegoZNormami.invalidate(); // Odrysuj audiogram

        // Wiek dla siatki centylowej
        int wiek = Math.round(panelAudiogramuTonalnegoZNormami.audiogramTonalny.podajWiekDlaSiatkiCentylowej());
        // Ustal w picker'ze
        if (wyborWieku != null) wyborWieku.setValue(wiek);
        // Aktywuj przycisk
        if (przyciskZatwierdz != null) przyciskZatwierdz.setEnabled(true);
    }

    @Override
    public void przyZakonczeniuBadania(Object argument) {

    }

    /**
     * Funkcja normy wiekowej.
     * @param czestotliwosc Czestotliwosc, dla ktorej chcemy obliczyc wartosc centylowa
     * @param wiek Wiek, dla ktorego chcemy obliczyc wartosc centylowa
     * @param centyl Centyl normy
     * @return Wartosc szukanej normy
     */
    private double podajProg(double czestotliwosc, double wiek, double centyl) {
        // A frequency of exactly 8000 still uses the standard statistics. Only frequencies above
        // it use the high-frequency model.
        if (czestotliwosc <= 8000) {
            // Getting value
            return StatProguSlyszenia.statProguSlyszenia.estymujProg(czestotliwosc, wiek, centyl);
        } else {
            // Getting value
            return StatProguSlyszenia.wysokoczestStatProguSlyszenia.estymujProg(czestotliwosc, wiek, centyl);
        }
    }

    /**
     * Funkcja do najlepszego dopasowania wieku pacjenta do normy wiekowej
     * @return Wiek pacjenta
     */
    private double dopasujWiek(AudiogramTonalny.Dane badanie){
        // Najmniejszy błąd dopasowania wieku
        float minBlad = Float.MAX_VALUE;
        // Najlepszy wiek pacjenta
        int najlepszyWiek = WIEK_MIN;
        // Brute-force search over every whole age from 18 to 90 inclusive (73 ages), comparing
        // against the 50th centile. The score is the sum of squared differences across
        // frequencies. Only a strictly smaller sum replaces the best, so ties keep the youngest
        // age.
        for (int wiek = WIEK_MIN; wiek <= WIEK_MAX; wiek ++) {
            // Wyznacz sume bledow dopasowania dla tego wieku
            float sumaBledow = 0;
            for (int i = 0; i < badanie.czestotliwosci.length; i++) {
                // Dopasowanie dla danej czestotliwosci
                double progDopasowany = podajProg(badanie.czestotliwosci[i], wiek, 50);
                // Sredni prog dla wszystkich krzywych progowych
                double progSredni = 0;
                for (int iZnacznik = 0; iZnacznik < badanie.krzywaProgowa.length; iZnacznik++) {
                    // Each curve's threshold is divided before adding, which gives the mean across
                    // all curves at frequency i. For example, thresholds 20 and 30 give 25, and a
                    // norm of 15 then adds (25-15)^2 = 100 to the sum. Every row of krzywaProgowa
                    // must be at least as long as czestotliwosci.
                    progSredni += (double) badanie.krzywaProgowa[iZnacznik][i] / badanie.krzywaProgowa.length;
                }
                // Blad dla danej czestotliwosci
                sumaBledow += (progSredni - progDopasowany) * (progSredni - progDopasowany);
            }

            // Jesli blad dla danego wieku pacjenta mniejszy od minimalnego
            if (sumaBledow < minBlad) {
                // Zapisz wartości parametrów dla minimalnego błędu
                najlepszyWiek = wiek;
                minBlad = sumaBledow;
            }
        }
        // Always a whole number of years between 18 and 90, so the caller's rounding does not
        // change it.
        return  najlepszyWiek;
    }

    /**
     * Oblicza przyblizenie percentyla ktoremu odpowiada dany audiogram
     * @return Wartosc percentyla
     */
    private int obliczCentyl(double wiek, AudiogramTonalny.Dane badanie){
        // Najmniejszy błąd dopasowania centyla
        float minBlad = Float.MAX_VALUE;
        // Najlepszy centyl
        int najlepszyCentyl = WIEK_MIN;
        // Same squared-error search, but over centiles 1 to 99 at a fixed age. Ties keep the
        // lowest centile.
        for (int centyl = 1; centyl <= 99; centyl ++) {
            // Wyznacz sume bledow dopasowania dla tego centyla
            float sumaBledow = 0;
            for (int i = 0; i < badanie.czestotliwosci.length; i++) {
                // Dopasowanie dla danej czestotliwosci
                double progDopasowany = podajProg(badanie.czestotliwosci[i], wiek, centyl);
                // Sredni prog dla wszystkich krzywych progowych
                double progSredni = 0;
                for (int iZnacznik = 0; iZnacznik < badanie.krzywaProgowa.length; iZnacznik++) {
                    progSredni += (double) badanie.krzywaProgowa[iZnacznik][i] / badanie.krzywaProgowa.length;
                }
                // Blad dla danej czestotliwosci
                sumaBledow += (progSredni - progDopasowany) * (progSredni - progDopasowany);
            }

            // Jesli blad dla danego centyla mniejszy od minimalnego
            if (sumaBledow < minBlad) {
                // Zapisz wartości parametrów dla minimalnego błędu
                najlepszyCentyl = centyl;
                minBlad = sumaBledow;
            }
        }
        return  najlepszyCentyl;
    }

    @Override
    public void onClick(View source) {
        // Compared by identity, since this fragment listens only to the confirm button.
        if (przyciskZatwierdz == source){
            // Dane audiogramu
            AudiogramTonalny.Dane badanie = panelAudiogramuTonalnegoZNormami.audiogramTonalny.podajDane();
            // Wiek zadeklarowany przez uzytkownika
            int wiek = Math.round(panelAudiogramuTonalnegoZNormami.audiogramTonalny.podajWiekDlaSiatkiCentylowej());
            // Wyznacz wiek z najlepszego dopasowania
            int najlepszyWiek = (int)Math.round(dopasujWiek(badanie));
            // Wyznacz centyl dla zadeklarowanego wieku
            int percentyl = obliczCentyl(wiek, badanie);

            // Only the last frequency is checked, so this is true when that last frequency is at
            // most 8000. An empty frequency array throws ArrayIndexOutOfBoundsException here. The
            // flag controls whether the dialog shows the frequency-range hints.
            boolean dolnyZakresCzest = badanie.czestotliwosci[badanie.czestotliwosci.length - 1] <= 8000;
            // Zapisz wiek w bazie danych (jako wiek uzytkownika) oraz wyswietl okno
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs off the UI thread because it does storage I/O. The dialog is shown
                        // without waiting for it, and an IOException is only printed.
                        Repozytorium.zapiszWiek(requireActivity().getBaseContext(), idBadania, wiek);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Okno dialogowe
            new OknoWynikowAudiometriiWgNormWiekowych().ustalArgumenty(wiek, percentyl, najlepszyWiek, dolnyZakresCzest).show(requireFragmentManager(), null);
        }
    }

    // OKNO WYNIKÓW AUDIOMETRII WG NORM WIEKOWYCH
    /**
     * Okno dialogowe wyswietlajace informacje o wynikach badania.
     */
    public static class OknoWynikowAudiometriiWgNormWiekowych extends DialogFragment {
        /** Parametr podanego wieku */
        public static final String WIEK = "wiek";
        /** Parametr centyla */
        public static final String CENTYL = "centyl";
        /** Parametr estymowanego wieku */
        public static final String WIEK_ESTYMOWANY = "wiekEstymowany";
        /** Parametr informacji o zakresie czestotliwosci */
        public static final String POKAZ_WSKAZOWKE_ZAKRES_CZEST = "pokazWskazowkeZakresCzest";

        /**
         * Zadaj wartosci w obiekcie argumentow.
         * @param wiek Wiek pacjenta.
         */
        public OknoWynikowAudiometriiWgNormWiekowych ustalArgumenty(int wiek, int centyl, int wiekEstymowany, boolean dolnyZakresCzest){
            // Ustal obiekt argumentow
            Bundle args = getArguments();
            if (args == null) args = new Bundle();
            // Umiesc argumeny
            args.putInt(WIEK, wiek);
            args.putInt(CENTYL, centyl);
            args.putInt(WIEK_ESTYMOWANY, wiekEstymowany);
            args.putBoolean(POKAZ_WSKAZOWKE_ZAKRES_CZEST, dolnyZakresCzest);
            // Zadaj argumenty
            setArguments(args);

            // Returns this so the call can be chained directly into show().
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // With neither saved state nor arguments, the ages and centile default to 0 and the
            // hints stay hidden.
            if (savedInstanceState == null) savedInstanceState = getArguments();

            // Wiek
            int wiek = savedInstanceState != null ? savedInstanceState.getInt(WIEK) : 0;
            // Centyl
            int centyl = savedInstanceState != null ? savedInstanceState.getInt(CENTYL) : 0;
            // Wiek estymowany
            int wiekEstymowany = savedInstanceState != null ? savedInstanceState.getInt(WIEK_ESTYMOWANY) : 0;
            // Pokaz wskazowke o zakresie czestotliwosci
            boolean pokazWskazowkeZakresCzest = savedInstanceState != null && savedInstanceState.getBoolean(POKAZ_WSKAZOWKE_ZAKRES_CZEST, false);

            // Inicjalizuj widok elementu interfejsu uzytkownika
            final View widok = requireActivity().getLayoutInflater().inflate(R.layout.porownanie_do_norm_wiekowych, null);

            TextView labelPorownanieDoNormWiekowych = widok.findViewById(R.id.etykietaPorownanieDoNormWiekowych);
            TextView labelWskazowkaZakresCzest = widok.findViewById(R.id.etykietaWskazowkaZakresCzest);
            // The statistic text below replaces "%%wiekEstym" before "%%wiek". Because "%%wiek" is
            // a prefix of "%%wiekEstym", swapping the order would leave "Estym" glued to the
            // substituted age.
            TextView labelWskazowkaUstawienia = widok.findViewById(R.id.etykietaWskazowkaUstawienia);

            /*
             * |Wynik                                          | Informacja                                        | Wniosek
             * |-----------------------------------------------|---------------------------------------------------|---------
             * |Wiek między wiekEstymowany-5 i wiekEstymowany+5| Przyjęto parametry słuchu adekwatne wiekUżytkownika| Normalny słuch
             * |Wiek poniżej wiekEstymowany-5                  | Oznacza to dla Ciebie starsze parametry słuchu    | Pogorszenie słuchu
             * |Wiek powyżej wiekEstymowany+5                  | Oznacza to dla Ciebie młodsze parametry słuchu    | Korzystny słuch
            */

            // Statystyka norm wiekowych
            String porownanieDoNormWiekowych = getString(R.string.informacjaNormyWiekoweStatystyka).replace("%%wiekEstym", Integer.valueOf(wiekEstymowany).toString()).replace("%%centyl", Integer.valueOf(centyl).toString()).replace("%%wiek", Integer.valueOf(wiek).toString());
            // Co to znaczy dla wieku słuchu uzytkownika
            String informacjaWiekSluchu = getString(R.string.informacjaWiekSluchu).replace("%%wiekEstym", Integer.valueOf(wiekEstymowany).toString());
            // Jesli wiek estymowany wyzszy o ponad 5 lat od podanego
            if (wiek < wiekEstymowany-5) {
                // Declared age more than 5 years below the estimate. For example, age 40 with
                // estimate 50 gives 40 < 45.
                porownanieDoNormWiekowych += "\n" + getString(R.string.informacjaPorownanieDoNormWiekowychGorzej) + " " + informacjaWiekSluchu + "\n";
            }
            // Jesli wiek estymowany nizszy o ponad 5 lat od podanego
            else if (wiekEstymowany+5 < wiek) {
                // Declared age more than 5 years above the estimate. For example, age 60 with
                // estimate 50 gives 55 < 60. Ages from estimate-5 to estimate+5 inclusive fall
                // into the "similar" branch.
                porownanieDoNormWiekowych += "\n" + getString(R.string.informacjaPorownanieDoNormWiekowychLepiej) + " " + informacjaWiekSluchu + "\n";
            }
            else
                porownanieDoNormWiekowych += "\n" + getString(R.string.informacjaPorownanieDoNormWiekowychPodobnie) + "\n";
            labelPorownanieDoNormWiekowych.setText(porownanieDoNormWiekowych);
            // Skonstruuj informacje
            String informacjaWskazowkaUstawienia = getString(R.string.informacjaWskazowkaUstawienia).replace("%%menuUstawienia", getString(R.string.menuUstawienia)).replace("%%tytulWlasciwosciCzestBadania", getString(R.string.tytulWlasciwosciCzestBadania));
            labelWskazowkaUstawienia.setText(informacjaWskazowkaUstawienia);
            // Ustaw widocznosc na podstawie parametru
            labelWskazowkaZakresCzest.setVisibility(pokazWskazowkeZakresCzest ? View.VISIBLE : View.GONE);
            // Both hints share one flag: they are visible only for audiograms whose last frequency
            // is at most 8000.
            labelWskazowkaUstawienia.setVisibility(pokazWskazowkeZakresCzest ? View.VISIBLE : View.GONE);
            // Nastaw sluchacza
            labelWskazowkaUstawienia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Aktywnosc ustawien
                    Intent ustawienia = new Intent(getContext(), Ustawienia.class);
                    // Zacznij nowa aktywnosc
                    startActivity(ustawienia);
                    // Even with a delay of 0, the post runs after the current click handling
                    // returns. CzestBadania is therefore started after Ustawienia and sits above
                    // it in the activity stack.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getContext(), CzestBadania.class);
                            startActivity(intent);
                        }
                    }, 0);
                }
            });

            // Zbuduj okno dialogowe
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(widok);
            builder.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Jesli istnieje obiekt badania
                    if (BadanieSluchu.badanieSluchu != null && BadanieSluchu.badanieSluchu.get() != null){
                        // Pobierz kontroler okien
                        FragmentManager fragmentManager = BadanieSluchu.badanieSluchu.get().getSupportFragmentManager();
                        // Cofnij ostatni wpis stosu fragmentow
                        fragmentManager.popBackStack();
                    }
                }
            });
            // Okno
            AlertDialog result = builder.create();
            // Okno inwersyjne
            result.setInverseBackgroundForced(true);
            // Wymagaj klikniecia przycisku
            result.setCanceledOnTouchOutside(false);
            // Zwroc wynik
            return result;
        }
    }
}
