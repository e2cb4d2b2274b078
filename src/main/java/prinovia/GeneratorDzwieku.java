package prinovia;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Klasa wykonująca wątek generujący dźwięki, ustalające poziom nateżenia
 * dźwieku w zależności od dopasowywania poziomu nateżenia na podstawie różnych
 * algorytmów
 * 
 */
public class GeneratorDzwieku
{
	/**
	 * Silence marker in dB: levels at or below it give zero amplitude.
	 */
	public static final int CISZA			= -100;

	/** Rezerwa natężenia */
	public static final double REZERWA_NAT	= 5;

	protected static class WynikWpisaniaTonuZmiennego
	{
		/** Poziom tonu na koniec fragmentu osiągnął maksymalną głośność. */
		public boolean pozaZakresemP, pozaZakresemL;

		/**
		 * Parametry na koniec wpisanego fragmentu
		 */
		public double czestP, czestL, natP, natL;

		public WynikWpisaniaTonuZmiennego()
		{}
	}

	public interface NasluchGenerowaniaTonuZmiennego
	{
		/** Jest wywoływane po wpisaniu tonu zmiennego do bufora */
		void przyWpisaniuTonuZmiennegoDoBufora(double czestP,
			double czestL, double natP, double natL,
			boolean pozaZakresemP, boolean pozaZakresemL);

		/** Zwraca nateżenie szumu dostosowane do aktualnego poziomu tonu. */
		double podajNatSzumu(double nat);

	}

	public interface NasluchGenerowaniaSygDzwiekowego
	{
		void przyWpisaniuDzwiekuDoBufora(int lista, int slowo);
	}

	public enum TypRetspl
	{
		ZERO, AWEIGHT, TABLICA
	}

	public enum PoziomRef
	{
		MIN, MAX
	}

	public static class ParamDzwieku
	{
		public static final int RD_BRAK				= 0;
		public static final int RD_SYG_KALIB		= 1;
		public static final int RD_SYG_TONALNY		= 2;
		public static final int RD_SYG_DZWIEKOWY	= 3;
		public static final int RD_SYG_TONALNY_ZMIENNY= 4;

		/**
		 * Edge flags are bits, so ZB_ROSNACE | ZB_OPADAJACE is 3.
		 */
		public static final int ZB_BRAK		= 0;
		public static final int ZB_ROSNACE	= 1;
		public static final int ZB_OPADAJACE= 2;

		/** Poziom dźwięku prawego i lewego */
		public double natL		= 0, natP		= 0;

		/** Częstotliwości prawa i lewa */
		public double czestL	= 0, czestP	= 0;

		/** Przyrost sygnału w dB/s prawego i lewego */
		public double zmNatL	= 0, zmNatP	= 0;

		/** Przyrost sygnału w oktawy/s prawego i lewego */
		public double zmCzestL	= 0, zmCzestP	= 0;

		/** Poziom szumu maskującego */
		public double natSzumL	= CISZA, natSzumP	= CISZA;

		/**
		 * Różnica poziomu natężenia między środkiem a brzegami sygnału
		 * kalibracyjnego
		 */
		public double roznicaSygKalib= 0;

		/** Nateżenie mowy */
		public double natMowyL	= CISZA, natMowyP	= CISZA;

		/**
		 * Definiuje listę i słowo do załadowania z bazy dźwięków
		 */
		public int slowo		= -1, lista	= -1;

		/** Rodzaj wpisywanego dźwięku */
		public int rodzajDzwieku= RD_BRAK;

		/** Znacznik zboczy (narastające, opadające) */
		public int zbocze		= ZB_BRAK;

		/**
		 * Czas odkładający odtworzenie na później słowa, które ma być
		 * wpisane w kolejkę odtwarzania. Jeżeli =0 to odtwarzanie nastąpi
		 * natychmiast.
		 */
		public double opoznienieOdtwarzaniaSlowa;

		@Override
		public ParamDzwieku clone()
		{
			// opoznienieOdtwarzaniaSlowa is not copied, so a clone starts with zero delay.
			ParamDzwieku kopia= new ParamDzwieku();

			kopia.czestP= czestP;
			kopia.czestL= czestL;
			kopia.natP	= natP;
			kopia.natL	= natL;

			kopia.zmCzestP	= zmCzestP;
			kopia.zmCzestL	= zmCzestL;
			kopia.zmNatP	= zmNatP;
			kopia.zmNatL	= zmNatL;

			kopia.natSzumP	= natSzumP;
			kopia.natSzumL	= natSzumL;

			kopia.roznicaSygKalib = roznicaSygKalib;
			kopia.natMowyP= natMowyP;
			kopia.natMowyL= natMowyL;

			kopia.lista= lista;
			kopia.slowo= slowo;

			kopia.rodzajDzwieku= rodzajDzwieku;
			kopia.zbocze= zbocze;

			return kopia;
		}
	}

	/**
	 * Sample rate in Hz. Buffers are interleaved stereo, so duration = length / 2 / CZESTOTLIWOSC.
	 */
	public final static int CZESTOTLIWOSC= 44100;
	
	/** Czestotliwość tła */
	public static final int CZEST_TLA= 5;
	
	/** Nateżenie tła */
	public static final int NAT_TLA= 20;
	
	/** Górne ograniczenie natężenia */
	public static final int GORNE_OGRANICZENIE_NAT= 100;
	
	protected double[][] tablicaWspKalib= null;
	protected TypRetspl typRetspl= TypRetspl.AWEIGHT;
	protected PoziomRef pozmiomRef= PoziomRef.MAX;

	protected double okresStym= 0.5f;
	protected boolean modulacja= true;

	protected NasluchGenerowaniaSygDzwiekowego nasluchGenerowaniaSygDzwiekowego;
	protected NasluchGenerowaniaTonuZmiennego nasluchGenerowaniaTonuZmiennego;
	
	protected float przesuniecieKatoweStrPrawaSygZmiennego= 0,
					przesuniecieKatoweStrLewaSygZmiennego= 0;
	
	public void ustalModulacje(boolean modulacja)
	{
		this.modulacja= modulacja;
	}
	
	public void ustalOkresStym(double okresStym)
	{
		this.okresStym= okresStym;
	}

	/** Całkowity czas odtwarzania oraz ciszy w sekundach */
	protected double calkCzasOdtwarzania= 0;
	protected double calkCzasCiszy= 0;

	protected BazaDzwiekow bazaDzwiekow= null;

	public void ustalBazeDzwiekow(BazaDzwiekow bazaDzwiekow)
	{
		this.bazaDzwiekow= bazaDzwiekow;
	}

	public void ustalTabliceRetspl(double[][] tablicaWspKalib)
	{
		this.tablicaWspKalib= tablicaWspKalib;
	}

	public void ustalTypRetspl(TypRetspl typRetspl)
	{
		this.typRetspl= typRetspl;
	}

	public void ustalPoziomRef(PoziomRef pozmiomRef)
	{
		this.pozmiomRef= pozmiomRef;
	}

	public void ustalSzumMowy(short[] szumMowy, float[] rmsSzumuMowy)
	{
		this.szumMowy= szumMowy;
		this.rmsSzumuMowy= rmsSzumuMowy;
	}

	public void ustalNasluchGenerowaniaSygDzwiekowego(NasluchGenerowaniaSygDzwiekowego nasluchGenerowaniaSygDzwiekowego)
	{
		this.nasluchGenerowaniaSygDzwiekowego= nasluchGenerowaniaSygDzwiekowego;
	}

