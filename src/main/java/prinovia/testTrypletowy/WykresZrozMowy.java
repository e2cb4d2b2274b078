/*
 * Plots understanding, in percent, against the speech parameter for two sides, index 0 and 1, as
 * measured points and fitted psychometric curves, with optional norm bands, norm labels and a
 * shaded triplet-count area. Dane holds the per-point counts, reads and writes them as a
 * pipe-separated string, and reduces them to aligned lists that cover only points where words were
 * given. FunkcjePsychometryczne fits one function per side from those lists. Once ustalDane has
 * set data, funkcjePsychometryczne must also be set, with both sides fitted, before drawing,
 * because the curve and point methods dereference it. A DanePrzesuw snapshot plus przesuw in 0..1
 * lets the marker, points, curves and triplet area blend the live state with the snapshot.
 */
package prinovia.testTrypletowy;

import prinovia.Grafika;
import prinovia.Narzedzia;

import java.util.ArrayList;

public class WykresZrozMowy extends WykresZrozMowyPusty
{
  /**
   * Shared by all charts and set through ustalOpisyNorm; rysujOpisyNorm reads elements 0 and 1, so
   * a non-null array needs at least two entries.
   */
  protected static String[] opisyNorm;
  
  //== Stałe ========================================================
  private static final int[] koloryNorm = new int[]{0xffc0ffc0, 0xffffffc0, 0xffffc0c0};  //Kolory norm
  
  //== Definicje typów ==============================================
  public static enum RodzajPunktu {pktKolo, pktX, pktGwiazdka, pktKwadrat, pktTrojkat};
  
  /**
   * Per-point results for both sides, each array indexed by point in step with paramMowy; a point
   * whose word count is 0 counts as not tested and is left out of every list the podaj methods
   * return.
   */
  public static class Dane
  {
    //-- Pola --------------------------------------------------------
    public double[] paramMowy;
    public int[][] lSlow;  //Element o indeksie 0 dotyczy ucha prawego, a 1 - lewego
    public int[][] lOdpPrawidlowych;  //Element o indeksie 0 dotyczy ucha prawego, a 1 - lewego
    public int[][] lSlowNiezroz;  //Element o indeksie 0 dotyczy ucha prawego, a 1 - lewego
    public int[][] lTrypletowPrawidlowych;  //Element o indeksie 0 dotyczy ucha prawego, a 1 - lewego
    /**
     * Text kept as read and written back unchanged; null from the constructor and when the parsed
     * string has no sixth field.
     */
    public String przebieg;
    /**
     * Two NaN values from the constructor; parsing sets it to null when the seventh field is
     * missing.
     */
    public double[] komfortNat;
    
    //-- Inicjalizacja -----------------------------------------------
    protected Dane()
    {}
    
    /**
     * Builds an empty series from the first to the last parameter in steps of krokSNR, with every
     * count zero. Example: -10 to 10 with step 2 gives round(20 / 2 + 1) = 11 points.
     */
    public Dane(double pierwParamMowy, double ostatniParamMowy, double krokSNR)
    {
      int liczbaPunktow;
      
      // Rounding absorbs floating-point error in the quotient: for 0..0.3 in steps of 0.1 the
      // quotient is just under 3, so truncation would give 3 points where rounding gives 4.
      liczbaPunktow = (int)Math.round((ostatniParamMowy - pierwParamMowy) / krokSNR + 1.0);
      paramMowy = new double[liczbaPunktow];
      lSlow = new int[][]{new int[liczbaPunktow], new int[liczbaPunktow]};
      lOdpPrawidlowych = new int[][]{new int[liczbaPunktow], new int[liczbaPunktow]};
      lSlowNiezroz = new int[][]{new int[liczbaPunktow], new int[liczbaPunktow]};
      lTrypletowPrawidlowych = new int[][]{new int[liczbaPunktow], new int[liczbaPunktow]};
      for (int i = 0; i < liczbaPunktow; i++)
      {
        // Each value is computed from the index rather than by repeated addition, so error does
        // not build up along the series.
        paramMowy[i] = pierwParamMowy + i * krokSNR;
        // lSlow.length is 2, one row per side.
        for (int w = 0; w < lSlow.length; w++)
        {
          // Java already zero-fills new int arrays; these assignments only make the starting state
          // explicit.
          lSlow[w][i] = 0;
          lOdpPrawidlowych[w][i] = 0;
          lSlowNiezroz[w][i] = 0;
          lTrypletowPrawidlowych[w][i] = 0;
        }
      }
      przebieg = null;
      // NaN marks values not yet known, whereas parsing leaves null when the field is absent.
      komfortNat = new double[] {Double.NaN, Double.NaN};
    }
    
    /**
     * Returns the parsed object or null; the protected constructor leaves every field null, and
     * whenever parsuj reports failure the caller gets null rather than the object.
     */
    public static Dane Parsuj(String lancuchZnakow)
    {
      Dane dane;
      
      dane = new Dane();
      return dane.parsuj(lancuchZnakow) ? dane : null;
    }
    
    //-- Metody prywatne ---------------------------------------------
    /**Jeżeli dla któregoś punktu wszystkie słowa zrozumiano poprawnie, a liczba
     * poprawnie zrozumianych trypletów wynosi 0, wylicza liczby poprawnie
     * zrozumianych trypletów z liczby poprawnie zrozumianych cyfr.
     */
    private void korygujLTrypletow()
    {
      // Set when any point of either side has all its words right yet a triplet count of 0.
      boolean czyKorygujac;
      
      czyKorygujac = false;
      for (int w = 0; w < 2; w++)
        for (int p = 0; p < paramMowy.length; p++)
        {
          // The lSlow > 0 test keeps untested points, 0 of 0 correct, from triggering the
          // correction.
          if (lSlow[w][p] > 0 && lSlow[w][p] == lOdpPrawidlowych[w][p]
              && lTrypletowPrawidlowych[w][p] == 0)
            czyKorygujac = true;
        }
      // Once triggered, every point of both sides is recomputed, including points that already had
      // a non-zero triplet count. Example: 30 words with 27 correct gives 10 * 0.9^3 = 7.29,
      // rounded to 7; a point with 0 words gives 0/0 = NaN, which Math.round turns into 0.
      if (czyKorygujac)
        for (int w = 0; w < 2; w++)
          for (int p = 0; p < paramMowy.length; p++)
            //Liczba trypletów razy udział poprawnie zrozumianych cyfr do potęgi 3
            lTrypletowPrawidlowych[w][p] = (int)Math.round(lSlow[w][p] / 3.0f * Math.pow(lOdpPrawidlowych[w][p], 3) / Math.pow(lSlow[w][p], 3));
    }
    
