/*
 * Runs a pure-tone hearing test on an interactive audiogram. Dane adds two things to the base
 * audiogram data for each curve and frequency: the seconds spent listening and a headphone flag.
 * It carries them as four extra '|'-separated fields. The test class plays the tone and
 * contralateral masking noise through GeneratorDzwieku for the current frequency index and active
 * curves. It clamps and commits thresholds, and after each commit moves on to the next untested
 * point. Every change of point or level is animated: a target is stored, then a Handler reposts a
 * frame every 40 ms that steps index, levels and chart offset toward it through przesun, until
 * jestNaMiejscu reports arrival and the arrow has faded.
 */
package prinovia.audiometriaTonalna;

import android.os.Handler;

import prinovia.GeneratorDzwieku;
import prinovia.Grafika;
import prinovia.Narzedzia;
import prinovia.Rect;

import java.util.Date;

public class AudiometriaTonalna extends AudiogramTonalny
{
	/**
	 * Timing is active while ostatniMiedzyczas is nonzero; it then holds the wall-clock
	 * millisecond at which the current, not yet credited, interval began.
	 */
	public static class Dane extends AudiogramTonalny.Dane
	{
		/**
		 * Indexed [curve][frequency index], in seconds; each row has one cell per frequency of the
		 * base data.
		 */
		public double[][] czas = null;
		/**
		 * Same shape as czas; holds whether headphones were connected the last time that cell was
		 * credited.
		 */
		public boolean[][] sluchawki = null;
		private long ostatniMiedzyczas;
		
		/**
		 * Leaves czas and sluchawki null; Parsuj fills them from text.
		 */
		protected Dane()
		{ super(); }
		
		public Dane(int[] czestotliwosci, int liczba, int wartoscPocz)
		{
			super(czestotliwosci, liczba, wartoscPocz);
			
			czas = new double[liczba][];
			sluchawki = new boolean[liczba][];
			for (int i = 0; i < liczba; i++)
			{
				czas[i] = new double[this.czestotliwosci.length];
				sluchawki[i] = new boolean[this.czestotliwosci.length];
			}
		}
		
		/**
		 * Returns null instead of a half-filled object when parsuj rejects the text.
		 */
		public static Dane Parsuj(String s)
		{
			Dane dane = new Dane();
			if (!dane.parsuj(s)) dane = null;
			return dane;
		}
		
		public void rozpocznijPomiarCzasuBadania()
		{
			// Only starts when idle, so repeated calls do not discard time already running.
			if (ostatniMiedzyczas == 0) ostatniMiedzyczas = new Date().getTime();
		}
		
		/**
		 * Drops the open interval without crediting it; zakoncz credits it first through
		 * uaktualnijParamKontrolne.
		 */
		public void przerwijPomiarCzasuBadania()
		{ ostatniMiedzyczas = 0; }
		
		/**
		 * Out-of-range indices are ignored silently rather than throwing.
		 */
		public void uaktualnijParamKontrolne(int indCzestotliwosci, int indKrzywej, boolean podlaczoneSluchawki)
		{
			if (czas == null || indKrzywej >= czas.length || czas[indKrzywej] == null ||
					indCzestotliwosci >= czas[indKrzywej].length) return;
			if (sluchawki == null || indKrzywej >= sluchawki.length || sluchawki[indKrzywej] == null ||
					indCzestotliwosci >= sluchawki[indKrzywej].length) return;
			
			long teraz = new Date().getTime();
			// Example: the interval began at 10000 ms and now is 12500 ms, so 2.5 s is added and
			// the next interval starts at 12500. While timing is stopped no time is added, but the
			// headphone flag is still recorded.
			if (ostatniMiedzyczas != 0)
			{
				czas[indKrzywej][indCzestotliwosci] += (teraz - ostatniMiedzyczas) / 1000.0;   //przelicz na sekundy
				// Restarting the interval here keeps the same milliseconds from being counted
				// twice.
				ostatniMiedzyczas = teraz;
			}
			sluchawki[indKrzywej][indCzestotliwosci] = podlaczoneSluchawki;
		}
		
		//w sekundach
		public double podajSumarycznyCzasBadania()
		{
			double sumaryczny = 0;
			if (czas != null)
				for (double[] t : czas)
					if (t != null)
						for (double tt : t)
							sumaryczny += tt;
			
			// The open interval is added without being credited to any cell, so the total grows
			// while the test runs.
			if (ostatniMiedzyczas != 0)
			{
				Date teraz = new Date();
				sumaryczny += (teraz.getTime() - ostatniMiedzyczas) / 1000.0;
			}
			
			return sumaryczny;
		}
		
		@Override public boolean parsuj(String fs)
		{
			if (fs != null)
			{
				// String.split drops trailing empty strings, so a one-curve record ends at field
				// 9, the last field read for one curve.
				String[] pola = fs.split("\\|");
				try
				{
					// Parsed into locals first, so the fields are replaced only after base parsing
					// succeeds.
					double[][] czas = null;
					boolean[][] sluchawki = null;
					if (7 < pola.length)
					{
						//dodatkowe pola: czasy i słuchawki
						int liczbaKrzywych = "".equals(pola[8]) ? 1 : 2;
						// An empty field 8 means one curve, with times read from field 7 and
						// headphone flags from field 9; otherwise fields 7-8 and 9-10 are used.
						czas = new double[liczbaKrzywych][];
						sluchawki = new boolean[liczbaKrzywych][];
						for (int i = 0; i < liczbaKrzywych; i++)
						{
							czas[i] = Narzedzia.konwertujDoTabDouble(pola[7 + i]);
							sluchawki[i] = Narzedzia.konwertujDoTabBool(pola[9+i]);
						}
					}
					// The base parser gets the whole string including the extra fields; records
					// with seven or fewer fields leave czas and sluchawki null.
					if (super.parsuj(fs))
					{
						//przypisanie odczytanych wartości do zmiennych
						this.czas = czas;
						this.sluchawki = sluchawki;
						return true;
					}
				} catch (Exception ignored) {}
			}
			// Null input, an exception thrown while parsing, or a base parse failure all end here.
			return false;
		}
		
