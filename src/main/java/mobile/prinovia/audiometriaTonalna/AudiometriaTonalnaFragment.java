/*
 * Runs a pure-tone threshold test screen. Settings and saved state configure an AudiometriaTonalna
 * model built on the inherited tone generator, and PanelAudiometriiTonalnej is given that model
 * and redrawn on each update. Button clicks, touches on the stimulus button and volume keys drive
 * the model's intensity, frequency, side and threshold confirmation, calling rozpocznijBadanie
 * before each change. The model reports back through NasluchAudiogramu, which refreshes the button
 * states and, at the end, saves the results in the background. The data survives recreation as a
 * string under AUDIOMETRIA_DANE, the same key accepted in fragment arguments, and the nested
 * dialogs resume the test through their target fragment when closed.
 */
package mobile.prinovia.audiometriaTonalna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import prinovia.NasluchAudiogramu;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

import java.io.IOException;

import mobile.prinovia.BadanieFragment;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorDzwieku;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaBekesyego.OknoInformacyjneZeSprSluchawek;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.ustawienia.CzestBadania;
import mobile.prinovia.ustawienia.PrezentacjaBodzca;

/**
 * Listens both to its own views and to the model's update and end events, so callbacks may arrive
 * before the view exists; przyAktualizacji guards against a missing panel and uaktualnijPrzyciski
 * against a missing view.
 */