    //-- Metody publiczne --------------------------------------------
    public boolean parsuj(String lancuchZnakow)
    {
      String[] skladowe;
      double[] paramMowy2;
      int[][] lSlow2, lOdpPrawidlowych2, lSlowNiezroz2, lTrypletowPrawidlowych2;
      String przebieg2;
      double[] komfortNat2;
      
      try
      {
        if (lancuchZnakow != null)
        {
          // Field layout: 0 parameters, 1 words of side 0, 2 three rows for side 0 (correct, not
          // understood, triplets), 3 and 4 the same for side 1, 5 optional przebieg, 6 optional
          // komfortNat. A missing field among 0..4 throws ArrayIndexOutOfBoundsException, which
          // the catch turns into false. String.split drops trailing empty fields, so empty
          // przebieg and komfortNat fields come back as null, but an empty przebieg followed by a
          // non-empty komfortNat comes back as an empty string.
          skladowe = lancuchZnakow.split("\\|");
          lSlow2 = new int[2][]; lSlow2[0] = null; lSlow2[1] = null;
          lOdpPrawidlowych2 = new int[][]{null, null};
          lSlowNiezroz2 = new int[][]{null, null};
          lTrypletowPrawidlowych2 = new int[][]{null, null};
          paramMowy2 = Narzedzia.konwertujDoTabDouble(skladowe[0]);
          lSlow2[0] = Narzedzia.konwertujDoTabInt(skladowe[1]);
          lOdpPrawidlowych2[0] = Narzedzia.konwertujDoTabInt(skladowe[2], 0);
          lSlowNiezroz2[0] = Narzedzia.konwertujDoTabInt(skladowe[2], 1);
          lTrypletowPrawidlowych2[0] = Narzedzia.konwertujDoTabInt(skladowe[2], 2);
          lSlow2[1] = Narzedzia.konwertujDoTabInt(skladowe[3]);
          lOdpPrawidlowych2[1] = Narzedzia.konwertujDoTabInt(skladowe[4], 0);
          lSlowNiezroz2[1] = Narzedzia.konwertujDoTabInt(skladowe[4], 1);
          lTrypletowPrawidlowych2[1] = Narzedzia.konwertujDoTabInt(skladowe[4], 2);
          przebieg2 = (5 < skladowe.length ? skladowe[5] : null);
          komfortNat2 = (6 < skladowe.length ? Narzedzia.konwertujDoTabDouble(skladowe[6]) : null);
          // Fields are replaced only after all conversions of fields 0..6 have succeeded, so a
          // failing conversion leaves the previous state in place.
          paramMowy = paramMowy2;
          lSlow = lSlow2; lOdpPrawidlowych = lOdpPrawidlowych2;
          lSlowNiezroz = lSlowNiezroz2; lTrypletowPrawidlowych = lTrypletowPrawidlowych2;
          przebieg = przebieg2;
          komfortNat = komfortNat2;
          // Runs after the new arrays are in place because it reads and rewrites the fields
          // themselves.
          korygujLTrypletow();
          return true;
        }
        else
          return false;
      }
      catch (Exception e)
      {
        return false;
      }
    }
    
    /**
     * Writes the layout parsuj reads, followed by an empty eighth field and a trailing separator;
     * an absent przebieg or komfortNat becomes an empty field. Returns null when the checked
     * arrays are missing or do not hold exactly two sides.
     */
    public String doLancuchaZnakow()
    {
      if (paramMowy != null && lSlow != null && lSlow.length == 2 &&
          lOdpPrawidlowych != null && lOdpPrawidlowych.length == 2 &&
          lTrypletowPrawidlowych != null && lTrypletowPrawidlowych.length == 2)
        return Narzedzia.konwertujTabDouble(paramMowy, "#.##") + '|' +
               Narzedzia.konwertujTabInt(lSlow[0]) + '|' +
               Narzedzia.konwertujTabInt(new int[][]{lOdpPrawidlowych[0], lSlowNiezroz[0], lTrypletowPrawidlowych[0]}) + '|' +
               Narzedzia.konwertujTabInt(lSlow[1]) + '|' +
               Narzedzia.konwertujTabInt(new int[][]{lOdpPrawidlowych[1], lSlowNiezroz[1], lTrypletowPrawidlowych[1]}) + '|' +
               (przebieg != null ? przebieg : "") + '|' +
               (komfortNat != null ? Narzedzia.konwertujTabDouble(komfortNat, "#.#") : "") + '|' +
               "" + '|';  //Zakończenie
      else
        return null;
    }
      
    /**Podaje stosunek sygnał/szum dla punktów, w których podano słowa.*/
    public ArrayList<Double> podajSNR(int strona)
    {
      ArrayList<Double> snr;
      
      snr = new ArrayList<Double>();
      // Keeps only points with at least one word, so the result lines up index by index with
      // podajZrozCyfr, podajZrozTryplet and podajLiczbeElem for the same side.
      for (int p = 0; p < lSlow[strona].length; p++)
        if (lSlow[strona][p] > 0)
          snr.add(paramMowy[p]);
      return snr;
    }
    
    /**Podaje rozumienie cyfr "słów"*/
    public ArrayList<Double> podajZrozCyfr(int strona)
    {
      ArrayList<Double> zroz;
      
      zroz = new ArrayList<Double>();
      // Fraction correct plus one tenth of the fraction not understood. Example: 30 words, 24
      // correct and 3 not understood give 0.8 + 0.01 = 0.81.
      for (int p = 0; p < lSlow[strona].length; p++)
        if (lSlow[strona][p] > 0)
          zroz.add(lOdpPrawidlowych[strona][p] / (double)lSlow[strona][p] +
                   0.1 * lSlowNiezroz[strona][p] / lSlow[strona][p]);
      return zroz;
    }
    
    /**Podaje rozumienie trypletów.*/
    public ArrayList<Double> podajZrozTryplet(int strona)
    {
      ArrayList<Double> zroz;
      
      zroz = new ArrayList<Double>();
      // The number of triplets is lSlow / 3 in integer division. Example: 30 words give 10
      // triplets, so 7 correct triplets score 0.7; 31 words also give 10.
      for (int p = 0; p < lSlow[strona].length; p++)
        if (lSlow[strona][p] > 0)
          zroz.add(lTrypletowPrawidlowych[strona][p] / (double)(lSlow[strona][p] / 3));
      return zroz;
    }
    
    /**Podaje rozumienie
     * @param trypletowo jeżeli wartość false, to punktacja wg cyfr, gdy true to wg. trypletów*/
    public ArrayList<Double> podajZroz(int strona, boolean trypletowo)
    {
      return (trypletowo ? podajZrozTryplet(strona) : podajZrozCyfr(strona));
    }
    
    /**
     * Word counts of tested points as doubles, used as weights input by
     * FunkcjePsychometryczne.dopasuj.
     */
    public ArrayList<Double> podajLiczbeElem(int strona)
    {
      ArrayList<Double> liczbyElem;
      
      liczbyElem = new ArrayList<Double>();
      for (int p = 0; p < lSlow[strona].length; p++)
        if (lSlow[strona][p] > 0)
          liczbyElem.add((double)lSlow[strona][p]);
      return liczbyElem;
    }
  }
  
  /**
   * One fitted function per side, index 0 and 1; an element stays null until dopasuj has run for
   * that side.
   */
  public static class FunkcjePsychometryczne
  {
    //-- Pola ------------------------------------------------------------------
    public final FunkcjaPsychometryczna[] funkcje;
    