		@Override public String doLancuchaZnakow()
		{
			//Dane posiadają wartości danych bazowych +
			//czas przebywania danego progu i informację czy odsłuch następował na słuchawkach
			// d = [dane bazowe] + '|' + [czasy] + [sluchawki]
			String s = super.doLancuchaZnakow();
			// Extras are written only when the base string exists and times are set. For one curve
			// the second time and flag fields are left empty, giving [base]|[times0]||[flags0]|.
			// When the base has seven fields, the four appended fields sit at indices 7 to 10, as
			// parsuj expects.
			if (s != null && czas != null)
			{
				s += "|" + Narzedzia.konwertujTabDouble(czas[0], "#.##") + '|' + (1 < czas.length ?
				Narzedzia.konwertujTabDouble(czas[1], "#.##") : "") + '|' +
						Narzedzia.konwertujTabBool(sluchawki[0]) + '|' +
						(1 < sluchawki.length ?
								Narzedzia.konwertujTabBool(sluchawki[1]) : "");
			}
			return s;
		}
	}
	
	//zakres odstępu natezen w którym płyną strzałki
	public static final float MIN_ODLEGLOSC = 0.1f;
	//prędkość plynnego usuwania i zmiany skali
	public static final float MIN_PREDKOSC = 0.18f;
	//czestotliwosc odswiezania animacji w Hz
	public static final int CZEST_ODSWIEZANIA_HZ = 25;
	//rodzaje szumu
	public static final int SZUM_MASKUJACY_WL = 0, SZUM_MASKUJACY_OD_40 = 1, SZUM_MASKUJACY_WYL = 2;
	
	/**
	 * Created in the constructor, so animation frames are posted to the looper of the thread that
	 * built this object.
	 */
	protected final Handler uchwyt;
	protected final GeneratorDzwieku generatorDzwieku;
	
	/**
	 * The default mode masks only once the tested level exceeds 40.
	 */
	protected int szumMaskujacy = SZUM_MASKUJACY_OD_40;
	protected boolean wyciszStrPrawa = false, wyciszStrLewa = false;
	protected boolean wyciszBodziec = false;
	
	/**
	 * When true, vertical moves write their levels as tested thresholds.
	 */
	private boolean przebadanoPoPrzesunieciu;
	/**
	 * Target curve selection of the automatic move; null marks a manual drag, in which frames only
	 * snap to the nearest grid point.
	 */
	private boolean[] krzywaKonPrzesuwania;
	/**
	 * Target levels, one per curve; indKonPrzesuwania is the target frequency index of the
	 * automatic move.
	 */
	private float[] natKonPrzesuwania;
	private int indKonPrzesuwania;
	/**
	 * Arrow direction sign (0 hides it) and its opacity, from 1 down to 0; louder steps use -1 and
	 * quieter steps +1.
	 */
	private float zwrotStrzalki, intensywonscStrzalki;
	
	/**
	 * Casts the superclass field, so data must have been set through ustalDane(Dane, ...).
	 */
	public Dane podajDane()
	{ return (Dane)dane; }
	
	public AudiometriaTonalna(GeneratorDzwieku generatorDzwieku)
	{
		this.uchwyt = new Handler();
		this.generatorDzwieku = generatorDzwieku;
	}
	
	/**
	 * Any value other than the OD_40 and WYL constants behaves like SZUM_MASKUJACY_WL in
	 * podajNatSzumuMaskujacego.
	 */
	public void ustalSzumMaskujacy(int szum)
	{ szumMaskujacy = szum; }
	
	@Override public void ustalUkrywanieWynikow(boolean ukrywanieWynikow)
	{
		super.ustalUkrywanieWynikow(ukrywanieWynikow);
		// Animates to the current point, so the chart offset and scale opacity move to values that
		// match the new hiding mode.
		rozpocznijPrzesuwanieAutomatyczne(podajAktKrzywe(), aktInd, podajNatezenia(), false);
	}
	
	public void ustalDane(Dane dane, boolean aktualizuj)
	{
		super.ustalDane(dane, aktualizuj);
		
		ustalRodzajePkt(RodzajPunktu.pktKolo, RodzajPunktu.pktX);
		
		// A fully tested audiogram stays where it is; otherwise the view moves to the first
		// untested threshold found from the current point.
		if (!czyPrzebadanoWszystkieProgi()) zmienCzestotliwoscAutomatycznie();
	}
	/**
	 * Calls uaktualnij with the same point, so the tone is replayed at once with the new muting;
	 * this also credits elapsed time to the current point.
	 */
	public void ustalWyciszStrone(boolean wyciszStrPr, boolean wyciszStrLe)
	{ this.wyciszStrPrawa = wyciszStrPr; this.wyciszStrLewa = wyciszStrLe; uaktualnij(aktInd, aktKrzywa); }
	public boolean czyWyciszStrPrawa() { return wyciszStrPrawa; }
	public boolean czyWyciszStrLewa() { return wyciszStrLewa; }
	public void ustalWyciszBodziec(boolean wyciszBodziec) { this.wyciszBodziec = wyciszBodziec; }
	public boolean czyWyciszBodziec() { return wyciszBodziec; }
	
	public void rozpocznij()
	{
		odtworzTonISzum(false);
		if (generatorDzwieku != null) generatorDzwieku.rozpocznij();
		// Timing starts only here, after the generator is started.
		if (dane != null) podajDane().rozpocznijPomiarCzasuBadania();
	}
	
	/**
	 * Credits elapsed time to each active curve at the current frequency, then stops timing, so a
	 * later rozpocznij opens a fresh interval.
	 */
	public void zakoncz(boolean czasNaBlokade)
	{
		// Without a generator, points are recorded as not heard on headphones.
		boolean sluchawki = false;
		
		if (generatorDzwieku != null)
		{
			generatorDzwieku.zakoncz(czasNaBlokade);
			sluchawki = generatorDzwieku.czyPodlaczoneSluchawki();
		}
		
		if (dane != null)
		{
			for (int i = 0; i < aktKrzywa.length; i++)
				if (aktKrzywa[i])
					podajDane().uaktualnijParamKontrolne(aktInd, i, sluchawki);
			
			podajDane().przerwijPomiarCzasuBadania();
		}
	}
	
