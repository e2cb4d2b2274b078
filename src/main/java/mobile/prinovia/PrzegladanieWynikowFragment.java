/*
 * Shows stored test records as a filterable list next to a detail area with a pure-tone audiogram
 * chart and/or a triplet-test chart, their statistic tables and two notes. Each WynikiBadan holds
 * the records as parallel lists. It arrives through a private file named in the arguments or saved
 * state, and filtrujWynikiBadan turns it into wynikiBadanPoFiltracji, which feeds the list adapter
 * and wyswietlWynikBadania. idWybranegoBadania keeps the shown record's id; idZaznaczonychBadan
 * keeps the ids marked in the action mode, whose menu annotates, deletes, shares as image or
 * JSON-like text, prints, or opens calibration screens. Background tasks save notes or delete
 * records, then find this fragment by its class-name tag to refresh it. The detail scroll view
 * snaps to stops built from the heights of the visible views.
 */
package mobile.prinovia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import prinovia.NasluchAudiogramu;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiometriaTonalna;
import prinovia.testTrypletowy.TestTrypletowy;
import prinovia.testTrypletowy.WykresZrozMowy;

import google.com.android.cloudprint.PrintDialogActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobile.prinovia.audiometriaBekesyego.WeryfikacjaKalibracjiFragment;
import mobile.prinovia.audiometriaTonalna.KlasyfikacjaNiedosluchu;
import mobile.prinovia.audiometriaTonalna.KorektaKalibracjiFragment;
import mobile.prinovia.audiometriaTonalna.PanelAudiogramuTonalnego;
import mobile.prinovia.audiometriaTonalna.StatystykaAudiometriiTonalnej;
import mobile.prinovia.audiometriaTonalna.WynikiAudiometriiWgNormWiekowychFragment;
import mobile.prinovia.baza.Repozytorium;
import mobile.prinovia.pro.R;
import mobile.prinovia.testTrypletowy.PanelWykresuZrozMowy;
import mobile.prinovia.testTrypletowy.StatystykaTestuTrypletowego;
import mobile.prinovia.testTrypletowy.WspNormMobile;
import mobile.prinovia.ustawienia.CzestBadania;

import org.json.JSONObject;

/**
 * The fragment is its own listener for list clicks and long clicks, long presses on the detail
 * views, touches on the detail scroll view and global layout passes of the main layout.
 */