    //-- Inicjalizacja ---------------------------------------------------------
    public FunkcjePsychometryczne()
    {
      funkcje = new FunkcjaPsychometryczna[2];
    }
    
    //-- Metody ----------------------------------------------------------------
    public void dopasuj(Dane dane, int strona)
    {
      ArrayList<Double> snr, zroz, liczbyElem;
      
      // Fitting uses digit scoring only; the triplet curve is derived from the fitted result by
      // cubing in podajFunPunktacjaWgTrypletow.
      snr = dane.podajSNR(strona);
      zroz = dane.podajZrozCyfr(strona);  //Parametry wyliczane na podstawie punktacj gdzie punktacja wyrażona ułamkiem
      liczbyElem = dane.podajLiczbeElem(strona);
      // Each call stores a new object instead of refitting the old one, so functions already
      // handed out keep their previous shape.
      funkcje[strona] = new FunkcjaPsychometryczna(snr, zroz, liczbyElem);
      funkcje[strona].dopasuj();
    }
    
    public void dopasuj(Dane dane)
    {
      dopasuj(dane, 0);
      dopasuj(dane, 1);
    }
    
    //== Metody podające funkcje dla punktacji trypletowej i wg cyfr ==============
    public Funkcja podajFunPunktacjaWgCyfr(int strona)
    {
      return funkcje[strona];
    }
        
    public Funkcja podajFunPunktacjaWgTrypletow(int strona)
    {
      final Funkcja bazowa;
      
      // Captures the function present now, so a later dopasuj does not change the returned
      // wrapper. Example: a digit score of 0.9 becomes 0.9^3 = 0.729 for triplets.
      bazowa = funkcje[strona];
      return new Funkcja()
                 {
                   @Override
                   public double oblicz(double x)
                   {
                     return Math.pow(bazowa.oblicz(x), 3);
                   }
                 };
    }
    
    public Funkcja podajFunkcje(int strona, boolean trypletowo)
    {
      return (trypletowo ? podajFunPunktacjaWgTrypletow(strona) : podajFunPunktacjaWgCyfr(strona));
    }
  }
  
  
  /**
   * Snapshot of the enclosing chart's lists, functions, counts and active point, taken at
   * construction; drawing blends between the live state and this snapshot by przesuw. Building it
   * needs dane and funkcjePsychometryczne set on the chart.
   */
  public class DanePrzesuw
  {
    public final ArrayList<Double>[] snr;
    public final ArrayList<Double>[] zroz;
    /**
     * Word counts per side, indexed like dane.lSlow, read by rysujLiczbeTrypletow.
     */
    public final int[][] lElem;
    public final Funkcja[] funkcja;
    public final int aktKrzywa;  //Aktywna krzywa
    public final int aktInd;  //Aktywny indeks
    
    public DanePrzesuw()
    {
      snr = new ArrayList[2]; zroz = new ArrayList[2]; lElem = new int[2][]; funkcja = new Funkcja[2];
      // Active side and index at snapshot time; rysujZnacznik applies the saved index to the live
      // dane.paramMowy.
      aktKrzywa = WykresZrozMowy.this.aktKrzywa; aktInd = WykresZrozMowy.this.aktInd;
      for (int w = 0; w < 2; w++)
      {
        // podajSNR and podajZroz build new lists on each call, so later changes to dane do not
        // alter these.
        snr[w] = WykresZrozMowy.this.dane.podajSNR(w);
        zroz[w] = WykresZrozMowy.this.dane.podajZroz(w, 
                                                     WykresZrozMowy.this.czyPunktacjaWgTrypletu);
        // The scoring mode is fixed at snapshot time; calling ustalPunktacjeWgTrypletow later does
        // not change these lists or functions.
        funkcja[w] = WykresZrozMowy.this.funkcjePsychometryczne.podajFunkcje(w,
                                                                             WykresZrozMowy.this.czyPunktacjaWgTrypletu);
        // Counts are copied element by element, so changes to dane.lSlow after the snapshot do not
        // show here.
        lElem[w] = new int[WykresZrozMowy.this.dane.lSlow[w].length];
        System.arraycopy(WykresZrozMowy.this.dane.lSlow[w], 0, lElem[w], 0, WykresZrozMowy.this.dane.lSlow[w].length);
      }
    }
  }
  
  
  //== Pola ==========================================================
  protected Dane dane;
  protected DanePrzesuw danePrzesuw;  //Gdy brak inicjalizacji oznacza, że nie wykonano przesuwania
  protected float przesuw;  //Wartość 0. oznacza stan nie przesunięty, a 1. przesunięty
  /**
   * Read by rysujKrzywe and rysujPunkty whenever dane is set.
   */
  protected FunkcjePsychometryczne funkcjePsychometryczne;
  /**
   * Read by the norm drawing methods and opiszWykres; null makes them skip their own drawing.
   */
  protected WspNorm wspNorm;
  protected int aktKrzywa = 0, aktInd = 0;  //Wskaźnik aktywnego rekordu (parametru), wartość -1 oznacza brak aktywnego
  /**
   * Marker size used by rysujPunkt, recalculated in ustalRozmiar.
   */
  protected float rozmPkt = 16.0f;
  protected RodzajPunktu rodzajPktStrPrawa = RodzajPunktu.pktKolo;
  protected RodzajPunktu rodzajPktStrLewa = RodzajPunktu.pktX;
  protected boolean czyRysujStrPrawa = true, czyRysujStrLewa = true;
  protected boolean czyPogrubPktAktywny = true;
  protected final int kolorKrzywaStrPrawa = Grafika.CZERWONY;
  protected final int kolorKrzywaStrLewa = Grafika.NIEBIESKI;
  protected boolean czyRysujNormy = false;
  protected boolean czyRysujNormyUproszczone = false;
  protected boolean czyRysujLiczbeTrypletow = false;
  protected boolean czyPunktacjaWgTrypletu = false;  //Jeżeli true, to punktacja trypletowa, funckcje psychometryczne podniesione do potęgi 3
  protected String szablonOpis = null;
  protected String szablonOpisSkrocony = null;
  
  //== Inicjalizacja =================================================
  public WykresZrozMowy()
  {
    super();
  }
  
  //== Metody ========================================================
  //-- Metody ustalające stan wykresu --------------------------------
  public void ustalDane(Dane dane)
  {
    // paramMowy must hold at least one value; its first and last values and its length set the X
    // range.
    this.dane = dane;
    ustalZakresX((float)dane.paramMowy[0], (float)dane.paramMowy[dane.paramMowy.length - 1], dane.paramMowy.length);
    // Selects the last point as active.
    aktInd = podajPoczInd();
    uaktualnij();
  }

  public void ustalFunkcjePsychometryczne(FunkcjePsychometryczne fun)
  {
    funkcjePsychometryczne = fun;
  }
  
  public void ustalWspNorm(WspNorm wspNorm)
  {
    this.wspNorm = wspNorm;
  }
  