	public void odtworzTonISzum(boolean powtorzenie)
	{
		if (generatorDzwieku != null)
		{
			Integer cz = podajAktCzestotliwosc();
			float[] nat = podajNatezenia();
			
			// Without a current frequency or levels, a 1000 Hz call with every level at CISZA is
			// sent instead.
			if (cz != null && nat != null)
			{
				// With a single curve, index 0 serves both sides. CISZA is passed for every channel
				// that must stay silent. Masking noise plays only when exactly one side is tested,
				// on the other side, sized from the tested side's level.
				int indLewej = 1 < dane.krzywaProgowa.length ? 1 : 0;
				// Example: two curves, only the right active at 50 in mode OD_40. The right tone
				// gets 50, and the left tone and the first noise argument get CISZA. The second
				// noise argument gets 40 from podajNatSzumuMaskujacego(cz, 50).
				generatorDzwieku.odtworzTonISzum(cz, cz,
					aktKrzywa[0] && !wyciszStrPrawa && !wyciszBodziec ? nat[0] : GeneratorDzwieku.CISZA,
					aktKrzywa[indLewej] && !wyciszStrLewa && !wyciszBodziec ? nat[indLewej] : GeneratorDzwieku.CISZA,
					!aktKrzywa[0] && aktKrzywa[indLewej] && !wyciszStrPrawa ? podajNatSzumuMaskujacego(cz, nat[indLewej]) : GeneratorDzwieku.CISZA,
					aktKrzywa[0] && !aktKrzywa[indLewej] && !wyciszStrLewa ? podajNatSzumuMaskujacego(cz, nat[0]) : GeneratorDzwieku.CISZA,
					powtorzenie);
			}
			else generatorDzwieku.odtworzTonISzum(1000.0, 1000.0, GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA, GeneratorDzwieku.CISZA, false);
		}
	}
	
	public void uaktualnij(int aInd, boolean[] aktKrzywa)
	{
		// Out-of-range indices and a null selection are ignored.
		if (aInd < 0 || aInd >= dane.czestotliwosci.length || aktKrzywa == null) return;
		
		boolean sluchawki = generatorDzwieku != null && generatorDzwieku.czyPodlaczoneSluchawki();
		
		// Must run before aktInd and aktKrzywa are replaced, because the elapsed interval belongs
		// to the point being left.
		for (int i = 0; i < this.aktKrzywa.length; i++)
			if (this.aktKrzywa[i])
				podajDane().uaktualnijParamKontrolne(this.aktInd, i, sluchawki);
		
		this.aktInd = aInd;
		// The caller's array is stored as is, so later changes to it change the selection.
		this.aktKrzywa = aktKrzywa;
		odtworzTonISzum(false);
		super.uaktualnij();
	}
	
	public void uaktualnij(int aInd, boolean[] aktKrzywa, float[] nat, boolean przebadano)
	{
		// Levels are stored (clamped, and marked tested when asked) before switching, so the tone
		// replayed by the two-argument uaktualnij already uses them.
		ustalNatezenie(aInd, aktKrzywa, nat, przebadano);
		uaktualnij(aInd, aktKrzywa);
	}
	
	public void zatwierdzProg()
	{ zatwierdzProg(podajNatezenia()); }
	
	public void zatwierdzProg(float[] natezenie)
	{
		// The commit marks the cell tested; the listener is told only when this commit completes
		// the last untested cell.
		uaktualnij(aktInd, aktKrzywa, natezenie, true);
		if (!czyPrzebadanoWszystkieProgi()) zmienCzestotliwoscAutomatycznie();
		else if (nasluchAudiogramu != null) nasluchAudiogramu.przyZakonczeniuBadania(this);
	}
	
	//czy nastepuje maskowanie ucha nie badanego
	public boolean czyMaxNatBezSzumuMaskujacego()
	{
		// True exactly at the edge where one more step would start masking; uses the highest
		// threshold among the active curves. Example in mode OD_40 with step 5: at 40 there is no
		// noise and at 45 the noise is 40, so the result is true.
		Integer cz = podajAktCzestotliwosc();
		Float nat = null;
		
		for (int i = 0; i < aktKrzywa.length; i++)
			if (aktKrzywa[i] && (nat == null || nat < dane.krzywaProgowa[i][aktInd]))
				nat = dane.krzywaProgowa[i][aktInd];
		
		return cz != null && nat != null && podajNatSzumuMaskujacego(cz, nat) == GeneratorDzwieku.CISZA
			&& podajNatSzumuMaskujacego(cz, nat + podajSkokNatezenia()) != GeneratorDzwieku.CISZA;
	}
	
	public boolean czyPrzebadanoWszystkieProgi()
	{
		// No data counts as not finished; an audiogram with no cells would count as finished.
		if (dane == null || dane.przebadano == null) return false;
		
		for (int i = 0; i < dane.przebadano.length; i++)
			for (int j = 0; j < dane.przebadano[i].length; j++)
				if (!dane.przebadano[i][j]) return false;
		
		return true;
	}
	
	private float podajMaxNat(float czestot)
	{
		float sNat = podajSkokNatezenia();
		
		float maxNat;
		// Rounds the generator's maximum down to a whole step: a maximum of 87.3 with step 5 gives
		// floor(17.46) = 17, so 85. Without a generator the cap is Integer.MAX_VALUE as a float.
		if (generatorDzwieku != null) maxNat = ( (int) Math.floor(generatorDzwieku.podajMaxGlosnosc(czestot) / sNat) ) * sNat;
		else maxNat = Integer.MAX_VALUE;
		
		return maxNat;
	}
	
	/**
	 * The lower bound is -20 for every frequency.
	 */
	private float podajMinNat(float czestot)
	{ return -20.0f; }
	
	/**
	 * Only active curves change. The out-of-range flag is rewritten only on commits and checks
	 * only the upper bound. The stored value is clamped into [min, max], and the tested flag is
	 * OR-ed, so a non-committing move never clears it. Example: with max 85, a committed 90 stores
	 * 85 and sets pozaZakresem.
	 */
	private void ustalNatezenie(int aInd, boolean[] aktKrzywa, float[] natezenie, boolean przebadano)
	{
		float minNat = podajMinNat(dane.czestotliwosci[aInd]);
		float maxNat = podajMaxNat(dane.czestotliwosci[aInd]);
		
		for (int i = 0; i < aktKrzywa.length; i++)
			if (aktKrzywa[i])
			{
				//flaga czy przekroczono max wartość
				if (przebadano) dane.pozaZakresem[i][aInd] = maxNat < natezenie[i];
				dane.krzywaProgowa[i][aInd] = Math.min(Math.max(minNat, natezenie[i]), maxNat);
				dane.przebadano[i][aInd] |= przebadano;
			}
	}
	