	public void ustalNasluchGenerowaniaTonuZmiennego(NasluchGenerowaniaTonuZmiennego nasluchGenerowaniaTonuZmiennego)
	{
		this.nasluchGenerowaniaTonuZmiennego= nasluchGenerowaniaTonuZmiennego;
	}

	// **************** Bufory do zapisu i odtwarzania dźwięku ****************

	/** Bufor do odtwarzania dźwięków */
	private short[] buf= null;

	/** Bufor przygotowujący przejście sygnału z jednego stanu w drugi */
	private short[] lacznik, poprzedniLacznik;

	/** Bufory do generowania szumu i nakładania go na sygnał w buforze */
	private short[] szumBialy= null, szumMowy= null, szumPoFiltracji= null;
	private float[] rmsSzumuMowy, rmsSzumuPoFiltracji;

	private float[] oknoModulacji	= null;

	// ***********************************************************************
	
	/**
	 * Parametry aktualnie wpisywanego oraz poprzedniego dźwięku
	 */
	protected ParamDzwieku aktParamDzwieku= null, ostParamDzwieku= null;

	/** Kolejka przeznaczona na dźwięki do odegrania */
	protected final ArrayList<ParamDzwieku> kolejkaOdtwarzania=
		new ArrayList<ParamDzwieku>();
	
	// ************************* Zmienne synchronizacyjne ********************
	
	protected final Object synchrObjOdtwarzanie= new Object();

	protected final int czasBlokadyWznowieniaMilisekundy= 500;

	/**
	 * Gdy niezerowe, rozpoczecie generowania jest zablokowane.
	 */
	protected int blokadaCzasowaWznowienia= 0;

	private double poczOdtwarzania= 0;

	/** Wątek generowania zakończony */
	private boolean watekGenerowaniaZakonczony				= true,
					/** Prosi o zakończenie wypisywania najbliższych dźwięków*/
					watekGenerowaniaPrzygotujDoZakonczenia	= true,
					watekGenerowaniaGotowyDoZakonczenia		= false,
					anulacjaSygnaluDzwiekowego				= false;
	
	// ***********************************************************************
	
	// ****************************** Konstruktor ****************************
	
	public GeneratorDzwieku()
	{
		super();
	}
	
	// **************************************************************************
	//                         Metody Publiczne (Startowe)
	// **************************************************************************
	
	public boolean czyPodlaczoneSluchawki()
	{
		return false;
	}

	public boolean czyTrwaOdtwarzanie()
	{
		// True from rozpocznij until zakoncz is called, even while the thread is still finishing.
		return !watekGenerowaniaPrzygotujDoZakonczenia;
	}
	
	public double podajOkresStym()
	{
		return okresStym;
	}
	
	public double podajWspKalib(double czestotliwosc)
	{
		switch (typRetspl)
		{
		case ZERO:
			return 0;
		case AWEIGHT:
			return podajAWeight(czestotliwosc);
		case TABLICA:
			// Table values apply only below 10 kHz; at 10 kHz and above the result is 0.
			return czestotliwosc < 10000 ? podajWspKalibZTablicy(czestotliwosc) : 0;
		}

		return 0;
	}

	/**
	 * Below the first table frequency, the value is extended by the A-weight shape shifted to meet
	 * the first table point. A null table gives 0.
	 */
	public double podajWspKalibZTablicy(double czestotliwosc)
	{
		// Korzystam z tablicy
		if (tablicaWspKalib != null)
		{
			double wspolczynnik= Narzedzia.estymuj(tablicaWspKalib[0], tablicaWspKalib[1],
				czestotliwosc);

			if (czestotliwosc < tablicaWspKalib[0][0])
			{
				// Poniżej najniższej częstotliwości z tablicy uzupełniam
				// kalibrację krzywą A-weight przesuniętą do pierwszego
				// punktu tablicy
				wspolczynnik+= podajAWeight(czestotliwosc)
					- podajAWeight(tablicaWspKalib[0][0]);
			}

			return wspolczynnik;
		}
		else
			return 0;

	}

	/**
	 * Returns the negative of the A-weighting curve in dB, so it is added as gain: about 0 at 1
	 * kHz and about +19 dB at 100 Hz.
	 */
	public static double podajAWeight(double czestotliwosc)
	{
		double licznik= Math.pow(10, 16) * 3.5041384
			* Math.pow(czestotliwosc, 8);
		double kwadratCzest= czestotliwosc * czestotliwosc,
			mianownik= Math.pow(424.31867740600904 + kwadratCzest, 2) * (11589.0930520225 + kwadratCzest)
				* (544440.6704605728 + kwadratCzest)
				* Math.pow(1.4869892824308902E08 + kwadratCzest, 2);

		return -10 * Math.log10(licznik / mianownik);
	}
	
	/** Zwraca poziom natężenia systemu [dB] */
	protected double podajNatSystem() { return 0; };
	
	/** Zwraca maksymalny poziom głośności sygnału przy jakiej można go
	 * ustawić bez zniekształceń
	 */
	public double podajMaxGlosnosc(double czestotliwosc) { return 0; };
	
	// ************************** Metody Prywatne ****************************

	protected void wygenerujSzumBialy(short[] tabl)
	{
		for (int i= 0; i < tabl.length; i++)
			tabl[i]= (short)(Short.MAX_VALUE * ((Math.random() * 2 - 1)));
	}
	
	/**
	 * Funkcja zwraca próbkę okna prostokątnego z dzwonowym
	 * narastaniem i opadaniem wykorzystując cos. Druga połowa okna jest
	 * wyciszona.
	 * 
	 * @param index			Indeks próbki dla jakiej wyliczane jest okno
	 * @param indexZbocze	Długość zbocza w próbkach
	 * @param indexOkno		Długość okna w próbkach
	 * 
	 * @return Wartość próbki z przedziału 0-1
	 */
	protected double przygotujProbkeOknaProstZeZboczemCos(int index,
		int indexZbocze, int indexOkno)
	{
		// Wraps around every indexOkno samples. With 2205 and 22050: rises over 0–2205, stays at 1
		// until 11025, falls until 13230, then stays 0.
		index%= indexOkno;
		if (index < indexZbocze)
			return 0.5 - Math.cos(index * Math.PI / indexZbocze) / 2;
		
		int polowaOkna= indexOkno / 2;
		if (index < polowaOkna)
			return 1;
		
		if (index < polowaOkna + indexZbocze)
			return 0.5 + Math.cos((indexOkno / 2f - index) * Math.PI / indexZbocze) / 2;
		
		return 0;
	}
	
	/**
	 * Funkcja tworzy bufory z sygnałem kalibracyjnym
	 * 
	 * @param czestotliwoscPrzedr	Czestotliwosc próbkowania
	 * @param czestotliwosc			Częstotliwość sygnału, który ma powstać
	 * @param czasTrwania			Czas trwania tonu
	 * @param ampSrodek				Amplituda w środku
	 * @param ampBrzeg				Amplituda na brzegach
	 */
	protected static double[][] przygotujFragmentSygnaluKalib(
		int czestotliwoscPrzedr, double czestotliwosc, double czasTrwania,
		double ampSrodek, double ampBrzeg)
	{
		double[][] bufSyg= new double[2][];
		bufSyg[0]= new double[(int)(czestotliwoscPrzedr * czasTrwania)];
		bufSyg[1]= new double[(int)(czestotliwoscPrzedr * czasTrwania)];
		// Edge length is 50 ms. Amplitude moves linearly between the edge and centre values, and
		// both channels are identical.
		int indexZbocze= (int)(czestotliwoscPrzedr * 0.05);
		float polowa= bufSyg[0].length / 2f;
		
		for (int i= 0; i < bufSyg[0].length; i++)
		{
			double amp= 0;
			if (i < indexZbocze)
				amp= ampBrzeg + (ampSrodek - ampBrzeg) * i / indexZbocze;
			else
				if (i < polowa)
					amp= ampSrodek;
				else
					if (i < indexZbocze + polowa)
						amp= ampSrodek + (ampBrzeg - ampSrodek) *
							(i - polowa) / indexZbocze;
					else
						amp= ampBrzeg;
			
			bufSyg[0][i]= amp * Math.sin(2 * Math.PI * i * czestotliwosc /
				czestotliwoscPrzedr);
			bufSyg[1][i]= bufSyg[0][i];
		}
		
		return bufSyg;
	}
	