  public void ustalAktStrone(int aktKrzywa)
  {
    // Out-of-range values are ignored, so neither this setter nor ustalAktInd can clear the
    // selection to -1.
    if (0 <= aktKrzywa && aktKrzywa < 2)
      this.aktKrzywa = aktKrzywa;
  }
  
  public void ustalAktInd(int aktInd)
  {
    // Needs dane set; indices outside the current points are ignored.
    if (0 <= aktInd && aktInd < dane.paramMowy.length)
      this.aktInd = aktInd;
  }
  
  public void ustalSzablonOpisu(String szablonOpis, String szablonOpisSkrocony)
  {
    this.szablonOpis = szablonOpis;
    this.szablonOpisSkrocony = szablonOpisSkrocony;
  }
  
  public void ustalRodzajePkt(RodzajPunktu rodzajPktStrPrawa, RodzajPunktu rodzajPktStrLewa)
  {
    this.rodzajPktStrPrawa = rodzajPktStrPrawa;
    this.rodzajPktStrLewa = rodzajPktStrLewa;
    uaktualnij();
  }
  
  public void ustalRozmiar(int szerokoscObszaru, int wysokoscObszaru)
  {
    super.ustalRozmiar(szerokoscObszaru, wysokoscObszaru);
    // Computed after the base class has handled the new size, as the smallest of 0.6 of a column
    // width, 1.3 of a twenty-second of the height and 1.5 font sizes. Example: width 600 with nX
    // 11, height 400 and font 12 give min(32.7, 23.6, 18) = 18.
    rozmPkt = (float)Math.min(Math.min(szerokoscObszaru * 0.6 / nX, wysokoscObszaru * 1.3 / 11 / 2), 1.5 * rozmCzcionki);
  }
  
  public void ustalRysowanieAktywnegoPunktu(boolean czyPogrubPktAktywny)
  {
    this.czyPogrubPktAktywny = czyPogrubPktAktywny;
  }
  
  public void ustalRysowanieStrPrawej(boolean czyRysowac)
  {
    czyRysujStrPrawa = czyRysowac;
  }
  
  public void ustalRysowanieStrLewej(boolean czyRysowac)
  {
    czyRysujStrLewa = czyRysowac;
  }
  
  /**Ustala, czy prezentowane mają być normy wykonywania testu.
   * @param czyRysowac wartość true włącza, a false wyłącza rysowanie norm*/
  public void ustalRysowanieNorm(boolean czyRysowac)
  {
    czyRysujNormy = czyRysowac;
  }
  
  public void ustalRysowanieNormUproszczonych(boolean czyRysowac)
  {
    czyRysujNormyUproszczone = czyRysowac;
  }
  
  public void ustalRysowanieLiczbyTrypletow(boolean czyRysowac)
  {
    czyRysujLiczbeTrypletow = czyRysowac;
  }
  
  /**Przełącza obliczenia z cyfr na trypłety. Zmienia wygląd funkcji
   * psychometrycznej (podnosi funkcję do potęgi 3) i punktację wykonywanych testów.
   * @param czyPunktacjaWgTrypletu przyjmuje wartość true dla punktacji trypletowej*/
  public void ustalPunktacjeWgTrypletow(boolean czyPunktacjaWgTrypletu)
  {
    // Only stores the flag; it takes effect on the next draw, and an existing DanePrzesuw keeps
    // the mode it was built with.
    this.czyPunktacjaWgTrypletu = czyPunktacjaWgTrypletu;
  }
  
  //== Metody umożliwiające bezpośredni dostęp do danych ===========================
  public static void ustalOpisyNorm(String[] opisyNorm)
  {
    WykresZrozMowy.opisyNorm = opisyNorm;
  }
  
  //== Metody podające stan wykresu ==============================================
  /**Podaje początkowy indeks aktywnego punktu (ostatni indeks parametru mowy),
   * a -1, gdy brak danych.
   */
  public int podajPoczInd()
  {
    return (dane == null || dane.paramMowy == null ? -1 : dane.paramMowy.length - 1);
  }
  
  /**Podaje aktywną krzywą*/
  public int podajAktKrzywa()
  {
    return aktKrzywa;
  }
  
  /**Podaje indeks aktywnego rekordu*/
  public int podajAktInd()
  {
    return aktInd;
  }
  
  /**Podaje aktualny parametr sygnału (mowy)*/
  public double podajAktParamMowy()
  {
    // Returns 0 when no point is active.
    return (aktInd >= 0 ? dane.paramMowy[aktInd] : 0.f);
  }
  
  /**Podaje współczynniki normy, które zostały zastosowane do rysowania norm
   * @return może zwrócić wartość null*/
  public WspNorm podajWspNorm()
  {
    return wspNorm;
  }
  
  //== Metody rysujące =================================================================
  @Override
  public void rysuj(Grafika g)
  { 
    // The order sets the layering: norm labels and the triplet area first, then the active-point
    // marker, then points and curves on top.
    super.rysuj(g);
    if (czyRysujNormy)
      rysujOpisyNorm(g);
    if (czyRysujLiczbeTrypletow)
      rysujLiczbeTrypletow(g);
    rysujZnacznik(g);
    rysujPunktyIKrzywe(g);
  }
  
  @Override
  public void rysujTlo(Grafika g)
  {
    super.rysujTlo(g);
    if (czyRysujNormyUproszczone) //Rysowane przed normami
      rysujNormyUproszczone(g);
    if (czyRysujNormy)
      rysujNormy(g);
  }
  
  protected void rysujNormyUproszczone(Grafika g)
  {
    // Both norm arrays must hold exactly two values, one per norm curve; otherwise nothing is
    // drawn.
    if (wspNorm == null || wspNorm.normaSRT == null || wspNorm.normaNachylenie == null
        || wspNorm.normaSRT.length != 2 || wspNorm.normaNachylenie.length != 2)
      return;
    g.ustalKolor(Grafika.JASNOSZARY);
    g.ustalLinie(gruboscLinii);
    // In triplet scoring the norm curve is cubed, matching podajFunPunktacjaWgTrypletow.
    int krotnoscEksponenty = (czyPunktacjaWgTrypletu ? 3 : 1);
    float poprzX = 0.f, poprzY = 0.f, aktX, aktY;
    double snrB, zrozB, srt, nachylenie;
    // Three polylines: w == 2 a flat line at 0%, w == 1 and w == 0 the curves of those norm
    // entries.
    for (int w = 2; w >= 0; w--)
    {
      for (int i = 0; i < 100; i++)
      {
        // i / 99 runs from 0 to 1, so the 100 samples include both minX and maxX.
        snrB = minX + (maxX - minX) * i / 99.0f;
        if (w != 2)
        {
          srt = wspNorm.normaSRT[w];
          nachylenie = wspNorm.normaNachylenie[w];
          zrozB = Math.pow(FunkcjaPsychometryczna.oblicz(snrB, srt, nachylenie), krotnoscEksponenty);
        }
        else
          zrozB = 0;  //Dla w == 2 linia na poziomie zrozumienia 0
        aktX = podajWspXZWart(snrB);
        aktY = podajWspYZWart(100 * zrozB);
        // The first sample has no predecessor, so segments start at the second.
        if (i > 0)
          g.rysujLinie(aktX, aktY, poprzX, poprzY);
        poprzX = aktX;
        poprzY = aktY;
      }
    }
    g.ustalKolor(Grafika.BARDZOJASNYSZARY);
    // In digit scoring a strip from 0% to 10% is shaded across the plot; in triplet scoring its
    // height is zero.
    double rozpoczecieKrzywej = (czyPunktacjaWgTrypletu ? 0 : 0.1);
    g.wypelnijProstokat(podajWspXZWart(minX), podajWspYZWart(100 * (0 + rozpoczecieKrzywej)),
                        podajWspXZWart(maxX) - podajWspXZWart(minX),
                        podajWspYZWart(0.0) - podajWspYZWart(100 * (0 + rozpoczecieKrzywej)));
  }
  