	private float podajNatSzumuMaskujacego(int czestot, float glosnPrzesluchiwanego)
	{
		// Gives CISZA when masking is off, or in mode OD_40 while the tested level is 40 or less;
		// otherwise the noise is chosen by band. Example: 70 at 4000 Hz gives 60 and at 10000 Hz
		// gives 40; in mode WL, 15 gives 10.
		if (szumMaskujacy != SZUM_MASKUJACY_WYL && !(szumMaskujacy == SZUM_MASKUJACY_OD_40 && glosnPrzesluchiwanego <= 40))
		{
			if (glosnPrzesluchiwanego <= 20) return 10;
			if (glosnPrzesluchiwanego <= 40) return 30;
			if (glosnPrzesluchiwanego <= 60 || 8000 < czestot) return 40;
			return 60;
		}
		else return GeneratorDzwieku.CISZA;
	}
	
	/**
	 * The mean level of the active curves in steps, minus 10. Example: levels 30 and 50 with step
	 * 5 give a mean of 40, which is 8 steps, so the offset is -2.
	 */
	private float podajPrzesuwYDlaNat(float[] natezenie)
	{
		int liczbaKrzywychAktywnych = 0;
		float sumaNat = 0;
		for (int i = 0; i < natezenie.length; i++)
			if (aktKrzywa[i])
			{
				liczbaKrzywychAktywnych++;
				sumaNat += natezenie[i];
			}
		float srednia = sumaNat / liczbaKrzywychAktywnych;
		
		return srednia / podajSkokNatezenia() - 10;
	}
	/**
	 * The chart follows the tested level only while results are hidden; otherwise its offset stays
	 * 0.
	 */
	private float podajDocelowyPrzesuwY(float[] nat)
	{ return ukrywanieWynikow ? podajPrzesuwYDlaNat(nat) : 0; }
	
	protected void rysujAudiogram(Grafika grafika)
	{
		super.rysujAudiogram(grafika);
		rysujStrzalke(grafika);
	}
	
	protected void rysujStrzalke(Grafika grafika)
	{
		//narysuj strzałkę
		if (ukrywanieWynikow && przesuwanieWPionie && zwrotStrzalki != 0 && intensywonscStrzalki != 0)
		{
			float x = podajWspXZWart(dane.czestotliwosci[aktInd]);
			float y;
			// During a move the animated levels are used, so the arrow travels with the point.
			float[] natezenie = wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego ? natPktPrzesuwanego : podajNatezenia();
			// Starting at plus or minus Float.MAX_VALUE lets the first active curve always replace
			// it. A positive direction keeps the lowest active level and a negative one the
			// highest.
			float natStrzalki = (Float.MAX_VALUE * Math.signum(zwrotStrzalki));
			for (int i = 0; i < aktKrzywa.length; i++)
				if (aktKrzywa[i])
				{
					if (0 < zwrotStrzalki) natStrzalki = Math.min(natezenie[i], natStrzalki);
					else natStrzalki = Math.max(natezenie[i], natStrzalki);
				}
			y = podajWspYZWart(natStrzalki);
			
			final float ROZMIAR_GLOWA = 1.5f;
			final float ROZMIAR_TRZON = 2f;
			int kolorKrzywej;
			// The colour follows the selection: right only, left only, both, or neither. With one
			// curve the both-sides colour is used.
			if (dane.krzywaProgowa.length == 2)
				kolorKrzywej = aktKrzywa[0] && !aktKrzywa[1] ? kolorKrzywaStrPrawa : !aktKrzywa[0] && aktKrzywa[1] ? kolorKrzywaStrLewa : aktKrzywa[0] && aktKrzywa[1] ? kolorKrzywaObieStrony : kolorNieaktywny;
			else kolorKrzywej = kolorKrzywaObieStrony;
			
			// Each byte (shifts 24, 16, 8, 0) is blended toward white by 1 - intensity, so
			// intensity 1 draws the curve colour and 0 draws pure white. OR-ing works because each
			// part keeps only its own byte.
			grafika.ustalKolor(	interpolujKolor(kolorKrzywej, Grafika.BIALY, 1 - intensywonscStrzalki, 24) |
								interpolujKolor(kolorKrzywej, Grafika.BIALY, 1 - intensywonscStrzalki, 16) |
								interpolujKolor(kolorKrzywej, Grafika.BIALY, 1 - intensywonscStrzalki, 8) |
								interpolujKolor(kolorKrzywej, Grafika.BIALY, 1 - intensywonscStrzalki, 0));
			
			//wymiary strzałki zależne od jej zwrotu
			float kierunek = Math.signum(zwrotStrzalki);
			// The direction sign flips head and shaft, so one vertex list draws the arrow either
			// way. The shaft ends one point size from the point at y, and the tip lies a further
			// shaft length beyond it.
			float glowa = kierunek * ROZMIAR_GLOWA * rozmPkt;
			float trzon = kierunek * ROZMIAR_TRZON * rozmPkt;
			float yPocz = y - kierunek * rozmPkt - trzon;
			grafika.wypelnijWielokat(
					new float[] {x,
							x + glowa / 2f,
							x + glowa / 6f,
							x + glowa / 6f,
							x - glowa / 6f,
							x - glowa / 6f,
							x - glowa / 2f,
							x},
					new float[] {yPocz,
							yPocz + glowa / 2f,
							yPocz + glowa / 2f,
							yPocz + trzon,
							yPocz + trzon,
							yPocz + glowa / 2f,
							yPocz + glowa / 2f,
							yPocz});
		}
	}
	