public class AudiometriaTonalnaFragment
       extends BadanieFragment
       implements View.OnClickListener, View.OnTouchListener, NasluchAudiogramu, RejestratorDzwieku.NasluchRejestratoraDzwieku
{
    // etykiety argumentów
    public final static String AUDIOMETRIA_DANE = "audiometriaDane";
    /**
     * These keys serve both fragment arguments and saved instance state, because onCreate reads
     * whichever bundle is present using the same names.
     */
    public final static String STAN_WYSWIETLENIA_PODPOWIEDZI = "stanWyswietleniaPodpowiedzi";
    public final static String POKAZANO_INFO_O_SZUMIE_MASKUJACYM = "pokazanoInfoOSzumieMaskujacym";
    /**
     * Unlike the keys above, this names a boolean in the preferences from
     * BadanieSluchu.podajWlasciwosci; the masking-noise dialog's checkbox writes it and every
     * click reads it.
     */
    public final static String NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM = "niePokazujInfoOSzumieMaskujacym";

    // widok i kontrolki
    protected View widok;
    protected RadioButton przyciskStrPrawa, przyciskStrLewa, przyciskObieStrony, przyciskWycisz, przyciskObieStrony2;
    protected Button przyciskSlysze, przyciskNieSlysze, przyciskNaGranicySlyszenia, przyciskZatwierdzProg, przyciskPoprzedni, przyciskNastepny;
    protected Button przyciskBodziec;
    protected PanelAudiometriiTonalnej panelAudiometriiTonalnej;
    protected MenuItem menuPokazUkryjWynikiBadan;

    // dane audiometryczne, sposób prezentacji bodźca
    protected AudiometriaTonalna audiometria;
    /**
     * The hint state runs 0 to 4 as presses alternate hear, not hear, hear, not hear. Reaching 4
     * shows the hint and falls back to 2, and 5 switches hints off because no branch in
     * czyWyswietlicPodpowiedz moves it from there.
     */
    protected int prezentacjaBodzca, stanWyswietleniaPodpowiedzi = 0;
    /**
     * bodziecManualny selects the press-and-hold stimulus mode. pokazanoInfoOSzumieMaskujacym
     * limits the masking-noise dialog to one showing and is kept in saved state.
     */
    protected boolean bodziecManualny, pokazanoInfoOSzumieMaskujacym;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The starting-intensity option is stored as a string and parsed with Integer.parseInt, so
        // a non-numeric value throws. A value of 0 starts at 20, any other value at 40, and 2 also
        // turns on adaptive threshold change below.
        SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // wczytuj ustawienia początkowej intensywności
        int intensywnoscPoczatkowa = Integer.parseInt(ustawienia.getString(getString(R.string.wlasciwosciIntensywnoscPoczatkowa), "1"));

        // wczytuj dodatkowe ustawienia badania
        SharedPreferences wlasc = BadanieSluchu.podajWlasciwosci(getActivity());
        // Presentation mode and the manual-stimulus flag come from the app's own preferences, not
        // the default ones. They decide both the default data and which buttons onCreateView
        // shows.
        prezentacjaBodzca = wlasc.getInt(PrezentacjaBodzca.PREZENTACJA_BODZCA, PrezentacjaBodzca.PREZENTACJA_BODZCA_AUTOMATYCZNA);
        bodziecManualny = wlasc.getBoolean(PrezentacjaBodzca.BODZIEC_MANUALNY, false);

        // bez zachowanego stanu użyj argumentów fragmentu
        AudiometriaTonalna.Dane dane = null;
        // Arguments are read only when there is no saved state, so a recreated fragment resumes
        // from its saved data. If parsing yields null, default data is built from the chosen
        // frequencies, a second argument of 1 for binaural presentation or 2 otherwise, and the
        // start intensity.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        // wczytuj dane audiometrii
        if (savedInstanceState != null)
        {
            dane = AudiometriaTonalna.Dane.Parsuj(savedInstanceState.getString(AUDIOMETRIA_DANE));
            stanWyswietleniaPodpowiedzi = savedInstanceState.getInt(STAN_WYSWIETLENIA_PODPOWIEDZI, 0);
            pokazanoInfoOSzumieMaskujacym = savedInstanceState.getBoolean(POKAZANO_INFO_O_SZUMIE_MASKUJACYM, false);
        }

        // domyślne dane audiometrii, jeśli nie wczytano istniejących
        if (dane == null)
            dane = new AudiometriaTonalna.Dane(CzestBadania.wczytajCzestWybrane(getActivity()),
                            prezentacjaBodzca == PrezentacjaBodzca.PREZENTACJA_BODZCA_OBUUSZNA? 1 : 2,
                            intensywnoscPoczatkowa == 0? 20 : 40);

        // okres stymulacji: 0,1 s dla bodźca manualnego, w pozostałych przypadkach 0,5 s
        generatorDzwieku.ustalOkresStym(bodziecManualny? 1.0/10.0 : 0.5);
        // Modulation is on only when the stimulus is not manual. The generator is prepared before
        // the model below is built on it.
        generatorDzwieku.ustalModulacje(!bodziecManualny);
        generatorDzwieku.przygotuj();

        // utwórz modele do audiometrii tonalnej
        audiometria = new AudiometriaTonalna(generatorDzwieku);
        audiometria.ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
        audiometria.ustalOpis(wspKalib.podajOpis(getActivity(), false), wspKalib.podajOpis(getActivity(), true));
        audiometria.ustalRysowanieSeparatoraWykresow(false);

        // The listener is registered before the data is set, so it is already in place if setting
        // the data reports a change.
        audiometria.ustalNasluchAudiogramu(this);
        audiometria.ustalDane(dane, true);
        // In manual mode the stimulus starts muted and sounds only while przyciskBodziec is held
        // (see onTouch).
        audiometria.ustalWyciszBodziec(bodziecManualny);

        audiometria.ustalAdaptacyjnaZmianeProgu(intensywnoscPoczatkowa == 2);
        // The font cap is 22 scaled pixels converted to pixels, e.g. 44 px at a scaledDensity of
        // 2.0.
        audiometria.ustalMaxRozmiarCzcionki(22 * getResources().getDisplayMetrics().scaledDensity);

        // pozostałe ustawienia audiometrii tonalnej
        int szumMaskujacy = Integer.parseInt(ustawienia.getString(getString(R.string.wlasciwosciSzumMaskujacy), "1"));
        audiometria.ustalSzumMaskujacy(szumMaskujacy);

        // The step is parsed as a float with a default of 5, so fractional steps such as 2.5 are
        // accepted.
        float skok = Float.parseFloat(ustawienia.getString(getString(R.string.wlasciwosciSkokNatezenia), "5"));
        audiometria.ustalSkokNatezenia(skok);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        widok = inflater.inflate(R.layout.audiometria_tonalna, container, false);
        // Orientation is forced to sensor landscape only when an activity is present.
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        panelAudiometriiTonalnej = widok.findViewById(R.id.panelAudiometriiTonalnej);
        przyciskStrPrawa = widok.findViewById(R.id.przyciskStrPrawa);
        przyciskStrPrawa.setOnClickListener(this);

        przyciskStrLewa = widok.findViewById(R.id.przyciskStrLewa);
        przyciskStrLewa.setOnClickListener(this);

        przyciskObieStrony = widok.findViewById(R.id.przyciskObieStrony);
        przyciskObieStrony.setOnClickListener(this);

        przyciskObieStrony2 = widok.findViewById(R.id.przyciskObieStrony2);
        przyciskObieStrony2.setOnClickListener(this);

        przyciskWycisz = widok.findViewById(R.id.przyciskWycisz);
        przyciskWycisz.setOnClickListener(this);

        przyciskSlysze = widok.findViewById(R.id.przyciskSlysze);
        przyciskSlysze.setOnClickListener(this);

        przyciskNieSlysze = widok.findViewById(R.id.przyciskNieSlysze);
        przyciskNieSlysze.setOnClickListener(this);

        przyciskNaGranicySlyszenia = widok.findViewById(R.id.przyciskNaGranicySlyszenia);
        przyciskNaGranicySlyszenia.setOnClickListener(this);

        przyciskBodziec = widok.findViewById(R.id.przyciskBodziec);
        przyciskBodziec.setOnTouchListener(this);

        przyciskZatwierdzProg = widok.findViewById(R.id.przyciskZawierdzProg);
        przyciskZatwierdzProg.setOnClickListener(this);

        przyciskPoprzedni = widok.findViewById(R.id.przyciskPoprzedni);
        przyciskPoprzedni.setOnClickListener(this);

        przyciskNastepny = widok.findViewById(R.id.przyciskNastepny);
        przyciskNastepny.setOnClickListener(this);

        // The panel receives the model after all buttons are wired; przyAktualizacji redraws it.
        panelAudiometriiTonalnej.ustalAudiometrie(audiometria);

        // Automatic mode hides the "both" buttons, the mute button and the manual controls,
        // leaving only the right/left side buttons.
        if (prezentacjaBodzca == PrezentacjaBodzca.PREZENTACJA_BODZCA_AUTOMATYCZNA)
        {
            // ukryj przyciski zbędne przy tym sposobie prezentacji bodźca
            przyciskObieStrony.setVisibility(View.GONE);
            przyciskWycisz.setVisibility(View.GONE);
            przyciskObieStrony2.setVisibility(View.GONE);
            przyciskZatwierdzProg.setVisibility(View.GONE);
            przyciskBodziec.setVisibility(View.GONE);
        }
        else
        {
            // widoczność przycisków zależna od manualnego sterowania bodźcem
            przyciskObieStrony.setVisibility(bodziecManualny? View.GONE : View.VISIBLE);
            // In manual mode the second both-sides button, the confirm button and the hold-to-play
            // stimulus button replace the first both-sides, mute and borderline buttons; otherwise
            // the opposite set is shown.
            przyciskWycisz.setVisibility(bodziecManualny? View.GONE : View.VISIBLE);
            przyciskObieStrony2.setVisibility(bodziecManualny? View.VISIBLE : View.GONE);
            przyciskNaGranicySlyszenia.setVisibility(bodziecManualny? View.GONE : View.VISIBLE);
            przyciskBodziec.setVisibility(bodziecManualny? View.VISIBLE : View.GONE);
            przyciskZatwierdzProg.setVisibility(bodziecManualny? View.VISIBLE : View.GONE);

            // Outside automatic mode the hear and not-hear buttons are relabelled as quieter and
            // louder, matching the direction onClick passes to zmienIntensywnoscDzwieku.
            przyciskSlysze.setText(R.string.przyciskCiszej);
            przyciskNieSlysze.setText(R.string.przyciskGlosniej);
        }

        return widok;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_akcji_audiometria, menu);
        // The item is kept so onOptionsItemSelected can change its icon and title after each
        // toggle.
        menuPokazUkryjWynikiBadan = menu.findItem(R.id.menuPokazUkryjWynikiBadan);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // pokaż/ukryj wyniki badań
        if (item.getItemId() == R.id.menuPokazUkryjWynikiBadan) {

            // The flag is flipped and then read back, so the icon and title describe what the next
            // tap will do: while results are hidden, the menu offers to show them.
            audiometria.ustalUkrywanieWynikow(!audiometria.podajUkrywanieWynikow());
            menuPokazUkryjWynikiBadan.setIcon(audiometria.podajUkrywanieWynikow() ? R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
            menuPokazUkryjWynikiBadan.setTitle(getString(audiometria.podajUkrywanieWynikow() ? R.string.menuPokazWynikiBadan : R.string.menuUkryjWynikiBadan));

            return true;
        } else
            return super.onOptionsItemSelected(item);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Buttons are synced with the model's active curves each time the fragment starts, before
        // any update callback arrives.
        uaktualnijPrzyciski();
    }

    @Override
    protected void rozpocznijBadanie()
    {
        // The model is started before the base class runs its own start handling.
        audiometria.rozpocznij();
        super.rozpocznijBadanie();
    }

    @Override
    public void onResume()
    {
        // Side-button labels are reset from resources on every resume; both both-sides buttons
        // share one string.
        przyciskStrPrawa.setText(getString(R.string.przyciskStrPrawa));
        przyciskStrLewa.setText(getString(R.string.przyciskStrLewa));
        przyciskObieStrony.setText(getString(R.string.przyciskObieStrony));
        przyciskObieStrony2.setText(getString(R.string.przyciskObieStrony));
        przyciskWycisz.setText(getString(R.string.przyciskWycisz));

        super.onResume();
    }

    @Override
    protected void wstrzymajBadanie(boolean wznawiaj, boolean blokujWznawianie)
    {
        // przerywaj badanie
        audiometria.zakoncz(blokujWznawianie);
        // The model is stopped first, receiving the same blokujWznawianie flag that the base class
        // gets.
        super.wstrzymajBadanie(wznawiaj, blokujWznawianie);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // zachowuj bieżące dane audiometrii
        if (audiometria.podajDane() != null)
            outState.putString(AUDIOMETRIA_DANE, audiometria.podajDane().doLancuchaZnakow());

        // These are saved under the keys onCreate reads, so hint progress and the one-time
        // masking-noise flag survive recreation; data is stored only when the model has any.
        outState.putInt(STAN_WYSWIETLENIA_PODPOWIEDZI, stanWyswietleniaPodpowiedzi);
        outState.putBoolean(POKAZANO_INFO_O_SZUMIE_MASKUJACYM, pokazanoInfoOSzumieMaskujacym);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v)
    {
        // Without an activity the preference cannot be read, so niePokazuj defaults to true and
        // the masking-noise dialog is skipped.
        boolean niePokazuj = getActivity() != null? BadanieSluchu.podajWlasciwosci(getActivity()).getBoolean(NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM, false) : true;

        // The dialog opens only on not hear when the model reports maximum intensity without
        // masking noise, the user has not turned it off, and it has not been shown yet. In that
        // case the intensity is not raised. The test is paused with resuming blocked, and the
        // dialog, targeted at this fragment, restarts it on OK or cancel.
        if (przyciskNieSlysze == v && audiometria.czyMaxNatBezSzumuMaskujacego() && !niePokazuj && !pokazanoInfoOSzumieMaskujacym)
        {
            // zapamiętaj, że informację już pokazano
            pokazanoInfoOSzumieMaskujacym = true;

            // przerywaj badania, wyświetl informację
            wstrzymajBadanie(false, true);
            OknoInformacyjneOSzumieMaskujacym oknoInformacyjne = new OknoInformacyjneOSzumieMaskujacym();
            oknoInformacyjne.setTargetFragment(this, 0);
            oknoInformacyjne.show(requireFragmentManager(), null);
        }
        else if (przyciskSlysze == v || przyciskNieSlysze == v)
        {
            // rozpocznijBadanie runs before the change here and in the branches below, so any
            // answer or navigation also starts the test.
            rozpocznijBadanie();
            // Passing true raises the intensity, so "not hear" means louder. This matches the
            // Glosniej label set in onCreateView when the mode is not automatic.
            audiometria.zmienIntensywnoscDzwieku(przyciskNieSlysze == v);

            // The hint toast appears only when the alternating pattern tracked in
            // stanWyswietleniaPodpowiedzi completes.
            if (czyWyswietlicPodpowiedz(przyciskNieSlysze == v))
                Toast.makeText(getActivity(), getString(R.string.etykietaPodpowiedz), Toast.LENGTH_LONG).show();
        }
        else if (przyciskNaGranicySlyszenia == v || przyciskZatwierdzProg == v)
        {
            // Confirming a threshold sets the hint state to 5, which keeps hints off from then on.
            audiometria.zatwierdzProg();
            nieWyswietlajPodpowiedzi();
        }
        else if (przyciskNastepny == v || przyciskPoprzedni == v)
        {
            rozpocznijBadanie();
            // true moves to the next frequency, false to the previous one.
            audiometria.zmienCzestotliwosc(przyciskNastepny == v);
        }
        else if (przyciskStrPrawa == v || przyciskStrLewa == v || przyciskObieStrony == v || przyciskWycisz == v || przyciskObieStrony2 == v)
        {
            // The five side buttons are checked by hand so only the clicked one stays checked.
            przyciskStrPrawa.setChecked(v == przyciskStrPrawa);
            przyciskStrLewa.setChecked(v == przyciskStrLewa);
            przyciskObieStrony.setChecked(v == przyciskObieStrony);
            przyciskObieStrony2.setChecked(v == przyciskObieStrony2);
            przyciskWycisz.setChecked(v == przyciskWycisz);

            // With one threshold curve the choice becomes mute flags: Left and Mute set the first
            // flag, Right and Mute set the second, and either both-sides button sets neither. With
            // two curves the array selects curves in right-then-left order, so Mute selects none
            // and a both-sides button selects both.
            if (audiometria.podajDane().krzywaProgowa.length == 1)
                audiometria.ustalWyciszStrone(v == przyciskStrLewa || v == przyciskWycisz, v == przyciskStrPrawa || v == przyciskWycisz);
            else
            {
                boolean[] strony = new boolean[] { v == przyciskStrPrawa || v == przyciskObieStrony || v == przyciskObieStrony2,
                                                   v == przyciskStrLewa || v == przyciskObieStrony || v == przyciskObieStrony2 };
                audiometria.zmienStrone(strony);
            }

            rozpocznijBadanie();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only press and release are handled. Press unmutes the stimulus and starts the test;
        // release mutes it and calls odtworzTonISzum(true). Other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
        {
            boolean zatrzymaj = event.getAction() == MotionEvent.ACTION_UP;
            audiometria.ustalWyciszBodziec(zatrzymaj);

            if (!zatrzymaj)
                rozpocznijBadanie();
            else
                audiometria.odtworzTonISzum(true);
        }
        // Returning false leaves the event unconsumed, so the button still runs its own touch
        // handling, such as showing its pressed state.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Mute pauses the test with the inherited badajPrzyWznowieniu flag and returns false, so
        // the key is not reported as handled.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        {
            // wyciszenie głośności wstrzymuje badanie
            wstrzymajBadanie(badajPrzyWznowieniu, false);
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // przyciski głośności zmieniają intensywność dźwięku
            rozpocznijBadanie();
            // Volume up raises the tone and volume down lowers it; returning true reports these
            // keys as handled.
            audiometria.zmienIntensywnoscDzwieku(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        else
            return false;
    }

    /**
     * Advances a four-step pattern only while a curve is active: hear moves 0→1 and 2→3, not hear
     * moves 1→2 and 3→4. Example: hear, not hear, hear, not hear gives 1, 2, 3, 4, which returns
     * true and resets to 2, so a further hear then not hear shows the hint again. A press out of
     * turn leaves the state unchanged, and state 5 never changes.
     */
    public boolean czyWyswietlicPodpowiedz(boolean nieSlysze)
    {
        boolean[] aktKrzywe = audiometria.podajAktKrzywe();

        if (aktKrzywe[0] || aktKrzywe[1])
        {
            if (!nieSlysze && (stanWyswietleniaPodpowiedzi == 0 || stanWyswietleniaPodpowiedzi == 2))
                ++stanWyswietleniaPodpowiedzi;
            else if (nieSlysze && (stanWyswietleniaPodpowiedzi == 1 || stanWyswietleniaPodpowiedzi == 3))
                ++stanWyswietleniaPodpowiedzi;

            if (stanWyswietleniaPodpowiedzi == 4)
            {
                stanWyswietleniaPodpowiedzi = 2;
                return true;
            }
        }

        return false;
    }

    public void nieWyswietlajPodpowiedzi()
    {
        stanWyswietleniaPodpowiedzi = 5;
    }

    public void uaktualnijPrzyciski()
    {
        // Returns early before the view exists or while the model reports no active curves.
        if (widok == null || audiometria.podajAktKrzywe() == null)
            return;

        boolean[] aktKrzywe = audiometria.podajAktKrzywe();
        boolean strPrawa, strLewa, zatwierdz = false;
        // With one curve the sides come from the model's mute flags, and confirming needs both
        // sides unmuted; with two curves the sides are the active curves, and one is enough.
        // Example: two curves {true, false} checks Right and enables confirm and navigation, while
        // one curve with the right side muted checks Left and disables them.
        if (aktKrzywe.length == 1)
        {
            strPrawa = !audiometria.czyWyciszStrPrawa(); // przy wyciszeniu względem strony prawej zaznaczona opcja Lewa
            strLewa = !audiometria.czyWyciszStrLewa(); // przy wyciszeniu względem strony lewej zaznaczona opcja Prawa
            if (strPrawa && strLewa)
                zatwierdz = true;
        }
        else
        {
            strPrawa = aktKrzywe[0];
            strLewa = aktKrzywe[1];
            if (strPrawa || strLewa)
                zatwierdz = true;
        }

        przyciskStrPrawa.setChecked(strPrawa && !strLewa);
        przyciskStrLewa.setChecked(!strPrawa && strLewa);
        // When both sides are selected, the check goes to whichever both-sides button is visible
        // in the current mode.
        if (!bodziecManualny)
            przyciskObieStrony.setChecked(strPrawa && strLewa);
        else
            przyciskObieStrony2.setChecked(strPrawa && strLewa);

        przyciskWycisz.setChecked(!strPrawa && !strLewa);
        // Hear and not hear need at least one side; confirm, borderline and frequency navigation
        // follow zatwierdz.
        przyciskSlysze.setEnabled(strPrawa || strLewa);
        przyciskNieSlysze.setEnabled(strPrawa || strLewa);
        przyciskNaGranicySlyszenia.setEnabled(zatwierdz);
        przyciskZatwierdzProg.setEnabled(zatwierdz);
        przyciskNastepny.setEnabled(zatwierdz);
        przyciskPoprzedni.setEnabled(zatwierdz);
    }

    @Override
    public void przyAktualizacji(Object obiektAudiogramu)
    {
        // The model calls this on each change; the panel may still be null if the view has not
        // been created.
        uaktualnijPrzyciski();

        if (panelAudiometriiTonalnej != null)
            panelAudiometriiTonalnej.invalidate();
    }

    @Override
    public void przyZakonczeniuBadania(Object obiektAudiogramu)
    {
        // The test is paused without resuming before the results are saved by a background task
        // that cannot be cancelled.
        wstrzymajBadanie(false, false);
        Toast.makeText(getActivity(), getString(R.string.etykietaBadanieZakonczone), Toast.LENGTH_SHORT).show();

        ZapisDanychAudiometriiTonalnej zapisDanych = new ZapisDanychAudiometriiTonalnej(audiometria.podajDane(), wspKalib, rejestratorSzumu.podajSzumTla());
        zapisDanych.ustalMoznaAnulowac(false).uruchom();
    }

    /**
     * Background task that stores the finished test with its calibration and background noise,
     * then loads all stored tests for the results screen. wynikiBadan and powrotDoPoczatku carry
     * the load outcome from the background step to the completion step.
     */
    public static class ZapisDanychAudiometriiTonalnej extends BadanieSluchu.ZadanieWTle
    {
        protected final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();
        protected boolean powrotDoPoczatku = false;

        protected final AudiometriaTonalna.Dane dane;
        protected final WspKalibMobile wspKalib;
        protected final RejestratorSzumu.SzumTla szumTla;

        public ZapisDanychAudiometriiTonalnej(AudiometriaTonalna.Dane dane, WspKalibMobile wspKalib, RejestratorSzumu.SzumTla szumTla)
        {
            super();
            this.dane = dane;
            this.wspKalib = wspKalib;
            this.szumTla = szumTla;
        }

        @Override
        public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
        {
            // An IOException from saving is not caught and leaves this method. Only a failure
            // while loading results is caught, and it turns into a return to the start.
            Repozytorium.zapiszBadanie(kontekst, wspKalib, dane, szumTla, null, null);

            try {
                Repozytorium.wczytajBadania(kontekst, wynikiBadan);
            }
            catch (Exception ex)
            {
                // przy błędzie wczytania wyników wróć do głównego okna
                powrotDoPoczatku = true;
            }

            // true is returned even when loading failed, because powrotDoPoczatku already records
            // that case.
            return true;
        }

        @Override
        public void przyZakonczeniuZSukcesem()
        {
            // On success the results screen replaces this one with the loaded list. Otherwise,
            // popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack.
            if (!powrotDoPoczatku)
            {
                // przejdź do okna przeglądania wyników
                PrzegladanieWynikowFragment przegladanieWynikow = new PrzegladanieWynikowFragment();
                przegladanieWynikow.ustalArgumenty(podajAktywnosc(), wynikiBadan, true);
                BadanieSluchu.badanieSluchu.get().zamienFragment(przegladanieWynikow, true);
            }
            else
            {
                // cofnij do głównego okna
                BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Dialog shown once when not hear is pressed at maximum intensity without masking noise; it
     * resumes the test on its target fragment whether closed with OK or cancelled.
     */
    public static class OknoInformacyjneOSzumieMaskujacym extends DialogFragment
    {
        protected CheckBox opcjaNiePokazujWiecej;

        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // wczytaj okno z informacją o szumie maskującym
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View areaOpis = requireActivity().getLayoutInflater().inflate(R.layout.info_szum_maskujacy, null);

            opcjaNiePokazujWiecej = areaOpis.findViewById(R.id.niePokazujWiecejInfoOSzumieMaskujacym);
            // The checkbox starts from the stored preference, and each click writes its new state
            // at once with apply, so the choice holds even if the dialog is then cancelled.
            opcjaNiePokazujWiecej.setChecked(BadanieSluchu.podajWlasciwosci(requireActivity()).getBoolean(NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM, false));

            opcjaNiePokazujWiecej.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor edytorWlasciwosci = BadanieSluchu.podajWlasciwosci(requireActivity()).edit();
                    edytorWlasciwosci.putBoolean(NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM, opcjaNiePokazujWiecej.isChecked());
                    edytorWlasciwosci.apply();
                }
            });

            builder.setView(areaOpis);

            // dodaj przycisk zamknięcia
            builder.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int przycisk) {
                    // The target may be gone or detached, so the test restarts only when the
                    // target still has an activity.
                    AudiometriaTonalnaFragment audiometriaTonalnaFragment = (AudiometriaTonalnaFragment)getTargetFragment();
                    if (audiometriaTonalnaFragment != null && audiometriaTonalnaFragment.getActivity() != null)
                        audiometriaTonalnaFragment.rozpocznijBadanie();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setInverseBackgroundForced(true);
            // Touches outside the dialog do not close it, which leaves OK and the back key as the
            // ways out.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Cancelling does not run the OK handler, so this is the second restart path, and only
            // one of the two runs for a given close.
            AudiometriaTonalnaFragment audiometriaTonalnaFragment = (AudiometriaTonalnaFragment)getTargetFragment();
            if (audiometriaTonalnaFragment != null && audiometriaTonalnaFragment.getActivity() != null)
                audiometriaTonalnaFragment.rozpocznijBadanie();

            super.onCancel(dialog);
        }
    }

    /**
     * Instruction dialog built on the headphone-checking base; it shows one description for every
     * curve and asks for the headphone check on each.
     */
    public static class OknoInformacyjneOAudiometriiTonalnej extends OknoInformacyjneZeSprSluchawek
    {
        @Override
        protected String podajInformacje(int nrKrzywej)
        {
            // The same description is returned for every page.
            return getString(R.string.etykietaOpisWykonaniaAudiometriiTonalnej);
        }

        @Override
        protected void zamknijOkno()
        {
            // The base close runs first, then the test starts on the target fragment if one was
            // set.
            super.zamknijOkno();
            if (getTargetFragment() != null)
                ((AudiometriaTonalnaFragment)getTargetFragment()).rozpocznijBadanie();
        }

        @Override
        protected boolean czySprawdzajSluchawki(int nrKrzywej)
        {
            // Headphones are checked for every curve number.
            return true;
        }
    }
}