  protected void rysujNormy(Grafika g)
  {
    if (wspNorm == null || wspNorm.normaSRT == null || wspNorm.normaNachylenie == null
        || wspNorm.normaSRT.length != 2 || wspNorm.normaNachylenie.length != 2)
      return;
    // 100 curve samples plus two closing corners; every entry is rewritten for each w.
    float tabX[] = new float[100 + 2], tabY[] = new float[100 + 2];
    double snrB, zrozB, srt, nachylenie;
    int krotnoscEksponenty = (czyPunktacjaWgTrypletu ? 3 : 1);
    // Painted from w == 2 down to w == 0, each fill over the previous; each polygon covers the
    // area from its curve up to 100%, and the w == 2 polygon, with its curve at 0%, spans the full
    // height.
    for (int w = 2; w >= 0; w--)
    {
      for (int i = 0; i < 100; i++)
      {
        snrB = minX + (maxX - minX) * i / 99.0f;
        if (w != 2)
        {
          srt = wspNorm.normaSRT[w];
          nachylenie = wspNorm.normaNachylenie[w];
          zrozB = Math.pow(FunkcjaPsychometryczna.oblicz(snrB, srt, nachylenie), krotnoscEksponenty);
        }
        else zrozB = 0;  //Dla w == 2 wypełnienie od poziomu zrozumienia 0
        tabX[i] = podajWspXZWart(snrB);
        tabY[i] = podajWspYZWart(100 * zrozB);
      }
      // Corners at (maxX, 100%) and (minX, 100%) close the sampled curve into a polygon bounded by
      // the top of the scale.
      tabX[100] = podajWspXZWart(maxX);
      tabX[100 + 1] = podajWspXZWart(minX);
      tabY[100] = podajWspYZWart(100.0);
      tabY[100 + 1] = podajWspYZWart(100.0);
      // koloryNorm is indexed by w, so it needs three entries.
      g.ustalKolor(koloryNorm[w]);
      g.wypelnijWielokat(tabX, tabY);
    }
    g.ustalKolor(Grafika.BARDZOJASNYSZARY);
    double rozpoczecieKrzywej = (czyPunktacjaWgTrypletu ? 0 : 0.1);
    g.wypelnijProstokat(podajWspXZWart(minX), podajWspYZWart(100 * (0 + rozpoczecieKrzywej)),
                        podajWspXZWart(maxX) - podajWspXZWart(minX),
                        podajWspYZWart(0.0) - podajWspYZWart(100 * (0 + rozpoczecieKrzywej)));
  }
  
  private void rysujOpisNormy(Grafika g, float x, String opis)
  {
    // Screen length of ten percentage points, used to shift the text position away from the middle
    // of the plot height.
    float dlugoscOsi = podajWspYZWart(10.0) - podajWspYZWart(0.0);
    g.ustalKolor(Grafika.SZARY);
    // The text is rotated by -pi/2; half its length is added to y around the middle of the plot
    // plus half that span, and x is moved half a font height past the given column position.
    g.rysujTekst(opis, audioRect.x + x + g.podajWysokoscCzcionki() / 2.0f,
                       audioRect.y + audioRect.dy / 2.0f + dlugoscOsi / 2.0f + g.podajDlugoscTekstu(opis) / 2.0f,
                       -Math.PI / 2, gruboscAktLinii, Grafika.BIALY);
  }
  
  private void formatujIRysujOpisNormy(Grafika g, float x, String opis)
  {
    // The limit of 2 keeps everything after the first space in the second line, further spaces
    // included.
    final String t[] = opis.split(" ", 2);
    
    // When the text is at least 80% of the plot height, it is split at its first space into two
    // rotated lines, placed at a quarter and at three quarters of a column. Otherwise it is drawn
    // as one line at half a column.
    if (g.podajDlugoscTekstu(opis) < (audioRect.dy * 8.0f / 10.0f) || t.length == 1)
      rysujOpisNormy(g, x + audioRect.dx / (nX - 1) / 2.0f, opis);
    else
    {
      rysujOpisNormy(g, x + audioRect.dx / (nX - 1) / 4.0f, t[0]);
      rysujOpisNormy(g, x + audioRect.dx / (nX - 1) / 4.0f * 3.0f, t[1]);
    }
  }
  
  protected void rysujOpisyNorm(Grafika g)
  {
    if (opisyNorm != null)
    {
      g.ustalCzcionke(rozmCzcionki);
      // The first label is placed in the first column, from x = 0; the second in the last column,
      // one column width of audioRect.dx / (nX - 1) before the right edge.
      formatujIRysujOpisNormy(g, 0, opisyNorm[0]);
      formatujIRysujOpisNormy(g, audioRect.dx - audioRect.dx / (nX - 1), opisyNorm[1]);
    }
  }
  