	private int podajNastIndCzestotliwosci(int indeks)
	{
		// The visit order from the start index p is p, p-1 … 0, then p+1 … last, then back to p.
		// Example with 6 frequencies and p = 2: 2,1,0,3,4,5,2. If p is the last index, 0 returns
		// to p.
		int odwrotnyInd = podajPoczInd();
		return indeks > 0 && indeks <= odwrotnyInd ? indeks - 1 : indeks == 0 ? (++odwrotnyInd >= dane.czestotliwosci.length ? podajPoczInd() : odwrotnyInd) :
				odwrotnyInd < indeks && indeks < dane.czestotliwosci.length - 1 ? indeks + 1 :
				podajPoczInd();
	}
	
	private boolean czyRowne(boolean[] t1, boolean[] t2)
	{
		// Only the shared length is compared, so arrays of different lengths with an equal prefix
		// count as equal.
		for (int i = 0; i < Math.min(t1.length, t2.length); i++)
			if (t1[i] != t2[i]) return false;
		return true;
	}
	
	private boolean czyPrzebadano(boolean[] krzywa, int indCzestotliwosci)
	{
		// True when every curve selected in krzywa is tested at that index; an all-false selection
		// counts as tested.
		for (int j = 0; j < krzywa.length; j++)
			if (krzywa[j] && !dane.przebadano[j][indCzestotliwosci]) return false;
		return true;
	}
	public boolean[] rotujKrzywe(boolean[] krzywaWe)
	{
		boolean[] krzywaWy = new boolean[krzywaWe.length];
		// Shifts the selection one place left with wrap-around: [true,false] becomes [false,true],
		// and with both true it is unchanged.
		for (int i = 0; i < krzywaWe.length; i++)
			krzywaWy[i] = krzywaWe[(i + 1) % krzywaWe.length];
		return krzywaWy;
	}
	
	public void zmienCzestotliwoscAutomatycznie()
	{
		int indCzest = aktInd;
		int przerwijNaInd = aktInd;
		boolean[] krzywa = aktKrzywa.clone();
		boolean[] przerwijJakKrzywa = aktKrzywa.clone();
		// The first pass skips the stop test so the walk can leave its start. It walks the visit
		// order while cells are tested, rotating the curve selection each time it returns to the
		// start index. It stops at the first untested cell, or when the original selection is back
		// at the start index.
		boolean przerwijNaInicjalizacji = true;
		
		//najpierw obrot czestotliwoscia, szukanie pierwszego nieprzebadanego progu
		while ((indCzest != przerwijNaInd || !czyRowne(krzywa, przerwijJakKrzywa) || przerwijNaInicjalizacji) && czyPrzebadano(
				krzywa, indCzest))
		{
			indCzest = podajNastIndCzestotliwosci(indCzest);
			if (indCzest == przerwijNaInd)  //jeżeli otrzymaliśmy taki sam indeks - to przejdź na kolejną krzywą
			{
				krzywa = rotujKrzywe(krzywa);
				przerwijNaInd = podajPoczInd();
				indCzest = przerwijNaInd;
			}
			przerwijNaInicjalizacji = false;
		}
		
		// Current levels are passed and nothing is committed; only the position changes.
		rozpocznijPrzesuwanieAutomatyczne(krzywa, indCzest, podajNatezenia(), false);
	}
	
	public void zmienStrone(boolean []krzywa)
	{
		uaktualnij(podajAktInd(), krzywa);
		// In hiding mode the chart offset jumps to the new level instead of animating.
		if (ukrywanieWynikow)
		{
			przesuwY = podajDocelowyPrzesuwY(podajNatezenia());
			uaktualnij();
		}
	}
	
	public void zmienIntensywnoscDzwieku(boolean glosniej)
	{
		// Every curve, active or not, is stepped by one step.
		float[] natezenie = new float[aktKrzywa.length];
		
		//ścieżki mają ten sam zakres
		float minNat = podajMinNat(dane.czestotliwosci[aktInd]);
		float maxNat = podajMaxNat(dane.czestotliwosci[aktInd]);
		
		boolean zapiszProg = true;
		for (int i = 0; i < aktKrzywa.length; i++)
		{
			natezenie[i] = dane.krzywaProgowa[i][aktInd] + podajSkokNatezenia() * (glosniej ? 1 : -1);
			//próg jest zatwierdzany, gdy żadna aktywna krzywa nie mieści się w zakresie
			zapiszProg &= !(aktKrzywa[i] && !(natezenie[i] < minNat) && !(maxNat < natezenie[i]));
		}
		// Example: min -20, step 5, stored -20, quieter gives -25, which is outside the range, so
		// the step is committed and stored clamped at -20.
		if (zapiszProg) zatwierdzProg(natezenie);
		else
		{
			// Within range it animates to the new level with przebadano true, so frames mark the
			// cell tested without moving to another frequency. The arrow then appears at full
			// intensity.
			rozpocznijPrzesuwanieAutomatyczne(aktKrzywa, aktInd, natezenie, true);
			ustalStrzalke(1, glosniej ? -1 : 1);
		}
	}
	
	public void zmienCzestotliwosc(boolean wyzsza)
	{
		//kolejny indeks w cyklu czestotliwosc + strona
		Float[] indCzest = 	podajIndeksCykl(aktKrzywa, aktInd + (wyzsza ? 1 : -1));
		// The cycle chains all curves as frequency count × curve + frequency index. Example with 6
		// frequencies, right curve at index 0, going lower: -1 maps to the other curve at index 5.
		// With one curve it wraps within that curve.
		boolean[] krzywaNowy = podajAktKrzyweZIndCykl(indCzest);
		float indCz = podajAktIndZIndCykl(indCzest);
		rozpocznijPrzesuwanieAutomatyczne(krzywaNowy, (int)indCz, podajNatezenia(), false);
	}
	public void zmienPunkt(int x, int y)
	{
		//kliknięto na jakiś punkt i nie ma jeszcze reakcji - sprawdzanie czy gdzieś w pobliżu
		//jest punkt na ekranie i ewnt. przejście do niego
		if (dane == null || dane.czestotliwosci == null || dane.krzywaProgowa == null ||
			dane.pozaZakresem == null) return;
		
		// Each curve is tried once, starting at the first active one. A hit counts only inside a
		// square of twice the point size around the point, and only if that frequency's horizontal
		// offset equals the current one. The first curve with a hit ends the search.
		boolean zmianaPkt = false;
		int indKrzywejPocz = podajIndPierwszejAktKrzywej();
		int indKrzywej = indKrzywejPocz;
		for (int i = 0; i < dane.krzywaProgowa.length && !zmianaPkt; i++)
		{
			for (int j = 0; j < dane.czestotliwosci.length; j++)
			{
				float x0 = podajWspXZWart(dane.czestotliwosci[j]);
				float y0 = podajWspYZWart(dane.krzywaProgowa[indKrzywej][j]);
				Rect r = new Rect(x0 - (int) rozmPkt, y0 - (int) rozmPkt, (int) rozmPkt * 2, (int) rozmPkt * 2);
				if (r.zawiera(x, y) && podajPrzesuwXDlaInd(j) == przesuwX)
				{
					zmianaPkt = true;
					if (j != aktInd || indKrzywej != indKrzywejPocz)
					{
						// The start curve takes the hit curve's old state and the hit curve
						// becomes active. [true,false] with a hit on curve 1 becomes [false,true];
						// with both active the selection stays the same.
						boolean tkrzywa[] = aktKrzywa.clone();
						tkrzywa[indKrzywejPocz] = tkrzywa[indKrzywej];
						tkrzywa[indKrzywej] = true;
						uaktualnij(j, tkrzywa);
					}
				}
			}
			indKrzywej = ( indKrzywej + 1 ) % dane.krzywaProgowa.length;
		}
	}
	
