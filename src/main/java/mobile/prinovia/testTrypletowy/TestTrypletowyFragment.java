/*
 * Runs a listening test in which the user types back three answers per round, each a digit or '?',
 * and then saves the result. onCreate restores or creates the norm coefficients and test data. It
 * builds a BazaCyfr for the chosen speech language and wraps the shared sound generator in a
 * TestTrypletowy. rozpocznijBadanie loads norms and sounds through BazaCyfr, whose handler
 * callbacks start the test only after loading finishes. Keypad buttons inject key events into
 * okienkoCyfr; every text change re-runs the button-enable rules. When the test reports
 * completion, ZapisDanychTestuTrypletowego stores the data and opens the results browser, or
 * clears the back stack if reading the results fails.
 */
package mobile.prinovia.testTrypletowy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import prinovia.Adres;
import prinovia.Narzedzia;
import prinovia.NasluchAudiogramu;
import prinovia.testTrypletowy.TestTrypletowy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import mobile.prinovia.BadanieFragment;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorDzwieku;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.BazaDzwiekow;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;

public class TestTrypletowyFragment extends BadanieFragment implements View.OnClickListener, NasluchAudiogramu, RejestratorDzwieku.NasluchRejestratoraDzwieku {

    /**
     * Number of samples dropped at each end of the speech-noise signal in
     * ustalSzumMowyNaGeneratorze. The signal must therefore be longer than twice this value, or
     * the array size there becomes negative and allocation throws NegativeArraySizeException.
     */
    private static final int POMIN_POCZ_SZUMU = 4410;

    /**
     * Bundle keys written by onSaveInstanceState and read by onCreate; both sides must use the
     * same strings or the restored state is silently ignored.
     */
    public static final String WSP_NORM             = "wspNorm";
    public static final String AUDIOMETRIA_DANE     = "audiometriaDane";
    public static final String AKT_KRZYWA           = "aktKrzywa";
    public static final String AKT_IND              = "aktInd";
    public static final String WYSWIETLONO_INTRUKCJE= "wyswietlonoIntrukcje";

    protected MenuItem menuPunktacjaWgCyfry;
    protected MenuItem menuPunktacjaWgTrypletu;
    protected TestTrypletowy testTrypletowy;
    protected BazaCyfr bazaCyfr;
    /**
     * Set once the hint toast has been shown after a tap on the disabled confirm button, and saved
     * across recreation so that tap does not show it again.
     */
    protected boolean wyswietlonoInstrukcje;
    /**
     * Created with the fragment, so posted Runnables run on the thread that constructed it rather
     * than on the thread that reported an update.
     */
    protected final Handler uchwyt = new Handler();
    protected View widok;

    protected PanelAudiometriiMowy panelAudiometriiMowy;
    protected Button przyciskNieWiem;
    protected Przycisk przyciskZatwierdzTryplet;
    protected Button przyciskCofnij;

    protected TextView etykietaStrona;
    protected TableLayout ukladPrzyciskow;
    protected EditText okienkoCyfr;

    /**
     * A button's index in this list equals its digit; onClick relies on this to turn a button into
     * KEYCODE_0 plus the index.
     */
    protected ArrayList<Button> przyciskiCyfr;