 protected void rysujLiczbeTrypletow(Grafika g)
  {
    float mianDla100Proc, mianDla100ProcPrzesuw;
    float tabX[], tabY[];
    float tabPrzesuwY[];
    float przeskalowanyY;
    
    if (dane != null && dane.paramMowy != null)
    {
      //Wyliczenie współczynników przekształcających na procenty
      {
        int maxLSlow, maxLSlowPrzesuw;
        
        // The denominator is 21 or the largest word count on either side, whichever is larger, so
        // that count maps to 100%. Example: a largest count of 30 puts 15 words at 50%; a largest
        // count of 15 keeps 21, putting 15 at about 71%.
        maxLSlow = 7 * 3;
        maxLSlowPrzesuw = maxLSlow;
        // danePrzesuw.lElem is read at the same point indices, so the snapshot must hold at least
        // as many points as dane.
        for (int w = 0; w < 2; w++)
          for (int p = 0; p < dane.paramMowy.length; p++)
          {
            maxLSlow = Math.max(maxLSlow, dane.lSlow[w][p]);
            if (danePrzesuw != null)
              maxLSlowPrzesuw = Math.max(maxLSlowPrzesuw, danePrzesuw.lElem[w][p]);
          }
          mianDla100Proc = maxLSlow;
          mianDla100ProcPrzesuw = maxLSlowPrzesuw;
      }
      for (int w = 0; w < 2; w++)
      {
        tabX = new float[dane.paramMowy.length + 2];
        tabY = new float[dane.paramMowy.length + 2];
        tabPrzesuwY = new float[dane.paramMowy.length + 2];
        for (int p = 0; p < dane.paramMowy.length; p++)
        {
          tabX[p] = podajWspXZWart(dane.paramMowy[p]);
          //Wyliczenie tabY[p] odpowiadającego dane.lSlow[w][p] dla 100%
          przeskalowanyY = 100 * dane.lSlow[w][p] / mianDla100Proc;
          tabY[p] = podajWspYZWart(przeskalowanyY);
          //Wyliczenie tabPrzesuwY[p] odpowiadającego danePrzesuw.lElem[w][p] dla 100%
          if (danePrzesuw == null)
            tabPrzesuwY[p] = tabY[p];
          else
          {
            przeskalowanyY = 100 * danePrzesuw.lElem[w][p] / mianDla100ProcPrzesuw;
            tabPrzesuwY[p] = podajWspYZWart(przeskalowanyY);
          }
        }
        // Two extra corners close the shape: straight down from the last point to 0%, then back to
        // the first point's x at 0%.
        tabX[tabX.length - 2] = tabX[tabX.length - 3];
        tabX[tabX.length - 1] = tabX[0];
        tabPrzesuwY[tabPrzesuwY.length - 1] = podajWspYZWart(0.0);
        tabPrzesuwY[tabPrzesuwY.length - 2] = podajWspYZWart(0.0);
        tabY[tabY.length - 1] = podajWspYZWart(0.0);
        tabY[tabY.length - 2] = podajWspYZWart(0.0);
        // Each corner is followed by the midpoint towards the next one, wrapping from the last
        // corner to the first.
        float tabX2[] = new float[2 * (dane.paramMowy.length + 2)];  //Punkty wraz z punktami pośrednimi
        float tabY2[] = new float[tabX2.length];
        float tabPrzesuwY2[] = new float[tabX2.length];
        {
          int i2 = 0;
          for (int i = 0; i < (dane.paramMowy.length + 2); i++)
          {
            tabX2[i2] = tabX[i];
            tabX2[i2 + 1] = (tabX[i] + tabX[(i + 1) % (dane.paramMowy.length + 2)]) / 2;
            tabY2[i2] = tabY[i];
            tabY2[i2 + 1] = (tabY[i] + tabY[(i + 1) % (dane.paramMowy.length + 2)]) / 2;
            tabPrzesuwY2[i2] = tabPrzesuwY[i];
            tabPrzesuwY2[i2 + 1] = (tabPrzesuwY[i] + tabPrzesuwY[(i + 1) % (dane.paramMowy.length + 2)]) / 2;
            i2 += 2;
          }
          //Punkty pośrednie przy końcu tablicy przyjmują wartości następnych punktów
          for (int i = (tabX2.length - 5); i < (tabX2.length - 1); i += 2)
          {
            // The midpoints at length - 5 and length - 3 lie on the drop to 0% and on the 0% base
            // line; copying the following corner into them makes each coincide with that corner.
            tabX2[i] = tabX2[(i + 1) % tabX2.length];
            tabY2[i] = tabY2[(i + 1) % tabX2.length];
            tabPrzesuwY2[i] = tabPrzesuwY2[(i + 1) % tabX2.length];
          }
        }
        // Example: przesuw 0.25 takes 75% of the live height and 25% of the snapshot height;
        // without a snapshot both arrays are equal and the shape does not move.
        for (int i = 0; i < tabX2.length; i++)
          tabY2[i] = tabY2[i] * (1 - przesuw) + tabPrzesuwY2[i] * przesuw;
        g.ustalKolor(0.25f, Grafika.JASNOSZARY);
        g.wypelnijLinieBeziera(tabX2, tabY2);
      }
    }
  }
  
  /**Przedstawia opis wykresu (zawiera informacje o normach wykonywania testów). Wywołuje
   * także opiszWykres klasy bazowej.*/
  @Override
  public void opiszWykres(Grafika g)
  {
    String idWykonanejNormyTekst;
    String opis, opisSkrocony;
    
    // Nothing of its own is drawn unless both templates and wspNorm are set; the base description
    // is drawn in either case.
    if (szablonOpis != null && szablonOpisSkrocony != null)
      if (wspNorm != null)
      {
        // A negative id is shown as N/A.
        idWykonanejNormyTekst = (wspNorm.id < 0 ? "N/A" : Integer.valueOf(wspNorm.id).toString());
        // The placeholders %%jezyk and %%idNorm are replaced in both templates.
        opis = szablonOpis.replace("%%jezyk", wspNorm.jezyk).replace("%%idNorm", idWykonanejNormyTekst);
        opisSkrocony = szablonOpisSkrocony.replace("%%jezyk", wspNorm.jezyk).replace("%%idNorm", idWykonanejNormyTekst);
        
        g.ustalStylCzcionki(false, true);  //pochyła czcionka
        g.ustalKolor(Grafika.JASNOSZARY);
        {
          float szerTekstuSNRijednostka, szerTekstuWszystko;
          
          szerTekstuSNRijednostka = audioRect.dx / 2.0f +
                                     g.podajDlugoscTekstu("SNR [dB]") / 2.0f;
          szerTekstuWszystko = audioRect.dx -
                                g.podajDlugoscTekstu(opis);
          // The full text is kept only if its left end, audioRect.dx minus its width, lies beyond
          // the right end of a centred "SNR [dB]" label plus the width of " [dB]"; otherwise the
          // short template is used. The text is then drawn right-aligned to the plot, or from its
          // left edge when wider than the plot.
          if (!(szerTekstuSNRijednostka + g.podajDlugoscTekstu(" [dB]") < szerTekstuWszystko))
            opis = opisSkrocony;
        }
        //Minimalizowanie padania na krawędzie ekranu opisu
        g.rysujTekst(opis,
                     (int)(audioRect.x + audioRect.dx -
                       Math.min(g.podajDlugoscTekstu(opis), audioRect.dx)),
                     (int)(audioRect.y + audioRect.dy + g.podajWysokoscCzcionki() * 2 + 
                       podajOdlOdOsi(g) * 2.5),
                     (int)(audioRect.dx),
                     Grafika.BIALY);
      }
    
    super.opiszWykres(g);
  }
  
  protected void rysujZnacznik(Grafika g)
  {
    float przesunietyX;
    float znacznikSzer;
    
    // Needs data, an active point, an active side and the highlight flag.
    if (dane != null && aktInd >= 0 && aktKrzywa >= 0 && czyPogrubPktAktywny)
    {
      int kolorWypelnienia = (aktKrzywa == 0 ? Grafika.JASNOCZERWONY : Grafika.JASNONIEBIESKI),
          kolorRamki = (aktKrzywa == 0 ? Grafika.CZERWONY : Grafika.NIEBIESKI);
      double snr = dane.paramMowy[aktInd];
      if (0 < przesuw && danePrzesuw != null)
        snr = (1 - przesuw) * dane.paramMowy[aktInd] + przesuw * dane.paramMowy[danePrzesuw.aktInd];
      przesunietyX = podajWspXZWart(snr);
      znacznikSzer = podajWspX(0.2f) - podajWspX(0.f);  //szerokość znacznika odpowiadająca 0.2 jednostki osi X
      g.ustalKolor(kolorWypelnienia);
      // Spans the full plot height, centred on the blended x.
      g.wypelnijProstokat(przesunietyX - znacznikSzer / 2, audioRect.y, znacznikSzer, audioRect.dy);
      g.ustalKolor(kolorRamki);
      g.ustalLinie(gruboscLiniiCienkiej);
      g.rysujProstokat(przesunietyX - znacznikSzer / 2, audioRect.y, znacznikSzer, audioRect.dy);
    }
  }
  