	private Float[] podajIndeksCykl(boolean[] aktKrzywa, float indCzest)
	{
		Float[] indeks = new Float[aktKrzywa.length];
		for (int i = 0; i < indeks.length; i++)
		{
			// Inactive curves get null.
			if (aktKrzywa[i]) indeks[i] = new Float(dane.czestotliwosci.length * i + indCzest);
			else indeks[i] = null;
		}
		return indeks;
	}
	private boolean[] podajAktKrzyweZIndCykl(Float[] indeks)
	{
		boolean[] aktKrzywa = new boolean[indeks.length];
		for (int i = 0; i < indeks.length; i++)
		{
			if (indeks[i] != null)
			{
				// The +0.5 assigns a fractional index to the curve of its nearest whole index, and
				// the +2 keeps the floor non-negative for small negative indices. Example with 6
				// frequencies and two curves: -1 gives floor(1.92) = 1, and 5.6 gives 3, so curve
				// 1.
				int indKrzywej = (int) Math.floor((indeks[i] + 0.5) / dane.czestotliwosci.length + 2) % this.aktKrzywa.length;
				aktKrzywa[indKrzywej] = true;
			}
		}
		return aktKrzywa;
	}
	private float podajAktIndZIndCykl(Float[] indeks)
	{
		for (int i = 0; i < indeks.length; i++)
			if (indeks[i] != null)
			{
				// Uses the first non-null entry, relative to its curve, and the result can be
				// fractional or negative. With 6 frequencies, 5.6 gives -0.4, so a position
				// sliding past the last frequency continues just below index 0 of the next curve.
				float ktory = (int) Math.floor((indeks[i] + 0.5) / dane.czestotliwosci.length);
				return indeks[i] - ktory * dane.czestotliwosci.length;
			}
		return 0;
	}
	
	private float podajPredkoscX()
	{
		float predkosc;
		// A manual drag moves half the remaining distance to the nearest whole index each frame.
		if (krzywaKonPrzesuwania == null) return ( Math.round(indPktPrzesuwanego) - indPktPrzesuwanego ) / 2;
		else
		{
			predkosc = indKonPrzesuwania - indPktPrzesuwanego;
			boolean odwrocWykres = false;
			for (int i = 0; i < aktKrzywa.length; i++) odwrocWykres |= aktKrzywa[i] && krzywaKonPrzesuwania[i];
			// When no target curve is active now, the path runs along the curve cycle and the
			// shorter direction is taken. Example: 6 frequencies, at 4, target 1 on the other
			// curve: forward 3, backward -9, so 3.
			if (!odwrocWykres)
			{
				predkosc = dane.czestotliwosci.length - indPktPrzesuwanego + indKonPrzesuwania;
				float predkoscAlter = -(indPktPrzesuwanego + dane.czestotliwosci.length - indKonPrzesuwania);
				if (-predkoscAlter < predkosc) predkosc = predkoscAlter;
			}
		}
		// The magnitude is clamped to 1..3 times MIN_PREDKOSC: a distance of 3 gives 0.54 per
		// frame.
		return Math.signum(predkosc) * Math.min(3f, Math.max(Math.abs(predkosc), 1)) * MIN_PREDKOSC;
	}
	private float podajPredkoscY(int i)
	{
		// A manual drag closes half the gap to the nearest step multiple. An automatic move heads
		// to the target, capped at step × 0.18 per frame; with step 5 that is 0.9 per frame, or
		// 22.5 per second at 25 Hz.
		float predkosc;
		if (krzywaKonPrzesuwania == null)
			return ( Math.round(natPktPrzesuwanego[i] / podajSkokNatezenia()) * podajSkokNatezenia() - natPktPrzesuwanego[i] ) / 2;
		else predkosc = natKonPrzesuwania[i] - natPktPrzesuwanego[i];
		return Math.signum(predkosc) * Math.min(Math.abs(predkosc), podajSkokNatezenia() * MIN_PREDKOSC);
	}
	private float podajPredkoscYWykresu()
	{
		// Same cap as for levels, applied to the chart offset.
		float predkosc = podajDocelowyPrzesuwY(natPktPrzesuwanego) - przesuwY;
		return Math.signum(predkosc) * Math.min(Math.abs(predkosc), podajSkokNatezenia() * MIN_PREDKOSC);
	}
	
	public void ustalStrzalke(float intensywnosc, float strzalkaW)
	{
		intensywonscStrzalki = intensywnosc;
		zwrotStrzalki = strzalkaW;
	}
	