public class PrzegladanieWynikowFragment extends Fragment 
  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, 
    View.OnTouchListener, View.OnLongClickListener,
      ViewTreeObserver.OnGlobalLayoutListener
{
  /**
   * Keys of each row map built for ListaBadanAdapter; they must match the "from" arrays passed to
   * the adapter constructor.
   */
  public static final String CZAS = "czas";
  public static final String DATA = "data";
  public static final String RODZAJ = "rodzaj";
  /**
   * Lower bound on the printed note's line count, so the printout leaves at least this many
   * underlined lines even for a short or empty note.
   */
  public static final int MIN_LICZBA_LINII_NOTATKI_NA_WYDRUKU = 3;

  /**
   * Bundle keys for the selected scroll stop, the selected record id and the after-test flag, used
   * in both the arguments and the saved state.
   */
  public static final String NUMER_PRZYSTANKA_PRZEWIJANIA = "numerPrzystankaPrzewijania";
  public static final String ID_WYBRANEGO_BADANIA = "idWybranegoBadania";
  public static final String PO_WYKONANIU_BADANIA = "poWykonaniuBadania";

  /**
   * Key under which zapisz puts the exchange file name; wczytaj does nothing unless this key is
   * present.
   */
  public static final String WYNIKI_BADAN_PLIK = "wynikiBadanPlik";

  /**
   * Keys of each parallel list inside the bundle that zapisz marshals into the exchange file and
   * wczytaj reads back.
   */
  public static final String WYNIKI_BADAN_ID        = "wynikiBadanId";
  public static final String WYNIKI_BADAN_ID_BADANIA= "wynikiBadanIdBadania";
  public static final String WYNIKI_BADAN_DATA      = "wynikiBadanData";
  public static final String WYNIKI_BADAN_DATA_MODYFIKACJI = "wynikiBadanDataModyfikacji";
  public static final String WYNIKI_BADAN_WSP_KALIB     = "wynikiBadanWspKalib";
  public static final String WYNIKI_BADAN_DANE_AUDIOGRAMU = "wynikiBadanDaneAudiogramu";
  public static final String WYNIKI_BADAN_WSP_NORM        = "wynikiBadanWspNorm";
  public static final String WYNIKI_BADAN_DANE_WYKRESU_ZROZ_MOWY = "wynikiBadanDaneWykresuZrozMowy";
  public static final String WYNIKI_BADAN_NOTATKA         = "wynikiBadanNotatka";
  public static final String WYNIKI_BADAN_NOTATKA2        = "wynikiBadanNotatka2";
  public static final String WYNIKI_BADAN_USUNIETE        = "wynikiBadanUsuniete";
  public static final String WYNIKI_WIEK                  = "wynikiWiek";
  public static final String WYNIKI_BADAN_DATA_TEXT       = "wynikiBadanDataText";
  public static final String WYNIKI_BADAN_CZAS_TEXT       = "wynikiBadanCzasText";
  public static final String WYNIKI_BADAN_SZUM_TLA        = "wynikiBadanSzumTla";

  /**
   * Saved-state keys for the lower-cased text filter and the kind filter (0 all, 1 audiogram, 2
   * triplet test).
   */
  public static final String FILTR_TEKSTOWY         = "filtrTekstowy";
  public static final String FILTR_RODZAJU_BADANIA  = "filtrRodzajuBadania";

  /**
   * Name of the app-private file that carries the marshalled result lists between instances
   * instead of the bundle itself.
   */
  public static final String PLIK_WYMIANY_WYNIKI_BADAN = "plikWymianyWynikiBadan";


  protected View widok;
  protected ListView listaBadan;
  protected MenuItem menuRodzajuWyswietlanychBadan;
  /**
   * Detail views found in onCreateView; wyswietlWynikBadania fills them and
   * podajPrzystankiPrzewijania reads their heights and visibility.
   */
  protected PanelAudiogramuTonalnego  panelAudiogramuTonalnego;
  protected PanelWykresuZrozMowy      panelWykresuZrozMowy;
  protected TextView                  etykietaNotatka;
  protected TextView                  etykietaNotatka2;
  protected StatystykaAudiometriiTonalnej statystykaAudiometriiTonalnej;
  protected StatystykaTestuTrypletowego   statystykaTestuTrypletowego;
  protected KlasyfikacjaNiedosluchu   klasyfikacjaNiedosluchu;
  protected ScrollView                przewijanieAudiogramu;

  /**
   * Obtained in onCreateView and recycled in onDestroyView; onTouch feeds it every event on the
   * detail scroll view to measure fling speed.
   */
  protected VelocityTracker miernikPredkosci;
  /**
   * Holds the print WebView while its page loads; onPageFinished prints only while this is set and
   * then clears it, so a page is printed once.
   */
  private WebView widokStrony;

  /**
   * Main layout whose global layout passes call onGlobalLayout; the listener is added in
   * onCreateView and removed in onDestroyView.
   */
  public LinearLayout ukladGlowny;
  
  /**
   * numerPrzystankaPrzewijania indexes the six-entry array from podajPrzystankiPrzewijania.
   * idWybranegoBadania is a value from the id list, not a list position, and -1 means no record is
   * selected.
   */
  protected int 
    numerPrzystankaPrzewijania = 1,
    idWybranegoBadania = -1;

  /**
   * Set when the screen is opened right after a test; onKeyDown uses it to offer the rating prompt
   * once on back.
   */
  protected boolean poWykonaniuBadania = false;

  /**
   * Non-null only while the marking action mode runs; ListaBadanAdapter picks the row type and
   * checkbox visibility from it.
   */
  protected ActionMode trybAkcji;
  /**
   * Ids of marked records in marking order; the first one is the target of single-record actions
   * in onActionItemClicked.
   */
  protected final ArrayList<Integer> idZaznaczonychBadan = new ArrayList<Integer>();
  protected final ProceduryTrybuAkcji proceduryTrybuAkcji = new ProceduryTrybuAkcji();

  
  /**
   * Parallel lists in which index i of every list describes one record; any code that adds or
   * copies records must touch each list at the same index to keep them aligned.
   */
  public static class WynikiBadan
  {
    public ArrayList<Integer> id;
    public ArrayList<Integer> idBadania;
    public ArrayList<Long>    data;
    public ArrayList<Long>    dataModyfikacji;
    public ArrayList<String>  wspKalib;
    public ArrayList<String>  daneAudiogramu;
    public ArrayList<String>  wspNorm;
    public ArrayList<String>  daneTestTrypletowy;
    public ArrayList<String>  notatka;
    public ArrayList<String>  notatka2;
    public ArrayList<Integer> usuniete;
    public ArrayList<String>  wiek;
    public ArrayList<String>  dataText;
    public ArrayList<String>  czasText;
    public ArrayList<String>  szumTla;


    public WynikiBadan()
    {
      id = new ArrayList<Integer>();
      idBadania = new ArrayList<Integer>();
      data = new ArrayList<Long>();
      dataModyfikacji = new ArrayList<Long>();
      wspKalib = new ArrayList<String>();
      daneAudiogramu = new ArrayList<String>();
      wspNorm = new ArrayList<String>();
      daneTestTrypletowy = new ArrayList<String>();
      notatka = new ArrayList<String>();
      notatka2 = new ArrayList<String>();
      usuniete = new ArrayList<Integer>();
      wiek = new ArrayList<String>();
      dataText = new ArrayList<String>();
      czasText = new ArrayList<String>();
      szumTla = new ArrayList<String>();
    }


    /**
     * Empties the lists named below and shrinks their backing arrays to the new size.
     */
    public void wyczysc()
    {
      id.clear();
      id.trimToSize();
      idBadania.clear();
      idBadania.trimToSize();
      data.clear();
      data.trimToSize();
      daneAudiogramu.clear();
      daneAudiogramu.trimToSize();
      daneTestTrypletowy.clear();
      daneTestTrypletowy.trimToSize();
      wspKalib.clear();
      wspKalib.trimToSize();
      notatka.clear();
      notatka.trimToSize();
      notatka2.clear();
      notatka2.trimToSize();
      usuniete.clear();
      usuniete.trimToSize();
      wiek.clear();
      wiek.trimToSize();
      dataText.clear();
      dataText.trimToSize();
      czasText.clear();
      czasText.trimToSize();
      szumTla.clear();
      szumTla.trimToSize();
    }


    /**
     * Pre-sizes the named lists so appending liczebnoscDanych records during filtering needs no
     * regrowth.
     */
    public void przygotuj(int liczebnoscDanych)
    {
      id.ensureCapacity(liczebnoscDanych);
      idBadania.ensureCapacity(liczebnoscDanych);
      data.ensureCapacity(liczebnoscDanych);
      wspKalib.ensureCapacity(liczebnoscDanych);
      daneAudiogramu.ensureCapacity(liczebnoscDanych);
      wspNorm.ensureCapacity(liczebnoscDanych);
      daneTestTrypletowy.ensureCapacity(liczebnoscDanych);
      notatka.ensureCapacity(liczebnoscDanych);
      notatka2.ensureCapacity(liczebnoscDanych);
      usuniete.ensureCapacity(liczebnoscDanych);
      wiek.ensureCapacity(liczebnoscDanych);
      dataText.ensureCapacity(liczebnoscDanych);
      czasText.ensureCapacity(liczebnoscDanych);
      szumTla.ensureCapacity(liczebnoscDanych);
    }


    /**
     * Rebuilds the two display lists from the millisecond timestamps, one entry per data entry, so
     * they stay aligned with the other lists; earlier text is discarded first.
     */
    public void formatujDate()
    {
      dataText.clear();
      czasText.clear();
      dataText.ensureCapacity(data.size());
      czasText.ensureCapacity(data.size());

      // Default-locale medium date and time formats, so the list and the text filter see dates as
      // the device's locale writes them.
      DateFormat formatDaty = SimpleDateFormat.getDateInstance();
      DateFormat formatCzasu = SimpleDateFormat.getTimeInstance();

      for(int i = 0; i < data.size(); i++)
      {
        Timestamp dataBadania = new Timestamp(data.get(i));
        dataText.add(formatDaty.format(dataBadania));
        czasText.add(formatCzasu.format(dataBadania));
      }
    }


    /**
     * Packs every list into a bundle, marshals it into the exchange file and puts only the file
     * name into parametryWyjsciowe. A null context returns before anything is written or named, so
     * the caller's bundle gets no file key.
     */
    public void zapisz(Bundle parametryWyjsciowe, Context kontekst)
    {
      if(kontekst == null)
        return;

      // A separate bundle, so the caller's bundle receives the file name and not the lists.
      Bundle parametry = new Bundle();
      parametry.putIntegerArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_ID, id);
      parametry.putIntegerArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_ID_BADANIA, idBadania);
      parametry.putSerializable(PrzegladanieWynikowFragment.WYNIKI_BADAN_DATA, data);
      parametry.putSerializable(PrzegladanieWynikowFragment.WYNIKI_BADAN_DATA_MODYFIKACJI, dataModyfikacji);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_WSP_KALIB, wspKalib);
      parametry.putSerializable(PrzegladanieWynikowFragment.WYNIKI_BADAN_DANE_AUDIOGRAMU, daneAudiogramu);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_WSP_NORM, wspNorm);
      parametry.putSerializable(PrzegladanieWynikowFragment.WYNIKI_BADAN_DANE_WYKRESU_ZROZ_MOWY, daneTestTrypletowy);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_NOTATKA, notatka);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_NOTATKA2, notatka2);
      parametry.putIntegerArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_USUNIETE, usuniete);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_WIEK, wiek);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_DATA_TEXT, dataText);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_CZAS_TEXT, czasText);
      parametry.putStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_SZUM_TLA, szumTla);

      try
      {
        // MODE_PRIVATE opens the app-private file for writing from the start. Every call writes to
        // the same PLIK_WYMIANY_WYNIKI_BADAN name, so the latest zapisz, from ustalArgumenty or
        // onSaveInstanceState, replaces the earlier contents.
        FileOutputStream plik = kontekst.openFileOutput(PrzegladanieWynikowFragment.PLIK_WYMIANY_WYNIKI_BADAN, Context.MODE_PRIVATE);
        // The bundle's parcel bytes are what the file stores, and wczytaj unmarshalls them into a
        // parcel again.
        Parcel parcel = Parcel.obtain();
        parametry.writeToParcel(parcel, 0);
        plik.write(parcel.marshall());
        parcel.recycle();
        plik.flush();
        plik.close();
      }
      catch (Exception e)
      {
        // A write failure is only printed; the file name is still put below, so wczytaj may then
        // read older contents or none.
        e.printStackTrace();          
      };

      parametryWyjsciowe.putString(PrzegladanieWynikowFragment.WYNIKI_BADAN_PLIK, PrzegladanieWynikowFragment.PLIK_WYMIANY_WYNIKI_BADAN);
    }


    /**
     * Reverses zapisz: reads the whole exchange file into one buffer, unmarshalls it and replaces
     * each list reference with the bundle's list. Without a context or a file-name key the lists
     * keep their current contents.
     */
    public void wczytaj(Bundle parametry, Context kontekst)
    {
      if(kontekst == null || parametry.getString(PrzegladanieWynikowFragment.WYNIKI_BADAN_PLIK) == null)
        return;

      String nazwaPliku = parametry.getString(PrzegladanieWynikowFragment.WYNIKI_BADAN_PLIK);

      Bundle parametryWyjsciowe = new Bundle();
      try
      {
        FileInputStream plik = kontekst.openFileInput(nazwaPliku);
        // The file size, cast to int, sizes a buffer that is read with a single read call.
        int rozmiarPliku = (int)plik.getChannel().size();
        byte[] bufor = new byte[rozmiarPliku];
        // When nothing is read, parametryWyjsciowe stays the empty bundle created above, so every
        // getter below returns null and the lists become null.
        if(plik.read(bufor,0,rozmiarPliku) > 0)
        {
          Parcel parcel = Parcel.obtain();
          // unmarshall leaves the read position at the end, so it must be reset to 0 before
          // readBundle or the bundle would be read from past the data.
          parcel.unmarshall(bufor, 0, bufor.length);
          parcel.setDataPosition(0);
          // The class loader lets the Serializable values, such as the timestamp lists, be
          // resolved when the bundle is unpacked.
          parametryWyjsciowe = parcel.readBundle(getClass().getClassLoader());
          parcel.recycle();  
        };
        plik.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      };

      // Assignment replaces whole list objects, so references held elsewhere to the previous lists
      // are not updated.
      if(parametryWyjsciowe != null)
      {
        id = parametryWyjsciowe.getIntegerArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_ID);
        idBadania = parametryWyjsciowe.getIntegerArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_ID_BADANIA);
        // The timestamp lists were stored with putSerializable, so they come back untyped and are
        // cast to ArrayList.
        data = (ArrayList)parametryWyjsciowe.getSerializable(PrzegladanieWynikowFragment.WYNIKI_BADAN_DATA);
        dataModyfikacji = (ArrayList)parametryWyjsciowe.getSerializable(PrzegladanieWynikowFragment.WYNIKI_BADAN_DATA_MODYFIKACJI);
        wspKalib = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_WSP_KALIB);
        daneAudiogramu = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_DANE_AUDIOGRAMU);
        wspNorm = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_WSP_NORM);
        daneTestTrypletowy = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_DANE_WYKRESU_ZROZ_MOWY);
        notatka = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_NOTATKA);
        notatka2 = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_NOTATKA2);
        usuniete = parametryWyjsciowe.getIntegerArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_USUNIETE);
        wiek = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_WIEK);
        dataText = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_DATA_TEXT);
        czasText = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_CZAS_TEXT);
        szumTla = parametryWyjsciowe.getStringArrayList(PrzegladanieWynikowFragment.WYNIKI_BADAN_SZUM_TLA);
      };
    }
  };


  /**
   * wynikiBadan holds every loaded record; wynikiBadanPoFiltracji is the same object when no
   * filter is active, or a filtered copy built by filtrujWynikiBadan.
   */
  protected WynikiBadan wynikiBadan;
  protected WynikiBadan wynikiBadanPoFiltracji;


  /**
   * Dialog that edits both notes of one record in two text fields and starts a background save on
   * OK.
   */
  public static class TworzenieNotatki extends DialogFragment
  {
    public static final String ID_BADANIA = "idBadania";
    public static final String NOTATKA = "notatka";
    public static final String NOTATKA2 = "notatka2";

    protected int idBadania;
    protected String notatka;
    protected String notatka2;

    protected EditText okienkoNotatki;
    protected EditText okienkoNotatki2;


    /**
     * Reuses an existing arguments bundle so other arguments already set on the dialog are kept.
     */
    public void ustalArgumenty(int idBadania, String notatka, String notatka2)
    {
      Bundle arg = getArguments();
      if(arg == null)
        arg = new Bundle();
      arg.putInt(PrzegladanieWynikowFragment.TworzenieNotatki.ID_BADANIA, idBadania);
      arg.putString(PrzegladanieWynikowFragment.TworzenieNotatki.NOTATKA, notatka);
      arg.putString(PrzegladanieWynikowFragment.TworzenieNotatki.NOTATKA2, notatka2);
      setArguments(arg);
    }


    /**
     * The saved state, holding the text typed before a recreation, wins over the arguments; with
     * neither, the id stays 0 and both fields start empty.
     */
    @Override
    public Dialog onCreateDialog(Bundle parametry)
    {
      if(parametry == null)
        parametry = getArguments();

      if(parametry != null)
      {
        idBadania = parametry.getInt(PrzegladanieWynikowFragment.TworzenieNotatki.ID_BADANIA, 0);
        notatka = parametry.getString(PrzegladanieWynikowFragment.TworzenieNotatki.NOTATKA);
        notatka2 = parametry.getString(PrzegladanieWynikowFragment.TworzenieNotatki.NOTATKA2);
      }

      // The one-line second-note field goes above the three-line main note; its visibility follows
      // the same preference that controls the second note label on the results screen.
      okienkoNotatki2 = new EditText(getActivity());
      okienkoNotatki2.setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      okienkoNotatki2.setLines(1);
      okienkoNotatki2.setMinLines(1);
      okienkoNotatki2.setText(notatka2);
      okienkoNotatki2.setHint(R.string.podpowiedzTworzenieNotatki2);

      SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());
      boolean wlasciwosciNotatka2 = ustawienia.getBoolean(getString(R.string.wlasciwosciNotatka2), false);
      okienkoNotatki2.setVisibility(wlasciwosciNotatka2 ? View.VISIBLE : View.GONE);

      okienkoNotatki = new EditText(getActivity());
      okienkoNotatki.setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

      // Three visible lines give the main note room for several lines of text.
      okienkoNotatki.setLines(3);
      okienkoNotatki.setMinLines(3);
      okienkoNotatki.setText(notatka); 
      okienkoNotatki.setHint(R.string.podpowiedzTworzenieNotatki);

      // Vertical layout holding both fields; a field hidden with GONE takes no space.
      LinearLayout layout = new LinearLayout(getActivity());
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(okienkoNotatki2);
      layout.addView(okienkoNotatki);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setView(layout);

      builder.setPositiveButton(getString(R.string.przyciskOk), new DialogInterface.OnClickListener() 
      {
        @Override
        public void onClick(DialogInterface interfejs, int wybor) 
        {
          // The text of both fields is read at the moment OK is pressed, so edits made after a
          // recreation are saved too.
          String nowaNotatka = okienkoNotatki.getText().toString();
          String nowaNotatka2 = okienkoNotatki2.getText().toString();
          // Empty text becomes null, so the record is treated as having no note: the label is
          // hidden and podajJson leaves the key out.
          nowaNotatka = "".equals(nowaNotatka) ? null : nowaNotatka;
          nowaNotatka2 = "".equals(nowaNotatka2) ? null : nowaNotatka2;
          // The save runs in the background and cannot be cancelled; ZapisNotatki updates the list
          // data when it finishes.
          new ZapisNotatki(idBadania, nowaNotatka, nowaNotatka2).ustalMoznaAnulowac(false).uruchom();

          // The target fragment, set by dodajAdnotacje, gets the edited record selected and
          // reselected on its list straight away, before the save completes.
          if(getTargetFragment() != null)
          {
            PrzegladanieWynikowFragment docel = (PrzegladanieWynikowFragment)getTargetFragment();
            docel.idWybranegoBadania = idBadania;
            docel.uaktualnijPozycjeNaLiscie();
          };
        }
      });

      // Cancel has no listener, so it only closes the dialog and the typed text is lost.
      builder.setNeutralButton(getString(R.string.przyciskAnuluj), null);

      AlertDialog okno = builder.create();
      okno.setInverseBackgroundForced(true);
      // A stray touch outside the dialog does not close it and discard the typed notes.
      okno.setCanceledOnTouchOutside(false);
      return okno;
    }


    /**
     * Saves the live field contents under the same keys as ustalArgumenty, so onCreateDialog reads
     * them the same way after a recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle parametry)
    {
      // Stores the edited text, not the notes given as arguments, so onCreateDialog restores what
      // was typed.
      parametry.putInt(PrzegladanieWynikowFragment.TworzenieNotatki.ID_BADANIA, idBadania);
      parametry.putString(
        PrzegladanieWynikowFragment.TworzenieNotatki.NOTATKA, okienkoNotatki.getText().toString());
      parametry.putString(
        PrzegladanieWynikowFragment.TworzenieNotatki.NOTATKA2, okienkoNotatki2.getText().toString());
      super.onSaveInstanceState(parametry);
    }
  };



  /**
   * Klasa zapisuje notatki badania w bazie i uaktualnia wyświetlaną listę badań.
   */
  public static class ZapisNotatki extends BadanieSluchu.ZadanieWTle
  {
    /**
     * The record id and the new note values, either of which may be null to mean no note.
     */
    protected final Integer idBadania;
    protected final String notatka, notatka2;

    public ZapisNotatki(Integer idBadania, String notatka, String notatka2)
    {
      this.idBadania = idBadania;
      this.notatka = notatka;
      this.notatka2 = notatka2;
    }



    /**
     * Zadanie uruchamiane w wątku pobocznym zapisuje notatki w bazie danych.
     * @return Jeśli zadanie zakończyło się sukcesem, to powinno zwrócić true, w przeciwnym wypadku false lub wyjątek.
     */
    @Override
    public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
    {
      // Any IOException from the repository is left for the base task class to handle; a normal
      // return reports success.
      Repozytorium.zapiszNotatke(kontekst, idBadania, notatka, notatka2);
      return true;
    }



    /**
     * Przy zakończeniu zadania notatka musi być uaktualniona na liście wyników.
     */
    @Override
    public void przyZakonczeniuZSukcesem()
    {
      // Finds the results fragment by its class-name tag; when another fragment or none is
      // registered under it, nothing is updated in memory.
      Fragment fragment = BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().findFragmentByTag(PrzegladanieWynikowFragment.class.getName());
      if(fragment instanceof PrzegladanieWynikowFragment)
      {
        PrzegladanieWynikowFragment przegladanieWynikow = (PrzegladanieWynikowFragment)fragment;

        // Each note is compared with its stored value, and only a changed note is written into the
        // full list, so an unchanged record skips the whole refresh.
        boolean zmianaNotatki1 = false;
        boolean zmianaNotatki2 = false;
        // A record id not in the full list, for example one removed meanwhile, leaves both flags
        // false and nothing else happens.
        int idx = przegladanieWynikow.wynikiBadan.id.indexOf(idBadania);
        if(idx >= 0)
        {
          zmianaNotatki1 = czyZmianaNotatki(przegladanieWynikow.wynikiBadan.notatka.get(idx), notatka);
          zmianaNotatki2 = czyZmianaNotatki(przegladanieWynikow.wynikiBadan.notatka2.get(idx), notatka2);
          if(zmianaNotatki1) przegladanieWynikow.wynikiBadan.notatka.set(idx, notatka);
          if(zmianaNotatki2) przegladanieWynikow.wynikiBadan.notatka2.set(idx, notatka2);
        };

        if(zmianaNotatki1 || zmianaNotatki2)
        {
          // If the record still matches the filters, only its filtered entry is updated; when no
          // filter is active the filtered list is the same object, so those sets repeat the ones
          // above.
          if(przegladanieWynikow.czyZgodnyZFiltrem(przegladanieWynikow.wynikiBadan, idx))
          {
            // The filtered entry is found by id, because filtered and full positions differ when
            // filters are active.
            int idxPoFiltracji = przegladanieWynikow.wynikiBadanPoFiltracji.id.indexOf(idBadania);
            if(idxPoFiltracji >= 0)
            {
              przegladanieWynikow.wynikiBadanPoFiltracji.notatka.set(idxPoFiltracji, notatka);
              przegladanieWynikow.wynikiBadanPoFiltracji.notatka2.set(idxPoFiltracji, notatka2);
            }
          }
          else
          {
            // The new note may have dropped the record from the text filter, so the filtered list,
            // the selection and the list rows are rebuilt.
            przegladanieWynikow.filtrujWynikiBadan();
            przegladanieWynikow.obliczWyborId();
            przegladanieWynikow.wypelnijListeBadan();
          }

          // Only a change to the shown record moves the detail view: to stop 0 at the top when the
          // second note changed, otherwise to stop 3.
          if(przegladanieWynikow.idWybranegoBadania == idBadania)
          {
            przegladanieWynikow.numerPrzystankaPrzewijania = zmianaNotatki2 ? 0 : 3;
            przegladanieWynikow.uaktualnijPozycjeNaLiscie();
          }
        }
      }
    }


    /**
     * Null-aware equality: null vs null and "a" vs "a" count as unchanged; null vs "a" or "a" vs
     * "b" count as a change.
     */
    private boolean czyZmianaNotatki(String poprzednia, String bieżąca)
    {
      return !((poprzednia == null && bieżąca == null) || (poprzednia != null && poprzednia.equals(bieżąca)));
    }
  };



  /**
   * Klasa usuwa zaznaczone badania i uaktualnia wyświetlaną listę badań.
   */
  public static class UsuwanieBadania extends BadanieSluchu.ZadanieWTle
  {
    /**
     * Ids to delete, and a fresh record holder filled on the worker thread with the records that
     * remain.
     */
    protected final ArrayList<Integer> idDoUsuniecia;
    protected final WynikiBadan wynikiBadanPom = new WynikiBadan();

    public UsuwanieBadania(ArrayList<Integer> idDoUsuniecia)
    {
      this.idDoUsuniecia = idDoUsuniecia;
    }


    @Override
    public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException
    {
      // Deletes first and then reloads all records, so wynikiBadanPom reflects the database after
      // the deletion; the reload result decides success.
      Repozytorium.usunBadanie(kontekst, idDoUsuniecia);
      return Repozytorium.wczytajBadania(kontekst, wynikiBadanPom);
    }


    @Override
    public void przyZakonczeniuZSukcesem()
    {
      // With no records left the results screen is popped off the back stack instead of showing an
      // empty list.
      if(wynikiBadanPom.id.size() == 0)
        BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().popBackStack();

      else
      {
        Fragment fragment = BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().
          findFragmentByTag(PrzegladanieWynikowFragment.class.getName());

        if(fragment instanceof PrzegladanieWynikowFragment)
        {
          PrzegladanieWynikowFragment przegladanieWynikow = (PrzegladanieWynikowFragment)fragment;
          // The reloaded records replace the fragment's data; ustalWynikiBadan refreshes the list
          // only when the fragment is visible.
          przegladanieWynikow.ustalWynikiBadan(wynikiBadanPom);
        }
      }
    }
  };


  /**
   * Procedura ustala argumenty fragmentu.
   * @param wynikiBadan Rekord przechowujący modyfikowane wyniki badań.
   * @param poWykonaniuBadania Wyświetlanie wyników po zakończeniu badania. Istotne dla informacji
   *   o ocenie aplikacji przez użytkownika.
   */
  public void ustalArgumenty(Context kontekst, WynikiBadan wynikiBadan, Boolean poWykonaniuBadania)
  {
    // Arguments already on the fragment are kept and extended, not replaced.
    Bundle parametry = getArguments();
    if(parametry == null)
      parametry = new Bundle();

    // The selection resets to -1, so obliczWyborId later selects the first filtered record.
    parametry.putInt(PrzegladanieWynikowFragment.ID_WYBRANEGO_BADANIA, -1);
    parametry.putBoolean(PrzegladanieWynikowFragment.PO_WYKONANIU_BADANIA, poWykonaniuBadania);

    // The records go through the exchange file; only its name lands in the arguments, which
    // onCreate hands to wczytaj.
    wynikiBadan.zapisz(parametry, kontekst);

    setArguments(parametry);
  }


  /**
   * Procedura uzupełnia atrybut wynikiBadan.
   */
  public void ustalWynikiBadan(WynikiBadan wynikiBadan)
  {
    // Called from UsuwanieBadania after a deletion; when the fragment is hidden the new data is
    // only stored until a later refresh.
    this.wynikiBadan = wynikiBadan;

    // The refresh order matters: filtering builds the list that obliczWyborId checks, and
    // wypelnijListeBadan needs the selection to reselect a row.
    if(isVisible())
    {
      filtrujWynikiBadan();
      obliczWyborId();
      wypelnijListeBadan();
      ustalMenuFiltruRodzajuBadania();
    }
  }


  @Override 
  public void onCreate(Bundle savedInstanceState)
  {
    setHasOptionsMenu(true);

    // Clears the activity's search field without submitting it, so an old query does not stay
    // shown over the new list.
    if(BadanieSluchu.badanieSluchu != null && BadanieSluchu.badanieSluchu.get() != null && BadanieSluchu.badanieSluchu.get().kontrolkaSzukania != null)
      BadanieSluchu.badanieSluchu.get().kontrolkaSzukania.setQuery(null, false);

    // The saved state, when present, wins over the arguments; both carry the exchange file name
    // under the same key.
    Bundle parametry = savedInstanceState != null ? savedInstanceState : getArguments();

    // wynikiBadan may already have been set by ustalWynikiBadan before creation, in which case it
    // is kept until wczytaj replaces its lists.
    if(wynikiBadan == null)
      wynikiBadan = new WynikiBadan();

    // Without arguments or saved state the filters keep their field defaults and the records stay
    // empty.
    if(parametry != null)
    {
      wynikiBadan.wczytaj(parametry, getContext());
      filtrTekstowy = parametry.getString(PrzegladanieWynikowFragment.FILTR_TEKSTOWY);
      filtrRodzajuWyswietlanychBadan = parametry.getInt(PrzegladanieWynikowFragment.FILTR_RODZAJU_BADANIA, 0);
      idWybranegoBadania = parametry.getInt(PrzegladanieWynikowFragment.ID_WYBRANEGO_BADANIA, -1);
      numerPrzystankaPrzewijania = parametry.getInt(PrzegladanieWynikowFragment.NUMER_PRZYSTANKA_PRZEWIJANIA, numerPrzystankaPrzewijania);
      poWykonaniuBadania = parametry.getBoolean(PrzegladanieWynikowFragment.PO_WYKONANIU_BADANIA, false);
    };

    super.onCreate(savedInstanceState);
  }


  /**
   * Decodes the drawables in the listed order and gives the array to the audiogram chart, so the
   * array order is the order of this id list.
   */
  private Bitmap[] wczytajPiktogramy()
  {
    int[] idPiktogramu = new int[]
    {
      R.drawable.fortepian,
      R.drawable.kosiarka,
      R.drawable.kran,
      R.drawable.ptaki,
      R.drawable.liscie,
      R.drawable.lodowka,
      R.drawable.odkurzacz,
      R.drawable.pies,
      R.drawable.ciezarowka,
      R.drawable.zegar,
      R.drawable.motor,
      R.drawable.swierszcz,
      R.drawable.spiecie,
      R.drawable.gwizdek
    };

    Bitmap[] piktogramy = new Bitmap[idPiktogramu.length];
    for(int i = 0; i < idPiktogramu.length; i++)
    {
      piktogramy[i] = BitmapFactory.decodeResource(getResources(), idPiktogramu[i]);
    };

    return piktogramy;
  }


  /**
   * Builds the view tree, fixes the orientation to either landscape, wires the listeners and
   * configures the two charts and three tables, then filters the records and picks the selected
   * id.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    widok = inflater.inflate(R.layout.przegladanie_wynikow, container, false);

    // The activity stays in landscape while this view exists, in either direction the sensor
    // chooses.
    requireActivity().setRequestedOrientation(
      ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    listaBadan = widok.findViewById(R.id.listaBadan);
    // Runs after listaBadan is found, because it sets the width in that view's layout parameters.
    ustalSzerokoscListyBadan();
    listaBadan.setOnItemClickListener(this);
    listaBadan.setOnItemLongClickListener(this);

    etykietaNotatka2 = widok.findViewById(R.id.etykietaNotatka2);
    etykietaNotatka2.setOnLongClickListener(this);

    panelAudiogramuTonalnego = widok.findViewById(R.id.panelAudiogramuTonalnego);
    panelAudiogramuTonalnego.setOnLongClickListener(this);
    panelAudiogramuTonalnego.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
    // Both listener callbacks redraw or ignore; a chart update only invalidates its panel so it is
    // drawn again.
    panelAudiogramuTonalnego.podajAudiogramTonalny().ustalPiktogramy(wczytajPiktogramy());

    panelAudiogramuTonalnego.podajAudiogramTonalny().ustalNasluchAudiogramu(new NasluchAudiogramu() 
    {
      public void przyAktualizacji(Object audiogram) 
      {
        panelAudiogramuTonalnego.invalidate();
      }

      public void przyZakonczeniuBadania(Object source) 
      {

      };
    });

    panelWykresuZrozMowy = widok.findViewById(R.id.panelWykresuZrozMowy);
    panelWykresuZrozMowy.setOnLongClickListener(this);
    panelWykresuZrozMowy.podajWykresZrozMowy().ustalTytul(getString(R.string.etykietaTestTrypletowy));
    panelWykresuZrozMowy.podajWykresZrozMowy().ustalOpisOY(getString(R.string.etykietaZrozumialosc));
    panelWykresuZrozMowy.podajWykresZrozMowy().ustalSzablonOpisu(
      getString(R.string.etykietaOpisJezykaIIDNorm), getString(R.string.etykietaOpisJezykaIIDNormSkrot));

    // Same redraw hook for the triplet chart as for the audiogram above.
    panelWykresuZrozMowy.podajWykresZrozMowy().ustalNasluchAudiogramu(new NasluchAudiogramu() 
    {
      public void przyAktualizacji(Object audiogram) 
      {
        panelWykresuZrozMowy.invalidate();
      }

      public void przyZakonczeniuBadania(Object source) 
      {

      };
    });

    // The three tables share a grey text background and a 12-unit text margin; their visibility
    // comes from user preferences, read here and again on each display.
    klasyfikacjaNiedosluchu = widok.findViewById(R.id.klasyfikacjaNiedosluchu);
    klasyfikacjaNiedosluchu.ustalKolorTlaPolTekstowych(0xFFCCCCCC);
    klasyfikacjaNiedosluchu.ustalMarginesPolTekstowych(12);
    klasyfikacjaNiedosluchu.setOnLongClickListener(this);
    SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());
    boolean wlasciwosciKlasyfikacjaNiedosluchu = ustawienia.getBoolean(getString(R.string.wlasciwosciKlasyfikacjaNiedosluchu), false);
    klasyfikacjaNiedosluchu.setVisibility(wlasciwosciKlasyfikacjaNiedosluchu ? View.VISIBLE : View.GONE);

    statystykaAudiometriiTonalnej = widok.findViewById(R.id.statystykaAudiometriiTonalnej);
    statystykaAudiometriiTonalnej.ustalKolorTlaPolTekstowych(0xFFCCCCCC);
    statystykaAudiometriiTonalnej.ustalMarginesPolTekstowych(12);
    statystykaAudiometriiTonalnej.setOnLongClickListener(this);
    boolean wlasciwosciStatystykaAudiometriiTonalnej = ustawienia.getBoolean(getString(R.string.wlasciwosciStatystykaAudiometriiTonalnej), false);
    statystykaAudiometriiTonalnej.setVisibility(wlasciwosciStatystykaAudiometriiTonalnej ? View.VISIBLE : View.GONE);


    statystykaTestuTrypletowego = widok.findViewById(R.id.statystykaTestuTrypletowego);
    statystykaTestuTrypletowego.ustalKolorTlaPolTekstowych(0xFFCCCCCC);
    statystykaTestuTrypletowego.ustalMarginesPolTekstowych(12);
    statystykaTestuTrypletowego.setOnLongClickListener(this);
    boolean wlasciwosciStatystykaTestuTrypletowego = ustawienia.getBoolean(getString(R.string.wlasciwosciStatystykaTestuTrypletowego), false);
    statystykaTestuTrypletowego.setVisibility(wlasciwosciStatystykaTestuTrypletowego ? View.VISIBLE : View.GONE);


    etykietaNotatka = widok.findViewById(R.id.etykietaNotatka);
    etykietaNotatka.setOnLongClickListener(this);

    // Paired with recycle in onDestroyView, so each created view has its own tracker.
    miernikPredkosci = VelocityTracker.obtain();

    przewijanieAudiogramu = widok.findViewById(R.id.przewijanieAudiogramu);
    przewijanieAudiogramu.setOnTouchListener(this);

    ukladGlowny = widok.findViewById(R.id.ukladGlowny);
    // Layout passes trigger onGlobalLayout, which resizes the panels and jumps to the current
    // scroll stop.
    ukladGlowny.getViewTreeObserver().addOnGlobalLayoutListener(this);

    // Sets the chart heights before the first layout pass, from the screen size known at this
    // point.
    ustalRozmiarPaneluWynikow();

    // Resetting to null makes the next ustalFiltrTekstowy call, which turns null into "", see a
    // changed value and refresh instead of returning early.
    filtrTekstowy = null;
    filtrujWynikiBadan();

    // Chooses a valid selection for the new filtered list; the detail area is filled later in
    // onResume.
    obliczWyborId();

    return widok;
  }


  /**
   * Inflates the action-bar menu and keeps the filter item so filter changes can update its icon
   * and visibility.
   */
  @Override 
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
  {
    super.onCreateOptionsMenu(menu, menuInflater);

    menuInflater.inflate(R.menu.menu_akcji_przegladanie_wynikow, menu);

    // Uaktualnia menu filtru na pasku akcji.
    menuRodzajuWyswietlanychBadan = menu.findItem(R.id.menuRodzajWyswietlanychBadan);
    ustalMenuFiltruRodzajuBadania();

  }


  @Override
  public void onResume()
  {
    // Fills the detail area for the current selection each time the fragment becomes active, which
    // also picks up preference changes made elsewhere.
    wyswietlWynikBadania();

    super.onResume();
  }


  /**
   * Undoes what onCreateView set up: the layout listener and the velocity tracker.
   */
  @Override
  public void onDestroyView()
  {
    removeOnGlobalLayoutListener(ukladGlowny, this);
    miernikPredkosci.recycle();
    super.onDestroyView();    
  }


  /**
   * Picks the listener-removal method by platform version; the newer name exists from API 16, the
   * older deprecated one is used below it.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  private static void removeOnGlobalLayoutListener(View widok, ViewTreeObserver.OnGlobalLayoutListener listener)
  {
    if(widok != null)
    {
      if(Build.VERSION.SDK_INT < 16)
        widok.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
      else
        widok.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
  }


  @Override
  public void onGlobalLayout()
  {
    // Layout passes before resume or after pause are ignored, so sizes are not adjusted while the
    // fragment is inactive.
    if(isResumed())
    {
      // Heights, table column widths and margins are recomputed on each pass, so rotation or
      // action-bar changes reshape the detail area.
      ustalRozmiarPaneluWynikow();
      klasyfikacjaNiedosluchu.ustalSzerokoscKolumny();
      statystykaAudiometriiTonalnej.ustalSzerokoscKolumny();
      statystykaTestuTrypletowego.ustalSzerokoscKolumny();
      ustalMarginesyKontrolek();

      // Jumps without animation to the stored stop, recomputed from the current heights, so the
      // view stays at that stop after a relayout.
      final int[] przystanki = podajPrzystankiPrzewijania();
      przewijanieAudiogramu.scrollTo(0, przystanki[numerPrzystankaPrzewijania]);
    }
  }


  /**
   * Stores the selection, stop, flag and filters; the records go to the exchange file through
   * zapisz, which adds only the file name here.
   */
  @Override
  public void onSaveInstanceState(Bundle parametry)
  {
    parametry.putInt(PrzegladanieWynikowFragment.ID_WYBRANEGO_BADANIA, idWybranegoBadania);
    parametry.putInt(PrzegladanieWynikowFragment.NUMER_PRZYSTANKA_PRZEWIJANIA, numerPrzystankaPrzewijania);
    parametry.putBoolean(PrzegladanieWynikowFragment.PO_WYKONANIU_BADANIA, poWykonaniuBadania);
    wynikiBadan.zapisz(parametry, getContext());
    parametry.putString(PrzegladanieWynikowFragment.FILTR_TEKSTOWY, filtrTekstowy);
    parametry.putInt(PrzegladanieWynikowFragment.FILTR_RODZAJU_BADANIA, filtrRodzajuWyswietlanychBadan);
    super.onSaveInstanceState(parametry);
  }


  /**
   * Measures one sample row (epoch timestamp, audiogram label) and sets the list width to 1.5
   * times that row plus two margins. Example: a 200 px row and an 8 px margin give 200*1.5+16 =
   * 316 px.
   */
  private void ustalSzerokoscListyBadan()
  {
    float WIELOKROTNOSC_SZEROKOSCI = 1.5f;

    // Local one-row list used only for measuring; it shadows the field of the same name, which is
    // written through this. below.
    ArrayList<Map<String,Object>> listaBadan = new ArrayList<Map<String,Object>>(); 
    {
      Map<String,Object> element = new HashMap<String,Object>(1);
      Timestamp dataCzas = new Timestamp(0);
      element.put(DATA, SimpleDateFormat.getDateInstance().format(dataCzas));
      element.put(CZAS, SimpleDateFormat.getTimeInstance().format(dataCzas));
      element.put(RODZAJ, requireContext().getResources().getString(R.string.etykietaRodzajBadaniaPTA));
      listaBadan.add(element);
    };

    ListaBadanAdapter adapter = new ListaBadanAdapter(
      requireActivity(), 
      listaBadan, 
      R.layout.element_badanie,
      new String[]{DATA,CZAS,RODZAJ},
      new int[]{R.id.textView1, R.id.textView2, R.id.textView3});

    // A throwaway FrameLayout parent gives the inflated row layout parameters; measure(0, 0) asks
    // for its natural size with no limits.
    View element = adapter.getView(0, null, new FrameLayout(requireActivity()));
    element.measure(0, 0);
    // The margin is cast to int before doubling, so 8.6 px counts as 8, giving 16 px.
    float szerokoscListyBadan = element.getMeasuredWidth() * WIELOKROTNOSC_SZEROKOSCI + 2f * (int)getResources().getDimension(R.dimen.kontrolkaMargines);
    this.listaBadan.getLayoutParams().width = (int)szerokoscListyBadan;
  }


  /**
   * Ustala wysokość paneli wykresów na podstawie dostępnej wysokości ekranu.
   */
  public void ustalRozmiarPaneluWynikow()
  {
    // Called from onCreateView and from layout passes; it returns early before the view tree or
    // activity exists.
    if(getActivity() == null || widok == null)
      return;

    // Available height = screen height − status bar − action bar (only if showing) − main layout
    // padding. Example: 1080 − 60 − 150 − 24 = 846 px.
    int wysokoscEkranu = Grafika.podajWysokoscEkranu(getActivity());
    int wysokoscPaskaStanu = Grafika.podajWysokoscPaskaStanu(getActivity());

    ActionBar pasekAkcji = null;
    // The activity reference is weak and may be gone, in which case the action bar is treated as
    // hidden.
    if(BadanieSluchu.badanieSluchu != null && BadanieSluchu.badanieSluchu.get() != null)
      pasekAkcji = (BadanieSluchu.badanieSluchu.get()).getSupportActionBar(); 

    int wysokoscPaskaAkcji = (pasekAkcji != null && pasekAkcji.isShowing()) ? Grafika.podajWysokoscPaskaAkcji(getActivity()) : 0;

    LinearLayout ukladGlowny = widok.findViewById(R.id.ukladGlowny);
    int wysokoscDostepna = wysokoscEkranu - wysokoscPaskaStanu - wysokoscPaskaAkcji - (ukladGlowny.getPaddingTop() + ukladGlowny.getPaddingBottom());

    // Each chart is as tall as the visible area; its parameters are replaced only when the height
    // differs, so a pass that finds the size unchanged does not relayout the chart again.
    if(panelAudiogramuTonalnego != null && panelAudiogramuTonalnego.getLayoutParams().height != wysokoscDostepna)
      panelAudiogramuTonalnego.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, wysokoscDostepna));

    if(panelWykresuZrozMowy != null && panelWykresuZrozMowy.getLayoutParams().height != wysokoscDostepna)
      panelWykresuZrozMowy.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, wysokoscDostepna));
  }


  /**
   * Procedura ustala marginesy wykresów.
   */
  public void ustalMarginesyKontrolek()
  {
    // Aligns the tables and note labels with the axes of whichever chart is visible, the audiogram
    // taking precedence.
    if(panelAudiogramuTonalnego == null || panelWykresuZrozMowy == null)
      return;

    // Default text size when neither chart is shown; otherwise the larger of the note's current
    // size and the chart's font size is used.
    float rozmiarCzcionki = 10f; // [pixel]
    int leftMargin, rightMargin;

    if(panelAudiogramuTonalnego.getVisibility() == View.VISIBLE)
    {
      rightMargin = (int)panelAudiogramuTonalnego.podajPrawyMarginesUkladuWsp();
      // Table padding is the chart's right axis margin minus the table's own right margin, so
      // table edges line up with the axis. Example: 40 − 12 = 28 px on every side.
      int marginesTabel = rightMargin - klasyfikacjaNiedosluchu.podajPrawyMargines();
      leftMargin = (int)panelAudiogramuTonalnego.podajLewyMarginesUkladuWsp();
      rozmiarCzcionki = Math.max(etykietaNotatka.getTextSize(), panelAudiogramuTonalnego.podajRozmCzcionki());
      klasyfikacjaNiedosluchu.setPadding(marginesTabel, marginesTabel, marginesTabel, marginesTabel);
      statystykaAudiometriiTonalnej.setPadding(marginesTabel, marginesTabel, marginesTabel, marginesTabel);
    }

    else if(panelWykresuZrozMowy.getVisibility() == View.VISIBLE)
    {
      rightMargin = (int)panelWykresuZrozMowy.podajPrawyMarginesUkladuWsp();
      // The audiogram table's margin serves as reference here too, because the same computation is
      // used for the triplet table.
      int marginesTabel = rightMargin - klasyfikacjaNiedosluchu.podajPrawyMargines();
      leftMargin = (int)panelWykresuZrozMowy.podajLewyMarginesUkladuWsp();
      rozmiarCzcionki = Math.max(etykietaNotatka.getTextSize(), panelWykresuZrozMowy.podajRozmCzcionki());
      statystykaTestuTrypletowego.setPadding(marginesTabel, marginesTabel, marginesTabel, marginesTabel);
    }

    else
    {
      // With no chart shown the note labels get no padding and keep the default size set above.
      rightMargin = 0;
      leftMargin = 0;
    };
    
    etykietaNotatka.setPadding(rightMargin, rightMargin, rightMargin, rightMargin);
    etykietaNotatka.setTextSize(TypedValue.COMPLEX_UNIT_PX, rozmiarCzcionki);

    // The second note is indented by the left axis margin; the main note uses the right margin on
    // all sides.
    etykietaNotatka2.setPadding(leftMargin, rightMargin, rightMargin, rightMargin);
    etykietaNotatka2.setTextSize(TypedValue.COMPLEX_UNIT_PX, rozmiarCzcionki);
  }








  /**
   * Shows the kind-filter button only when the full record set holds at least one audiogram record
   * and one triplet record, and sets its icon to the current filter.
   */
  public void ustalMenuFiltruRodzajuBadania()
  {
    if(menuRodzajuWyswietlanychBadan != null)
    {
      boolean zBadaniemAudiogram = false;
      boolean zBadaniemTrypl = false;

      if(wynikiBadan != null)
      {
        // Each loop stops at the first record with data of its kind, so a single match suffices.
        for(int i = 0; !zBadaniemAudiogram && i < wynikiBadan.daneAudiogramu.size(); i++)
          zBadaniemAudiogram = wynikiBadan.daneAudiogramu.get(i) != null;

        for(int i = 0; !zBadaniemTrypl && i < wynikiBadan.daneTestTrypletowy.size(); i++)
          zBadaniemTrypl = wynikiBadan.daneTestTrypletowy.get(i) != null;
      };

      menuRodzajuWyswietlanychBadan.setVisible(zBadaniemTrypl && zBadaniemAudiogram);

      // Values other than 0, 1 and 2 leave the icon unchanged.
      switch(filtrRodzajuWyswietlanychBadan)
      {
        case 0 : menuRodzajuWyswietlanychBadan.setIcon(R.drawable.ic_wyswietlane_bad_all); break;
        case 1 : menuRodzajuWyswietlanychBadan.setIcon(R.drawable.ic_wyswietlane_bad_pta); break;
        case 2 : menuRodzajuWyswietlanychBadan.setIcon(R.drawable.ic_wyswietlane_bad_din); break;
      };
    }
  }


  /**
   * Na etapie wypełniania listy należy wybrać konkretne badanie z listy do wyświetlenia i przewijania.
   */
  protected void obliczWyborId()
  {
    // Keeps the current selection if it survived filtering, otherwise falls back to the first
    // filtered record, and to -1 for an empty or missing list.
    if(wynikiBadanPoFiltracji == null || wynikiBadanPoFiltracji.id == null || wynikiBadanPoFiltracji.id.size() == 0)
      idWybranegoBadania = -1;

    else if(!wynikiBadanPoFiltracji.id.contains(idWybranegoBadania))
      idWybranegoBadania = wynikiBadanPoFiltracji.id.get(0);
  }


  /**
   * Zwraca id badania z wynikiBadanPoFiltracji o danej pozycji.
   */
  protected int podajIdBadania(int pozycja)
  {
    // Translates a list position into a record id; a position outside the list (e.g. 5 in a
    // five-record list) gives -1.
    if(wynikiBadanPoFiltracji != null && wynikiBadanPoFiltracji.id != null && pozycja >= 0 && pozycja < wynikiBadanPoFiltracji.id.size())
      return wynikiBadanPoFiltracji.id.get(pozycja);
    else
      return -1;
  }


  /**
   * Zwraca aktualną pozycję na liście bazującą na id wybranego badania.
   * @return -1 Jeśli badanie nie znajduje się na liście.
   */
  protected int podajPozycjeWybranegoBadania()
  {
    // indexOf returns -1 when the selected id was filtered out; this assumes the filtered list
    // exists whenever an id is selected.
    if(idWybranegoBadania >= 0)
      return wynikiBadanPoFiltracji.id.indexOf(idWybranegoBadania);
    else
      return -1;
  }


  /**
   * Procedura zaznacza na liście wybrane badanie.
   */
  protected void uaktualnijPozycjeNaLiscie()
  {
    // Reselects the selected record's row and scrolls it into view; if it is not in the list, the
    // selection is cleared and the detail area is emptied.
    int pozycjaNaLiscie = podajPozycjeWybranegoBadania();
    if(pozycjaNaLiscie >= 0)
    {
      // The adapter is cast to SimpleAdapter; wypelnijListeBadan installs a ListaBadanAdapter,
      // which extends it.
      SimpleAdapter adapter = (SimpleAdapter)listaBadan.getAdapter();
      // performItemClick runs onItemClick, which sets the same id again and redraws the detail
      // area; the row view is built only to serve as the click argument.
      listaBadan.performItemClick(adapter.getView(pozycjaNaLiscie, null, null), pozycjaNaLiscie, adapter.getItemId(pozycjaNaLiscie));
      // Redraws visible rows so their checkboxes match the marking state.
      adapter.notifyDataSetChanged();

      // Przewijana pozycja.
      if(pozycjaNaLiscie < listaBadan.getFirstVisiblePosition() || listaBadan.getLastVisiblePosition() < pozycjaNaLiscie)
        listaBadan.setSelection(pozycjaNaLiscie);
    }
    else
    {
      // The detail area is redrawn with no record, which hides both charts and both notes.
      idWybranegoBadania = -1;
      wyswietlWynikBadania();
    }
  }


  /**
   * Procedura zaznacza badanie na liście badań i uruchamia lub odświeża tryb akcji.
   * @return true - Pozycja zaznaczona. <br>
   *         false - Pozycja była już zaznaczona.
   */
  public boolean zaznaczPozycjeNaLiscie(int idBadania)
  {
    // Marks from an earlier action mode are dropped before a new mode starts.
    if(trybAkcji == null)
      idZaznaczonychBadan.clear();

    // Already marked ids return false, which leaves a long press on their row unconsumed and
    // changes nothing.
    boolean badanieZaznaczone = idZaznaczonychBadan.contains(idBadania);

    // Pozycja zaznaczana.
    if(!badanieZaznaczone)
    {
      idZaznaczonychBadan.add(idBadania);

      // The marked record also becomes the shown record, so the detail area follows the long
      // press.
      idWybranegoBadania = idBadania;
      uaktualnijPozycjeNaLiscie();
 
      // A running mode is invalidated so onPrepareActionMode recounts; otherwise a new mode starts
      // with ProceduryTrybuAkcji as its callbacks.
      if(trybAkcji != null)
        trybAkcji.invalidate();
      else
        trybAkcji = ((AppCompatActivity)requireActivity()).startSupportActionMode(proceduryTrybuAkcji);
    };

    return !badanieZaznaczone;
  }


  /**
   * Podaje podany fragment słowa do filtracji lub null.
   */
  protected String podajWzorzecFiltracji()
  {
    // Returns the stored lower-cased pattern: null until ustalFiltrTekstowy is first called, ""
    // when the search is cleared.
    return filtrTekstowy;
  }


  /**
   * Text filter in lower case, and the kind filter: 0 all, 1 records with audiogram data, 2
   * records with triplet data.
   */
  protected String filtrTekstowy;
  protected int filtrRodzajuWyswietlanychBadan;

  /**
   * Ustala filtr badań.
   */
  protected void ustalFiltrTekstowy(String wzorzecFiltracji)
  {
    // null becomes "" and the pattern is lower-cased with English rules, matching how
    // czyZgodnyZFiltrem lower-cases the record texts.
    wzorzecFiltracji = (wzorzecFiltracji != null) ? wzorzecFiltracji.toLowerCase(Locale.ENGLISH) : "";
    // An unchanged pattern skips refiltering; after onCreateView sets null, the first call always
    // proceeds.
    if(this.filtrTekstowy != null && this.filtrTekstowy.equals(wzorzecFiltracji))
      return;

    this.filtrTekstowy = wzorzecFiltracji;

    // When hidden, only the pattern is stored; the list is refiltered on a later refresh.
    if(isVisible())
    {
      filtrujWynikiBadan();
      obliczWyborId();
      wypelnijListeBadan();
    }
  }


  protected void ustalFiltrRodzajuBadania(int filtrRodzajuWyswietlanychBadan)
  {
    // Repeating the current kind does nothing, not even a menu update.
    if(this.filtrRodzajuWyswietlanychBadan == filtrRodzajuWyswietlanychBadan)
      return;

    this.filtrRodzajuWyswietlanychBadan = filtrRodzajuWyswietlanychBadan;

    if(isVisible())
    {
      filtrujWynikiBadan();
      obliczWyborId();
      wypelnijListeBadan();
    }

    // The menu icon follows the new kind even when the list is not refreshed.
    ustalMenuFiltruRodzajuBadania();
  }


  protected boolean czyZgodnyZFiltrem(WynikiBadan wynikiBadan, int pozycja)
  {
    // All values read at this position; entries may be null when a record lacks that part.
    String dataText = wynikiBadan.dataText.get(pozycja);
    String notatka = wynikiBadan.notatka.get(pozycja);
    String notatka2 = wynikiBadan.notatka2.get(pozycja); 
    String daneAudiogramu = wynikiBadan.daneAudiogramu.get(pozycja);
    String daneTestTrypl = wynikiBadan.daneTestTrypletowy.get(pozycja);

    // A record with both audiogram and triplet data passes filters 1 and 2 alike.
    boolean filtrRodzajuZgodny = (filtrRodzajuWyswietlanychBadan == 0)  || 
      (filtrRodzajuWyswietlanychBadan == 1 && daneAudiogramu != null) || 
      (filtrRodzajuWyswietlanychBadan == 2 && daneTestTrypl != null);
 
    // The text matches if any of date text, note or second note contains the lower-cased pattern.
    // Example: pattern "ear" matches note "Left EAR".
    boolean filtrTeksowyZgodny = (filtrTekstowy == null || "".equals(filtrTekstowy)) ||
        (dataText != null && dataText.toLowerCase(Locale.ENGLISH).contains(filtrTekstowy)) ||
        (notatka != null && notatka.toLowerCase(Locale.ENGLISH).contains(filtrTekstowy)) ||
        (notatka2 != null && notatka2.toLowerCase(Locale.ENGLISH).contains(filtrTekstowy));

    return filtrRodzajuZgodny && filtrTeksowyZgodny;
  }


  protected void filtrujWynikiBadan()
  {
    // With no text and kind 0 the filtered list is the full list object itself, so writes to one
    // are seen in the other.
    if((filtrTekstowy != null && !"".equals(filtrTekstowy)) || filtrRodzajuWyswietlanychBadan != 0)
    {
      // A fresh copy is built each time, so code holding the previous filtered object keeps the
      // old data.
      wynikiBadanPoFiltracji = new WynikiBadan();
      wynikiBadanPoFiltracji.przygotuj(wynikiBadan.data.size());

      // Copies each matching record field by field, keeping the copied lists aligned by index.
      for(int i = 0; i < wynikiBadan.data.size(); i++)
      {
        if(czyZgodnyZFiltrem(wynikiBadan, i))
        {
          wynikiBadanPoFiltracji.id.add(wynikiBadan.id.get(i));
          wynikiBadanPoFiltracji.idBadania.add(wynikiBadan.idBadania.get(i));
          wynikiBadanPoFiltracji.data.add(wynikiBadan.data.get(i));
          wynikiBadanPoFiltracji.dataModyfikacji.add(wynikiBadan.dataModyfikacji.get(i));
          wynikiBadanPoFiltracji.wspKalib.add(wynikiBadan.wspKalib.get(i));
          wynikiBadanPoFiltracji.daneAudiogramu.add(wynikiBadan.daneAudiogramu.get(i));
          wynikiBadanPoFiltracji.wspNorm.add(wynikiBadan.wspNorm.get(i));
          wynikiBadanPoFiltracji.daneTestTrypletowy.add(wynikiBadan.daneTestTrypletowy.get(i));
          wynikiBadanPoFiltracji.notatka.add(wynikiBadan.notatka.get(i));
          wynikiBadanPoFiltracji.notatka2.add(wynikiBadan.notatka2.get(i));
          wynikiBadanPoFiltracji.usuniete.add(wynikiBadan.usuniete.get(i));
          wynikiBadanPoFiltracji.dataText.add(wynikiBadan.dataText.get(i));
          wynikiBadanPoFiltracji.czasText.add(wynikiBadan.czasText.get(i));
          wynikiBadanPoFiltracji.szumTla.add(wynikiBadan.szumTla.get(i));
        };
      }
    }
    else
      wynikiBadanPoFiltracji = wynikiBadan;
  }


  /**
   * Procedura wypełnia listę badań na podstawie pobranych wyników.
   */
  public void wypelnijListeBadan()
  {
    // Each row map holds date, time and a kind label for one filtered record, in filtered order,
    // so list position equals filtered index.
    ArrayList<Map<String,Object>> listaBadan = new ArrayList<Map<String,Object>>(); 
    listaBadan.ensureCapacity(wynikiBadanPoFiltracji.data.size());

    for(int i = 0; i < wynikiBadanPoFiltracji.data.size(); i++)
    { 
      Map<String,Object> element = new HashMap<String,Object>(1);
      element.put(DATA, wynikiBadanPoFiltracji.dataText.get(i));
      element.put(CZAS, wynikiBadanPoFiltracji.czasText.get(i));
      // The label starts as the audiogram label and is replaced by the triplet label when triplet
      // data exists; a record with neither gets an empty label.
      String rodzajBadania = (wynikiBadanPoFiltracji.daneAudiogramu.get(i) != null) ? requireContext().getResources().getString(R.string.etykietaRodzajBadaniaPTA) : "";
      if(wynikiBadanPoFiltracji.daneTestTrypletowy.get(i) != null) rodzajBadania = requireContext().getResources().getString(R.string.etykietaRodzajBadaniaDIN);
      element.put(RODZAJ, rodzajBadania);
      listaBadan.add(element);
    }

    ListaBadanAdapter adapter = new ListaBadanAdapter(
      getActivity(), 
      listaBadan, 
      R.layout.element_badanie,
      new String[]{DATA,CZAS,RODZAJ},
      new int[]{R.id.textView1, R.id.textView2, R.id.textView3});

    // A new adapter replaces the old one, which resets the list's checked state;
    // uaktualnijPozycjeNaLiscie then reselects the row.
    this.listaBadan.setAdapter(adapter);

    uaktualnijPozycjeNaLiscie();
  }


  /**
   * Procedura ustala zawartość prawego panelu na podstawie zaznaczonego wiersza.
   */
  public void wyswietlWynikBadania()
  {
    // Parses the selected record and fills both charts, tables and notes; with no selection every
    // value stays null and all detail views are hidden.
    int pozycjaNaLiscie = podajPozycjeWybranegoBadania();

    // Inicjalizacja parametrów badania.
    AudiometriaTonalna.Dane danePta = null;
    TestTrypletowy.Dane daneTestuTrypletowego = null;
    WspKalibMobile wspKalibMobile = null;
    WspNormMobile wspNorm = null;
    RejestratorSzumu.SzumTla szumTla = null;
    String notatka = null, notatka2 = null;
    String opisWykresuPelny = null;
    String opisWykresuSkrocony = null;

    // Parametry kalibracji, norm, dane audiogramu i testu trypletowego.
    if(pozycjaNaLiscie >= 0)
    {
      // A selected position reads every field from the same filtered index.
      wspKalibMobile = new WspKalibMobile(wynikiBadanPoFiltracji.wspKalib.get(pozycjaNaLiscie));
      danePta = AudiometriaTonalna.Dane.Parsuj(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie));
      wspNorm = WspNormMobile.Parsuj(wynikiBadanPoFiltracji.wspNorm.get(pozycjaNaLiscie));
      daneTestuTrypletowego = TestTrypletowy.Dane.Parsuj(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie));
      // The second lookup gives the same position as pozycjaNaLiscie, since nothing changes the
      // selection in between.
      notatka = wynikiBadanPoFiltracji.notatka.get(podajPozycjeWybranegoBadania());
      notatka2 = wynikiBadanPoFiltracji.notatka2.get(podajPozycjeWybranegoBadania());
      szumTla = RejestratorSzumu.SzumTla.Parsuj(wynikiBadanPoFiltracji.szumTla.get(pozycjaNaLiscie));
      
      // Full and short descriptions of the calibration, passed to the audiogram so it can pick one
      // by available space.
      opisWykresuPelny = wspKalibMobile.podajOpis(getActivity(), false);
      opisWykresuSkrocony = wspKalibMobile.podajOpis(getActivity(), true);
    }

    SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());
    etykietaNotatka2.setText(notatka2);
    boolean wlasciowsciNotatka2 = ustawienia.getBoolean(getString(R.string.wlasciwosciNotatka2), false);

    // The second note label appears only when its preference is on and the record has such a note.
    etykietaNotatka2.setVisibility(wlasciowsciNotatka2 && notatka2 != null ? View.VISIBLE : View.GONE);

    // Wyświetlanie wyników audiogramu.
    if(danePta != null)
    {
      String rodzajInterpretacji = ustawienia.getString(getString(R.string.wlasciwosciInterpretacjaAudiogramu), "1");
      // The stored string "1", "2" or "3" selects hearing-loss degree bands, age norms or the
      // speech banana; any other number turns all three off.
      int preferowanaInterpretacjaAudiogramu = rodzajInterpretacji != null ? Integer.parseInt(rodzajInterpretacji) : 1;
      boolean wyswietlacStopienNiedosluchu = preferowanaInterpretacjaAudiogramu == 1;
      boolean wyswietlacNormyWgWieku = preferowanaInterpretacjaAudiogramu == 2;
      boolean wyswietlacBananeMowy = preferowanaInterpretacjaAudiogramu == 3;

      panelAudiogramuTonalnego.setVisibility(View.VISIBLE);
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalRysowanieStopniaNiedosluchu(wyswietlacStopienNiedosluchu);
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalRysowanieNormWiekowych(wyswietlacNormyWgWieku);
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalEtykieteDlaWieku(
        getString(R.string.etykietaWiek).replace("%%wiek", ""));
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalRysowanieBananaMowy(wyswietlacBananeMowy);

      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalRysowanieStrPrawej(true);
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalRysowanieStrLewej(true);
      // A separator between charts is drawn only for the age-norm interpretation.
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalRysowanieSeparatoraWykresow(wyswietlacNormyWgWieku);
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalDane(danePta, false);
      panelAudiogramuTonalnego.podajAudiogramTonalny().ustalOpis(opisWykresuPelny, opisWykresuSkrocony);
      panelAudiogramuTonalnego.invalidate();

      // The tables get the parsed audiogram here; their visibility is read again from preferences,
      // so toggling a preference takes effect on the next display.
      klasyfikacjaNiedosluchu.ustalStopienNiedosluchu(danePta);
      boolean wlasciwosciKlasyfikacjaNiedosluchu = ustawienia.getBoolean(getString(R.string.wlasciwosciKlasyfikacjaNiedosluchu), false);
      klasyfikacjaNiedosluchu.setVisibility(wlasciwosciKlasyfikacjaNiedosluchu ? View.VISIBLE : View.GONE);

      statystykaAudiometriiTonalnej.ustalStatystyke(danePta, szumTla, wspKalibMobile);
      boolean wlasciwosciStatystykaAudiometriiTonalnej = ustawienia.getBoolean(getString(R.string.wlasciwosciStatystykaAudiometriiTonalnej), false);
      statystykaAudiometriiTonalnej.setVisibility(wlasciwosciStatystykaAudiometriiTonalnej ? View.VISIBLE : View.GONE);
    }
    else
    {
      // Without audiogram data the audiogram chart and both of its tables are hidden, which also
      // changes the scroll stops.
      panelAudiogramuTonalnego.setVisibility(View.GONE);
      klasyfikacjaNiedosluchu.setVisibility(View.GONE);
      statystykaAudiometriiTonalnej.setVisibility(View.GONE);
    };

    // Wyświetlanie wyników krzywej psychometrycznej.
    if(daneTestuTrypletowego != null)
    {
      WykresZrozMowy.FunkcjePsychometryczne funkcjePsychometryczne = new WykresZrozMowy.FunkcjePsychometryczne();
      // Psychometric functions are fitted to the triplet data here and shared by the chart and the
      // statistic table.
      funkcjePsychometryczne.dopasuj(daneTestuTrypletowego);

      String rodzajInterpretacji = ustawienia.getString(getString(R.string.wlasciwosciInterpretacjaTestuTrypletowego), "1");
      int preferowanaInterpretacja = rodzajInterpretacji != null ? Integer.parseInt(rodzajInterpretacji) : 1;
      // Interpretations 1 and 2 both draw the norms; 3 draws the triplet counts instead.
      boolean wyswietlacNormy = preferowanaInterpretacja == 1 | preferowanaInterpretacja == 2;
      boolean wyswietlacLiczbeTrypletow = preferowanaInterpretacja == 3;

      // Scoring method preference: false by default, passed to the chart as scoring by triplets.
      boolean metodaPunktowania = ustawienia.getBoolean(getString(R.string.wlasciwosciMetodaPunktowania), false);

      panelWykresuZrozMowy.setVisibility(View.VISIBLE);

      // Wyświetlanie wykresu psychometrycznego.
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalWspNorm(wspNorm);
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalDane(daneTestuTrypletowego);
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalFunkcjePsychometryczne(funkcjePsychometryczne);
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalRysowanieAktywnegoPunktu(false);
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalRysowanieNorm(wyswietlacNormy);
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalPunktacjeWgTrypletow(metodaPunktowania);
      panelWykresuZrozMowy.podajWykresZrozMowy().ustalRysowanieLiczbyTrypletow(wyswietlacLiczbeTrypletow);
      panelWykresuZrozMowy.invalidate();


      statystykaTestuTrypletowego.ustalStatystyke(daneTestuTrypletowego, funkcjePsychometryczne, wspNorm);
      boolean wlasciwosciStatystykaTestuTrypletowego = ustawienia.getBoolean(getString(R.string.wlasciwosciStatystykaTestuTrypletowego), false);
      statystykaTestuTrypletowego.setVisibility(wlasciwosciStatystykaTestuTrypletowego ? View.VISIBLE : View.GONE);
    }

    else
    {
      // Without triplet data its chart and table are hidden.
      panelWykresuZrozMowy.setVisibility(View.GONE);
      statystykaTestuTrypletowego.setVisibility(View.GONE);
    };

    // The main note label is hidden when the record has no note, so it takes no space.
    etykietaNotatka.setText(notatka);
    etykietaNotatka.setVisibility(notatka == null ? View.GONE : View.VISIBLE);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem pozycjaMenu)
  {
    // The interpretation item opens the dialog matching the selected record's kind, audiogram
    // first; with no selection or no data it falls through to the default handling.
    if(pozycjaMenu.getItemId() == R.id.menuInterpretacja)
    {
      int pozycjaNaLiscie = podajPozycjeWybranegoBadania();
      if(pozycjaNaLiscie < 0)
        return super.onOptionsItemSelected(pozycjaMenu);

      else if(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie) != null)
      {
        WyborInterpretacjiAudiogramu wyborInterpretacii = new WyborInterpretacjiAudiogramu();
        // The dialog targets this fragment so its choice can redraw the detail area.
        wyborInterpretacii.setTargetFragment(this, 0);
        wyborInterpretacii.show(requireFragmentManager(), null);
        return true;
      }

      else if(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie) != null)
      {
        WyborPrezentacjiWynikowTestuTrypletowego wyborPrezentacii = new WyborPrezentacjiWynikowTestuTrypletowego();
        wyborPrezentacii.setTargetFragment(this, 0);
        wyborPrezentacii.show(requireFragmentManager(), null);
        return true;
      }
    }

    else if(pozycjaMenu.getItemId() == R.id.menuRodzajWyswietlanychBadan)
      ustalFiltrRodzajuBadania((filtrRodzajuWyswietlanychBadan + 1) % 3);

    // The kind-filter item cycles 0→1→2→0 through (value + 1) % 3, for example 2 gives 0; it still
    // returns the default result.
    return super.onOptionsItemSelected(pozycjaMenu);
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View widok, int pozycja, long id)
  {
    // A position outside the list gives -1, which shows an empty detail area.
    idWybranegoBadania = podajIdBadania(pozycja);
    wyswietlWynikBadania();
  }


  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View widok, int pozycja, long id)
  {
    // Long press marks the row's record; the return value tells the list whether the press was
    // consumed.
    return zaznaczPozycjeNaLiscie(podajIdBadania(pozycja));
  }


  @Override
  public boolean onLongClick(View v)
  {
    // Long pressing either note label opens the note editor for the shown record.
    if(v == etykietaNotatka || v == etykietaNotatka2)
    {
      dodajAdnotacje(idWybranegoBadania);
      return true;
    }
    else if(v == panelAudiogramuTonalnego || v == panelWykresuZrozMowy || 
      v == klasyfikacjaNiedosluchu || v == statystykaAudiometriiTonalnej || v == statystykaTestuTrypletowego)
    {
      // Long pressing a chart or table marks the shown record, as a long press on its row would.
      return zaznaczPozycjeNaLiscie(idWybranegoBadania);
    };

    // Other views leave the long press unconsumed.
    return false;
  }


  // Wsparcie dla przycisku 'powrót'.
  public boolean onKeyDown(int kod, KeyEvent zdarzenie)
  {
    // Only the first back press after a test may be intercepted, and only if Ocena agrees for the
    // current filtered record count.
    if(poWykonaniuBadania && kod == KeyEvent.KEYCODE_BACK)
    {
      Ocena ocena = new Ocena(this.getActivity());
      if(ocena.czyWyswietlicZapytanie(wynikiBadanPoFiltracji.data.size()))
      {
        ocena.pokazOknoZapytania();
        // The flag is cleared, so a later back press is not intercepted again.
        poWykonaniuBadania = false;
        return true; // Odpowiedź wykonania operacji. BadanieSluchu nie zakończy obiegu tej reakcji.
      }
    };

    // False lets the activity carry on with its normal back handling.
    return false;  // BadanieSluchu zakończy obieg reakcji przycisku naciśnięcia poprzez wywołanie statycznej metody powrotu
  }


  protected int[] podajPrzystankiPrzewijania()
  {
    final int[] przystanki;
    // Six stops: top, then the heights of the second note, chart, first table, second table and
    // main note; a view that is GONE adds 0.
    if(panelAudiogramuTonalnego.getVisibility() == View.VISIBLE)
    {
      przystanki = new int[]
      {
        0,
        etykietaNotatka2.getVisibility() != View.GONE ? etykietaNotatka2.getHeight() : 0,
        panelAudiogramuTonalnego.getVisibility() != View.GONE ? panelAudiogramuTonalnego.getHeight() : 0,
        klasyfikacjaNiedosluchu.getVisibility() != View.GONE ? klasyfikacjaNiedosluchu.getHeight() : 0,
        statystykaAudiometriiTonalnej.getVisibility() != View.GONE ? statystykaAudiometriiTonalnej.getHeight() : 0,
        etykietaNotatka.getVisibility() != View.GONE ? etykietaNotatka.getHeight() : 0
      };
    }

    else if(panelWykresuZrozMowy.getVisibility() == View.VISIBLE)
    {
      // Index 4 stays zero for the triplet layout, so both layouts use six stops and stop numbers
      // mean the same positions.
      przystanki = new int[]
      {
        0,
        etykietaNotatka2.getVisibility() != View.GONE ? etykietaNotatka2.getHeight() : 0,
        panelWykresuZrozMowy.getHeight() != View.GONE ? panelWykresuZrozMowy.getHeight() : 0,
        statystykaTestuTrypletowego.getVisibility() != View.GONE ? statystykaTestuTrypletowego.getHeight() : 0,
        0, // Pozycja nieużywana dla testu trypletowego.
        etykietaNotatka.getVisibility() != View.GONE ? etykietaNotatka.getHeight() : 0
      };
    }

    else
      przystanki = new int[6];

    // Oblicz przystanki.
    for(int i = 1; i < przystanki.length; i++)
    {
      // Running sums turn heights into offsets. Example: heights [0,40,600,120,200,80] become
      // [0,40,640,760,960,1040].
      przystanki[i] += przystanki[i-1];
    }

    // Ogranicz przystanki do maksymalnego przewinięcia.
    {
      // Stops are capped at content end minus view height. Example: with a 700 px view the cap is
      // 340, giving [0,40,340,340,340,340].
      int maksPrzewijanie = przystanki[przystanki.length-1] - przewijanieAudiogramu.getHeight();
      for(int i = 0; i < przystanki.length; i++)
        przystanki[i] = Math.min(przystanki[i], maksPrzewijanie); 
    };

    return przystanki;
  }


  @Override
  public boolean onTouch(View v, MotionEvent zdarzenie)
  {
    // Every event feeds the tracker, so the velocity at release covers the whole gesture.
    miernikPredkosci.addMovement(zdarzenie);

    // Snapping happens only when the finger lifts or the gesture is cancelled; other events just
    // reach the scroll view.
    if(zdarzenie.getAction() == MotionEvent.ACTION_UP || zdarzenie.getAction() == MotionEvent.ACTION_CANCEL)
    {
      // Numer przystanka.
      final int[] przystanki = podajPrzystankiPrzewijania();
      // Starts from the current scroll offset; a fast gesture projects it further before choosing
      // the nearest stop.
      int przystanek = przewijanieAudiogramu.getScrollY();

      // Uaktualnij wynik.
      miernikPredkosci.computeCurrentVelocity(1000);
      // Velocity is in pixels per second; below the platform's minimum fling speed the gesture
      // counts as a plain drag.
      int minimalnaPredkosc = ViewConfiguration.get(getActivity()).getScaledMinimumFlingVelocity();
      int predkoscWYPionie = (int)miernikPredkosci.getYVelocity();
      // A fling adds one tenth of a second of travel in the scroll direction. Example: velocity
      // −2000 at scroll 300 gives 300 + 200 = 500.
      przystanek += (minimalnaPredkosc < Math.abs(predkoscWYPionie)) ? -predkoscWYPionie/10 : 0;

      // Znajdź przystanek po przejściu szybkim przesunięciem.
      int indeksPrzystanka = 0;
      // Picks the stop closest to the projected offset; on a tie the lower index wins. Example:
      // 500 against [0,40,340,340,...] picks index 2.
      for(int i = 1; i < przystanki.length; i++)
      {
        if(Math.abs(przystanki[i] - przystanek) < Math.abs(przystanki[indeksPrzystanka] - przystanek))
          indeksPrzystanka = i;
      }

      // The index changes only if the chosen stop's offset differs, so capped stops sharing one
      // offset keep the current number.
      if(przystanki[indeksPrzystanka] != przystanki[numerPrzystankaPrzewijania])
        numerPrzystankaPrzewijania = indeksPrzystanka;

      // Przewijanie.
      new Handler().postDelayed(
        new Runnable() 
        {
          public void run() 
          {
            // Posted so the smooth scroll starts after the scroll view has handled this release
            // itself.
            przewijanieAudiogramu.smoothScrollTo(0, przystanki[numerPrzystankaPrzewijania]);
          }},
        0);
     
      // Returning false lets the scroll view process the event too.
      return false;
    }
    else
      return false;
  }



  public void dodajAdnotacje(final int idBadania)
  {
    // Ids outside the filtered list, including -1, open no dialog.
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      // The dialog starts with the stored notes and targets this fragment, so its OK can reselect
      // the record.
      TworzenieNotatki tworzenieNotatki = new TworzenieNotatki();
      tworzenieNotatki.ustalArgumenty(idBadania, wynikiBadanPoFiltracji.notatka.get(pozycjaNaLiscie), wynikiBadanPoFiltracji.notatka2.get(pozycjaNaLiscie));
      tworzenieNotatki.setTargetFragment(this, 0);
      tworzenieNotatki.show(requireFragmentManager(), null);
    }
  }


  public void pokazWynikiWgWieku(final int idBadania)
  {
    // Opens the age-norm view of one record's audiogram, replacing this fragment, and closes any
    // running action mode.
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      String daneAudiogramu = wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie);

      WynikiAudiometriiWgNormWiekowychFragment fragmentWynikiAudiometriiWgWieku = new WynikiAudiometriiWgNormWiekowychFragment();
      fragmentWynikiAudiometriiWgWieku.ustalArgumenty(idBadania, daneAudiogramu);
      ((BadanieSluchu)requireActivity()).zamienFragment(fragmentWynikiAudiometriiWgWieku, false);
    
      if(trybAkcji != null)
        trybAkcji.finish();
    };
  }


  public void usunBadanie(final ArrayList<Integer> idBadan)
  {
    // Asks for confirmation: one record is named by its date and time, several by their count; an
    // empty list shows nothing.
    if(idBadan.size() > 0)
    {
      AlertDialog.Builder okno = new AlertDialog.Builder(getActivity());
      if(idBadan.size() == 1)
      {
        // The date and time come from the filtered list, so the id is expected to be present
        // there.
        int pozycjaWybranegoBadania = wynikiBadanPoFiltracji.id.indexOf(idBadan.get(0));
        okno.setMessage(getString(R.string.etykietaUsuniecieBadania).
          replace("%%data", wynikiBadanPoFiltracji.dataText.get(pozycjaWybranegoBadania)).
          replace("%%czas", wynikiBadanPoFiltracji.czasText.get(pozycjaWybranegoBadania)) );
      }
      else
        okno.setMessage( getString(R.string.etykietaUsuniecieBadan).
          replace("%%liczba", Integer.valueOf(idBadan.size()).toString()) );

      okno.setPositiveButton(getString(R.string.przyciskTak), new DialogInterface.OnClickListener() 
      {
        @Override
        public void onClick(DialogInterface interfejs, int wybor) 
        {
          // Deletion and reload run in the background and cannot be cancelled; UsuwanieBadania
          // refreshes or leaves the screen when done.
          new UsuwanieBadania(idBadan).ustalMoznaAnulowac(false).uruchom();
        }
      });

      // No handler, so declining just closes the dialog.
      okno.setNegativeButton(getString(R.string.przyciskAnuluj), null);
      okno.show();    
    }
  }


  @SuppressWarnings("deprecation")
  private static void ustalTloLiniiPrzerywanej(View element)
  {
    // setBackground exists from API 16; older platforms use the deprecated setBackgroundDrawable.
    if(Build.VERSION.SDK_INT < 16)
      element.setBackgroundDrawable(ResourcesCompat.getDrawable(element.getResources(), R.drawable.linia_przerywana, null));
    else
      element.setBackground(ResourcesCompat.getDrawable(element.getResources(), R.drawable.linia_przerywana, null));
  }


  /**
   * Adds one dashed 2 dp line under each text line of a label in a vertical layout, then makes the
   * layout exactly tall enough for those lines.
   */
  private void podkreslNotatkeLiniaPrzerywana(LinearLayout ukladNadrzedny, TextView etykietaPod, int lewyMargines, int prawyMargines)
  {
    int rozmLinii = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
    // Line count = label height / line height, rounded. Example: 120 px over 40 px lines gives 3.
    int liczbaLinii = Math.round((float)etykietaPod.getHeight() / etykietaPod.getLineHeight());

    View[] linia = new View[liczbaLinii];
    for(int i = 0; i < linia.length; i++)
    {
      linia[i] = new View(getActivity());
      LinearLayout.LayoutParams parametryLinii = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rozmLinii);
      // The first line's negative margin pulls it up over the label: with a 120 px label, 40 px
      // lines and a 4 px rule, −84 puts it at 36–40 px; each later line starts 36 px below the
      // previous one.
      parametryLinii.setMargins(0, etykietaPod.getLineHeight() - rozmLinii - (i==0 ? etykietaPod.getHeight() : 0), 0, 0);
      linia[i].setLayoutParams(parametryLinii);

      ustalTloLiniiPrzerywanej(linia[i]);

      // Index i + 1 inserts the lines after the label, which must therefore be the layout's first
      // child.
      ukladNadrzedny.addView(linia[i], i + 1); // i + 1 aby etykieta wyświetla się przed liniami.
    };

    // Rozciągnij układ tak aby zawierał wszystkie linie.
    int wysokoscUkladu = etykietaPod.getLineHeight() * linia.length + ukladNadrzedny.getPaddingTop() + ukladNadrzedny.getPaddingBottom();
    // Layout height = line height × line count + padding; the margins align it with the chart
    // axes.
    LinearLayout.LayoutParams parametryUkladu = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wysokoscUkladu);
    parametryUkladu.setMargins(lewyMargines, 0, prawyMargines, 0);
    ukladNadrzedny.setLayoutParams(parametryUkladu);
 }


  /**
   * Finds the largest power-of-two sample size that keeps the decoded image at least as big as the
   * target. Example: 2000×1000 aimed at 200×100 ends at 8, decoding to 250×125.
   */
  private void obliczRozmiarProbki(BitmapFactory.Options opcjeObrazka, int docelowaSzerokosc, int docelowaWysokosc)
  {
    int rozmiarProbki = 1;
    // Halves are compared, so the loop stops before the image would fall below the target in
    // either dimension.
    int polowaWysokosci = opcjeObrazka.outHeight / 2;
    int polowaSzerokosci = opcjeObrazka.outWidth / 2;

    // Dopóki nie uzyska bitmapy docelowych wymiarów (2^n) należy zredukować bitmapę na podstawie dzielenia przez 2.   
    while ((polowaWysokosci / rozmiarProbki) > docelowaWysokosc && (polowaSzerokosci / rozmiarProbki) > docelowaSzerokosc)
      rozmiarProbki *= 2;

    opcjeObrazka.inSampleSize = rozmiarProbki;
  }


  /**
   * Builds the printable layout offscreen at a fixed width, fills it from the filtered record,
   * lays it out several times because later steps read measured sizes, and draws it into a bitmap.
   * An id not in the filtered list gives null.
   */
  protected Bitmap podajDokumentDoDruku(final int idBadania)
  {
    final int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());

      // Utwórz dokument do druku.
      final int SZEROKOSC_WYDRUKU = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 750f, getResources().getDisplayMetrics());
      // Inflated without a parent; the explicit measure and layout calls below give it a size.
      View dokument = requireActivity().getLayoutInflater().inflate(R.layout.dokument_do_druku, null);
      dokument.setBackgroundColor(0xFFFFFFFF);
      dokument.setMinimumWidth(SZEROKOSC_WYDRUKU);
      LinearLayout ukladWydruku = dokument.findViewById(R.id.ukladWydruku);
      LinearLayout ukladStopka = dokument.findViewById(R.id.ukladStopka);

      TextView etykietaNaglowek = dokument.findViewById(R.id.etykietaNaglowek);
      // The header text comes from preferences; with none set it stays empty.
      etykietaNaglowek.setText(ustawienia.getString(getString(R.string.wlasciwosciNaglowek), null));
      TextView etykietaData = dokument.findViewById(R.id.etykietaData);
        
      // Date and time on the printout are the locale-formatted texts shown in the list.
      etykietaData.setText(
        wynikiBadanPoFiltracji.dataText.get(pozycjaNaLiscie) + " " + wynikiBadanPoFiltracji.czasText.get(pozycjaNaLiscie));

      TextView etykietaTytulDokumentyDoDruku = dokument.findViewById(R.id.tytulDokumentyDoDruku);
      TextView etykietaPodtytulDokumentuDoDruku = dokument.findViewById(R.id.podtytulDokumentuDoDruku);

      LinearLayout ukladNotatka2 = dokument.findViewById(R.id.ukladOpisNotatka2);
      TextView etykietaNotatka2 = dokument.findViewById(R.id.etykietaNotatka2);
      etykietaNotatka2.setText(wynikiBadanPoFiltracji.notatka2.get(pozycjaNaLiscie));
      boolean wlasciwosciNotatka2 = ustawienia.getBoolean(getString(R.string.wlasciwosciNotatka2), false);
      // The second note block follows the same preference as on screen, even when the note is
      // empty.
      ukladNotatka2.setVisibility(wlasciwosciNotatka2 ? View.VISIBLE : View.GONE);

      PanelAudiogramuTonalnego panelAudiogramuTonalnegoStrPrawa = dokument.findViewById(R.id.panelAudiogramuTonalnegoStrPrawa);
      PanelAudiogramuTonalnego panelAudiogramuTonalnegoStrLewa = dokument.findViewById(R.id.panelAudiogramuTonalnegoStrLewa);
      PanelAudiogramuTonalnego panelAudiogramuTonalnegoStrPrawa2 = dokument.findViewById(R.id.panelAudiogramuTonalnegoStrPrawa2);
      PanelAudiogramuTonalnego panelAudiogramuTonalnegoStrLewa2 = dokument.findViewById(R.id.panelAudiogramuTonalnegoStrLewa2);
      boolean wlasciwosciKlasyfikacjaNiedosluchu = ustawienia.getBoolean(getString(R.string.wlasciwosciKlasyfikacjaNiedosluchu), false);
      KlasyfikacjaNiedosluchu klasyfikacjaNiedosluchu = dokument.findViewById(R.id.klasyfikacjaNiedosluchu);
      boolean wlasciwosciStatystykaAudiometriiTonalnej = ustawienia.getBoolean(getString(R.string.wlasciwosciStatystykaAudiometriiTonalnej), false);
      StatystykaAudiometriiTonalnej statystykaAudiometriiTonalnej = dokument.findViewById(R.id.statystykaAudiometriiTonalnej);

      // Audiogram records fill the audiogram panels; the triplet section below may override the
      // title and subtitle.
      if(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie) != null)
      {
        etykietaTytulDokumentyDoDruku.setText(getString(R.string.etykietaAudiometriaTonalna));
        etykietaPodtytulDokumentuDoDruku.setText(
          getString(R.string.etykietaPodtytulWydruku).replace("%%podtytul", getString(R.string.etykietaPrzewodnictwoPowietrzne)));

        // Built with the default frequencies, then filled by parsing the stored audiogram text.
        AudiometriaTonalna.Dane danePta = new AudiometriaTonalna.Dane(CzestBadania.czestDomyslne, 2, 40);
        danePta.parsuj(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie));

        RejestratorSzumu.SzumTla szumTla = RejestratorSzumu.SzumTla.Parsuj(wynikiBadanPoFiltracji.szumTla.get(pozycjaNaLiscie));

        // Procedura aktualizacji wykresów.
        panelAudiogramuTonalnegoStrPrawa.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaDrukStronaPrawa));
        panelAudiogramuTonalnegoStrPrawa.podajAudiogramTonalny().ustalDane(danePta, false);
        panelAudiogramuTonalnegoStrPrawa.podajAudiogramTonalny().ustalRysowanieStrLewej(false);
        panelAudiogramuTonalnegoStrPrawa.podajAudiogramTonalny().ustalRysowanieZnacznikaPrzesuwania(false);

        // Two threshold curves give separate right and left panels; a single curve is titled as
        // binaural in the right panel.
        if(danePta.krzywaProgowa.length == 2)
        {
          panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaDrukStronaLewa));
          panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalDane(danePta, false);
          panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalRysowanieStrPrawej(false);
          panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalRysowanieZnacznikaPrzesuwania(false);

          // When the data splits into two charts, the second row shows the same curves with the
          // frequency range shifted by 1.
          if(danePta.czyPodzialNa2Wykresy())
          {
            panelAudiogramuTonalnegoStrPrawa2.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaDrukStronaPrawa));
            panelAudiogramuTonalnegoStrPrawa2.podajAudiogramTonalny().ustalDane(danePta, false);
            panelAudiogramuTonalnegoStrPrawa2.podajAudiogramTonalny().ustalPrzesuniecieZakresuCzest(1f);
            panelAudiogramuTonalnegoStrPrawa2.podajAudiogramTonalny().ustalRysowanieStrLewej(false);
            panelAudiogramuTonalnegoStrPrawa2.podajAudiogramTonalny().ustalRysowanieZnacznikaPrzesuwania(false);

            panelAudiogramuTonalnegoStrLewa2.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaDrukStronaLewa));
            panelAudiogramuTonalnegoStrLewa2.podajAudiogramTonalny().ustalDane(danePta, false);
            panelAudiogramuTonalnegoStrLewa2.podajAudiogramTonalny().ustalPrzesuniecieZakresuCzest(1f);
            panelAudiogramuTonalnegoStrLewa2.podajAudiogramTonalny().ustalRysowanieStrPrawej(false);
            panelAudiogramuTonalnegoStrLewa2.podajAudiogramTonalny().ustalRysowanieZnacznikaPrzesuwania(false);
          }
          else
          {
            panelAudiogramuTonalnegoStrPrawa2.setVisibility(View.GONE);
            panelAudiogramuTonalnegoStrLewa2.setVisibility(View.GONE);
          }
        }
        else
        {
          panelAudiogramuTonalnegoStrPrawa.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaDrukSlyszenieObuuszne));

          // With one curve and a split, the left panel shows the upper range of the binaural
          // chart, so the second row is not needed.
          if(danePta.czyPodzialNa2Wykresy())
          {
            panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalTytul(getString(R.string.etykietaDrukSlyszenieObuuszne));
            panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalDane(danePta, false);
            panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalPrzesuniecieZakresuCzest(1f);
            panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalRysowanieStrLewej(false);
            panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().ustalRysowanieZnacznikaPrzesuwania(false);
          }

          panelAudiogramuTonalnegoStrPrawa2.setVisibility(View.GONE);
          panelAudiogramuTonalnegoStrLewa2.setVisibility(View.GONE);
        }

        // Print tables use fixed font sizes instead of the screen layout's sizes.
        klasyfikacjaNiedosluchu.ustalStopienNiedosluchu(danePta);
        klasyfikacjaNiedosluchu.ustalRozmiarCzcionki(12);
        klasyfikacjaNiedosluchu.setVisibility(wlasciwosciKlasyfikacjaNiedosluchu ? View.VISIBLE : View.GONE);

        // The statistic table needs the background noise and calibration of this record as well as
        // the audiogram.
        statystykaAudiometriiTonalnej.ustalStatystyke(
          danePta, szumTla, new WspKalibMobile(wynikiBadanPoFiltracji.wspKalib.get(pozycjaNaLiscie)));
        statystykaAudiometriiTonalnej.ustalRozmiarCzcionki(12);
        statystykaAudiometriiTonalnej.setVisibility(wlasciwosciStatystykaAudiometriiTonalnej ? View.VISIBLE : View.GONE);
      }
      else 
      {
        // Records without audiogram data hide every audiogram panel and table from the printout.
        panelAudiogramuTonalnegoStrPrawa.setVisibility(View.GONE);
        panelAudiogramuTonalnegoStrLewa.setVisibility(View.GONE);
        panelAudiogramuTonalnegoStrPrawa2.setVisibility(View.GONE);
        panelAudiogramuTonalnegoStrLewa2.setVisibility(View.GONE);
        klasyfikacjaNiedosluchu.setVisibility(View.GONE);
        statystykaAudiometriiTonalnej.setVisibility(View.GONE);
      }

      PanelWykresuZrozMowy panelWykresuZrozMowyStrPrawa = dokument.findViewById(R.id.panelWykresuZrozMowyStrPrawa);
      PanelWykresuZrozMowy panelWykresuZrozMowyStrLewa = dokument.findViewById(R.id.panelWykresuZrozMowyStrLewa);
      boolean wlasciwosciStatystykaTestuTrypletowego = ustawienia.getBoolean(getString(R.string.wlasciwosciStatystykaTestuTrypletowego), false);
      StatystykaTestuTrypletowego statystykaTestuTrypletowego = dokument.findViewById(R.id.statystykaTestuTrypletowego);
      // Chooses the subtitle and scoring shown on both triplet charts.
      boolean metodaPunktowania = ustawienia.getBoolean(getString(R.string.wlasciwosciMetodaPunktowania), false);

      // Triplet records fill both speech charts, each showing one side, with simplified norms.
      if(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie) != null)
      {
        etykietaTytulDokumentyDoDruku.setText(getString(R.string.etykietaTestTrypletowy));
        etykietaPodtytulDokumentuDoDruku.setText(
          getString(R.string.etykietaPodtytulWydruku).replace("%%podtytul", metodaPunktowania ? getString(R.string.etykietaPunktacjaWgTrypletu) : getString(R.string.etykietaPunktacjaWgCyfry)));

        // The object is built with fixed starting arguments, then filled from the stored triplet
        // text.
        TestTrypletowy.Dane daneTestuTrypletowego = new TestTrypletowy.Dane(-20.0, 4.0, 2.0);
        daneTestuTrypletowego.parsuj(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie));

        WspNormMobile wspNorm = WspNormMobile.Parsuj(wynikiBadanPoFiltracji.wspNorm.get(pozycjaNaLiscie));

        // One fitted set of psychometric functions is shared by both charts and the statistic
        // table.
        WykresZrozMowy.FunkcjePsychometryczne funkcjePsychometryczne = new WykresZrozMowy.FunkcjePsychometryczne();
        funkcjePsychometryczne.dopasuj(daneTestuTrypletowego);

        // Wykresy mowy.
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalTytul(getString(R.string.etykietaDrukStronaPrawa));
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalOpisOY(getString(R.string.etykietaZrozumialosc));
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalDane(daneTestuTrypletowego);
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalFunkcjePsychometryczne(funkcjePsychometryczne);
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalRysowanieAktywnegoPunktu(false);
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalRysowanieStrLewej(false);
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalWspNorm(wspNorm);
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalRysowanieNormUproszczonych(true);
        panelWykresuZrozMowyStrPrawa.podajWykresZrozMowy().ustalPunktacjeWgTrypletow(metodaPunktowania);

        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalTytul(getString(R.string.etykietaDrukStronaLewa));
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalOpisOY(getString(R.string.etykietaZrozumialosc));
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalDane(daneTestuTrypletowego);
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalFunkcjePsychometryczne(funkcjePsychometryczne);
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalRysowanieAktywnegoPunktu(false);
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalRysowanieStrPrawej(false);
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalWspNorm(wspNorm);
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalRysowanieNormUproszczonych(true);
        panelWykresuZrozMowyStrLewa.podajWykresZrozMowy().ustalPunktacjeWgTrypletow(metodaPunktowania);

        statystykaTestuTrypletowego.ustalStatystyke(daneTestuTrypletowego, funkcjePsychometryczne, wspNorm);
        statystykaTestuTrypletowego.ustalRozmiarCzcionki(10);
        statystykaTestuTrypletowego.setVisibility(wlasciwosciStatystykaTestuTrypletowego ? View.VISIBLE : View.GONE);
      }
      else
      {
        // Records without triplet data hide both speech charts and the triplet table.
        panelWykresuZrozMowyStrPrawa.setVisibility(View.GONE);
        panelWykresuZrozMowyStrLewa.setVisibility(View.GONE);
        statystykaTestuTrypletowego.setVisibility(View.GONE);
      }

      // Dodaj notatkę.
      TextView etykietaNotatkaDokumentyDoDruku = dokument.findViewById(R.id.etykietaNotatka);
      // The main note may be empty; the dashed lines added later still give it at least three
      // lines.
      etykietaNotatkaDokumentyDoDruku.setText(wynikiBadanPoFiltracji.notatka.get(pozycjaNaLiscie));

      // Modyfikuj stopkę.
      ((ImageView)dokument.findViewById(R.id.logoOProgramie)).setImageResource(BadanieSluchu.APLIKACJA_PRO ? R.drawable.ic_logo_pro : R.drawable.ic_logo);
      ((TextView)dokument.findViewById(R.id.nazwaAplikacji)).setText(BadanieSluchu.APLIKACJA_PRO ? getString(R.string.nazwaAplikacjiPro) : getString(R.string.nazwaAplikacji));
      TextView etykietaLink = dokument.findViewById(R.id.link);
      // The footer shows the app name, logo and link, chosen by the pro flag.
      etykietaLink.setTextSize(10);
      etykietaLink.setText(BadanieSluchu.APLIKACJA_PRO ? getString(R.string.linkDoAplikacjiWersjaPro) : getString(R.string.linkDoAplikacji));

      // First measure and layout at the fixed width, so panel widths, axis margins and the
      // header's height exist for the logo and margin steps.
      dokument.measure(View.MeasureSpec.makeMeasureSpec(SZEROKOSC_WYDRUKU, View.MeasureSpec.EXACTLY), Integer.MAX_VALUE);
      dokument.layout(0, 0, SZEROKOSC_WYDRUKU, Integer.MAX_VALUE);

      // Dodaj logo instytucji.

      final int MAX_WYS_LOGO_WZGLEDNA_TYTULU = 5; // [tytuł]
     
      ImageView logoInstytucji = dokument.findViewById(R.id.logoInstytucji);
      boolean wlasciwosciLogo = ustawienia.getBoolean(getString(R.string.wlasciwosciLogo), false);
      // The institution logo is loaded only when its preference is on; any failure hides it again.
      if(wlasciwosciLogo)
      {
        BitmapFactory.Options opcjeObrazka = new BitmapFactory.Options();
        // Without a stored name this is the files folder itself, which fails to open below like
        // any unreadable logo.
        File plikMapyBitowej = requireContext().getFileStreamPath(ustawienia.getString("wynikWyborLogo", ""));
        try
        {
          // Pomiar rozmiarów bitmapy.
          InputStream daneBitmapy = requireActivity().getContentResolver().openInputStream(Uri.fromFile(plikMapyBitowej));
          // The first decode only reads the image size into opcjeObrazka, using
          // inJustDecodeBounds.
          if(daneBitmapy != null)
          {
            // Wyznacz wymiary obrazka.
            opcjeObrazka.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(daneBitmapy, null, opcjeObrazka);
            daneBitmapy.close();
          }
          
          // Docelowe wymiary logo.
          // The logo height is at least MAX_WYS_LOGO_WZGLEDNA_TYTULU header text sizes, or the
          // header height if that is larger. For example, a header 60 px high with text size 20
          // gives 100.
          int docelowaWysokosc = Math.max(etykietaNaglowek.getHeight(), (int)(MAX_WYS_LOGO_WZGLEDNA_TYTULU * etykietaNaglowek.getTextSize()));
          // Width keeps the aspect ratio. Example: a 400×200 image at height 100 gives 200. If no
          // size was read, outHeight is 0 and this integer division throws, which the catch below
          // handles.
          int docelowaSzerokosc = opcjeObrazka.outWidth * docelowaWysokosc / opcjeObrazka.outHeight;
            
          // Przejdź do budowania bitmapy.
          obliczRozmiarProbki(opcjeObrazka, docelowaSzerokosc, docelowaWysokosc);
          // The second pass decodes pixels at the sample size from obliczRozmiarProbki.
          opcjeObrazka.inJustDecodeBounds = false;
          // A fresh stream is opened because the bounds pass consumed and closed the first.
          daneBitmapy = requireActivity().getContentResolver().openInputStream(Uri.fromFile(plikMapyBitowej));
          if(daneBitmapy != null)
          {
            Bitmap mapaBitowa = BitmapFactory.decodeStream(daneBitmapy, null, opcjeObrazka);
            logoInstytucji.setImageBitmap(mapaBitowa);
            daneBitmapy.close();
          }

          // The view is fixed to the target size, independent of the decoded bitmap's size.
          logoInstytucji.setLayoutParams(new LinearLayout.LayoutParams(docelowaSzerokosc, docelowaWysokosc));
        }
        catch(Exception e)
        {
          // The failure is printed; a toast names the stored logo file when one is set, and the
          // logo is hidden.
          e.printStackTrace();          
          String nazwaPlikuLogoInstytucji = ustawienia.getString("wynikWyborLogo", null);
          if(nazwaPlikuLogoInstytucji != null)
          {
            String blad = getString(R.string.etykietaBladOdczytuLoga).replace("%%logo", nazwaPlikuLogoInstytucji);
            Toast.makeText(getActivity(), blad, Toast.LENGTH_LONG).show();
          };
          wlasciwosciLogo = false;
        };
      };
      logoInstytucji.setVisibility(wlasciwosciLogo ? View.VISIBLE : View.GONE);

      // Dostosuj szerokości paneli i wykresów.
      int leftMargin, rightMargin, width;
      if(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie) != null)
      {
        // Table width starts from the right audiogram panel's width and doubles when either table
        // is turned off.
        width = panelAudiogramuTonalnegoStrPrawa.getWidth();
        width = (!wlasciwosciKlasyfikacjaNiedosluchu || !wlasciwosciStatystykaAudiometriiTonalnej) ? 2 * width : width;
        leftMargin = (int)panelAudiogramuTonalnegoStrPrawa.podajLewyMarginesUkladuWsp();
        rightMargin = (int)panelAudiogramuTonalnegoStrPrawa.podajPrawyMarginesUkladuWsp();

        // Both audiogram tables are indented by the left axis margin and shortened by it, so they
        // start at the axis.
        LinearLayout.LayoutParams paramsKlasyfikacjaNiedosluchu = new LinearLayout.LayoutParams(width - leftMargin, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsKlasyfikacjaNiedosluchu.setMargins(leftMargin, 0, 0, 0);
        klasyfikacjaNiedosluchu.setLayoutParams(paramsKlasyfikacjaNiedosluchu);
 
        LinearLayout.LayoutParams paramsStatystykaAudiometriiTonalnej = new LinearLayout.LayoutParams(width - leftMargin, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsStatystykaAudiometriiTonalnej.setMargins(leftMargin, 0, 0, 0);
        statystykaAudiometriiTonalnej.setLayoutParams(paramsStatystykaAudiometriiTonalnej);
      }
      else if(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie) != null)
      {
        // The triplet table spans between the left chart's left axis and the right chart's right
        // axis, and its top padding is removed.
        leftMargin = (int)panelWykresuZrozMowyStrLewa.podajLewyMarginesUkladuWsp();
        rightMargin = (int)panelWykresuZrozMowyStrPrawa.podajPrawyMarginesUkladuWsp();
        LinearLayout.LayoutParams paramsStatystykaTestuTrypletowego = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsStatystykaTestuTrypletowego.setMargins(leftMargin, 0, rightMargin, 0);
        statystykaTestuTrypletowego.setLayoutParams(paramsStatystykaTestuTrypletowego);
        statystykaTestuTrypletowego.setPadding(0, 0, 0, statystykaTestuTrypletowego.getPaddingBottom());
      }
      else
        leftMargin = rightMargin = 0;

      // The date is inset by the right axis margin, matching the charts' right edge.
      etykietaData.setPadding(0, 0, rightMargin, 0);

      // Both note blocks get the axis margins computed above, or none when there is no chart.
      LinearLayout ukladNotatka = dokument.findViewById(R.id.ukladNotatka);

      // Marginesy układów notatek zgodne z marginesami wykresów.
      {
        LinearLayout.LayoutParams parametrUkladuNotatka = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parametrUkladuNotatka.setMargins(leftMargin, 0, rightMargin, 0);
        ukladNotatka.setLayoutParams(parametrUkladuNotatka);

        LinearLayout.LayoutParams parametrUkladuNotatka2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parametrUkladuNotatka2.setMargins(leftMargin, 0, rightMargin, 0);
        ukladNotatka2.setLayoutParams(parametrUkladuNotatka2);
      };

      // Gdy lewy panel nie ma danych, prawy panel zachowuje swoje wymiary, a lewy jest ukrywany.
      if(panelAudiogramuTonalnegoStrLewa.podajAudiogramTonalny().podajDane() == null)
      {
        // The right panel is pinned at its measured size before the empty left panel is hidden, so
        // it does not stretch into the freed space.
        panelAudiogramuTonalnegoStrPrawa.setLayoutParams(
          new LinearLayout.LayoutParams(panelAudiogramuTonalnegoStrPrawa.getWidth(), panelAudiogramuTonalnegoStrPrawa.getHeight()));

        panelAudiogramuTonalnegoStrLewa.setVisibility(View.GONE);
      }

      // Second layout, so line counts reflect the new margins and widths.
      dokument.measure(View.MeasureSpec.makeMeasureSpec(SZEROKOSC_WYDRUKU, View.MeasureSpec.EXACTLY), Integer.MAX_VALUE);
      dokument.layout(0, 0, SZEROKOSC_WYDRUKU, Integer.MAX_VALUE);

      {
        // The printed note gets at least MIN_LICZBA_LINII_NOTATKI_NA_WYDRUKU lines; the second
        // note gets exactly its own line count.
        etykietaNotatkaDokumentyDoDruku.setLines(Math.max(etykietaNotatkaDokumentyDoDruku.getLineCount(), MIN_LICZBA_LINII_NOTATKI_NA_WYDRUKU));
        etykietaNotatka2.setLines(etykietaNotatka2.getLineCount());

        // Column widths are recomputed for the new table widths before the next layout.
        klasyfikacjaNiedosluchu.ustalSzerokoscKolumny();
        statystykaAudiometriiTonalnej.ustalSzerokoscKolumny();
        statystykaTestuTrypletowego.ustalSzerokoscKolumny();

        // Third layout, so label heights are final before the dashed lines are sized from them.
        dokument.measure(View.MeasureSpec.makeMeasureSpec(SZEROKOSC_WYDRUKU, View.MeasureSpec.EXACTLY), Integer.MAX_VALUE);
        dokument.layout(0, 0, SZEROKOSC_WYDRUKU, Integer.MAX_VALUE);
        // Each note is underlined in its own block; the second note block gets no extra margins,
        // since its layout parameters already carry them.
        podkreslNotatkeLiniaPrzerywana(ukladNotatka, etykietaNotatkaDokumentyDoDruku, leftMargin, rightMargin);
        podkreslNotatkeLiniaPrzerywana((LinearLayout)dokument.findViewById(R.id.ukladNotatka2), etykietaNotatka2, 0, 0);

        // Final layout including the added lines, so the footer's bottom is exact.
        dokument.measure(View.MeasureSpec.makeMeasureSpec(SZEROKOSC_WYDRUKU, View.MeasureSpec.EXACTLY), Integer.MAX_VALUE);
        dokument.layout(0, 0, SZEROKOSC_WYDRUKU, Integer.MAX_VALUE);
      };

      // Wygeneruj mapę bitową.
      Bitmap mapaBitowa = Bitmap.createBitmap(SZEROKOSC_WYDRUKU, ukladStopka.getBottom() + ukladWydruku.getPaddingBottom(), Bitmap.Config.ARGB_8888);
      Canvas plotno = new Canvas(mapaBitowa);
      Grafika rysunkiFormularza = new Grafika(getActivity());
      rysunkiFormularza.ustalPlotno(plotno);

      // Narysuj dokument.
      dokument.draw(plotno);

      // The caller owns the returned bitmap.
      return mapaBitowa;
    }
    else
      return null;
  }




  /**
   * Renders the printout, saves it as a JPEG under a time-stamped name through DostawcaPlikow, and
   * offers it to share apps by content URI.
   */
  public void udostepnijBadanieJpg(final int idBadania)
  {
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      Bitmap mapaBitowa = podajDokumentDoDruku(idBadania);

      // Zapisz plik do wysłania.
      SimpleDateFormat formatCzasu = new SimpleDateFormat("yyyyMMdd_hhmmss");
      Date czasWyslania = new Date();
      String nazwaPliku = "audiogram_" + formatCzasu.format(czasWyslania) + ".jpg";
      DostawcaPlikow.zapiszObraz(getActivity(), mapaBitowa, Bitmap.CompressFormat.JPEG, nazwaPliku); // Wynik jest ignorowany.

      Intent zamiarWyslania = new Intent(Intent.ACTION_SEND);
      // The e-mail message type steers the chooser toward mail apps; the image travels as a stream
      // extra.
      zamiarWyslania.setType("message/rfc822");
      zamiarWyslania.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.nazwaAplikacji));
      // The content URI is the provider prefix plus the saved file name, so the name must match
      // the one used to save.
      zamiarWyslania.putExtra(Intent.EXTRA_STREAM, Uri.parse(DostawcaPlikow.CONTENT_URI + nazwaPliku));

      // Wybór aplikacji do wysłania.
      startActivity(Intent.createChooser(zamiarWyslania, getString(R.string.menuWyslijBadanie)));
    }
  }


  /**
   * Builds a JSON-like object text for one record with tab indentation; an id not in the filtered
   * list gives an object with no fields.
   */
  protected String podajJson(final int idBadania)
  {
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    String dane = "\t{\n";
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      // id is the stored record id; id2 is the separate test identifier from the idBadania list.
      dane += "\t\t\"id\": " + wynikiBadanPoFiltracji.id.get(pozycjaNaLiscie).toString() + ",\n";
      dane += "\t\t\"id2\": " + wynikiBadanPoFiltracji.idBadania.get(pozycjaNaLiscie) + ",\n";

      SimpleDateFormat formatCzasu = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Timestamps are written in local time as year-month-day and 24-hour time.
      dane += "\t\t\"date\": \"" + formatCzasu.format(wynikiBadanPoFiltracji.data.get(pozycjaNaLiscie)) + "\",\n";
      dane += "\t\t\"modificationDate\": \"" + formatCzasu.format(wynikiBadanPoFiltracji.dataModyfikacji.get(pozycjaNaLiscie)) + "\",\n";

      // Notes are written only when present and are escaped with JSONObject.quote.
      if(wynikiBadanPoFiltracji.notatka.get(pozycjaNaLiscie) != null)
        dane += "\t\t\"note\": " + JSONObject.quote(wynikiBadanPoFiltracji.notatka.get(pozycjaNaLiscie)) + ",\n";

      if(wynikiBadanPoFiltracji.notatka2.get(pozycjaNaLiscie) != null)
        dane += "\t\t\"note2\": " + JSONObject.quote(wynikiBadanPoFiltracji.notatka2.get(pozycjaNaLiscie)) + ",\n";

      if(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie) != null)
      {
        // The audiogram is parsed into a fresh object with default frequencies before its arrays
        // are written out.
        AudiometriaTonalna.Dane daneAudiogramu = new AudiometriaTonalna.Dane(CzestBadania.czestDomyslne, 2, 40);
        daneAudiogramu.parsuj(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie));
        dane += "\t\t\"pureToneAudiogram\": {\n";
        dane += "\t\t\t\"frequency\": [";
        for(int i = 0; i < daneAudiogramu.czestotliwosci.length; i++)
          dane += daneAudiogramu.czestotliwosci[i] + (i < daneAudiogramu.czestotliwosci.length - 1 ? ", " : "");
        dane += "],\n";
        // One curve is written as "binaural", two as "rightEar" and "leftEar"; a third curve would
        // have no name.
        String[] nazwaUcha = daneAudiogramu.krzywaProgowa.length == 1 ? new String[]{"binaural"} : new String[]{"rightEar", "leftEar"};
        for(int u = 0; u < daneAudiogramu.krzywaProgowa.length; u++)
        {
          dane += "\t\t\t\"" + nazwaUcha[u] + "\": {\n"; 
          dane += "\t\t\t\t\"threshold\": [";
          for(int i = 0; i < daneAudiogramu.czestotliwosci.length; i++)
            dane += daneAudiogramu.krzywaProgowa[u][i] + (i < daneAudiogramu.krzywaProgowa[u].length - 1 ? ", " : "");
          dane += "],\n";
            
          dane += "\t\t\t\t\"withinRange\": [";
          // withinRange is the negation of the stored out-of-range flags.
          for(int i = 0; i < daneAudiogramu.czestotliwosci.length; i++)
            dane += !daneAudiogramu.pozaZakresem[u][i] + (i < daneAudiogramu.pozaZakresem[u].length - 1 ? ", " : "");
          dane += "],\n";

          dane += "\t\t\t\t\"duration\": [";
          // Durations use one decimal with the US locale, so the decimal separator is a dot
          // whatever the device locale.
          for(int i = 0; i < daneAudiogramu.czestotliwosci.length; i++)
            dane += String.format(Locale.US, "%.1f", daneAudiogramu.czas[u][i]) + (i < daneAudiogramu.czas[u].length - 1 ? ", " : "");
          dane += "],\n";

          dane += "\t\t\t\t\"usingHeadphones\": [";
          for(int i = 0; i < daneAudiogramu.czestotliwosci.length; i++)
            dane += daneAudiogramu.sluchawki[u][i] + (i < daneAudiogramu.sluchawki[u].length - 1 ? ", " : "");
          dane += "]\n";
          dane += "\t\t\t}" + (u < daneAudiogramu.krzywaProgowa.length - 1 ? "," : "") + "\n";
        }
        // A comma follows the audiogram block only when a triplet block comes next.
        dane += "\t\t}" + (wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie) != null ? "," : "") + "\n";
      }
      if(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie) != null)
      {
        TestTrypletowy.Dane daneTestuTrypletowego = new TestTrypletowy.Dane(-20.0, 4.0, 2.0);
        daneTestuTrypletowego.parsuj(wynikiBadanPoFiltracji.daneTestTrypletowy.get(pozycjaNaLiscie));
        dane += "\t\t\"digitInNoise\": {\n";
        dane += "\t\t\t\"snr\": [";
        for(int i = 0; i < daneTestuTrypletowego.paramMowy.length; i++)
          dane += daneTestuTrypletowego.paramMowy[i] + (i < daneTestuTrypletowego.paramMowy.length - 1 ? ", " : "");
        dane += "],\n";
        // Triplet sides are named right then left by index.
        String[] nazwaUcha = new String[]{"rightEar", "leftEar"};
        for(int u = 0; u < daneTestuTrypletowego.lSlow.length; u++)
        {
          dane += "\t\t\t\"" + nazwaUcha[u] + "\": {\n";
          dane += "\t\t\t\t\"digitCount\": [";
          for(int i = 0; i < daneTestuTrypletowego.paramMowy.length; i++)
            dane += daneTestuTrypletowego.lSlow[u][i] + (i < daneTestuTrypletowego.lSlow[u].length - 1 ? ", " : "");
          dane += "],\n";
          
          dane += "\t\t\t\t\"correctDigits\": [";
          for(int i = 0; i < daneTestuTrypletowego.paramMowy.length; i++)
            dane += daneTestuTrypletowego.lOdpPrawidlowych[u][i] + (i < daneTestuTrypletowego.lOdpPrawidlowych[u].length - 1 ? ", " : "");
          dane += "],\n";
          
          dane += "\t\t\t\t\"duration\": [";
          for(int i = 0; i < daneTestuTrypletowego.paramMowy.length; i++)
            dane += String.format(Locale.US, "%.1f", daneTestuTrypletowego.czas[u][i]) + (i < daneTestuTrypletowego.czas[u].length - 1 ? ", " : "");
          dane += "],\n";

          dane += "\t\t\t\t\"usingHeadphones\": [";
          for(int i = 0; i < daneTestuTrypletowego.paramMowy.length; i++)
            dane += daneTestuTrypletowego.sluchawki[u][i] + (i < daneTestuTrypletowego.sluchawki[u].length - 1 ? ", " : "");
          dane += "]\n";
          // The comma after each ear block is omitted after the last one.
          dane += "\t\t\t}" + (u < daneTestuTrypletowego.lSlow.length - 1 ? "," : "") + "\n";
        }
        dane += "\t\t}\n";
      }
    }
    
    dane += "\t}";

    return dane;
  }


  public void udostepnijBadanieTxt(ArrayList<Integer> idBadan)
  {
    // Joins the objects from podajJson into an array text, one per id, with commas between them,
    // and shares it as plain text.
    String dane = "[\n";
    for(int i = 0; i < idBadan.size(); i++)
    {
      dane += podajJson(idBadan.get(i));
      if(i < idBadan.size() - 1)
        dane += ",";
      dane += "\n";
    };
    dane += "]";

    Intent zamiarWyslania = new Intent(Intent.ACTION_SEND);
    zamiarWyslania.setType("text/plain");
    zamiarWyslania.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.nazwaAplikacji));
    zamiarWyslania.putExtra(Intent.EXTRA_TEXT, dane);    

    // Wybór aplikacji do wysłania.
    startActivity(Intent.createChooser(zamiarWyslania, getString(R.string.menuWyslijBadanie)));
  }


  /**
   * Renders the printout, saves it as PNG and prints it: below API 19 through the cloud print
   * activity, otherwise through a WebView page and the system print manager.
   */
  public void drukujBadanie(final int idBadania)
  {
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      Bitmap mapaBitowa = podajDokumentDoDruku(idBadania);

      // Zapisz plik do druku.
      SimpleDateFormat formatCzasu = new SimpleDateFormat("yyyyMMdd_hhmmss");
      Date czasWyslania = new Date();
      String nazwaPliku = "audiogram_" + formatCzasu.format(czasWyslania) + ".png";

      // The image is saved under the name that the content URI below refers to.
      DostawcaPlikow.zapiszObraz(getActivity(), mapaBitowa, Bitmap.CompressFormat.PNG, nazwaPliku); // Wynik jest ignorowany.

      Uri uriWyjsciowe = Uri.parse(DostawcaPlikow.CONTENT_URI + nazwaPliku);
      // The system print framework exists from API 19; older platforms hand the image to
      // PrintDialogActivity.
      if(Build.VERSION.SDK_INT < 19)
      {
        Intent zamiarDruku = new Intent(getActivity(), PrintDialogActivity.class);
        zamiarDruku.setDataAndType(uriWyjsciowe, "image/png");
        zamiarDruku.putExtra("title", nazwaPliku);
        startActivity(zamiarDruku);
      }
      else
      {
        // The page shows the saved image scaled to the page width.
        String htmlDocument = "<body><img style = \"display: inline; height: auto; max-width: 100%;\" src=\"" +
          uriWyjsciowe.toString() + "\"/></body>";
        WebView widokStronyDoDruku = new WebView(requireActivity());
        widokStronyDoDruku.setWebViewClient(new WebViewClient()
        {
          // Returning false lets the WebView load any link itself instead of handing it to another
          // app.
          public boolean shouldOverrideUrlLoading(WebView view, String url)
          {
            return false;
          }

          @TargetApi(Build.VERSION_CODES.N)
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
          {
            return false;
          }


          // Runs once the page loads; it prints the WebView held in widokStrony, not the
          // callback's argument.
          public void onPageFinished(WebView widok, String url)
          {
            if(widokStrony != null)
            {
              PrintManager printManager = (PrintManager)requireActivity().getSystemService(Context.PRINT_SERVICE);
              // createPrintDocumentAdapter with a job name exists from API 21; older platforms use
              // the nameless form.
              PrintDocumentAdapter printDocumentAdapter = Build.VERSION.SDK_INT < 21 ? widokStrony.createPrintDocumentAdapter() : widokStrony.createPrintDocumentAdapter(nazwaPliku);
              // Color mode is requested for the print job.
              PrintAttributes printAttrs = new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
              printManager.print(nazwaPliku, printDocumentAdapter, printAttrs);
            };

            // Strona wysłana do druku tylko raz.
            widokStrony = null;
          }
        });

        // Załaduj stronę z obrazem do druku.
        widokStronyDoDruku.loadDataWithBaseURL(null, htmlDocument, "text/html", "UTF-8", null);
        // Kept in the field so the page stays referenced while loading and onPageFinished can find
        // it.
        widokStrony = widokStronyDoDruku;
      };
    }
  }


  /**
   * Procedura otwiera weryfikację kalibracji na podstawie współczynników kalibracji wybranego badania.
   */
  public void weryfikujKalibracje(final int idBadania)
  {
    // Opens the calibration verification screen for the record's calibration and shows its info
    // dialog straight away, targeted at that screen.
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      WspKalibMobile wspKalibMobile = new WspKalibMobile(wynikiBadanPoFiltracji.wspKalib.get(pozycjaNaLiscie));

      WeryfikacjaKalibracjiFragment fragmentWeryfikacjiKalibracji = new WeryfikacjaKalibracjiFragment();
      fragmentWeryfikacjiKalibracji.ustalArgumenty(wspKalibMobile);
      ((BadanieSluchu)requireActivity()).zamienFragment(fragmentWeryfikacjiKalibracji, false);

      // Pierwsze otwarcie okna informacyjnego.
      WeryfikacjaKalibracjiFragment.OknoInformacyjneOWeryfikacjiKalibracji oknoInformacyjne = new WeryfikacjaKalibracjiFragment.OknoInformacyjneOWeryfikacjiKalibracji();
      oknoInformacyjne.ustalArgumenty(wspKalibMobile.rodzajWsp);
      oknoInformacyjne.setTargetFragment(fragmentWeryfikacjiKalibracji, 0);
      oknoInformacyjne.show(BadanieSluchu.badanieSluchu.get().getSupportFragmentManager(), null);
    }
  }


  /**
   * Procedura otwiera korektę kalibracji wybranego badania.
   */
  public void korygujKalibracje(final int idBadania)
  {
    // Opens the calibration correction screen with the record's audiogram and calibration, then
    // shows its info dialog.
    int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idBadania);
    if(idBadania >= 0 && pozycjaNaLiscie >= 0)
    {
      String daneAudiogramu = wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie);
      String wspKalib = wynikiBadanPoFiltracji.wspKalib.get(pozycjaNaLiscie);
      KorektaKalibracjiFragment fragmentKorektyKalibracji = new KorektaKalibracjiFragment();
      fragmentKorektyKalibracji.ustalArgumenty(idBadania, daneAudiogramu, wspKalib);
      ((BadanieSluchu)requireActivity()).zamienFragment(fragmentKorektyKalibracji, false);

      // Pierwsze otwarcie okna informacyjnego.
      KorektaKalibracjiFragment.OknoInformacyjneOKorekcieKalibracji oknoInformacyjne = new KorektaKalibracjiFragment.OknoInformacyjneOKorekcieKalibracji();
      oknoInformacyjne.show(requireFragmentManager(), null);
    };
  }



  /**
   * Action-mode callbacks; the menu items are cached at creation so onPrepareActionMode can show
   * or enable them on each invalidate.
   */
  protected class ProceduryTrybuAkcji implements ActionMode.Callback
  {
    MenuItem dodajAdnotacje;
    MenuItem menuPokazWynikiWgWieku;
    MenuItem usunBadanie;
    MenuItem wyslijBadanie;
    MenuItem wyslijBadanieJpg;
    MenuItem wyslijBadanieTxt;
    MenuItem drukujBadanie;
    MenuItem korygujKalibracje;
    MenuItem weryfikujKalibracje;

    @Override
    public boolean onCreateActionMode(ActionMode trybAkcji, Menu menu)
    {
      MenuInflater inflater = trybAkcji.getMenuInflater();
      inflater.inflate(R.menu.menu_kontekstowe_przegladanie_wynikow, menu);

      dodajAdnotacje = menu.findItem(R.id.menuDodajAdnotacje);
      menuPokazWynikiWgWieku = menu.findItem(R.id.menuPokazWynikiWgWieku);
      usunBadanie = menu.findItem(R.id.menuUsunBadanie);
      wyslijBadanie = menu.findItem(R.id.menuWyslijBadanie);
      wyslijBadanieJpg = menu.findItem(R.id.menuWyslijBadanieJpg);
      wyslijBadanieTxt = menu.findItem(R.id.menuWyslijBadanieTxt);
      drukujBadanie = menu.findItem(R.id.menuDrukujBadanie);
      korygujKalibracje = menu.findItem(R.id.menuKorygujKalibracje);
      weryfikujKalibracje = menu.findItem(R.id.menuWeryfikujKalibracje);

      return true;
    }

    // Sprawdza, czy audiogram zawiera wszystkie domyślne częstotliwości badania.
    private boolean czySaCzestKalib(final AudiogramTonalny.Dane ptaDane)
    {
      // True only if every default frequency appears in the audiogram. Example: if the defaults
      // were 500, 1000 and 2000, an audiogram with 250, 500, 1000 and 2000 passes, and one without
      // 2000 fails.
      if(ptaDane == null || ptaDane.czestotliwosci == null)
        return false;
      
      boolean czyEksportujKalib = true;
      for(int i = 0; czyEksportujKalib && i < CzestBadania.czestDomyslne.length; i++)
      {
        // Each default frequency restarts the search as false; the outer loop stops at the first
        // one not found.
        czyEksportujKalib = false;
        for(int j = 0; j < ptaDane.czestotliwosci.length; j++)
        {
          czyEksportujKalib = CzestBadania.czestDomyslne[i] == ptaDane.czestotliwosci[j];
          if(czyEksportujKalib) break;
        }
      };

      return czyEksportujKalib;
    }


    private boolean czyJestCzestAudiogramuKlasycznego(final AudiogramTonalny.Dane ptaDane)
    {
      // True when the first frequency is at or below the chart split frequency; null or empty data
      // gives false.
      return ptaDane != null && ptaDane.czestotliwosci != null && ptaDane.czestotliwosci.length > 0 && ptaDane.czestotliwosci[0] <= AudiogramTonalny.CZEST_PODZIALU_AUDIOGRAMU;
    }


    @Override
    public boolean onPrepareActionMode(final ActionMode trybAkcji, Menu menu)
    {
      // Usuń pozycje usunięte.
      for(int i = idZaznaczonychBadan.size()-1; i >= 0; i--)
      {
        // Marks of records no longer in the filtered list, such as deleted or filtered-out ones,
        // are dropped, iterating backwards so removals do not shift unvisited entries.
        if(!wynikiBadanPoFiltracji.id.contains(idZaznaczonychBadan.get(i)))
          idZaznaczonychBadan.remove(i);
      };

      // No marks left ends the mode, which in turn clears trybAkcji.
      if(idZaznaczonychBadan.size() <= 0)
      {
        trybAkcji.finish();
        return false;
      };

      // The title shows the marked count in the template's %%liczba slot.
      trybAkcji.setTitle( getString(R.string.menuLiczbaWybranychBadan).
        replace("%%liczba", Integer.valueOf(idZaznaczonychBadan.size()).toString()) );
      boolean zaznaczonoJeden = idZaznaczonychBadan.size() == 1;

      // Every flag stays false unless exactly one marked record has audiogram data.
      boolean powinienMiecAudiogram = false, powinienMiecKalibracje = false, 
        weryfikowalny = false, czySaCzestKalib = false, czyJestCzestAudiogramuKlasycznego = false;

      if(zaznaczonoJeden)
      {
          final int pozycjaNaLiscie = wynikiBadanPoFiltracji.id.indexOf(idZaznaczonychBadan.get(0));
          if(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie) != null)
          {
            WspKalibMobile wspKalibracji = new WspKalibMobile(wynikiBadanPoFiltracji.wspKalib.get(pozycjaNaLiscie));

            AudiogramTonalny.Dane ptaDane = AudiogramTonalny.Dane.Parsuj(wynikiBadanPoFiltracji.daneAudiogramu.get(pozycjaNaLiscie));

            powinienMiecAudiogram = true;
            // Verification and the correction check depend on whether the record has any
            // calibration at all.
            powinienMiecKalibracje = wspKalibracji.podajRodzajKalibracji() != WspKalibMobile.RodzajKalib.BRAK;
            weryfikowalny = powinienMiecKalibracje;
            czySaCzestKalib = czySaCzestKalib(ptaDane);
            czyJestCzestAudiogramuKlasycznego = czyJestCzestAudiogramuKlasycznego(ptaDane);
          };
      };
    
      // Single-record actions are shown or enabled only when exactly one record is marked; delete,
      // send and text share are always visible.
      dodajAdnotacje.setVisible(zaznaczonoJeden);
      usunBadanie.setVisible(true);
      wyslijBadanie.setVisible(true);
      // JPG sharing stays visible but is disabled for several records.
      wyslijBadanieJpg.setEnabled(zaznaczonoJeden);
      wyslijBadanieTxt.setVisible(true);
      drukujBadanie.setVisible(zaznaczonoJeden);
      menuPokazWynikiWgWieku.setVisible(powinienMiecAudiogram);
      korygujKalibracje.setVisible(powinienMiecAudiogram);
      // Verification is shown for calibrated records but enabled only when the audiogram starts at
      // or below the split frequency; correction needs all default frequencies.
      weryfikujKalibracje.setVisible(weryfikowalny);
      korygujKalibracje.setEnabled(czySaCzestKalib);
      weryfikujKalibracje.setEnabled(czyJestCzestAudiogramuKlasycznego);

      return true;
    }


    @Override
    public boolean onActionItemClicked(ActionMode trybAkcji, MenuItem pozycjaMenu)
    {
      // Większość akcji dotyczy pierwszego zaznaczonego badania.
      if(idZaznaczonychBadan.size() > 0)
      {
        // Single-record actions use the first marked id; delete and text share take the whole
        // marked list.
        final int idBadania = idZaznaczonychBadan.get(0);
        if(pozycjaMenu.getItemId() == R.id.menuDodajAdnotacje) 
        {
          dodajAdnotacje(idBadania);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuPokazWynikiWgWieku) 
        {
          pokazWynikiWgWieku(idBadania);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuUsunBadanie) 
        {
          // Passes the live marked list, whose contents are read again when deletion is confirmed.
          usunBadanie(idZaznaczonychBadan);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuWyslijBadanieJpg) 
        {
          udostepnijBadanieJpg(idBadania);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuWyslijBadanieTxt) 
        {
          udostepnijBadanieTxt(idZaznaczonychBadan);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuDrukujBadanie) 
        {
          drukujBadanie(idBadania);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuKorygujKalibracje)
        {
          korygujKalibracje(idBadania);
        }

        else if(pozycjaMenu.getItemId() == R.id.menuWeryfikujKalibracje)
        {
          weryfikujKalibracje(idBadania);
        }

        else
          return false;

        // Zakończ tryb akcji.
        trybAkcji.finish();

        // Each handled action ends the mode; unknown items return false and keep it running.
        return true;
      }
      else
        return false;
    }


    @Override
    public void onDestroyActionMode(ActionMode trybAkcji)
    {
      // Clearing the field switches ListaBadanAdapter back to the plain row type.
      PrzegladanieWynikowFragment.this.trybAkcji = null;  
  
      // Odśwież listę.
      new Handler().post(
        new Runnable() 
        {
          public void run() 
          {
            // Posted so the rows are redrawn after the mode has closed, hiding the checkboxes.
            ListaBadanAdapter listaBadanAdapter = (ListaBadanAdapter)PrzegladanieWynikowFragment.this.listaBadan.getAdapter();
            listaBadanAdapter.notifyDataSetChanged();
          }
        });
    }
  };


  /**
   * Adds a checkbox to each row that is shown only in marking mode; two view types keep the list
   * from recycling a row between modes.
   */
  public class ListaBadanAdapter extends SimpleAdapter
  {
    public final int
      W_TRAKCIE_WYBIERANIA = 0,
      W_TRAKCIE_ZAZNACZANIA = 1;

    public ListaBadanAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
    {
      super(context, data, resource, from, to);
    }


    @Override
    public int getItemViewType(int position)
    {
      // The type depends on the mode, not the position, so all rows switch together.
      return (trybAkcji == null) ? W_TRAKCIE_WYBIERANIA : W_TRAKCIE_ZAZNACZANIA;
    }


    @Override
    public int getViewTypeCount()
    {
      return 2;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      View widok = super.getView(position, convertView, parent);
      // The row layout must contain this checkbox id, or the calls below fail.
      final CheckBox checkBox = widok.findViewById(R.id.checkBox1);

      // A fresh listener per bind captures this row's position; the box is hidden outside marking
      // mode, so it is clicked only while trybAkcji is set.
      checkBox.setOnClickListener(
        new View.OnClickListener() 
        { 
          public void onClick(View v) 
          { 
            int idBadania = wynikiBadanPoFiltracji.id.get(position);
            boolean odznaczenie = idZaznaczonychBadan.contains(idBadania);
            // Removing Integer.valueOf removes by value; remove(int) would remove by index.
            if(odznaczenie)
              idZaznaczonychBadan.remove( Integer.valueOf(idBadania) );
            else
              idZaznaczonychBadan.add(idBadania);

            checkBox.setChecked(!odznaczenie);

            // Invalidating recounts the marks; unticking the last one ends the mode through
            // onPrepareActionMode.
            trybAkcji.invalidate();
          }
        });

      if(getItemViewType(position) == W_TRAKCIE_ZAZNACZANIA)
      {
        checkBox.setVisibility(View.VISIBLE);
        int idBadania = wynikiBadanPoFiltracji.id.get(position);
        // Reapplies the tick from the marked ids, since a recycled row view may carry another
        // record's state.
        checkBox.setChecked( idZaznaczonychBadan.contains(idBadania) );
      }
      else
        checkBox.setVisibility(View.GONE);
        
      return widok;
    }
  };



  /**
   * Single-choice dialog storing the audiogram interpretation as the chosen option index in string
   * form, then redrawing the target fragment.
   */
  public static class WyborInterpretacjiAudiogramu extends DialogFragment
  {
    @Override
    public Dialog onCreateDialog(Bundle parametry)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.tytulInterpretacjaAudiogramu);

      SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(requireActivity());
      String zapisanyWybor = ustawienia.getString(getString(R.string.wlasciwosciInterpretacjaAudiogramu), "1");
      // The stored value is used directly as the checked index into the options array.
      int poprzedniWybor = zapisanyWybor != null ? Integer.parseInt(zapisanyWybor) : 1;
      builder.setSingleChoiceItems(R.array.opcjeInterpretacjaAudiogramu, poprzedniWybor, 
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface interfejs, int wybor)
          {
            SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            // The index is stored as text; wyswietlWynikBadania maps 1, 2 and 3 to its overlays,
            // and 0 turns all three off.
            ustawienia.edit().putString(getString(R.string.wlasciwosciInterpretacjaAudiogramu), Integer.valueOf(wybor).toString()).apply();

            if(getTargetFragment() != null)
            {
              PrzegladanieWynikowFragment docel = (PrzegladanieWynikowFragment)getTargetFragment();
              docel.wyswietlWynikBadania();
              // The dialog is dismissed only when a target exists; without one it stays open after
              // saving.
              dismiss();
            }
          }
        });

      // Create the AlertDialog object and return it
      AlertDialog okno = builder.create();
      okno.setInverseBackgroundForced(true);
      // Touching outside dismisses without changing the stored choice.
      okno.setCanceledOnTouchOutside(true);
      return okno;
    }  
  };












  /**
   * Wybór interpretacji testu trypletowego.
   */
  public static class WyborPrezentacjiWynikowTestuTrypletowego extends DialogFragment
  {
    /**
     * Same flow for the triplet test: the chosen index is stored as text; 1 and 2 draw norms, 3
     * the triplet counts, 0 neither.
     */
    @Override
    public Dialog onCreateDialog(Bundle parametry)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.tytulInterpretacjaTestuTrypletowego);

      SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String zapisanyWybor = ustawienia.getString(getString(R.string.wlasciwosciInterpretacjaTestuTrypletowego), "1");
      int poprzedniWybor = zapisanyWybor != null ? Integer.parseInt(zapisanyWybor) : 1;
      builder.setSingleChoiceItems(R.array.opcjeInterpretacjaTestuTrypletowego, poprzedniWybor, 
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface interfejs, int wybor)
          {
            SharedPreferences ustawienia = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Applied asynchronously; the redraw below reads the value straight back from the same
            // preferences object.
            ustawienia.edit().putString(getString(R.string.wlasciwosciInterpretacjaTestuTrypletowego), Integer.valueOf(wybor).toString()).apply();

            if(getTargetFragment() != null)
            {
              PrzegladanieWynikowFragment docel = (PrzegladanieWynikowFragment)getTargetFragment();
              docel.wyswietlWynikBadania();
              dismiss();
            }
          }
        });

      // Create the AlertDialog object and return it
      AlertDialog okno = builder.create();
      okno.setInverseBackgroundForced(true);
      okno.setCanceledOnTouchOutside(true);
      return okno;
    }  
  };


};