	/**
	 * Called only under synchrObjOdtwarzanie. gotBuf is true once at least one buffer of the
	 * current item has been written; silence does not advance calkCzasOdtwarzania, so it does not
	 * count. A speech item (RD_SYG_DZWIEKOWY) blocks the queue until it has been written once, and
	 * is then dropped so it plays only once. Tone and calibration items stay current and repeat
	 * every buffer until the queue supplies a replacement.
	 */
	private boolean przepiszParametryDzwieku()
	{
		boolean zmiana= false;

		boolean aktSygDzwiekowy= aktParamDzwieku != null
				&& aktParamDzwieku.rodzajDzwieku == ParamDzwieku.RD_SYG_DZWIEKOWY,
			gotBuf= poczOdtwarzania < calkCzasOdtwarzania;

		// ostParamDzwieku moves forward only after a buffer was written, so the crossfade and
		// noise ramp always refer to the item that was actually heard.
		if (gotBuf)
		{
			ostParamDzwieku= aktParamDzwieku;

			if (aktSygDzwiekowy)
				aktParamDzwieku= null;
		}

		if (!kolejkaOdtwarzania.isEmpty()
				&& (!aktSygDzwiekowy || gotBuf))
		{
			// Przepiszę parametry z pierwszego elementu kolejki
			aktParamDzwieku= kolejkaOdtwarzania.remove(0);
			zmiana= true;
		}

		return zmiana;
	}

	/**
	 * Appends without clearing the queue; the lock is reentrant when called from odtworzTonISzum.
	 */
	protected void dodajDoKolejkiOdtwarzaniaTonISzum(double czestP,
		double czestL, double natP, double natL, double natSzumP,
		double natSzumL, int zbocze)
	{
		ParamDzwieku paramDzwieku;

		synchronized (synchrObjOdtwarzanie)
		{
			paramDzwieku= new ParamDzwieku();
			paramDzwieku.rodzajDzwieku=
				ParamDzwieku.RD_SYG_TONALNY;
			paramDzwieku.czestP= czestP;
			paramDzwieku.czestL= czestL;
			paramDzwieku.natP= natP;
			paramDzwieku.natL= natL;
			paramDzwieku.natSzumP= natSzumP;
			paramDzwieku.natSzumL= natSzumL;
			paramDzwieku.zbocze= zbocze;

			kolejkaOdtwarzania.add(paramDzwieku);
		}
	}

	/**
	 * Dodaje do kolejki odtwarzania ton z szumem maskującym
	 * 
	 * @param czestP			Częstotliwość tonu dla prawego ucha
	 * @param czestL			Częstotliwość tonu dla lewego ucha
	 * @param natP				Poziom natężenia tonu dla prawego ucha
	 * @param natL				Poziom natężenia tonu dla lewego ucha
	 * @param natSzumP			Poziom natężenia szumu dla prawego ucha
	 * @param natSzumL			Poziom natężenia szumu dla lewego ucha
	 * @param zachowajKolejke	Czy zachować dotychczasową kolejkę odtwarzania?
	 */
	public void odtworzTonISzum(double czestP, double czestL, double natP, double natL,
		double natSzumP, double natSzumL, boolean zachowajKolejke)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			if (!zachowajKolejke)
				kolejkaOdtwarzania.clear();