	private void ustalRodzajPrzesuwania(Float[] indCzest, float[] konNat)
	{
		// Chosen once per move. Horizontal applies when an active curve's cyclic index differs by
		// more than 0.1, vertical when a level differs by more than 0.1 step. Each is blocked once
		// the other is set, so later curves cannot flip the choice, but a chart move can join a
		// vertical one.
		Float[] indCzestPocz = podajIndeksCykl(aktKrzywa, aktInd);
		//sprawdzaj tylko raz jezeli zadeklarowano że ma być prz. w poziomie (żeby nie przeskakiwać stron)
		for (int i = 0; i < indCzest.length; i++)
		{
			przesuwanieWPoziomie |= !przesuwanieWPionie && !przesuwanieWykresu && indCzest[i] != null && indCzestPocz[i] != null && MIN_ODLEGLOSC <
					Math.abs(indCzestPocz[i] - indCzest[i]);
			//sprawdzaj tylko raz jezeli zadeklarowano że ma być prz. w pionie (żeby nie przeskakiwać stron)
			przesuwanieWPionie |= !przesuwanieWPoziomie && !przesuwanieWykresu && indCzest[i] != null &&
					MIN_ODLEGLOSC < Math.abs((natPktPrzesuwanego[i] - konNat[i]) / podajSkokNatezenia());
		}
		//tylko jezeli nie w poziomie
		przesuwanieWykresu |= !przesuwanieWPoziomie && MIN_ODLEGLOSC <
				Math.abs(przesuwY - podajDocelowyPrzesuwY(natPktPrzesuwanego));
	}
	
	private boolean jestNaMiejscu()
	{
		// The offset must equal its target exactly, not just come near it.
		boolean przesunietaCzest = przesuwY == podajDocelowyPrzesuwY(natPktPrzesuwanego);
		boolean przerwijNaCzest = true;
		boolean przerwijNaProg = true;
		if (krzywaKonPrzesuwania == null)
		{
			// A manual drag arrives when the index is within 0.1 of a whole number and each active
			// level is within 0.1 step of its stored threshold.
			przerwijNaCzest = Math.abs(Math.round(indPktPrzesuwanego) - indPktPrzesuwanego) < MIN_ODLEGLOSC;
			for (int i = 0; i < natPktPrzesuwanego.length; i++)
				przerwijNaProg &= !aktKrzywa[i] || Math.abs(dane.krzywaProgowa[i][aktInd] - natPktPrzesuwanego[i]) / podajSkokNatezenia() < MIN_ODLEGLOSC;
		}
		else
		{
			// An automatic move arrives near the target index with the target selection, and each
			// active level is near its target or the target is out of range, so an out-of-range
			// step still arrives.
			przerwijNaCzest = Math.abs(indPktPrzesuwanego - indKonPrzesuwania) < MIN_ODLEGLOSC;
			for (int i = 0; i < aktKrzywa.length; i++)
				przerwijNaCzest &= aktKrzywa[i] == krzywaKonPrzesuwania[i];
			//ścieżki mają ten sam zakres
			float minNat = podajMinNat(dane.czestotliwosci[aktInd]);
			float maxNat = podajMaxNat(dane.czestotliwosci[aktInd]);
			
			for (int i = 0; i < natPktPrzesuwanego.length; i++)
				przerwijNaProg &= !aktKrzywa[i] || Math.abs(this.natKonPrzesuwania[i] - natPktPrzesuwanego[i]) / podajSkokNatezenia() < MIN_ODLEGLOSC
						|| (this.natKonPrzesuwania[i] < minNat || maxNat < this.natKonPrzesuwania[i]);
		}
		
		// Each set movement mode ends on its own condition; with no mode set, all three must hold.
		return (przerwijNaCzest && przesuwanieWPoziomie) || (przerwijNaProg && przesuwanieWPionie )|| (przesunietaCzest && przesuwanieWykresu) || (przerwijNaCzest && przerwijNaProg && przesunietaCzest);
	}
	
	public void rozpocznijPrzesuwanie(boolean przebadanoPoPrzes)
	{
		// Starts a manual drag from the current point; targets are cleared, so frames only snap.
		natPktPrzesuwanego = podajNatezenia();
		indPktPrzesuwanego = aktInd;
		przebadanoPoPrzesunieciu = przebadanoPoPrzes;
		
		krzywaKonPrzesuwania = null;
		przesuwanieWPionie = false;
		przesuwanieWPoziomie = false;
		przesuwanieWykresu = false;
		
		wTrakciePrzesuwania = true;
		wTrakciePrzesuwaniaAutomatycznego = false;
	}
	public void przesun(boolean[] aktKrzywa, float indCzest, float[] konNat)
	{
		przesun(podajIndeksCykl(aktKrzywa, indCzest), konNat);
	}
	protected void przesun(Float[] indCzest, float[] konNat)
	{
		// Ignored outside a move, or when there is no current frequency (-1).
		if ( (!wTrakciePrzesuwania && !wTrakciePrzesuwaniaAutomatycznego) || aktInd == -1) return;
		
		if (!przesuwanieWPoziomie && !przesuwanieWPionie && !przesuwanieWykresu)
			ustalRodzajPrzesuwania(indCzest, konNat);
		
		if (przesuwanieWPoziomie)
		{
			boolean[] aktKrzywa = podajAktKrzyweZIndCykl(indCzest);
			indPktPrzesuwanego = podajAktIndZIndCykl(indCzest);
			przesuwX = podajPrzesuwXDlaInd(indPktPrzesuwanego);
			
			// Sound and storage use the nearest whole frequency index; drawing uses the fractional
			// one.
			int iInd = Math.round(indPktPrzesuwanego);
			
			float[] natezenie = new float[konNat.length];
			for (int i = 0; i < aktKrzywa.length; i++)
				if (aktKrzywa[i])
				{
					// Linear interpolation between neighbouring thresholds, with the indices
					// clamped. Example: index 2.4 between 30 and 50 gives 38.
					int indLe = (int) Math.max(0, Math.floor(indPktPrzesuwanego));
					int indPr = (int) Math.min(Math.ceil(indPktPrzesuwanego), dane.czestotliwosci.length - 1);
					
					float natLe = dane.krzywaProgowa[i][indLe], natPr = dane.krzywaProgowa[i][indPr];
					natezenie[i] = dane.krzywaProgowa[i][iInd];
					
					// In adaptive mode, podajNatAdaptacyjne supplies the values for the neighbours
					// and the target point.
					if (czyAdaptacyjnaZmianaProgu)
					{
						natLe = podajNatAdaptacyjne(dane, i, indLe);
						natPr = podajNatAdaptacyjne(dane, i, indPr);
						natezenie[i] = podajNatAdaptacyjne(dane, i, iInd);
					}
					
					natPktPrzesuwanego[i] = natLe + (natPr - natLe) * (indPktPrzesuwanego - indLe);
				}
			przesuwY = podajDocelowyPrzesuwY(natPktPrzesuwanego);
			alfaUkryciaSkali = ukrywanieWynikow ? 0 : 1;
			// Passes przebadano false, so a horizontal move never commits.
			uaktualnij(iInd, aktKrzywa, natezenie, false);
		}
		if (przesuwanieWPionie)
		{
			indPktPrzesuwanego = aktInd;
			float[] natezenie = new float[konNat.length];
			for (int i = 0; i < aktKrzywa.length; i++)
			{
				// Clamped to [min, max] and stored rounded to a whole step: with step 5, 37.2 is
				// stored as 35. przebadanoPoPrzesunieciu decides whether this commits.
				natPktPrzesuwanego[i] = Math.min(Math.max(konNat[i], podajMinNat(dane.czestotliwosci[aktInd])), podajMaxNat(dane.czestotliwosci[aktInd]));
				natezenie[i] = Math.round(natPktPrzesuwanego[i] / podajSkokNatezenia()) * podajSkokNatezenia();
			}
			przesuwY = podajDocelowyPrzesuwY(natPktPrzesuwanego);
			alfaUkryciaSkali = ukrywanieWynikow ? 0 : 1;
			uaktualnij(aktInd, aktKrzywa, natezenie, przebadanoPoPrzesunieciu);
		}
		
		if (przesuwanieWykresu)
		{
			// Scale opacity follows how far the offset has travelled toward the full hiding
			// offset.
			alfaUkryciaSkali = 1 - (przesuwY / podajPrzesuwYDlaNat(natPktPrzesuwanego));
			uaktualnij();
		}
	}
	