    /**
     * Tries three sources in order and falls back to "en". First the stored preference, matched by
     * substring, so "pt" yields "pt-PT", the first entry containing it. Next, from Lollipop on, an
     * exact match of the full locale tag such as "pt-BR". Last, a substring match of the bare
     * language. The preference default "Default" matches no code, so it falls through to the
     * locale.
     */
    private String podajKodJezyka()
    {
        String[] kodyJezykow = {"en", "de", "el", "es", "fr", "in", "it", "ja", "ko", "nl", "pl", "pt-PT", "pt-BR", "ro", "ru", "tr", "zh"};
        String wybrany = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.wlasciwosciJezykWypowiedzi), "Default");
        int i = 0;

        if (wybrany != null)
        {
            for (i = 0; i < kodyJezykow.length; i++)
            {
                if (kodyJezykow[i].contains(wybrany))
                    return kodyJezykow[i];
            }
        }

        // toLanguageTag exists only from API 21; it lets regional entries like "pt-BR" match
        // exactly, which the bare language code cannot tell apart.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT)
        {
            String biezacy = Locale.getDefault().toLanguageTag();

            for (i = 0; i < kodyJezykow.length; i++)
            {
                if (kodyJezykow[i].equals(biezacy))
                    return kodyJezykow[i];
            }
        }


        String biezacy = Locale.getDefault().getLanguage();

        for (i = 0; i < kodyJezykow.length; i++)
        {
            if (kodyJezykow[i].contains(biezacy))
                return kodyJezykow[i];
        }

        return kodyJezykow[0];
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        double[]                    komfortNat;
        String kodJezyka = podajKodJezyka();
        WspNormMobile            wspNorm             = null;
        TestTrypletowy.Dane      dane                = null;
        int                         aktKrzywa           = -1;
        int                         aktInd              = -1;
        Bundle stanPoprzedni;


        komfortNat = new double[] {Double.NaN, Double.NaN};

        // Rotation state takes precedence over fragment arguments; both are read with the same
        // keys.
        stanPoprzedni = (savedInstanceState != null) ? savedInstanceState : getArguments();

        if (stanPoprzedni != null)
        {
            wspNorm = WspNormMobile.Parsuj(stanPoprzedni.getString(WSP_NORM));
            dane    = TestTrypletowy.Dane.Parsuj(stanPoprzedni.getString(AUDIOMETRIA_DANE));
            aktKrzywa = stanPoprzedni.getInt(AKT_KRZYWA, -1);
            aktInd  = stanPoprzedni.getInt(AKT_IND, -1);

            // komfortNat keeps its two NaNs unless parsed data supplied values, and survives even
            // when the rest of the state is discarded below.
            if (dane != null)
                komfortNat = dane.komfortNat;

            wyswietlonoInstrukcje = stanPoprzedni.getBoolean(WYSWIETLONO_INTRUKCJE);
        }


        // Saved state is discarded when either part is missing or the speech language has changed.
        // komfortNat from restored data is kept even then; the test starts at its beginning.
        if ((wspNorm == null) || (dane == null) || !kodJezyka.equals(wspNorm.jezyk))
        {
            aktKrzywa = -1;
            aktInd  = -1;
            wspNorm = new WspNormMobile(kodJezyka);
            // With aktKrzywa and aktInd at -1, the test receives its starting page and index.
            dane    = new TestTrypletowy.Dane(-20.0, 4.0, 2.0);
            dane.komfortNat = komfortNat;
        }


        // Digit recordings for the language are cached under the app's files directory in a
        // per-language folder, e.g. files/pl/.
        String[][] adresyCyfr = Adres.podajAdresyCyfr(BazaDanychSerwer.podajSerwer("www.serwer.example"),
                BazaDanychSerwer.podajPort(443), "", kodJezyka);
        bazaCyfr = new BazaCyfr(adresyCyfr, requireContext().getFilesDir().toString() + "/" + kodJezyka + "/");

        // The generator needs the digit base before TestTrypletowy is built around it.
        generatorDzwieku.ustalBazeDzwiekow(bazaCyfr);

        testTrypletowy = new TestTrypletowy(generatorDzwieku);
        testTrypletowy.ustalTytul(getString(R.string.etykietaTestTrypletowy));
        testTrypletowy.ustalOpisOY(getString(R.string.etykietaZrozumialosc));
        testTrypletowy.ustalSzablonOpisu(getString(R.string.etykietaOpisJezykaIIDNorm), getString(R.string.etykietaOpisJezykaIIDNormSkrot));
        testTrypletowy.ustalNasluchAudiogramu(this);
        testTrypletowy.ustalDane(dane);
        testTrypletowy.ustalWspNorm(wspNorm);
        testTrypletowy.ustalAktStrone(aktKrzywa);
        testTrypletowy.ustalAktInd(aktInd);
        testTrypletowy.ustalRysowanieLiczbyTrypletow(true);

        // 22 sp converted to pixels via scaledDensity, so the cap follows the user's font scale.
        testTrypletowy.ustalMaxRozmiarCzcionki(22.0f * getResources().getDisplayMetrics().scaledDensity);

        SharedPreferences przechowalniaWlasciwosci = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // false means per-digit scoring, the same preference that checks menuPunktacjaWgCyfr; the
        // second argument is false here and true when the method is changed from the menu.
        testTrypletowy.ustalPunktacjeWgTrypletow(przechowalniaWlasciwosci.getBoolean(getString(R.string.wlasciwosciMetodaPunktowania), false), false);

        // Integer.parseInt throws NumberFormatException if the stored count is not numeric; the
        // default is 24 triplets.
        testTrypletowy.ustalLiczbeTrypletow(Integer.parseInt(przechowalniaWlasciwosci.getString(getString(R.string.wlasciwosciLiczbaTrypletow), "24")));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        boolean metoda;
        inflater.inflate(R.menu.menu_akcji_test_trypletowy, menu);

        menuPunktacjaWgCyfry = menu.findItem(R.id.menuPunktacjaWgCyfr);
        menuPunktacjaWgTrypletu   = menu.findItem(R.id.menuPunktacjaWgTrypletow);

        metoda = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean(getString(R.string.wlasciwosciMetodaPunktowania), false);

        // Only the item matching the stored method is set checked; the other keeps its state from
        // the menu resource.
        if (metoda)
            menuPunktacjaWgTrypletu.setChecked(metoda);
        else
            menuPunktacjaWgCyfry.setChecked(!metoda);

        super.onCreateOptionsMenu(menu, inflater);

        // No noise meter is offered here, consistent with czyRejestracjaSzumuTla returning false.
        menu.findItem(R.id.menuMiernikSzumu).setVisible(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both scoring items share this branch: the choice is persisted, then applied to the
        // running test with the flag true, and the item is still passed on to super.
        if ((item.getItemId() == R.id.menuPunktacjaWgCyfr) || (item.getItemId() == R.id.menuPunktacjaWgTrypletow))
        {
            boolean metoda = item.getItemId() == R.id.menuPunktacjaWgTrypletow;

            if (metoda)
                menuPunktacjaWgTrypletu.setChecked(metoda);
            else
                menuPunktacjaWgCyfry.setChecked(!metoda);

            PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit().putBoolean(getString(R.string.wlasciwosciMetodaPunktowania), metoda).apply();

            testTrypletowy.ustalPunktacjeWgTrypletow(metoda, true);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup pojemnik, Bundle stanPoprzedni)
    {
        widok = inflater.inflate(R.layout.test_trypletowy, pojemnik, false);

        // Landscape is requested each time the view is created.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        panelAudiometriiMowy = widok.findViewById(R.id.panelAudiometriiMowy);

        etykietaStrona  = widok.findViewById(R.id.etykietaStrona);

        okienkoCyfr = widok.findViewById(R.id.okienkoCyfr);
        // The filter keeps only digits and '?' and at most three characters, so a length of 3 lets
        // onClick read charAt(0) to charAt(2).
        okienkoCyfr.setFilters(new InputFilter[]{new FiltrTrypletu()});
        okienkoCyfr.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Edits injected by keypad buttons also pass through here, so every button change
                // re-evaluates the enable state.
                uaktualnijPrzyciski();
            }
        });

        przyciskZatwierdzTryplet = widok.findViewById(R.id.przyciskZatwierdzTryplet);
        przyciskZatwierdzTryplet.setOnClickListener(this);
        // Also invoked on touches while the button is disabled, which lets onClick show the
        // one-time hint.
        przyciskZatwierdzTryplet.ustalPrzyNieaktywnymKliknieciu(this);


        przyciskiCyfr = new ArrayList<Button>();
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk0));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk1));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk2));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk3));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk4));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk5));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk6));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk7));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk8));
        przyciskiCyfr.add(widok.findViewById(R.id.przycisk9));
        for (int i = 0; i < przyciskiCyfr.size(); i++)
            przyciskiCyfr.get(i).setOnClickListener(this);

        przyciskNieWiem = widok.findViewById(R.id.przyciskNieWiem);
        przyciskNieWiem.setOnClickListener(this);

        przyciskCofnij = widok.findViewById(R.id.przyciskCofnij);
        przyciskCofnij.setOnClickListener(this);

        ukladPrzyciskow = widok.findViewById(R.id.ukladPrzyciskow);

        panelAudiometriiMowy.ustalAudiometrie(testTrypletowy);

        return widok;
    }


    @Override
    public void rozpocznijBadanie()
    {
        pokazIkonePrzetwarzania();

        // Clears previously loaded signal arrays before loading starts again.
        Arrays.fill(bazaCyfr.sygDzwiekowe, null);
        // Callbacks arrive on BazaCyfr's handler; the test starts only after every sound has
        // loaded and the speech noise is set. The error callback is empty because BazaCyfr shows
        // the error dialog itself.
        bazaCyfr.rozpocznij(new NasluchBazyCyfr()
        {
            @Override
            public void przyZakonczeniuLadowania()
            {
                ukryjIkonePrzetwarzania();
                testTrypletowy.rozpocznij();
            }

            @Override
            public void przyBledzie()
            {
            }
        });

        // Loading is asynchronous, so the test usually starts after this method has returned.
        super.rozpocznijBadanie();
        uaktualnijPrzyciski();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        uaktualnijPrzyciski();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Loading stops whenever the fragment stops; rozpocznijBadanie restarts it from the
        // beginning.
        bazaCyfr.zakoncz();
    }


    @Override
    protected void wstrzymajBadanie(final boolean automatycznie, final boolean pokazKomunikat)
    {
        // The test is ended before the base class runs its pause handling.
        testTrypletowy.zakoncz(pokazKomunikat);
        super.wstrzymajBadanie(automatycznie, pokazKomunikat);
    }


    @Override
    public boolean onKeyDown(int klawisz, KeyEvent zdarzenie)
    {
        // Volume keys are reported as handled; every other key returns false.
        if (klawisz == KeyEvent.KEYCODE_VOLUME_DOWN || klawisz == KeyEvent.KEYCODE_VOLUME_UP)
            return true;

        return false;
    }


    @Override
    public void onSaveInstanceState(Bundle stanBiezacy)
    {
        if (testTrypletowy.podajDane() != null)
            stanBiezacy.putString(AUDIOMETRIA_DANE, testTrypletowy.podajDane().doLancuchaZnakow());

        if (testTrypletowy.podajWspNorm() != null)
            stanBiezacy.putString(WSP_NORM, testTrypletowy.podajWspNorm().doLancuchaZnakow());

        // Saved so onCreate can resume the same ear and position, provided the language has not
        // changed.
        stanBiezacy.putInt(AKT_KRZYWA, testTrypletowy.podajAktKrzywa());
        stanBiezacy.putInt(AKT_IND, testTrypletowy.podajAktInd());

        stanBiezacy.putBoolean(WYSWIETLONO_INTRUKCJE, wyswietlonoInstrukcje);

        super.onSaveInstanceState(stanBiezacy);
    }


    @Override
    public void onClick(View widok)
    {
        // Disabled taps reach this method too, through Przycisk. isEnabled separates a real submit
        // from a hint request. The hint is shown only when exactly three digits have been played
        // but the field holds fewer than three characters.
        if (widok == przyciskZatwierdzTryplet)
        {
            if (widok.isEnabled())
            {
                // A '?' becomes '?' - '0', i.e. 15, in the array. The field is cleared before
                // checking, so the next triplet starts empty.
                int[] ktore = new int[3];
                for (int i = 0; i < 3; i++)
                    ktore[i] = okienkoCyfr.getText().charAt(i) - '0';
                okienkoCyfr.setText("");

                testTrypletowy.sprawdzTryplet(ktore);
            }
            else if ((testTrypletowy.podajLiczbeOdtworzonychCyfr() == 3) && !wyswietlonoInstrukcje)
            {
                Toast.makeText(getContext(), getString(R.string.informacjaInstrucjaNiezrozumialaCyfra), Toast.LENGTH_LONG).show();
                // Setting the flag stops later disabled taps from repeating the toast.
                wyswietlonoInstrukcje = true;
            }
        }
        else if (widok == przyciskNieWiem)
            // Shift + '/' wpisuje znak '?'
            okienkoCyfr.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLASH, 0, KeyEvent.META_SHIFT_ON));
        else if (widok == przyciskCofnij)
            okienkoCyfr.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
        else
        {
            // indexOf returns -1 for views not in the list, which are ignored. KEYCODE_0 plus the
            // index works because KEYCODE_0 to KEYCODE_9 are consecutive.
            int ktore = przyciskiCyfr.indexOf(widok);

            if (ktore >= 0)
                okienkoCyfr.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, ktore + KeyEvent.KEYCODE_0, 0));
        }
    }


    public void uaktualnijPrzyciski()
    {
        // Runs only while the view exists and the fragment is attached, since it is called from
        // the text watcher, lifecycle methods and posted Runnables.
        if ((widok != null) && (getContext() != null))
        {
            int liczbaOdtworzonychCyfr = testTrypletowy.podajLiczbeOdtworzonychCyfr();
            int obecnyTryplet = ((okienkoCyfr.getText() != null) ? okienkoCyfr.getText().length() : 0);

            // Requires three characters and at least three played digits, unless the answer is
            // "???", which may be submitted earlier. Example: with two digits played, "4?1" stays
            // disabled but "???" is enabled.
            przyciskZatwierdzTryplet.setEnabled((3 == obecnyTryplet) && ((3 <= liczbaOdtworzonychCyfr) || (okienkoCyfr.getText().toString().equals("???"))));
            przyciskCofnij.setEnabled(0 < obecnyTryplet);

            if (badajPrzyWznowieniu)
            {
                int suma;
                String napis;

                int aktualnieBadaneUcho = testTrypletowy.podajAktKrzywa();

                // Sums the current ear's lSlow row over paramMowy.length entries, so that row must
                // be at least that long. Dividing by 3 gives triplets, e.g. a sum of 18 shows
                // "6/24" with 24 triplets.
                suma = 0;
                for (int i = 0; i < testTrypletowy.podajDane().paramMowy.length; i++)
                {
                    suma += testTrypletowy.podajDane().lSlow[aktualnieBadaneUcho][i];
                }

                // Curve 0 is shown as the right ear in red; any other value as the left ear in
                // blue.
                napis = getString((0 == aktualnieBadaneUcho) ? R.string.etykietaBadanieUchoPrawe : R.string.etykietaBadanieUchoLewe);
                etykietaStrona.setText(napis.replace("%%postep", (Integer.valueOf(suma / 3)).toString() + "/" + testTrypletowy.podajLiczbeTrypletow()));
                etykietaStrona.setTextColor((0 == aktualnieBadaneUcho) ? Color.RED : Color.BLUE);
            }
            else
                etykietaStrona.setText("");
        }
    }


    @Override
    public void przyAktualizacji(Object obiekt)
    {
        // Posting through uchwyt moves the view updates off whatever thread the test reports from.
        uchwyt.post(new Runnable()
        {
            @Override
            public void run()
            {
                uaktualnijPrzyciski();

                if (panelAudiometriiMowy != null)
                    panelAudiometriiMowy.invalidate();
            }
        });
    }


    @Override
    public void przyZakonczeniuBadania(Object obiekt)
    {
        Toast.makeText(getActivity(), getString(R.string.etykietaBadanieZakonczone), Toast.LENGTH_SHORT).show();
        // Saving runs as a background task that cannot be cancelled.
        new ZapisDanychTestuTrypletowego(wspKalib, (WspNormMobile)testTrypletowy.podajWspNorm(), testTrypletowy.podajDane()).ustalMoznaAnulowac(false).uruchom();
    }


    @Override
    public boolean czyRejestracjaSzumuTla()
    {
        // This test records no background noise.
        return false;
    }


    public interface NasluchBazyCyfr
    {
        void przyZakonczeniuLadowania();
        void przyBledzie();
    }


    /**
     * Inner, non-static class, so it can reach the fragment's testTrypletowy, generatorDzwieku and
     * context.
     */
    public class BazaCyfr extends BazaDzwiekow
    {
        protected NasluchBazyCyfr nasluchBazyCyfr;
        protected long czas;
        protected boolean pokazInfo;
        protected final Handler uchwyt = new Handler();


        public BazaCyfr(String[][] adresySerwerow, String dokZapisu)
        {
            super(adresySerwerow, true, dokZapisu);
        }


        /**
         * The start time and listener are stored before base loading begins, because the progress
         * and completion callbacks read both.
         */
        public void rozpocznij(NasluchBazyCyfr nasluchBazyCyfr)
        {
            czas    = System.currentTimeMillis();
            pokazInfo = true;
            this.nasluchBazyCyfr = nasluchBazyCyfr;
            super.rozpocznij();
        }


        @Override
        public void wykonuj()
        {
            // Norms must be available before the test is updated and the base loading runs; if
            // they are not, nothing else is loaded.
            if (wczytajWspNorm())
            {
                testTrypletowy.uaktualnij();
                super.wykonuj();
            }
        }


        /**
         * Checks three sources in order: a server refresh when one is due, then disk, then the
         * server. If disk and server both fail, it reports error 1 and stops. The result says
         * whether norm data is now present.
         */
        private boolean wczytajWspNorm()
        {
            WspNormMobile wspNorm = (WspNormMobile)testTrypletowy.podajWspNorm();

            // Jeżeli należy sprawdzić aktualizację, to sprawdzamy ją teraz
            if (WspNormMobile.czySprawdzicAktualizacje(getContext()))
                wspNorm.wczytajZSerwera(getContext());


            // W razie potrzeby wczytaj z dysku lub serwera
            if (!wspNorm.saDane())
            {
                if (!wspNorm.wczytaj(getContext()))
                    if (!wspNorm.wczytajZSerwera(getContext()))
                    {
                        przyBledzie(1);
                        zakoncz();
                    }
            }

            return wspNorm.saDane();
        }


        @Override
        public void przyZmianieLiczbyZaladowanychDzwiekow(int liczbaZaladowanychDzwiekow)
        {
            // Shows the loading toast once, and only if loading has taken over 2000 ms since
            // rozpocznij; an error also clears pokazInfo.
            if (pokazInfo && ((System.currentTimeMillis() - czas) > 2000))
            {
                pokazInfo = false;

                uchwyt.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getContext() != null)
                            Toast.makeText(getContext(), R.string.informacjaOLadowaniuDzwiekow, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }


        @Override
        protected void przyZaladowaniuWszystkichDzwiekow()
        {
            super.przyZaladowaniuWszystkichDzwiekow();

            uchwyt.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Signal (0, 10) becomes the speech noise before the listener is told, so the
                    // noise is set before the test starts.
                    ustalSzumMowyNaGeneratorze(podajSygDzwiekowy(0, 10));
                    nasluchBazyCyfr.przyZakonczeniuLadowania();
                }
            });
        }


        @Override
        protected void przyBledzie(int kodBledu)
        {
            super.przyBledzie(kodBledu);

            int kod;

            pokazInfo = false;
            // A code-1 failure becomes 2 when the internet is reachable, so the user sees "server
            // unavailable" instead of "turn on internet"; other codes pass through. The
            // connectivity check runs on the calling thread, before posting.
            kod = ((1 == kodBledu) && BazaDanychSerwer.czyJestPolaczenieZInternetem()) ? 2 : kodBledu;

            uchwyt.post(new Runnable()
            {
                @Override
                public void run()
                {
                    nasluchBazyCyfr.przyBledzie();
                    wyswietlInformacjeOBledzie(kod);
                }
            });
        }


        /**
         * Builds an interleaved two-channel buffer from the same samples, reading forward in one
         * channel and backward in the other, so both channels share one RMS. Example: with 10000
         * samples, 1180 remain per channel and wynik holds 2360. Channel 0 reads samples 4410 to
         * 5589; channel 1 reads 5589 down to 4410.
         */
        private void ustalSzumMowyNaGeneratorze(short[] szumMowy)
        {
            short[] wynik;
            float rmsWynik;

            wynik = new short[2 * (szumMowy.length - 2 * POMIN_POCZ_SZUMU)];

            for (int i = 0, j = 0; i < szumMowy.length - 2 * POMIN_POCZ_SZUMU; i++, j += 2)
            {
                wynik[j + 0] = szumMowy[i + POMIN_POCZ_SZUMU];
                wynik[j + 1] = szumMowy[szumMowy.length - i - 1 - POMIN_POCZ_SZUMU];
            }

            rmsWynik = Narzedzia.obliczRMS(0, wynik);
            generatorDzwieku.ustalSzumMowy(wynik, new float[] {rmsWynik, rmsWynik});
        }


        /**
         * Codes 1 to 4 map to messages; any other code, or a detached fragment, shows nothing.
         */
        public void wyswietlInformacjeOBledzie(int kodBledu)
        {
            OknoKomunikatuBleduFragment okno = new OknoKomunikatuBleduFragment();
            int komunikatZas;
            switch (kodBledu)
            {
                case 1 :
                    komunikatZas = R.string.etykietaWlaczInternet;
                    break;
                case 2 :
                    komunikatZas = R.string.etykietaSerwerNiedostepny;
                    break;
                case 3 :
                    komunikatZas = R.string.etykietaBladDekodowania;
                    break;
                case 4 :
                    komunikatZas = R.string.etykietaBladSystemuPlikow;
                    break;
                default :
                    komunikatZas = 0;
                    break;
            }
            if (komunikatZas != 0)
            {
                if (getActivity() != null)
                {
                    okno.ustalArgumenty(getActivity().getString(komunikatZas));
                    okno.show(getActivity().getSupportFragmentManager(), null);
                }
            }
        }
    }


    /**
     * Button that also reports touches while disabled, when its normal click listener is not
     * called.
     */
    public static class Przycisk extends AppCompatButton
    {
        private View.OnClickListener przyNieaktywnymKliknieciu = null;

        public Przycisk(Context kontekst)
        {
            super(kontekst);
        }

        public Przycisk(Context kontekst, AttributeSet atrybuty)
        {
            super(kontekst, atrybuty);
        }

        public Przycisk(Context context, AttributeSet atrybuty, int styl)
        {
            super(context, atrybuty, styl);
        }

        void ustalPrzyNieaktywnymKliknieciu(View.OnClickListener przyNieaktywnymKliknieciu)
        {
            this.przyNieaktywnymKliknieciu = przyNieaktywnymKliknieciu;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Fires on ACTION_DOWN only, once per touch, and super still receives the event.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (!isEnabled() && (przyNieaktywnymKliknieciu != null))
                    przyNieaktywnymKliknieciu.onClick(this);
            }

            return super.onTouchEvent(event);
        }
    }


    public static class OknoKomunikatuBleduFragment extends DialogFragment
    {
        public static final String KOMUNIKAT = "komunikat";
        /**
         * Static, so every instance shares it: the value last read by any onCreateDialog is what
         * each instance shows and saves.
         */
        public static String komunikat;

        public OknoKomunikatuBleduFragment()
        {
        }

        /**
         * Merges into existing arguments and must be called before show for the message to appear.
         */
        public void ustalArgumenty(String komunikat)
        {
            Bundle argumenty = this.getArguments();

            if (argumenty == null)
                argumenty = new Bundle();

            argumenty.putString(KOMUNIKAT, komunikat);
            setArguments(argumenty);
        }

        @Override
        public Dialog onCreateDialog(Bundle stanZapisany)
        {
            Bundle stanPoprzedni = (stanZapisany != null) ? stanZapisany : getArguments();
            if (stanPoprzedni != null)
                komunikat = stanPoprzedni.getString(KOMUNIKAT);

            AlertDialog.Builder budowniczyOkna = new AlertDialog.Builder(requireActivity());
            budowniczyOkna.setMessage(komunikat);
            budowniczyOkna.setPositiveButton(requireActivity().getString(R.string.przyciskOk),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK pops the entire back stack, returning to its first screen.
                            requireActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });

            AlertDialog okno = budowniczyOkna.create();
            okno.setInverseBackgroundForced(true);
            // Touches outside the dialog do not dismiss it.
            okno.setCanceledOnTouchOutside(false);
            return okno;
        }

        @Override
        public void onSaveInstanceState(Bundle stanBiezacy)
        {
            stanBiezacy.putString(KOMUNIKAT, komunikat);
            super.onSaveInstanceState(stanBiezacy);
        }
    }


    /**
     * Accepts an edit only if every inserted character is a digit or '?' and the resulting length
     * is at most three. That length is cel.length() - (konDst - poczDst) + (konSrc - poczSrc):
     * "12" plus "3" gives 3 and is accepted; "123" plus "4" gives 4 and is rejected. Deletions
     * have an empty source and always pass. Returning "" drops the whole insertion; null keeps it.
     */
    public static class FiltrTrypletu implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence zrodlo, int poczSrc, int konSrc, Spanned cel, int poczDst, int konDst)
        {
            int i;

            for (i = poczSrc; i < konSrc; i++)
            {
                if (!Character.isDigit(zrodlo.charAt(i)) && (zrodlo.charAt(i) != '?'))
                    return "";
            }

            if ((3 < cel.length() - konDst + poczDst + konSrc - poczSrc))
                return "";

            return null;
        }
    }


    public static class ZapisDanychTestuTrypletowego extends BadanieSluchu.ZadanieWTle
    {
        protected final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();
        protected final WspKalibMobile              wspKalib;
        protected final WspNormMobile               wspNorm;
        protected final TestTrypletowy.Dane        dane;
        protected boolean                           powrotDoPoczatku        = false;


        public ZapisDanychTestuTrypletowego(WspKalibMobile wspKalib, WspNormMobile wspNorm, TestTrypletowy.Dane dane)
        {
            this.wspKalib  = wspKalib;
            this.wspNorm   = wspNorm;
            this.dane      = dane;
        }

        @Override
        public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
        {
            // An IOException from saving propagates to ZadanieWTle. A failure while reading
            // results back only sets the flag, and the method returns true either way.
            Repozytorium.zapiszBadanie(kontekst, wspKalib, null, null, wspNorm, dane);

            try
            {
                Repozytorium.wczytajBadania(kontekst, wynikiBadan);
            }
            catch (Exception wyjatek)
            {
                // Jak jest błąd, to wrócimy do pierwszego fragmentu
                powrotDoPoczatku = true;
            }

            return true;
        }

        @Override
        public void przyZakonczeniuZSukcesem()
        {
            // Opens the results browser with the freshly read results; if reading failed, the
            // whole back stack is popped instead.
            if (!powrotDoPoczatku)
            {
                PrzegladanieWynikowFragment fragmentPrzegladania = new PrzegladanieWynikowFragment();
                fragmentPrzegladania.ustalArgumenty(podajAktywnosc(), wynikiBadan, true);
                BadanieSluchu.badanieSluchu.get().zamienFragment(fragmentPrzegladania, true);
            }
            else
                BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