  protected void rysujPunktyIKrzywe(Grafika g)
  {
    float roznicaGrubosci;
    float grubosc;
    
    // The white pass draws with lines thicker by this difference, so the white shows as a border
    // around the coloured pass.
    roznicaGrubosci = gruboscAktLinii - gruboscLinii;
    
    //rysowanie białych aureoli
    grubosc = gruboscLinii + roznicaGrubosci;
    // For curves, gruboscLinii plus the difference equals gruboscAktLinii.
    rysujKrzywe(g, Grafika.BIALY, Grafika.BIALY, grubosc);
    // White is drawn first so the coloured pass below lands on top of it.
    rysujPunkty(g, Grafika.BIALY, Grafika.BIALY, gruboscAktLinii + roznicaGrubosci, grubosc);

    //rysowanie krzywych
    grubosc = gruboscLinii;
    rysujKrzywe(g, kolorKrzywaStrPrawa, kolorKrzywaStrLewa, grubosc);
    //rysowanie punktów

    rysujPunkty(g, kolorKrzywaStrPrawa, kolorKrzywaStrLewa, gruboscAktLinii, grubosc);
    
    //opis wartości aktywnego punktu
    if (przesuw == 0.f && czyPogrubPktAktywny)
    {
      // The label is drawn only while no shift is in progress; the white copy is offset by twice
      // the difference, forming an outline around the coloured text.
      rysujOpisAktPunktu(g, Grafika.BIALY, Grafika.BIALY, 2 * roznicaGrubosci);
      rysujOpisAktPunktu(g, kolorKrzywaStrPrawa, kolorKrzywaStrLewa, 0);
    }
  }

  protected void rysujKrzywe(Grafika g, int kolorPrawa, int kolorLewa, float grubosc)
  {
    // krok is in X units; a tested range from -8 to 4 gives 480 segments per side.
    double snrB, krok = 0.025;
    ArrayList<Double> snr, snrPrzesuw;
    Funkcja fPsychometryczna, fPsychometrycznaPrzesuw = null;

    if (dane == null)
      return;
    for (int w = 0; w < dane.lSlow.length; w++)
      if ((w == 0 && czyRysujStrPrawa) || (w == 1 && czyRysujStrLewa))
      {
        snr = dane.podajSNR(w);
        // Without a snapshot, the snapshot values fall back to the live ones, so the blend changes
        // nothing.
        snrPrzesuw = (danePrzesuw != null ? danePrzesuw.snr[w] : snr);
        // In triplet scoring this returns the cubed function.
        fPsychometryczna = funkcjePsychometryczne.podajFunkcje(w, czyPunktacjaWgTrypletu);
        fPsychometrycznaPrzesuw = (danePrzesuw != null ? danePrzesuw.funkcja[w] :
                                   fPsychometryczna);
        g.ustalKolor((w == 0 ? kolorPrawa : kolorLewa));
        g.ustalLinie(grubosc);
        // The curve spans only the tested range, from the first to the last point with words, and
        // needs at least two such points.
        if (2 <= snr.size())
          for (snrB = snr.get(0); snrB < snr.get(snr.size() - 1); snrB += krok)
          {
            double zrozB = fPsychometryczna.oblicz(snrB) * 100;
            double snrB2 = snrB + krok;
            double zrozB2 = fPsychometryczna.oblicz(snrB2) * 100;
            if (fPsychometrycznaPrzesuw != null && 2 <= snrPrzesuw.size())
            {
              zrozB = (1 - przesuw) * zrozB + przesuw * (fPsychometrycznaPrzesuw.oblicz(snrB) * 100);
              zrozB2 = (1 - przesuw) * zrozB2 + przesuw * (fPsychometrycznaPrzesuw.oblicz(snrB2) * 100);
            }
            // The first argument is 1 where the sample lies inside the snapshot's tested range and
            // 1 - przesuw outside it.
            g.ustalKolor((fPsychometrycznaPrzesuw != null && snrPrzesuw.get(0) <= snrB && snrB <= snrPrzesuw.get(snrPrzesuw.size() - 1)) ? 1.f : 1 - przesuw, (w == 0 ? kolorPrawa : kolorLewa));
              g.rysujLinie(podajWspXZWart(snrB), podajWspYZWart(zrozB),
                           podajWspXZWart(snrB2), podajWspYZWart(zrozB2));
          }
      }
  }

  public void rysujPunkty(Grafika g, int kolorPrawa, int kolorLewa, float grubAkt, float grubZwykla)
  {
    double snrB, zrozB;
    ArrayList<Double> snr, snrPrzesuw, zroz, zrozPrzesuw;
    Funkcja fPsychometryczna, fPsychometrycznaPrzesuw = null;
    RodzajPunktu rodzajPkt;
    boolean czyAktPkt;

    if (dane == null)
      return;
    for (int w = 0; w < dane.lSlow.length; w++)
      if ((w == 0 && czyRysujStrPrawa) || (w == 1 && czyRysujStrLewa))
      {
        snr = dane.podajSNR(w);
        zroz = dane.podajZroz(w, czyPunktacjaWgTrypletu);
        // This digit-scoring function serves only as the fallback when there is no snapshot, and
        // then the index-paired branch below is taken, so it is not evaluated.
        fPsychometryczna = funkcjePsychometryczne.funkcje[w];
        snrPrzesuw = (danePrzesuw != null ? danePrzesuw.snr[w] : snr);
        zrozPrzesuw = (danePrzesuw != null ? danePrzesuw.zroz[w] : zroz);
        fPsychometrycznaPrzesuw = (danePrzesuw != null ? danePrzesuw.funkcja[w] :
                                   fPsychometryczna);
        rodzajPkt = (w == 0 ? rodzajPktStrPrawa : rodzajPktStrLewa);
        for (int p = 0; p < snr.size(); p++)
        {
          snrB = snr.get(p).doubleValue();
          // When the sizes differ and the snapshot has fewer than two points, neither branch
          // applies and the point keeps its live value.
          zrozB = zroz.get(p).doubleValue() * 100;
          if (snr.size() == snrPrzesuw.size())  //Przesuw proporcjonalny
            zrozB = (1 - przesuw) * zrozB + przesuw * (zrozPrzesuw.get(p).doubleValue() * 100);
          else if (2 <= snrPrzesuw.size())  //Przesuw wg współczynników funkcji przesunięta
          {
            double zrozPrzesuwBprzy0 = 0;
            int indPrzesuwBprzy0;
            
            // indexOf matches by Double.equals, so only an identical parameter value counts;
            // otherwise the snapshot function is evaluated at that value.
            indPrzesuwBprzy0 = snrPrzesuw.indexOf(snr.get(p));
            if (indPrzesuwBprzy0 >= 0)
              zrozPrzesuwBprzy0 = zrozPrzesuw.get(indPrzesuwBprzy0);
            else
              zrozPrzesuwBprzy0 = fPsychometrycznaPrzesuw.oblicz(snr.get(p));
            zrozB = (1 - przesuw) * zrozB + przesuw * (zrozPrzesuwBprzy0 * 100);
          }
          // The first argument is 1 for points whose parameter also appears in the snapshot, else
          // 1 - przesuw.
          g.ustalKolor((snrPrzesuw.contains(snr.get(p)) ? 1.f : 1 - przesuw),
                        (w == 0 ? kolorPrawa : kolorLewa));
          // The Double from the list is unboxed here, so this compares numeric values.
          czyAktPkt = ((w == aktKrzywa) && (aktInd != -1) && (snr.get(p) == dane.paramMowy[aktInd]));
          g.ustalLinie(czyAktPkt && czyPogrubPktAktywny ? grubAkt : grubZwykla);
          rysujPunkt(g, podajWspXZWart(snrB), podajWspYZWart(zrozB), rodzajPkt);
        }
      }
  }
  