	public void zakonczPrzesuwanie()
	{
		// While an animation already runs, only the manual flag is cleared.
		wTrakciePrzesuwania = false;
		
		if (!wTrakciePrzesuwaniaAutomatycznego)
		{
			// A finished move snaps offset, scale opacity and horizontal position to their final
			// values; otherwise the animation takes over to finish it.
			if (jestNaMiejscu() && intensywonscStrzalki == 0)
			{
				przesuwanieWPionie = false;
				przesuwanieWPoziomie = false;
				przesuwanieWykresu = false;
				
				przesuwX = podajPrzesuwXDlaInd(Math.round(indPktPrzesuwanego));
				alfaUkryciaSkali = ukrywanieWynikow ? 0 : 1;
				przesuwY = podajDocelowyPrzesuwY(podajNatezenia());
				
				uaktualnij();
			}
			else
			{
				wTrakciePrzesuwaniaAutomatycznego = true;
				przesuwajAutomatycznie();
			}
		}
	}
	
	/**
	 * Retargets from the current point. If a frame chain is already running it adopts the new
	 * target, so no second chain is posted.
	 */
	public void rozpocznijPrzesuwanieAutomatyczne(boolean[] krzywa, int aInd, float[] nat, boolean przebadano)
	{
		natPktPrzesuwanego = podajNatezenia();
		indPktPrzesuwanego = aktInd;
		przebadanoPoPrzesunieciu = przebadano;
		
		krzywaKonPrzesuwania = krzywa;
		indKonPrzesuwania = aInd;
		natKonPrzesuwania = nat;
		
		przesuwanieWPionie = false;
		przesuwanieWPoziomie = false;
		przesuwanieWykresu = false;
		
		if (!wTrakciePrzesuwaniaAutomatycznego)
		{
			wTrakciePrzesuwania = false;
			wTrakciePrzesuwaniaAutomatycznego = true;
			przesuwajAutomatycznie();
		}
	}
	protected void przesuwajAutomatycznie()
	{
		// Frames run every 1000/25 = 40 ms until the point has arrived and the arrow has faded.
		if ( !wTrakciePrzesuwaniaAutomatycznego ) return;
		
		if (jestNaMiejscu() && intensywonscStrzalki == 0)
		{
			// Cleared first so zakonczPrzesuwanie takes its snapping branch instead of restarting
			// the animation.
			wTrakciePrzesuwaniaAutomatycznego = false;
			zakonczPrzesuwanie();
		}
		else
		{
			uchwyt.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Velocities are computed from the position before this frame; przesun applies
					// the new values and updates sound and data.
					indPktPrzesuwanego += podajPredkoscX();
					float[] natezenie = new float[natPktPrzesuwanego.length];
					for (int i = 0; i < natPktPrzesuwanego.length; i++)
						natezenie[i] = natPktPrzesuwanego[i] + podajPredkoscY(i);
					przesuwY += podajPredkoscYWykresu();
					
					//po dotarciu na miejsce strzałka stopniowo zanika
					if ( jestNaMiejscu() ) intensywonscStrzalki = Math.max(intensywonscStrzalki - 0.2f, 0);
					
					// The arrow fades by 0.2 per frame, so it is gone five frames (200 ms) after
					// arrival.
					Float[] indCzest = podajIndeksCykl(aktKrzywa, indPktPrzesuwanego);
					przesun(indCzest, natezenie);
					
					// Checks arrival again and posts the next frame if needed.
					przesuwajAutomatycznie();
				}
			}, 1000 / CZEST_ODSWIEZANIA_HZ);
		}
	}
	
	/**
	 * Blends one byte channel. Example: 0x40 toward 0xFF with alfa 0.5 gives 64 + 95.5 = 159.5,
	 * cast to 159.
	 */
	@SuppressWarnings({"PointlessBitwiseExpression", "SameParameterValue"})
	private int interpolujKolor(int kolor1, int kolor2, float alfa, int przesuniecieBitow)
	{
		// The & 0xFF removes sign-extended bits when the top byte is shifted down.
		int kanal1 = ((kolor1 >> przesuniecieBitow) & 0xFF);
		int kanal2 = ((kolor2 >> przesuniecieBitow) & 0xFF);
		return (int) (kanal1 + ((kanal2 - kanal1) * alfa)) << przesuniecieBitow;
	}
}