			dodajDoKolejkiOdtwarzaniaTonISzum(czestP, czestL, natP, natL,
				natSzumP, natSzumL, ParamDzwieku.ZB_BRAK);
		}
	}

	public void odtworzTonZmiennyISzum(double czestP, double czestL, double natP,
		double natL, double zmCzestP, double zmCzestL, double zmNatP, double zmNatL)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			ParamDzwieku paramDzwieku= new ParamDzwieku();

			paramDzwieku.rodzajDzwieku= ParamDzwieku.RD_SYG_TONALNY_ZMIENNY;
			paramDzwieku.czestP= czestP;
			paramDzwieku.czestL= czestL;
			paramDzwieku.natP= natP;
			paramDzwieku.natL= natL;
			paramDzwieku.zmCzestP= zmCzestP;
			paramDzwieku.zmCzestL= zmCzestL;
			paramDzwieku.zmNatP= zmNatP;
			paramDzwieku.zmNatL= zmNatL;

			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(paramDzwieku);
		}
	}

	public void odtworzSygKalib(int natKalib, double czestL, double roznicaSygKalib)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			ParamDzwieku paramDzwieku= new ParamDzwieku();

			paramDzwieku.rodzajDzwieku= ParamDzwieku.RD_SYG_KALIB;
			paramDzwieku.natP= paramDzwieku.natL= natKalib;
			// Both channels use czestL and natKalib.
			paramDzwieku.czestP= czestL;
			paramDzwieku.czestL= czestL;

			paramDzwieku.roznicaSygKalib= roznicaSygKalib;

			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(paramDzwieku);
		}
	}

	public void odtworzNowaListe(int natMowyP, int natMowyL, int natSzumP,
		int natSzumL)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			ParamDzwieku paramDzwieku= new ParamDzwieku();

			paramDzwieku.rodzajDzwieku= ParamDzwieku.RD_SYG_DZWIEKOWY;
			// Continues from the current item's list, or starts at list 0.
			paramDzwieku.lista= aktParamDzwieku == null ? 0 :
				aktParamDzwieku.lista + 1;
			paramDzwieku.slowo= 0;

			paramDzwieku.czestL= paramDzwieku.czestP= 0;

			paramDzwieku.natL= paramDzwieku.natP= CISZA;

			paramDzwieku.natMowyP= natMowyP;
			paramDzwieku.natMowyL= natMowyL;
			paramDzwieku.natSzumP= natSzumP;
			paramDzwieku.natSzumL= natSzumL;
			paramDzwieku.zbocze= ParamDzwieku.ZB_BRAK;

			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(paramDzwieku);
		}
	}

	public void odtworzNastDzwiek()
	{
		synchronized (synchrObjOdtwarzanie)
		{
			if (aktParamDzwieku != null)
			{
				// Does nothing when there is no current item.
				ParamDzwieku paramDzwieku= aktParamDzwieku.clone();

				paramDzwieku.slowo= aktParamDzwieku.slowo + 1;

				kolejkaOdtwarzania.clear();
				kolejkaOdtwarzania.add(paramDzwieku);
			}
		}
	}

	public void odtworzSlowo(double natMowyP, double natMowyL, double natSzumP,
		double natSzumL, int slowo, int zbocze)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			ParamDzwieku paramDzwieku= new ParamDzwieku();

			paramDzwieku.rodzajDzwieku= ParamDzwieku.RD_SYG_DZWIEKOWY;
			paramDzwieku.lista= 0;
			paramDzwieku.slowo= slowo;

			paramDzwieku.czestL= paramDzwieku.czestP= 0;

			paramDzwieku.natL= paramDzwieku.natP= CISZA;

			paramDzwieku.natMowyP= natMowyP;
			paramDzwieku.natMowyL= natMowyL;
			paramDzwieku.natSzumP= natSzumP;
			paramDzwieku.natSzumL= natSzumL;
			paramDzwieku.zbocze= zbocze;

			kolejkaOdtwarzania.clear();
			kolejkaOdtwarzania.add(paramDzwieku);
		}
	}

	public void odtworzSlowa(double[] natMowyP, double[] natMowyL, double natSzumP,
		double natSzumL, int[] slowa, boolean ustawZbocza)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			ParamDzwieku paramDzwieku= new ParamDzwieku();

			paramDzwieku.rodzajDzwieku= ParamDzwieku.RD_SYG_DZWIEKOWY;
			paramDzwieku.lista= 0;
			paramDzwieku.slowo= 0;

			// Nie wpisuję częstotliwości ani nateżenia. Puste w buforze
			paramDzwieku.natL= paramDzwieku.natP= CISZA;

			paramDzwieku.natMowyP= paramDzwieku.natMowyL= CISZA;
			paramDzwieku.natSzumP= natSzumP;
			paramDzwieku.natSzumL= natSzumL;
			paramDzwieku.zbocze= ParamDzwieku.ZB_BRAK;

			kolejkaOdtwarzania.clear();

			for (int i= 0; i < slowa.length; i++)
			{
				ParamDzwieku zmParamDzwieku= paramDzwieku.clone();

				zmParamDzwieku.slowo= slowa[i];

				// When not null, the level arrays are indexed like slowa and must be at least as
				// long.
				zmParamDzwieku.natMowyP= natMowyP != null ? natMowyP[i] : CISZA;
				zmParamDzwieku.natMowyL= natMowyL != null ? natMowyL[i] : CISZA;

				// Jeżeli wpisywane są zbocza
				if (ustawZbocza
						&& i == 0)
				{// Wpisuję zbocze rosnące na początek

					// A single word gets both edges. The 0.75 s delay applies only to the first
					// word.
					zmParamDzwieku.zbocze|= ParamDzwieku.ZB_ROSNACE;
					zmParamDzwieku.opoznienieOdtwarzaniaSlowa= 0.75;
				}

				if (ustawZbocza
						&& i == slowa.length - 1)
				{// Wpisuję zbocze opadające na koniec
					zmParamDzwieku.zbocze|= ParamDzwieku.ZB_OPADAJACE;
				}

				kolejkaOdtwarzania.add(zmParamDzwieku);
			}
		}
	}

	/**
	 * Wywoływana po uruchomieniu wątku generowania
	 */
	protected void rozpocznijOdtwarzanie() { }

	/**
	 * Wysyła fragment bufora @bufor do linii dźwiękowej.
	 */
	protected void wpiszNaLinie(short[] bufor, int offsetInShorts, int sizeInShorts)
	{
	}

	protected double wpiszCisze()
	{
		ustalNatSystem(CISZA);

		Arrays.fill(buf, (short)0);
		// A zeroed connector makes the next buffer fade in from silence. Returns the buffer
		// duration, okresStym seconds.
		Arrays.fill(lacznik, (short)0);

		przygotujIWypiszNaLinie(buf);

		// Czas trwania wpisanego bufora w sekundach
		return buf.length / 2.0 / CZESTOTLIWOSC;
	}

	/** Ustala poziom natężenia systemu dla wpisywanego fragmentu */
	protected void ustalNatSystem(double nat) {}

	/** Zwraca odpowiadajacy nateżeniu poziom wzmocnienia jako współczynnik
	 *  amplitudy pomnożony przez 32767, czyli jako PCM
	 * @param nat Natężenie
	 * @param cz Częstotliwość
	 */
	protected double podajAmpSygSin(double nat, double cz)
	{
		// Amplitude = 10^((nat + kalib − system level)/20), capped at 32767. With both offsets 0,
		// 60 dB gives 1000 and NAT_TLA (20) gives 10. Levels at or below CISZA give 0.
		if (CISZA < nat)
			return Math.min(Math.pow(10, (nat + podajWspKalib(cz) - podajNatSystem()) / 20),
				Short.MAX_VALUE);
		
		return 0;
	}

	/**
	 * Wpisuje sygnał dźwiękowy do bufora @bufWy od pozycji @offset,
	 * skalując go do natężeń prawego i lewego kanału
	 */
	protected void dodajSygDzwiekowy(short[] bufWy, int offset, short[] sygnal,
		float rms, double natP, double natL)
	{
		// Scales the recording so its RMS matches a 1 kHz sine at the same level. Values are
		// overwritten, not added; bufWy needs 2·sygnal.length shorts from offset.
		double ampL= natL > CISZA ? podajAmpSygSin(natL, 1000) / Math.sqrt(2) / rms
				: 0;
		double ampP= natP > CISZA ? podajAmpSygSin(natP, 1000) / Math.sqrt(2) / rms
				: 0;

		for (int i= 0; i < sygnal.length; i++, offset+= 2)
		{
			bufWy[offset]= (short)(sygnal[i] * ampP);
			bufWy[offset + 1]= (short)(sygnal[i] * ampL);
		}
	}
	
	/** Wpisuje ton czysty z szumem maskującym na linię */
	protected double wpiszTon()
	{
		ParamDzwieku prPar= ostParamDzwieku;

		double natOstMax= prPar != null ? Math.max(Math.max(Math.max(prPar.natP,
				prPar.natL), prPar.natSzumP), prPar.natSzumL) : CISZA;

		double natMax= Math.max(Math.max(Math.max(Math.max(aktParamDzwieku.natP,
				aktParamDzwieku.natL), aktParamDzwieku.natSzumP),
			aktParamDzwieku.natSzumL), natOstMax);

		// Uses the larger of the current and previous levels so the crossfade from the previous
		// item fits the same system level.
		ustalNatSystem(natMax);

		// Pełna amplituda
		double ampP= podajAmpSygSin(aktParamDzwieku.natP,
				aktParamDzwieku.czestP),
			ampL= podajAmpSygSin(aktParamDzwieku.natL,
				aktParamDzwieku.czestL);

		// Dopasowuję do całych okresów, by nie było klików.
		long czestLCalk= Math.round(aktParamDzwieku.czestL
				* (buf.length / 2.0) / CZESTOTLIWOSC),
			czestPCalk= Math.round(aktParamDzwieku.czestP
				* (buf.length / 2.0) / CZESTOTLIWOSC);

		// Dopasowanie częstotliwości do całkowitej liczby okresów
		float okrL= (float)(czestLCalk * CZESTOTLIWOSC / (buf.length / 2.0)
				* 2 * Math.PI / CZESTOTLIWOSC),
			okrP= (float)(czestPCalk * CZESTOTLIWOSC / (buf.length / 2.0)
				* 2 * Math.PI / CZESTOTLIWOSC);
		
		// Okno prostokątne zmodulowane dzwonem (cosinusem)
		for (int i= 0, j= 0; i < buf.length; i+= 2, j++)
		{
			// okrL and okrP are radians per frame after each frequency is rounded to a whole
			// number of cycles per buffer, so the repeated buffer joins without a jump. Example
			// for a 0.5 s buffer: 1003 Hz gives 501.5, which rounds to 502 cycles, so 1004 Hz is
			// played.
			buf[i]
				= (short)(oknoModulacji[j] * ampL * Math.sin(j * okrL));

			buf[i + 1]
				= (short)(oknoModulacji[j] * ampP * Math.sin(j * okrP));
		}
		
		// Without modulation, the connector continues the sine from phase 0, which matches the
		// buffer end because the cycles are whole. With modulation, the window already ends in
		// silence.
		if (!modulacja)
		{
			for (int i= 0, j= 0; i < lacznik.length; i+= 2, j++)
			{
				lacznik[i]
					= (short)(Math.sin(j * okrL) * ampL);

				lacznik[i + 1]
					= (short)(Math.sin(j * okrP) * ampP);
			}
		}
		else
			// Przy modulacji łącznik jest pusty
			Arrays.fill(lacznik, (short)0);
			
		// Dodaję do szumu
		{
			wygenerujSzumBialy(szumBialy);
			
			FiltrSzumuMaskujacego.filtruj(szumPoFiltracji, rmsSzumuPoFiltracji,
				szumBialy, aktParamDzwieku.natSzumP > CISZA ?
					aktParamDzwieku.czestP : Double.NaN,
					aktParamDzwieku.natSzumL > CISZA ?
						aktParamDzwieku.czestL : Double.NaN);

			double natSzumPStart= aktParamDzwieku.natSzumP,
				natSzumLStart= aktParamDzwieku.natSzumL,
				natSzumPKoniec= ostParamDzwieku != null ?
					ostParamDzwieku.natSzumP : CISZA,
				natSzumLKoniec= ostParamDzwieku != null ?
					ostParamDzwieku.natSzumL : CISZA;

			dodajSzum(buf, lacznik, szumPoFiltracji, rmsSzumuPoFiltracji, natSzumPStart,
				natSzumLStart, natSzumPKoniec, natSzumLKoniec);
		}

		przygotujIWypiszNaLinie(buf);

		// Czas trwania wpisanego bufora w sekundach
		return buf.length / 2.0 / CZESTOTLIWOSC;
	}

	/**
	 * Wypiszę fragment tonu o mało zmieniającej się częstotliwości i nateżeniu.
	 * Zmiany są linearne w skali logarytmicznej. Zwraca nową wartość fazy.
	 */
	private float podajFragTonuZmiennego(int index,
		float czestPocz, float czestKon,
		float natPocz, float natKon, float phase)
	{
		// Frequency and amplitude move geometrically from start to end values across the buffer
		// (ud runs from 0 to 1). For 1000 → 2000 Hz the frequency is about 1414 Hz halfway. Writes
		// every second short, starting at index (0 or 1).
		double czestZmiana= czestKon / czestPocz,
			natZmiana= natKon / natPocz;

		double delta= 2.0 / buf.length,
			ud= 0;

		float czestLokal,
			natLokal,
			phaseOffset= 0; // Suma

		for (int i= index, k= 0; i < buf.length; i+= 2, k++)
		{
			czestLokal= czestPocz * (float)Math.pow(czestZmiana, ud);

			natLokal= natPocz * (float)Math.pow(natZmiana, ud);

			buf[i]= (short)
				(natLokal
					* oknoModulacji[k] * (float)Math.sin(2 * (float)Math.PI * phaseOffset + phase));

			phaseOffset+= czestLokal / CZESTOTLIWOSC;

			ud+= delta;
		}

		// Only the fractional cycle is kept, so the phase handed to the next buffer carries on the
		// same waveform.
		phaseOffset= (float)(phaseOffset - Math.floor(phaseOffset));

		return phase + phaseOffset * 2 * (float)Math.PI;
	}

	/**
	 * Wpisuje fragment tonu o zmieniającej się częstotliwości i natężeniu,
	 * od czasu @wzgledClk do wzgledClk + okresStym, wraz z szumem maskującym.
	 * Parametry na koniec fragmentu zapisuje w @wyn.
	 */
	protected double wpiszTonZmienny(double wzgledClk, WynikWpisaniaTonuZmiennego wyn)
	{
		// Frequency follows czest·2^(zmCzest·t), with zmCzest in octaves per second; the level
		// follows nat + zmNat·t in dB. Example: 1000 Hz with 1 oct/s gives 1414 Hz at t=0.5 s and
		// 2000 Hz at t=1 s.
		float czestPPocz= (float)(Math.pow(2, aktParamDzwieku.zmCzestP * wzgledClk)
				* aktParamDzwieku.czestP),
			czestPKon= (float)(Math.pow(2, (wzgledClk + okresStym)
				* aktParamDzwieku.zmCzestP) * aktParamDzwieku.czestP);

		// The level is capped by the lower of the maximum levels at the two end frequencies of the
		// fragment.
		double maxPocz= Math.min(podajMaxGlosnosc(czestPPocz), podajMaxGlosnosc(czestPKon));
		double natPPocz= Math.min(maxPocz, aktParamDzwieku.natP + aktParamDzwieku.zmNatP * wzgledClk),
			natPKon= Math.min(maxPocz, aktParamDzwieku.natP + aktParamDzwieku.zmNatP * (wzgledClk + okresStym));

		float czestLPocz= (float)(Math.pow(2, aktParamDzwieku.zmCzestL * wzgledClk)
				* aktParamDzwieku.czestL),
			czestLKon= (float)(Math.pow(2, (wzgledClk + okresStym)
				* aktParamDzwieku.zmCzestL) * aktParamDzwieku.czestL);
		
		double maxLPocz= Math.min(podajMaxGlosnosc(czestLPocz), podajMaxGlosnosc(czestLKon));
		double natLPocz= Math.min(maxLPocz, aktParamDzwieku.natL + aktParamDzwieku.zmNatL * wzgledClk),
			natLKon= Math.min(maxLPocz, aktParamDzwieku.natL + aktParamDzwieku.zmNatL * (wzgledClk + okresStym));

		// Szum nakładany na ton
		double natSzumLKon= nasluchGenerowaniaTonuZmiennego == null ?
					CISZA : nasluchGenerowaniaTonuZmiennego.podajNatSzumu(natLKon),
			natSzumPKon= nasluchGenerowaniaTonuZmiennego == null ?
					CISZA : nasluchGenerowaniaTonuZmiennego.podajNatSzumu(natPKon);

		float ampPPocz, ampPKon, ampLPocz, ampLKon;

		ustalNatSystem(Math.max(Math.max(Math.max(natPPocz, natPKon),
			Math.max(natLPocz, natLKon)), Math.max(natSzumLKon, natSzumPKon)));

		// Pierwsza amplituda
		ampPPocz= (float)podajAmpSygSin(natPPocz, czestPPocz);
		ampPKon= (float)podajAmpSygSin(natPKon, czestPKon);
		ampLPocz= (float)podajAmpSygSin(natLPocz, czestLPocz);
		ampLKon= (float)podajAmpSygSin(natLKon, czestLKon);

		// Wypełniam flagi o zmianach
		wyn.czestP= czestPKon;
		wyn.natP= natPKon;
		wyn.czestL= czestLKon;
		wyn.natL= natLKon;

		// Reports reaching the cap; the listener receives these end-of-fragment values.
		wyn.pozaZakresemP= maxPocz <= natPKon;
		wyn.pozaZakresemL= maxLPocz <= natLKon;
		
		if (ampLPocz == 0
				&& ampLKon == 0)
		{// Znajduję się poza możliwym zakresem
			for (int i= 0; i < buf.length; i+= 2)
				buf[i]= 0;
		}
		else
		{
			przesuniecieKatoweStrLewaSygZmiennego= podajFragTonuZmiennego(0,
				czestLPocz, czestLKon, ampLPocz, ampLKon, przesuniecieKatoweStrLewaSygZmiennego);
		}

		if (ampPPocz == 0
				&& ampPKon == 0)
		{// Znajduję się poza możliwym zakresem
			for (int i= 1; i < buf.length; i+= 2)
				buf[i]= 0;
		}
		else
		{
			// Istnieje identyczne dźwięki, więc kopiuję
			if (ampPPocz == ampLPocz
					&& ampPKon == ampLKon
					&& czestPPocz == czestLPocz
					&& czestPKon == czestLKon)
			{
				// The right channel is copied when both channels would be identical, so only one
				// phase is computed.
				for (int i= 0; i < buf.length; i+= 2)
					buf[i + 1]= buf[i];
			}
			else
			{
				przesuniecieKatoweStrPrawaSygZmiennego= podajFragTonuZmiennego(1,
					czestPPocz, czestPKon, ampPPocz, ampPKon, przesuniecieKatoweStrPrawaSygZmiennego);
			}
		}
			
		// Nakładam na tło szum biały
		{
			wygenerujSzumBialy(szumBialy);
			
			// The noise for each ear's tone masks the other ear, centred on that tone's
			// frequency: the left tone's noise goes to the right channel (1) and the right tone's
			// to the left (0).
			FiltrSzumuMaskujacego.filtruj(szumPoFiltracji, rmsSzumuPoFiltracji,
				szumBialy, natSzumLKon > CISZA ?
					czestLPocz : Double.NaN,
						natSzumPKon > CISZA ?
							czestPPocz : Double.NaN);
			aktParamDzwieku.natSzumP= natSzumLKon;
			aktParamDzwieku.natSzumL= natSzumPKon;

			ParamDzwieku prPar= ostParamDzwieku != null
				? ostParamDzwieku : aktParamDzwieku;
			
			dodajSzum(buf, lacznik, szumPoFiltracji, rmsSzumuPoFiltracji,
				aktParamDzwieku.natSzumP, aktParamDzwieku.natSzumL,
				prPar.natSzumP, prPar.natSzumL);
		}

		przygotujIWypiszNaLinie(buf);

		// Czas trwania wpisanego bufora w sekundach
		return buf.length / 2.0 / CZESTOTLIWOSC;
	}
	
	protected double wpiszSygKalib()
	{
		ustalNatSystem(aktParamDzwieku.natP);

		// The centre is played at natP + half the difference and the edges at natP − half, e.g. 70
		// and 10 give 75 and 65.
		double ampG0= podajAmpSygSin(aktParamDzwieku.natP +
				aktParamDzwieku.roznicaSygKalib / 2, aktParamDzwieku.czestP),
			ampD0= podajAmpSygSin(aktParamDzwieku.natP -
				aktParamDzwieku.roznicaSygKalib / 2, aktParamDzwieku.czestP);

		double[][] bufSyg= przygotujFragmentSygnaluKalib(CZESTOTLIWOSC,
			aktParamDzwieku.czestP, okresStym, ampG0, ampD0);

		// This local buffer hides the field, so the calibration buffer has its own length based on
		// okresStym.
		short[] buf= new short[2 * bufSyg[0].length];
		for (int i= 0, j= 0; i < bufSyg[0].length; i++, j+= 2)
		{
			buf[j]= (short)bufSyg[0][i];
			buf[j + 1]= (short)bufSyg[1][i];
		}

		przygotujIWypiszNaLinie(buf);

		// Czas trwania wpisanego bufora w sekundach
		return buf.length / 2.0 / CZESTOTLIWOSC;
	}

	/**
	 * Wypisuje na bufor sygnał dźwiękowy oraz szum tła
	 *
	 * @return Czas odtwarzania nowego sygnału dźwiękowego
	 */
	protected float wpiszSygDzwiekowy()
	{
		// Chooses which channel of the speech noise goes to output channel 0; the other channel
		// goes to output 1 after the toggle below.
		int stronaMowy= aktParamDzwieku.natMowyP < aktParamDzwieku.natMowyL ? 0 : 1;

		ustalNatSystem(Math.max(Math.max(aktParamDzwieku.natMowyP,
			aktParamDzwieku.natMowyL), Math.max(aktParamDzwieku.natSzumP,
				aktParamDzwieku.natSzumL)));

		short[] buf= bazaDzwiekow.podajSygDzwiekowy(aktParamDzwieku.lista,
			aktParamDzwieku.slowo);
		// The sample array is taken before the release call, and the RMS is read afterwards.
		bazaDzwiekow.zwolnijSygDzwiekowy(aktParamDzwieku.lista, aktParamDzwieku.slowo);

		float rms= bazaDzwiekow.podajRmsSygDzwiekowego(aktParamDzwieku.lista,
			aktParamDzwieku.slowo);

		// Opóźnienie słowa w próbkach obu kanałów
		int przedrLacznik= (int)(aktParamDzwieku.opoznienieOdtwarzaniaSlowa * (2.0 * CZESTOTLIWOSC));
		
		// Rezerwa na zbocza w próbkach obu kanałów
		int przedrRezerwa= CZESTOTLIWOSC / 2;

		// Layout in shorts: the delay, then half of the reserve, then the word (two shorts per
		// mono sample), then the other half of the reserve. The reserve is 22050 shorts, i.e. 0.25
		// s of stereo; a 0.75 s delay adds 66150 shorts.
		short[] bufPelny= new short[buf.length * 2 + przedrLacznik + przedrRezerwa];
		
		int offset= 0;
		{
			offset+= przedrLacznik + przedrRezerwa / 2;
			dodajSygDzwiekowy(bufPelny, offset, buf, rms,
				aktParamDzwieku.natMowyP, aktParamDzwieku.natMowyL);
		}
		
		Arrays.fill(lacznik, (short)0);

		{// Nakładam szum dla lewej i prawej strony
			// Początek szumu. Mnożę przez 2 - parzyste, bo stereo
			int szumOffset= 2 * (int)(Math.random() * Short.MAX_VALUE);

			dodajSzum(bufPelny, lacznik, 0, szumMowy,
				szumOffset + stronaMowy, rmsSzumuMowy[stronaMowy], aktParamDzwieku.natSzumL,
				aktParamDzwieku.natSzumL);

			stronaMowy= ++stronaMowy % 2;

			dodajSzum(bufPelny, lacznik, 1, szumMowy,
				szumOffset + stronaMowy, rmsSzumuMowy[stronaMowy], aktParamDzwieku.natSzumP,
				aktParamDzwieku.natSzumP);
		}

		// Word edges are applied over the 0.25 s reserve, as flagged in the item's zbocze bits.
		dodajZbocze(bufPelny, przedrRezerwa, aktParamDzwieku.zbocze);

		przygotujIWypiszNaLinie(bufPelny);

		// Czas trwania wpisanego bufora w sekundach
		return bufPelny.length / 2f / CZESTOTLIWOSC;
	}


	protected void przygotujIWypiszNaLinie(short[] bufor)
	{
		// The order matters. First the previous connector is crossfaded into the start of this
		// buffer, then the connector just built is saved for the next buffer, and only then is
		// background added.
		for (int i= 0; i < 2; i++)
			dodajLacznik(i, bufor, poprzedniLacznik);

		System.arraycopy(lacznik, 0, poprzedniLacznik, 0, lacznik.length);

		dodajTlo(bufor);

		// Splits the buffer into an even number of fragments so that stop and cancel are checked
		// between them. For a 0.5 s buffer (44100 shorts) and okresStym 0.5: 22050 frames / 22050
		// = 1, times 2 = 2 fragments of 22050 shorts each.
		int liczbaFragmentow= (int) Math.ceil(bufor.length / 2.0F / (okresStym * CZESTOTLIWOSC)) * 2;
		int dlugoscFragmentu= (int) Math.ceil(bufor.length / 2.0F / liczbaFragmentow) * 2;

		// Tylko na początku dodaję zbocze
		if (calkCzasOdtwarzania == 0)
			dodajZbocze(bufor, 0, Math.min(bufor.length, dlugoscFragmentu), ParamDzwieku.ZB_ROSNACE);

		// The cancel flag is reset for every buffer, so a cancel that arrives between buffers has
		// no effect.
		anulacjaSygnaluDzwiekowego= false;

		boolean zakonczono= false;

		for (int offset= 0; offset < bufor.length &&
				!zakonczono; offset+= dlugoscFragmentu)
		{
			// On stop or cancel, the fragment about to be written is faded out and the rest of the
			// buffer is never sent.
			if (watekGenerowaniaPrzygotujDoZakonczenia
					|| anulacjaSygnaluDzwiekowego)
			{
				// Wygaszam ostatni wypisywany fragment
				dodajZbocze(bufor, offset, Math.min(dlugoscFragmentu,
					bufor.length - offset), ParamDzwieku.ZB_OPADAJACE);

				zakonczono= true;
			}

			Narzedzia.debugZapiszSygnal(bufor, offset, dlugoscFragmentu, "sygnal.txt", true);

			wpiszNaLinie(bufor, offset, Math.min(dlugoscFragmentu, bufor.length - offset));
		}

		// Set only after the faded fragment went out; the loop in wykonuj ends on its next test.
		if (watekGenerowaniaPrzygotujDoZakonczenia && zakonczono)
			watekGenerowaniaGotowyDoZakonczenia= true;
	}

	/**
	 * Nakłada na fragment tablicy liniowe zbocze narastające lub opadające
	 * 
	 * @param tabl			Tablica z którą operujemy
	 * @param offset		Początek fragmentu
	 * @param lenInShorts	Długość zbocza w próbkach obu kanałów
	 * @param type			Rodzaj zbocza (ZB_ROSNACE, ZB_OPADAJACE)
	 */
	protected void dodajZbocze(short[] tabl, int offset, int lenInShorts, int type)
	{
		if ((type & ParamDzwieku.ZB_ROSNACE) != 0)
			for (int i= 0; i < lenInShorts; i+= 2)
			{
				tabl[i]
					= (short)(tabl[offset + i] * i / (double)lenInShorts);
				tabl[i + 1]
					= (short)(tabl[offset + i + 1] * i / (double)lenInShorts);
			}
		
		// Gain goes linearly to 0 at the last frame. lenInShorts must be even to keep channel
		// pairs together.
		if ((type & ParamDzwieku.ZB_OPADAJACE) != 0)
			for (int i= 0; i < lenInShorts; i+= 2)
			{
				tabl[offset + lenInShorts - i - 2]
					= (short)(tabl[offset + lenInShorts - i - 2] * i / (double)lenInShorts);
				tabl[offset + lenInShorts - i - 1]
					= (short)(tabl[offset + lenInShorts - i - 1] * i / (double)lenInShorts);
			}
	}

	/**
	 * ZB_ROSNACE and ZB_OPADAJACE are bits and may both be set. Lengths are clamped to the array.
	 */
	protected void dodajZbocze(short[] tabl, int lenInShorts, int type)
	{
		if ((type & ParamDzwieku.ZB_ROSNACE) != 0)
			dodajZbocze(tabl, 0, Math.min(lenInShorts, tabl.length), ParamDzwieku.ZB_ROSNACE);

		if ((type & ParamDzwieku.ZB_OPADAJACE) != 0)
			dodajZbocze(tabl, Math.max(0, tabl.length - lenInShorts),
				Math.min(lenInShorts, tabl.length), ParamDzwieku.ZB_OPADAJACE);
	}

	/**
	 * Dodaje szum o odpowiednim natężeniu nakładając go na bufor
	 */
	protected void dodajSzum(short[] bufDoRampowania, short[] bufLacznika,
		short[] szum, float[] rmsSzumu, double natSzumPPocz, double natSzumLPocz, double natSzumPKon, double natSzumLKon)
	{
		dodajSzum(bufDoRampowania, bufLacznika, 0, szum, 0, rmsSzumu[0], natSzumLPocz, natSzumLKon);
		dodajSzum(bufDoRampowania, bufLacznika, 1, szum, 1, rmsSzumu[1], natSzumPPocz, natSzumPKon);
	}

	/**
	 * The gain makes the noise RMS equal to the RMS of a sine calibrated at 1 kHz: the sine peak /
	 * √2 / noise RMS. Levels at or below CISZA give 0.
	 */
	private void dodajSzum(short[] bufDoRampowania, short[] bufLacznika, int posBufOut,
		short[] szum, int posSzumBuf, float rmsSzumu, double natSzumPocz, double natSzumKon)
	{
		// Amplituda szumu: amplituda skalibrowanego sinusa sprowadzona do RMS
		// i podzielona przez RMS szumu
		double ampSzumPocz= natSzumPocz > CISZA ? podajAmpSygSin(natSzumPocz, 1000)
				/ Math.sqrt(2) / rmsSzumu : 0;

		double ampSzumKon= natSzumKon > CISZA ? podajAmpSygSin(natSzumKon, 1000)
				/ Math.sqrt(2) / rmsSzumu : 0;

		// The noise factor goes linearly from ampSzumKon at index 0 towards ampSzumPocz at the end
		// of the buffer. The connector gets noise at ampSzumPocz, read from the indices right
		// after this buffer, so the next crossfade continues the same noise. Sums are narrowed to
		// short without clamping, so values beyond ±32767 wrap around.
		double ampDelta= ampSzumPocz - ampSzumKon;

		if (ampSzumPocz != 0
				|| ampSzumKon != 0)
		{
			// Liniowa zmiana amplitudy szumu w buforze
			for (int i= posBufOut, i2= posSzumBuf; i < bufDoRampowania.length; i+= 2, i2+= 2)
				bufDoRampowania[i]= (short)(bufDoRampowania[i] +
					(ampSzumKon + i * ampDelta / bufDoRampowania.length) *
						szum[i2 % szum.length]);

			// Drukowanie szumu filtrowanego do bufora łącznika
			for (int i= posBufOut, i2= posSzumBuf + bufDoRampowania.length;
				i < bufLacznika.length; i+= 2, i2+= 2)
				bufLacznika[i]= (short)(bufLacznika[i] +
					ampSzumPocz * szum[i2 % szum.length]);
		}
	}

	/**
	 * Nakłada na dźwięk o kanale @kanal z bufora @bufWyWe liniowy łącznik
	 * z buforem @bufWe
	 * 
	 * @param kanal		Kanał nakładanego bufora
	 * @param bufWyWe	Bufor dla którego wykonuję operację
	 * @param bufWe		Poprzedni łącznik
	 */
	protected void dodajLacznik(int kanal, short[] bufWyWe,
		short[] bufWe)
	{
		// Linear crossfade: the old sound's weight falls from 1 to 0 over the overlap. Halfway
		// through a 4410-short connector, both weigh 0.5.
		int len= Math.min(bufWyWe.length, bufWe.length);
		
		// Nakładam stary dźwięk
		for (int i= kanal; i < len; i+= 2)
		{
			float ud= (float)(i - kanal) / len;
			
			bufWyWe[i]
				= (short)((bufWe[i] * (1 - ud) + bufWyWe[i] * ud));
		}
	}

	/**
	 * Dodaje tło do bufora @tabl, jeżeli maksymalna amplituda bufora jest
	 * mniejsza od amplitudy tła
	 */
	protected void dodajTlo(short[] tabl)
	{
		double maxAmp= 0;

		for (short amp: tabl)
			maxAmp= Math.max(Math.abs(amp), maxAmp);

		// Background is added only when the buffer's peak is below the amplitude of NAT_TLA, and
		// only the difference is added.
		double ampTla= podajAmpSygSin(NAT_TLA, 1000) - maxAmp;

		if (ampTla > 0)
		{
			// Wyliczam tablicowo częstotliwość tła, dopasowaną do okna, czyli
			// wrzucę dokładnie całkowitą liczbę okresów
			int nTlo= (int)Math.round(0.5 * tabl.length * CZEST_TLA / CZESTOTLIWOSC);
			// Dopasowanie częstotliwości do całkowitej liczby okresów
			double okrP= nTlo / (double)(tabl.length / 2f) * CZESTOTLIWOSC * 2 * Math.PI / CZESTOTLIWOSC;

			// The background is rounded to whole cycles: a 0.5 s buffer gives round(2.5) = 3
			// cycles, i.e. 6 Hz.
			for (int i= 0, j= 0; i < tabl.length; i+= 2, j++)
			{
				short val= (short)(Math.sin(j * okrP) * ampTla);

				tabl[i]+= val;
				tabl[i + 1]+= val;
			}
		}
	}

	// ****************************** Metody Wątku ***************************

	/**
	 * Przygotowuje bufory i okno modulacji do pracy
	 */
	public void przygotuj()
	{
		// Must run before rozpocznij. Buffer sizes follow okresStym and modulacja as they are now;
		// changing either later needs another call.
		int len= (int)(okresStym * CZESTOTLIWOSC);
		buf= new short[len * 2];
		// 4410 shorts, i.e. 50 ms of stereo; the mask keeps the length even.
		lacznik= new short[(int)(CZESTOTLIWOSC * 0.1) & ~1];
		poprzedniLacznik= new short[lacznik.length];

		// Noise covers the buffer plus the connector, so the connector continues the buffer's
		// noise.
		szumBialy= new short[buf.length + lacznik.length];
		szumPoFiltracji= new short[szumBialy.length];
		rmsSzumuPoFiltracji= new float[2];

		oknoModulacji	= new float[(int)(okresStym * CZESTOTLIWOSC)];

		if (modulacja)
			for (int i= 0; i < oknoModulacji.length; i++)
				oknoModulacji[i]= (float)przygotujProbkeOknaProstZeZboczemCos(i, 2205,
					(int)(okresStym * CZESTOTLIWOSC));
		else
			Arrays.fill(oknoModulacji, 1f);
	}

	/** Uruchamia wątek generowania sygnału na linię */
	public void rozpocznij()
	{
		// Przy aktywnej blokadzie czasowej nie startuję
		synchronized (synchrObjOdtwarzanie)
		{
			// Stays blocked while any zakoncz(true) delay is still pending.
			if (blokadaCzasowaWznowienia == 0)
			{
				// Clearing these also withdraws a pending stop request if the thread is still
				// running.
				watekGenerowaniaPrzygotujDoZakonczenia= false;
				watekGenerowaniaGotowyDoZakonczenia= false;

				if (watekGenerowaniaZakonczony)
				{
					watekGenerowaniaZakonczony= false;
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							wykonuj();
						}
					}).start();

					rozpocznijOdtwarzanie();
				}
			}
		}
	}

	/**
	 * Prosi wątek generowania o zakończenie.
	 *
	 * Opcjonalnie blokuje na chwilę możliwość wystartowania kolejnego wątku.
	 */
	public void zakoncz(boolean czasNaBlokade)
	{
		synchronized (synchrObjOdtwarzanie)
		{
			watekGenerowaniaPrzygotujDoZakonczenia= true;

			if (czasNaBlokade)
			{
				blokadaCzasowaWznowienia++;

				// new Handler() binds to the calling thread's Looper, so zakoncz(true) needs a
				// thread that has one. The counter is decremented on that thread, outside the
				// lock.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						blokadaCzasowaWznowienia--;
					}
				}, czasBlokadyWznowieniaMilisekundy);
			}
		}
	}

	/**
	 * Przerywa wypisywanie bieżącego sygnału z wygaszeniem ostatniego
	 * fragmentu
	 */
	public void anulujSygnalDzwiekowy()
	{
		// Takes effect at the next fragment boundary of the buffer being written.
		anulacjaSygnaluDzwiekowego= true;
	}

	public void wykonuj()
	{
		// Zero playing time also marks the first buffer, which gets the fade-in in
		// przygotujIWypiszNaLinie.
		calkCzasOdtwarzania= 0;
		calkCzasCiszy= 0;
		ostParamDzwieku= null;
		aktParamDzwieku= null;

		// The assignment happens before the test, so watekGenerowaniaZakonczony is true at the
		// moment the loop exits; rozpocznij reads it to decide whether a new thread is needed.
		while (!(watekGenerowaniaZakonczony= watekGenerowaniaGotowyDoZakonczenia))
		{
			// Ewentualnie wpiszę kolejny element odtwarzania
			synchronized (synchrObjOdtwarzanie)
			{
				if (przepiszParametryDzwieku())
				{
					// Wpisuję czas rozpoczęcia danego elementu, by wiedzieć, w którym
					// elemencie znajduję się
					poczOdtwarzania= calkCzasOdtwarzania;
				}
			}

			if (aktParamDzwieku != null)
				switch (aktParamDzwieku.rodzajDzwieku)
				{
				case ParamDzwieku.RD_SYG_KALIB:
					calkCzasOdtwarzania+= wpiszSygKalib();
					break;
				case ParamDzwieku.RD_SYG_TONALNY:
					calkCzasOdtwarzania+= wpiszTon();
					break;
				// While the sound database is not ready, silence is written and counted as silence
				// time, which keeps the word pending in przepiszParametryDzwieku.
				case ParamDzwieku.RD_SYG_DZWIEKOWY:
					// Można wpisywać wtedy, kiedy dysponuję buforem

					if (bazaDzwiekow != null
							&& bazaDzwiekow.czyGotowySygDzwiekowy(aktParamDzwieku.lista,
								aktParamDzwieku.slowo))
					{
						calkCzasOdtwarzania+= wpiszSygDzwiekowy();

						if (nasluchGenerowaniaSygDzwiekowego != null)
							nasluchGenerowaniaSygDzwiekowego.przyWpisaniuDzwiekuDoBufora(aktParamDzwieku.lista,
								aktParamDzwieku.slowo);
					}
					else
						calkCzasCiszy+= wpiszCisze();

					break;
				case ParamDzwieku.RD_SYG_TONALNY_ZMIENNY:
					{
						WynikWpisaniaTonuZmiennego wyn= new WynikWpisaniaTonuZmiennego();

						// The variable tone gets the seconds elapsed since its item started, so
						// frequency and level continue across buffers.
						calkCzasOdtwarzania+= wpiszTonZmienny(calkCzasOdtwarzania - poczOdtwarzania, wyn);

						// Przekazuję parametry końca fragmentu do nasłuchu
						if (nasluchGenerowaniaTonuZmiennego != null)
							nasluchGenerowaniaTonuZmiennego.przyWpisaniuTonuZmiennegoDoBufora(wyn.czestP,
								wyn.czestL, wyn.natP, wyn.natL,
								wyn.pozaZakresemP, wyn.pozaZakresemL);
					}
					break;
				default:
					calkCzasCiszy+= wpiszCisze();
					break;
				}
			else
				calkCzasCiszy+= wpiszCisze();
		}

		zakonczOdtwarzanie();
	}

	/** Wywoływana po zakończeniu wątku generowania */
	protected void zakonczOdtwarzanie()
	{}
}
