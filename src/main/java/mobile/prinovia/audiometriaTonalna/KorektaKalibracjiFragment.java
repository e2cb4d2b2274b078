/*
 * Runs a manual tone-audiometry session to correct the stored calibration coefficients. The
 * arguments or the saved state supply three things: the earlier audiogram, a session in progress
 * and the calibration string. onCreate builds a KorektaKalibracjiAudiometria from them, or from
 * preference defaults when they are absent. In onCreateView the frequency and intensity pickers
 * and the side buttons are wired to drive that object, and it calls back przyAktualizacji so the
 * controls stay in step. The confirm button records each threshold. Once all are tested, a
 * background task sets each new zero reference to the old one plus the mean difference between the
 * earlier and new thresholds. It then stores the result and pops the back stack.
 */
package mobile.prinovia.audiometriaTonalna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import prinovia.Narzedzia;
import prinovia.NasluchAudiogramu;
import prinovia.audiometriaBekesyego.KorektaKalibracjiAudiometria;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

import java.io.IOException;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;
import mobile.prinovia.ustawienia.CzestBadania;

public class KorektaKalibracjiFragment extends Fragment implements View.OnClickListener, NasluchAudiogramu
  {
  public static final String ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY = "idAudiometriiTonalnejDoKorekty";
  public static final String AUDIOGRAM_DANE = "audiogram.dane";
  public static final String AUDIOGRAM_DANE_DO_KOREKTY = "audiogram.daneDoKorekty";
  public static final String WSP_KALIB_DO_KOREKTY = "wspKalibDoKorekty";
  
  /**
   * Intensity range in dB covered by the intensity picker; picker value 1 always maps to MIN_NAT.
   */
  public static final int MIN_NAT = -10;
  public static final int MAX_NAT = 100;
  
  protected View widok;
  protected PanelAudiometriiTonalnej panelAudiometriiTonalnej;
  protected KorektaKalibracjiAudiometria audiometria;
  protected RadioButton przyciskStrPrawa;
  protected RadioButton przyciskStrLewa;
  protected Button przyciskZatwierdz;
  protected NumberPicker wyborCzest;
  protected String[] opisCzest;
  protected NumberPicker wyborNat;
  protected String[] opisNat;
  protected String wspKalibDoKorekty = null;
  protected final int idAudiometriiTonalnejDoKorekty = 0;
  
  /**
   * Reuses an existing arguments bundle, so keys not set here, such as AUDIOGRAM_DANE, are kept
   * for onCreate.
   */
  public void ustalArgumenty(int idAudiometriiTonalnejDoKorekty__, String daneDoKorekty, String wspKalibDoKorekty__)
    {
    Bundle args = getArguments();
    if (null == args)
      args = new Bundle();
    args.putInt(ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY, idAudiometriiTonalnejDoKorekty__);
    args.putString(AUDIOGRAM_DANE_DO_KOREKTY, daneDoKorekty);
    args.putString(WSP_KALIB_DO_KOREKTY, wspKalibDoKorekty__);
    setArguments(args);
    }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    
    // Saved state takes precedence over the arguments, so a session in progress is restored after
    // recreation; onSaveInstanceState writes the same keys.
    Bundle dane = savedInstanceState;
    if (null == dane)
      dane = getArguments();
    
    AudiometriaTonalna.Dane daneBadania = null;
    AudiogramTonalny.Dane daneAudiogramu = null;
    if (dane != null)
      {
      wspKalibDoKorekty = dane.getString(WSP_KALIB_DO_KOREKTY);
      daneAudiogramu = AudiogramTonalny.Dane.Parsuj(dane.getString(AUDIOGRAM_DANE_DO_KOREKTY));
      daneBadania = AudiometriaTonalna.Dane.Parsuj(dane.getString(AUDIOGRAM_DANE));
      }
    // Pobranie ustalonych ustawień badania audiometrii:
    SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The preference is stored as a string and defaults to "1". 0 gives a starting level of 20,
    // any other value gives 40, and 2 also turns on adaptive threshold change further down.
    int intensywnoscPoczatkowa =
      Integer.parseInt(ustawienia.getString(getString(R.string.wlasciwosciIntensywnoscPoczatkowa), "1"));
    if (null == daneAudiogramu) daneAudiogramu = new AudiogramTonalny.Dane(CzestBadania.wczytajCzestWybrane(getActivity()), 2, ((0 == intensywnoscPoczatkowa) ? 20 : 40));
    // Uses the same starting-level mapping as the line above and the curve count of the audiogram,
    // so the session and the earlier audiogram have the same number of sides (2 by default).
    if (null == daneBadania) daneBadania = new AudiometriaTonalna.Dane(CzestBadania.wczytajCzestWybrane(getActivity()),
                                                                       daneAudiogramu.krzywaProgowa.length,
                                                                       ((0 != intensywnoscPoczatkowa) ? 40 : 20));
    
    // Tworzenie obiektu z tłem audiometrii:
    audiometria = new KorektaKalibracjiAudiometria();
    audiometria.ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
    audiometria.ustalNasluchAudiogramu(this);
    audiometria.ustalDane(daneBadania, true);
    audiometria.ustalPoprzednieDane(daneAudiogramu);
    // The calibration string is parsed once here for the descriptions; zapiszWyniki parses it
    // again for the background task.
    WspKalibMobile wspKalib = new WspKalibMobile(wspKalibDoKorekty);
    audiometria.ustalOpis(wspKalib.podajOpis(getActivity(), false), wspKalib.podajOpis(getActivity(), true));
    
    audiometria.ustalAdaptacyjnaZmianeProgu(2 == intensywnoscPoczatkowa ? true : false);
    
    // 22 scaled pixels converted to physical pixels, so the cap follows the user's font scale.
    audiometria.ustalMaxRozmiarCzcionki(22.0f * getResources().getDisplayMetrics().scaledDensity);
    
    // The step must be set before przygotujOpisCzestINat runs, because the labels and their count
    // are derived from it.
    float skokNatezenia = Float.parseFloat(ustawienia.getString(getString(R.string.wlasciwosciSkokNatezenia), "5"));
    audiometria.ustalSkokNatezenia(skokNatezenia);
    
    przygotujOpisCzestINat();
    }
  
  @Override
  public void onResume()
    {
    przyciskStrPrawa.setText(getString(R.string.przyciskStrPrawa));
    przyciskStrLewa.setText(getString(R.string.przyciskStrLewa));
    super.onResume();
    }
  
  /**
   * Frequency labels, e.g. 250 → "250Hz", 1500 → "1.5kHz" and 2000 → "2kHz". Intensity labels
   * run from MIN_NAT to MAX_NAT in steps of the intensity step.
   */
  public void przygotujOpisCzestINat()
    {
    int[] czestotliwosci = audiometria.podajDane().czestotliwosci;
    opisCzest = new String[czestotliwosci.length];
    for (int i = 0; i < opisCzest.length; i++)
      opisCzest[i] = (1000 <= czestotliwosci[i] ? Narzedzia.konwertujFloat(czestotliwosci[i] / 1000f, "#.#") : String.valueOf(czestotliwosci[i]))
                     + ((1000 <= czestotliwosci[i]) ? "k" : "") + "Hz";
    
    // The int range is divided by a float step, e.g. step 5 gives 110 / 5 = 22, so 23 labels from
    // -10dB to 100dB; step 2.5 gives 45 labels.
    int liczbaNat = 1 + Math.round((MAX_NAT - MIN_NAT) / audiometria.podajSkokNatezenia());
    opisNat = new String[liczbaNat];
    for (int i = 0; i < liczbaNat; i++)
      opisNat[i] = Narzedzia.konwertujFloat((MIN_NAT) + i * audiometria.podajSkokNatezenia(),
                                            (5 == audiometria.podajSkokNatezenia()) ? "#" : "#.#") + "dB";
    }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    widok = inflater.inflate(R.layout.korekta_wsp_kalibracji, container, false);
    
    // Wymuszenie orientacji ekranu na poziomą:
    // Applied on every view creation, so the layout is always landscape.
    requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    
    panelAudiometriiTonalnej = widok.findViewById(R.id.panelAudiometriiTonalnej);
    przyciskStrPrawa = widok.findViewById(R.id.przyciskStrPrawa);
    przyciskStrLewa = widok.findViewById(R.id.przyciskStrLewa);
    // With a single curve there is only one side to test, so the side buttons are hidden and get
    // no listeners.
    if (audiometria.podajDane().krzywaProgowa.length < 2)
      {
      przyciskStrPrawa.setVisibility(View.INVISIBLE);
      przyciskStrLewa.setVisibility(View.INVISIBLE);
      }
    else
      {
      przyciskStrPrawa.setOnClickListener(this);
      przyciskStrLewa.setOnClickListener(this);
      }
    
    wyborCzest = widok.findViewById(R.id.wyborCzest);
    if (null != wyborCzest)
      {
      // Picker values are 1-based; the listeners subtract 1 to get the frequency index.
      wyborCzest.setMinValue(1);
      wyborCzest.setMaxValue(opisCzest.length);
      wyborCzest.setWrapSelectorWheel(true);
      wyborCzest.setDisplayedValues(opisCzest);
      wyborCzest.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() { 
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
          { 
          boolean[] aktStrony = audiometria.podajAktKrzywe();
          int indCzest = wyborCzest.getValue() - 1;
          // A jump larger than one, as when the wrapping wheel goes from the last frequency back
          // to the first, passes the active curves through rotujKrzywe before moving to the new
          // index.
          if (1 < Math.abs(oldVal - newVal))
            aktStrony = audiometria.rotujKrzywe(aktStrony);
          audiometria.uaktualnij(indCzest, aktStrony);
          } 
        });
      }
    
    wyborNat = widok.findViewById(R.id.wyborProgu);
    if (null != wyborNat)
      {
      wyborNat.setMinValue(1);
      wyborNat.setMaxValue(opisNat.length);
      // No wrapping here, so the wheel cannot jump from the loudest level straight to the
      // quietest.
      wyborNat.setWrapSelectorWheel(false);
      wyborNat.setDisplayedValues(opisNat);
      wyborNat.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() { 
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) 
          { 
          boolean[] aktStrony = audiometria.podajAktKrzywe();
          float[] natAkt = audiometria.podajNatezenia();
          int indCzest = wyborCzest.getValue() - 1;
          // Inverse of the mapping in uaktualnijPrzyciski, e.g. with step 5, picker value 5 gives
          // -10 + 4 * 5 = 10 dB.
          float natNowe = (MIN_NAT) + (wyborNat.getValue() - 1) * audiometria.podajSkokNatezenia();
          // Only the active sides take the new level; inactive sides keep their current one.
          for (int i = 0; i < aktStrony.length; i++)
            if (aktStrony[i]) natAkt[i] = natNowe;
          audiometria.uaktualnij(indCzest, aktStrony, natAkt, true);
          } 
        });
      }
    
    przyciskZatwierdz = widok.findViewById(R.id.przyciskZatwierdzWiek);
    przyciskZatwierdz.setOnClickListener(this);
    
    // The panel gets the audiometry only after all controls are wired, so it draws the state the
    // controls reflect.
    panelAudiometriiTonalnej.ustalAudiometrie(audiometria);
    return widok;
    }
  
  @Override
  public void onStart()
    {
    super.onStart();
    // Pulls the controls into line with the audiometry each time the fragment becomes visible,
    // including after recreation.
    uaktualnijPrzyciski();
    }
  
  @Override
  public void onSaveInstanceState(Bundle stanZapisywany)
    {
    // Zapisanie stanu fragmentu:
    stanZapisywany.putString(WSP_KALIB_DO_KOREKTY, wspKalibDoKorekty);
    stanZapisywany.putInt(ID_AUDIOMETRII_TONALNEJ_DO_KOREKTY, idAudiometriiTonalnejDoKorekty);
    // Only non-null data is saved; missing keys make onCreate fall back to the preference
    // defaults.
    if (null != audiometria.podajDaneDoKorekty())
      stanZapisywany.putString(AUDIOGRAM_DANE_DO_KOREKTY, audiometria.podajDaneDoKorekty().doLancuchaZnakow());
    if (null != audiometria.podajDane())
      stanZapisywany.putString(AUDIOGRAM_DANE, audiometria.podajDane().doLancuchaZnakow());
    super.onSaveInstanceState(stanZapisywany);
    }
  
  @Override
  public void onClick(View widok)
    {
    if (przyciskZatwierdz == widok)
      {
      // Confirming stores the current threshold. When every threshold is done the results are
      // saved, otherwise rozpocznij moves on to the next one.
      audiometria.zatwierdzProg();
      if (audiometria.czyPrzebadanoWszystkieProgi()) // Jeśli zakończono badanie
        zapiszWyniki();
      else // Jeśli nie zakończono badania
        audiometria.rozpocznij();
      }
    else
    if ((przyciskStrPrawa == widok) || (przyciskStrLewa == widok))
      {
      // Index 0 is the right side and index 1 the left, the same order uaktualnijPrzyciski uses.
      boolean[] stronaNowa = new boolean[] { przyciskStrPrawa == widok, przyciskStrLewa == widok };
      audiometria.zmienStrone(stronaNowa);
      }
    }
  
  public void uaktualnijPrzyciski()
    {
    // przyAktualizacji can arrive before onCreateView has built the controls, because the listener
    // is registered in onCreate.
    if (null == widok) return;
    
    boolean[] aktStrony = audiometria.podajAktKrzywe();
    float[] natAkt = audiometria.podajNatezenia();
    // The intensity picker shows the right side's level unless the left side is active; when both
    // are active, the left level is shown.
    float natSuwak = natAkt[0];
    if (1 < aktStrony.length)
      {
      przyciskStrPrawa.setChecked(aktStrony[0]);
      przyciskStrLewa.setChecked(aktStrony[1]);
      if (aktStrony[1])
        natSuwak = natAkt[1];
      }
    wyborCzest.setValue(audiometria.podajAktInd() + 1);
    // Turns dB back into a 1-based picker value, e.g. 10 dB with step 5 gives round(20 / 5) + 1 =
    // 5. setValue does not fire the change listeners, so this does not loop back into audiometria.
    wyborNat.setValue(Math.round((natSuwak - MIN_NAT) / audiometria.podajSkokNatezenia()) + 1);
    }
  
  @Override
  public void przyAktualizacji(Object obiekt)
    {
    uaktualnijPrzyciski();
    // The panel is null until onCreateView has run.
    if (null != panelAudiometriiTonalnej)
      panelAudiometriiTonalnej.invalidate();
    }
  
  @Override
  public void przyZakonczeniuBadania(Object obiekt)
    {
    }
  
  public void zapiszWyniki()
    {
    Toast.makeText(getActivity(), getString(R.string.etykietaZapisywanie), Toast.LENGTH_SHORT).show();
    // The task gets its own copies of the references it needs and cannot be cancelled, so the save
    // runs to the end once started.
    new ZapisSkorygowanychWspKalib(idAudiometriiTonalnejDoKorekty, audiometria.podajDaneDoKorekty(),
                                   new WspKalibMobile(wspKalibDoKorekty), audiometria.podajDane()).
      ustalMoznaAnulowac(false).
      uruchom();
    }
  
  /**
   * Background task that derives the corrected coefficients off the UI thread, stores them and
   * then reports to the user.
   */
  public static class ZapisSkorygowanychWspKalib extends BadanieSluchu.ZadanieWTle
    {
    protected final int idAudiometriiTonalnejDoKorekty;
    protected final AudiogramTonalny.Dane daneDoKorekty;
    protected final WspKalibMobile wspKalibDoKorekty;
    protected final AudiogramTonalny.Dane dane;
    
    public ZapisSkorygowanychWspKalib(int idAudiometriiTonalnejDoKorekty__, AudiogramTonalny.Dane daneDoKorekty__,
                                      WspKalibMobile wspKalibDoKorekty__, AudiogramTonalny.Dane dane__)
      {
      idAudiometriiTonalnejDoKorekty = idAudiometriiTonalnejDoKorekty__;
      daneDoKorekty = daneDoKorekty__;
      wspKalibDoKorekty = wspKalibDoKorekty__;
      dane = dane__;
      }
    
    protected WspKalibMobile obliczSkorygowaneWspKalibracji(AudiogramTonalny.Dane daneDoKorekty__,
                                                            WspKalibMobile wspKalibDoKorekty__,
                                                            AudiogramTonalny.Dane dane__)
      {
      // The new coefficients keep the kind of the ones being corrected, marked as corrected.
      int rodzajDocelowy =
        WspKalibMobile.zmienRodzajKalibracji(wspKalibDoKorekty__.rodzajWsp, WspKalibMobile.RodzajKalib.SKORYGOWANA);
      WspKalibMobile wspKalibNowa = new WspKalibMobile(rodzajDocelowy);
      wspKalibNowa.id = 0;
      // Cloned so that filling in this object cannot alter the shared frequency table.
      wspKalibNowa.czest = WspKalibMobile.CZEST_KALIB_WIELOCZESTOTLIWOSCIOWEJ.clone();
      // Starts at zero, so if either audiogram is null the result has all-zero references and no
      // raw data.
      wspKalibNowa.zeroRef = new double[wspKalibNowa.czest.length];
      
      if ((null != daneDoKorekty__) && (null != dane__))
        {
        for (int j = 0; j < wspKalibNowa.czest.length; j++)
          {
          // Obliczenie średniej różnicy między uzyskanymi progami z poszczególnych stron:
          double sumaRoznic = 0D;
          // Averages, over all sides, the earlier threshold minus the new one at this frequency,
          // both taken from Narzedzia.estymuj. For example, earlier 30 and 20 with new 25 and 10
          // gives 5/2 + 10/2 = 7.5. The new audiogram must have at least as many curves as the
          // earlier one.
          for (int i = 0; i < daneDoKorekty__.krzywaProgowa.length; i++)
            sumaRoznic +=
              ((Narzedzia.estymuj(daneDoKorekty__.czestotliwosci, daneDoKorekty__.krzywaProgowa[i],
                                  wspKalibNowa.czest[j]) -
                Narzedzia.estymuj(dane__.czestotliwosci, dane__.krzywaProgowa[i],
                                  wspKalibNowa.czest[j])) / daneDoKorekty__.krzywaProgowa.length);
          // The corrected reference is the old reference at this frequency shifted by the mean
          // difference, e.g. old 12.0 plus 7.5 gives 19.5.
          wspKalibNowa.zeroRef[j] = Narzedzia.estymuj(wspKalibDoKorekty__.czest, wspKalibDoKorekty__.zeroRef,
                                                      wspKalibNowa.czest[j]) + sumaRoznic;
          }
        // Keeps all three inputs, each in parentheses, so the correction can be traced back later.
        wspKalibNowa.daneSurowe = "(" + daneDoKorekty__.doLancuchaZnakow() +
                                  ")(" + wspKalibDoKorekty__.doLancuchaZnakow(true) +
                                  ")(" + dane__.doLancuchaZnakow() + ")";
        }
      return wspKalibNowa;
      }
    
    @Override
    public boolean wykonajWTleZKontrolaBledu(Context kontekstAplikacji) throws IOException
      {
      // The server write happens only outside the paid build; the local save always follows it.
      WspKalibMobile wspKalibDocelowa = obliczSkorygowaneWspKalibracji(daneDoKorekty, wspKalibDoKorekty, dane);
      // Zapisanie współczynników kalibracji na serwerze (poza aplikacją płatną):
      if (!BadanieSluchu.APLIKACJA_PRO)
        new BazaDanychSerwer(kontekstAplikacji).
          zapiszWspKalib(wspKalibDocelowa);
      // Zapisanie skorygowanych współczynników kalibracji:
      wspKalibDocelowa.zapisz(kontekstAplikacji);
      return true;
      }
    
    @Override
    public void przyZakonczeniuZSukcesem()
      {
      // Leaves the correction screen first, then shows a message chosen by headphone type; any
      // other type gets the generic message.
      BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().popBackStack();
      int idLanuchaTresc = R.string.etykietaKorektaZakonczona;
      switch (wspKalibDoKorekty.podajRodzajSluchawek())
        {
        case INNE:
          idLanuchaTresc = R.string.etykietaKorektaDlaSluchawekUzytkownikaZakonczona;
          break;
        case Z_ZESTAWU:
          idLanuchaTresc = R.string.etykietaKorektaDlaSluchawekZZestawuZakonczona;
          break;
        }
      Toast.makeText(podajAktywnosc(), podajAktywnosc().getString(idLanuchaTresc), Toast.LENGTH_LONG).show();
      }
    }
  
  /**
   * Dialog explaining the calibration correction; it cannot be dismissed by touching outside it.
   */
  public static class OknoInformacyjneOKorekcieKalibracji extends DialogFragment
    {
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public OknoInformacyjneOKorekcieKalibracji()
      {      
      }
    
    @Override
    public Dialog onCreateDialog(Bundle stanZapisanyFragmentu)
      {
      AlertDialog.Builder budowniczyOkna = new AlertDialog.Builder(getActivity());
      budowniczyOkna.setMessage(R.string.etykietaOpisKorekcjiKalibracji);
      budowniczyOkna.setPositiveButton(R.string.przyciskOk, null);
      AlertDialog oknoBadania = budowniczyOkna.create();
      oknoBadania.setInverseBackgroundForced(true);
      oknoBadania.setCanceledOnTouchOutside(false);
      return oknoBadania;
      }
    
    @Override
    public void onCancel(DialogInterface okno)
      {
      // Cancelling, e.g. with the back key, also leaves the correction screen; the OK button only
      // dismisses the dialog, which does not reach onCancel.
      requireFragmentManager().popBackStack();
      }
    }
    
  }