  public void rysujOpisAktPunktu(Grafika g, int kolorPrawa, int kolorLewa, float obrys)
  {
    // Needs an active point with at least one word on the active side.
    if (aktInd != -1 && dane != null && dane.lSlow != null && dane.lSlow[aktKrzywa][aktInd] > 0)
    {
      String opis;
      double snrB = dane.paramMowy[aktInd], zrozB;
      float x;
      float y;
      
      // Example: 24 of 30 correct gives "24/30" at 80%; in triplet scoring 7 correct of 30 words
      // gives "7/10" at 70%.
      opis = dane.lOdpPrawidlowych[aktKrzywa][aktInd] + "/" + dane.lSlow[aktKrzywa][aktInd];
      zrozB = 100. * dane.lOdpPrawidlowych[aktKrzywa][aktInd] / dane.lSlow[aktKrzywa][aktInd];
      if (czyPunktacjaWgTrypletu)
      {
        // Dividing by 3. keeps the fraction for the percentage, while the label uses integer lSlow
        // / 3.
        zrozB = 100. * dane.lTrypletowPrawidlowych[aktKrzywa][aktInd] / (dane.lSlow[aktKrzywa][aktInd] / 3.);
        opis = dane.lTrypletowPrawidlowych[aktKrzywa][aktInd] + "/" + (dane.lSlow[aktKrzywa][aktInd] / 3);
      }
      //Ustalenie x i y oraz potrzebnych modyfikacji współrzędnych wraz z rozmieszczeniem punktów
      y = podajWspYZWart(zrozB) + (zrozB < 10. ? -.2f :
                                    (zrozB < 90. ? .5f : 1.2f)) * g.podajWysokoscCzcionki();
      // On the first parameter value the label goes to the right of the point, on any other to its
      // left, clearing half the point size and the axis gap. The vertical shift set above is -0.2,
      // 0.5 or 1.2 font heights for scores below 10%, below 90% and from 90% up.
      x = podajWspXZWart(snrB) + (dane.paramMowy[0] == snrB ? podajOdlOdOsi(g)
                                                                +rozmPkt / 2 :
                                                                -g.podajDlugoscTekstu(opis)-podajOdlOdOsi(g)-rozmPkt / 2);
      g.ustalStylCzcionki(false, false);
      g.ustalKolor(aktKrzywa != 0 ? kolorLewa : kolorPrawa);
      // A non-zero obrys draws four copies shifted left, right, up and down in the current colour,
      // building an outline.
      if (obrys != 0)
      {
        g.rysujTekst(opis, x - obrys, y);
        g.rysujTekst(opis, x + obrys, y);
        g.rysujTekst(opis, x, y - obrys);
        g.rysujTekst(opis, x, y + obrys);
      }
      else
        g.rysujTekst(opis, x, y);
    }
  }
  
  /**
   * Draws a marker of size rozmPkt centred on (x, y); a kind not listed draws nothing.
   */
  protected void rysujPunkt(Grafika g, float x, float y, RodzajPunktu rodzaj)
  {
    if (rodzaj == RodzajPunktu.pktKolo)
      g.rysujOwal(x - rozmPkt / 2, y - rozmPkt / 2, rozmPkt, rozmPkt);
    else if (rodzaj == RodzajPunktu.pktX)
    {
      g.rysujLinie(x - rozmPkt / 2, y - rozmPkt / 2, x + rozmPkt / 2, y + rozmPkt / 2);
      g.rysujLinie(x - rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y - rozmPkt / 2);
    }
    else if (rodzaj == RodzajPunktu.pktGwiazdka)
    {
      // The cast comes before the division, so rozmPkt 17.5 gives 17 / 2 = 8.
      int r = (int)rozmPkt / 2;  //r - promień kółka opisanego na gwiazdce
      // r / sqrt(2) puts the diagonal ends on the same circle of radius r as the straight arms;
      // for r = 8 that is about 5.66.
      float p = (float)(r / Math.sqrt(2));
      g.rysujLinie(x - r, y, x + r, y);
      g.rysujLinie(x, y - r, x, y + r);
      g.rysujLinie(x - p, y - p, x + p, y + p);
      g.rysujLinie(x - p, y + p, x + p, y - p);
    }
    else if (rodzaj == RodzajPunktu.pktKwadrat)
    {
      g.rysujLinie(x - rozmPkt / 2, y - rozmPkt / 2, x - rozmPkt / 2, y + rozmPkt / 2);
      g.rysujLinie(x - rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y + rozmPkt / 2);
      g.rysujLinie(x + rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y - rozmPkt / 2);
      g.rysujLinie(x + rozmPkt / 2, y - rozmPkt / 2, x - rozmPkt / 2, y - rozmPkt / 2);
    }
    else if (rodzaj == RodzajPunktu.pktTrojkat)
    {
      // Height of an equilateral triangle with side rozmPkt.
      float wysTrojkata = (float)(rozmPkt * Math.sqrt(3) / 2);
      float x1, x2, x3, y1, y2, y3;
      
      // Vertices at -h/3 and +2h/3 from y put the centroid at (x, y). Example: rozmPkt 16 gives h
      // of about 13.86, the base line at y - 4.62 and the apex at y + 9.24.
      x1 = x - rozmPkt / 2; y1 = y - wysTrojkata / 3;
      x2 = x; y2 = y + wysTrojkata * 2 / 3;
      x3 = x + rozmPkt / 2; y3 = y - wysTrojkata / 3;
      g.rysujLinie(x1, y1, x2, y2);
      g.rysujLinie(x2, y2, x3, y3);
      // Third side, from the first vertex to the third.
      g.rysujLinie(x - rozmPkt / 2, y - wysTrojkata / 3, x + rozmPkt / 2, y - wysTrojkata / 3);
    }
  }
}
