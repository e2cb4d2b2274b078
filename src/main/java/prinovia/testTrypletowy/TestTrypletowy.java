/*
 * Runs an adaptive digit-triplet speech test on two curves and animates its chart. rozpocznij
 * queues the first triplet. losujTryplet draws three different digits, and odtworzTryplet turns
 * the current speech parameter into per-ear levels for GeneratorDzwieku. sprawdzTryplet scores
 * each answer into dane, refits the psychometric curve, starts the shift animation and plays the
 * next triplet. podajNastParamMowyTest moves the parameter index by the number of correct digits
 * and decides when a curve ends; ustalNastParamMowy then switches curves or ends the test.
 * ustalDane must run before rozpocznij, since odtworzTryplet reads dane.komfortNat without a null
 * check.
 */
package prinovia.testTrypletowy;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import prinovia.GeneratorDzwieku;
import prinovia.Narzedzia;

import java.util.Date;

import mobile.prinovia.BadanieSluchu;

public class TestTrypletowy
	extends WykresZrozMowy implements GeneratorDzwieku.NasluchGenerowaniaSygDzwiekowego {
	//---------------------------//
	//---------- STALE ----------//
	//---------------------------//
	public static final int CZEST_ODSWIEZANIA_HZ = 25;
	public static final float MIN_PREDKOSC = 0.21f;
	//---------------------------//
	//--------- ZMIENNE ---------//
	//---------------------------//
	protected final Handler uchwyt = new Handler();
	protected final int[] tryplet = new int[3];
	/**
	 * Counts how often each digit 0–9 has been drawn. It is only ever incremented, so the
	 * balancing spans every triplet this object draws.
	 */
	protected final int[] rozkladWylosowanychCyfr = new int[0x0a];
	/**
	 * Digits written to the playback buffer for the current triplet; reset to 0 each time a new
	 * triplet is queued.
	 */
	protected int liczbaOdtworzonychCyfrWTryplecie = 0;
	/**
	 * Triplets per curve: a curve ends once it holds liczbaTrypletow·3 words, which is 72 by
	 * default.
	 */
	protected int liczbaTrypletow = 24;
	protected final GeneratorDzwieku generatorDzwieku;
	//---------------------------//
	//---------- KLASY ----------//
	//---------------------------//
	public static class Dane extends WykresZrozMowy.Dane {
		/**
		 * Used by Parsuj, which fills the arrays from text.
		 */
		protected Dane() {  }
		public Dane(double l_slow_max, double min_mowy, double sr_czasu_slowa) {
			super(l_slow_max, min_mowy, sr_czasu_slowa);
			// One row per curve, each as long as paramMowy, which the super constructor has
			// already set.
			czas = new double[][]{null, null};
			sluchawki = new boolean[][]{null, null};
			czas[0] = new double[paramMowy.length];
			czas[1] = new double[paramMowy.length];
			sluchawki[0] = new boolean[paramMowy.length];
			sluchawki[1] = new boolean[paramMowy.length];
		}
		public static TestTrypletowy.Dane Parsuj(String dane) {
			TestTrypletowy.Dane nDane = new TestTrypletowy.Dane();
			return	(nDane.parsuj(dane)) ?
					nDane : null;
		}
		public double[][] czas = null;
		public boolean[][] sluchawki = null;
		/**
		 * Epoch milliseconds of the last booked checkpoint; 0 means timing is not running.
		 */
		private long ostatniMiedzyczas;
		//---- METODA ----// Rozpoczyna pomiar czasu badania, jezeli nie jest juz prowadzony.
		public void rozpocznijPomiarCzasuBadania() {
			if(ostatniMiedzyczas == 0)
				ostatniMiedzyczas = new Date().getTime();
		}
		//-----------------// Przerywa pomiar czasu badania.
		public void przerwijPomiarCzasuBadania() {
			ostatniMiedzyczas = 0;
		}
		//-----------------// Przy następnych wywołaniach zakodowuje czas i czy były słuchawki.
		public void uaktualnijParamKontrolne(int paramBadania_i, int krzywa_i) {
			if(	paramBadania_i < 0 || krzywa_i < 0 ||												//Zabezpieczenie przed początkowymi wartościami paramBadania_i, krzywa_i.
				czas == null  ||  krzywa_i >= czas.length			||  czas[krzywa_i] == null  ||	paramBadania_i >= czas[krzywa_i].length ||
				sluchawki == null  ||  krzywa_i >= sluchawki.length ||  sluchawki[krzywa_i] == null  ||    paramBadania_i >= sluchawki[krzywa_i].length)
				return;
			long	teraz_i = new Date().getTime();
			//---- Obsługa komórki 'czas' ----//
			if(ostatniMiedzyczas != 0) {
				// Books the time since the last checkpoint into this cell and moves the checkpoint
				// forward. For example, a checkpoint at 10 000 ms and a current time of 12 500 ms
				// adds 2.5 s.
				czas[krzywa_i][paramBadania_i] += (teraz_i - ostatniMiedzyczas)/1000.0;
				ostatniMiedzyczas = teraz_i;
			}
			//---- Obsługa komórki 'sluchawki' ----//
			if(BadanieSluchu.badanieSluchu == null  ||  BadanieSluchu.badanieSluchu.get() == null)
				return;
			AudioManager manager = (AudioManager)BadanieSluchu.badanieSluchu.get().getSystemService(Context.AUDIO_SERVICE);
			sluchawki[krzywa_i][paramBadania_i] = manager.isWiredHeadsetOn();
		}
		//-----------------// Zwraca sumę czasu pełnego badania.
		public double podajSumarycznyCzasBadania() {
			double sumCzas = 0;
			if(czas != null)
			for(double[] tCzasProgu: czas)
			if(tCzasProgu != null)
			for(double tCzas: tCzasProgu)
				sumCzas += tCzas;
			// Adds the running interval that no cell has booked yet.
			if(ostatniMiedzyczas != 0)
				sumCzas += (new Date().getTime() - ostatniMiedzyczas)/1000.0;
			return sumCzas;
		} //---------//
		@Override public boolean parsuj(String dane) {
			if(dane == null)  return false;
			String[] sdane = dane.split("\\|");
			try {
				double[][]	pCzas	= null;
				boolean[][]	pSlu	= null;
				// Fields 9–12 hold the two time rows and the two headset rows that
				// doLancuchaZnakow appends. With fewer than 13 fields, both arrays end up null.
				if(13 <= sdane.length) {  //Parsowanie nowych parametrów pomiaru.
					pCzas = new double[][]{null, null};
					pSlu = new boolean[][]{null, null};
					pCzas[0] = Narzedzia.konwertujDoTabDouble(sdane[9]);
					pCzas[1] = Narzedzia.konwertujDoTabDouble(sdane[10]);
					pSlu[0] = Narzedzia.konwertujDoTabBool(sdane[11]);
					pSlu[1] = Narzedzia.konwertujDoTabBool(sdane[12]);
				}
				// czas and sluchawki are replaced only after the base parse succeeds, so a failure
				// here or in the extra fields leaves them as they were.
				if(!super.parsuj(dane))	return false;
				czas = pCzas;  sluchawki = pSlu;
			} catch(Exception blad) {
				return false;
			}
			return true;
		} //---------//
		@Override public String doLancuchaZnakow() {
			String sDane = super.doLancuchaZnakow();
			if( sDane == null)						return null;
			// Without the two time rows nothing is produced, so a serialized record carries the
			// four extra fields that parsuj reads back.
			if( czas == null  || czas.length != 2)	return null;
			sDane +=	'|' + Narzedzia.konwertujTabDouble(czas[0], "#.##")+
						'|' +  Narzedzia.konwertujTabDouble(czas[1], "#.##")+
						'|' + Narzedzia.konwertujTabBool(sluchawki[0])+
						'|' + Narzedzia.konwertujTabBool(sluchawki[1]);
			return sDane;
		} //---------//
	}
	//---------------------------//
	//--------- METODY ----------//
	//---------------------------//
	// Konstruktor.
	public TestTrypletowy(GeneratorDzwieku nGenerator) { 
		generatorDzwieku = nGenerator;
		// A null generator is allowed: triplets are then drawn and scored but never played.
		if(null != nGenerator) {
			nGenerator.ustalOkresStym(0.5);
			nGenerator.przygotuj();
		}
	} //---------//
	public TestTrypletowy.Dane podajDane() {
		return (TestTrypletowy.Dane)dane;
	} //---------//
	public int podajLiczbeOdtworzonychCyfr() {
		return liczbaOdtworzonychCyfrWTryplecie;
	} //---------//
	public int podajLiczbeTrypletow() {
		return liczbaTrypletow;
	} //---------//
	public void ustalKomfortNat(double[] tKomfortNat) {
		dane.komfortNat = tKomfortNat;
	} //---------//
	public void ustalDane(Dane nDane) {
		super.ustalDane(nDane);
		// A fresh set of curves is fitted to the new data, so fits from earlier data are not
		// carried over.
		funkcjePsychometryczne = new FunkcjePsychometryczne();
		funkcjePsychometryczne.dopasuj(nDane);
		ustalRodzajePkt(RodzajPunktu.pktKolo, RodzajPunktu.pktX);
	} //---------//
	//-------------------// Ustala opcje wykresu.
	public void ustalPunktacjeWgTrypletow(boolean wgTryplet, boolean wlacz_animacje) {
		// With animation on, przesuw restarts at 1 and przesunWykres steps it down; otherwise the
		// chart is updated once.
		if(wlacz_animacje) {
			danePrzesuw = new DanePrzesuw();
			przesuw = 1;
		}
		super.ustalPunktacjeWgTrypletow(wgTryplet);
		czyPunktacjaWgTrypletu = wgTryplet;
		if(wlacz_animacje) {
			przesunWykres();
		} else { 
			uaktualnij(); }
	} //---------//
	public void ustalLiczbeTrypletow(int tLiczbaTrypletow) {
		liczbaTrypletow = tLiczbaTrypletow;
	} //---------//
	//-------------------// Inicjuje badanie. Ustala nasłuch generowania dźwięku i uruchamia generator.
	public void rozpocznij() {
		odtworzTryplet(-1);  //Losuje i kolejkuje (na generatorze) tryplet poczatkowy.
		if(null != generatorDzwieku) {
			generatorDzwieku.ustalNasluchGenerowaniaSygDzwiekowego(this);
			generatorDzwieku.rozpocznij();  //Jeśli podano obiekt generatora, to zostanie uruchomiony.
		}
		// Timing starts only if data was set, and the call has no effect when timing is already
		// running.
		if(null != dane)
			podajDane().rozpocznijPomiarCzasuBadania();
	} //---------//
	//-------------------// Zatrzymuje generator.  Przerywa pomiar czasu badania.
	public void zakoncz(boolean przerwij) {
		if(null != generatorDzwieku)
			generatorDzwieku.zakoncz(przerwij);
		// Books the last interval into the current cell before stopping, because
		// przerwijPomiarCzasuBadania discards the checkpoint.
		if(null != dane) {
			podajDane().uaktualnijParamKontrolne(aktInd, aktKrzywa);
			podajDane().przerwijPomiarCzasuBadania();
		}
	} //---------//
	//-------------------// Funkcja NasluchGenerowaniaSygDzwiekowego
	//Wywoływana, gdy kolejne słowo trypletu jest wpisywane do bufora odtwarzającego.
	@Override public void przyWpisaniuDzwiekuDoBufora(int wepisanyDzwiek_i, int rodzajDzwieku_i) {
		// Counts digits as they reach the buffer; odtworzTryplet resets the count for each new
		// triplet.
		++liczbaOdtworzonychCyfrWTryplecie;
		uaktualnij();
	} //---------//
	//-------------------// Modyfikuje tablicę tryplet losując kolejne słowa.
	//Losowane są słowa 0-9 z użyciem wspNorm->korekta.  Wszystkie słowa w trypletiż inne.
	//Losowanie polega na dodaniu wag słów do tablicy skumulowaneSumy.
	//Następnie potencjalnie powtórki eliminowane są losowaniem nowego trypletu.
	protected void losujTryplet() {
		// Each digit's weight is (highest count + 1) minus its own count, so less-drawn digits are
		// favoured and every weight is at least 1; a korekta of -100 or less drops the digit
		// entirely. For example, if digit 3 was drawn twice and the others never, every weight is
		// 3 except 1 for digit 3.
		int maxLosowaniaCyfry	= 0;
		for(int na_i = 0; na_i < rozkladWylosowanychCyfr.length; ++na_i)
			maxLosowaniaCyfry = Math.max(maxLosowaniaCyfry, rozkladWylosowanychCyfr[na_i]+1);
		int[] skumulowaneSumy= new int[0x0a];
		for(int na_i = 0; na_i < skumulowaneSumy.length; ++na_i) {
			skumulowaneSumy[na_i] = ((0 < na_i) ?  skumulowaneSumy[na_i-1] : 0) +
				((wspNorm.korekta[na_i] <= -100) ?
					0 :
					(maxLosowaniaCyfry-rozkladWylosowanychCyfr[na_i])); }
		// The whole triplet is redrawn until all three digits differ, so at least three digits
		// must keep a nonzero weight for the loop to end.
		do {
			for(int na_i = 0; na_i < tryplet.length; ++na_i) {
				double	los = Math.random(),
						maxLos = skumulowaneSumy[skumulowaneSumy.length-1],
						losRZ = los*maxLos;
				tryplet[na_i] = 0;
				while(skumulowaneSumy[tryplet[na_i]] < losRZ)
					++tryplet[na_i];
			}
		} while(tryplet[0] == tryplet[1]  ||  tryplet[0] == tryplet[2]  ||  tryplet[1] == tryplet[2]);
		// Counts are updated only for the accepted triplet, not for rejected draws.
		for(int na_i = 0; na_i < 3; ++na_i)
			++rozkladWylosowanychCyfr[tryplet[na_i]]; 
	} //---------//
	//-------------------// Ustala parametry słów generatora i nakazuje generatorowi ich odtworzenie.
	protected void odtworzTryplet(int liczbaPoprawnychCyfr) {
		if(!ustalNastParamMowy(liczbaPoprawnychCyfr)) {  //Zwraca false jeżeli koniec badania.
			if(null != nasluchAudiogramu)
				nasluchAudiogramu.przyZakonczeniuBadania(this);
			return;
		}
		losujTryplet();
		double[]	natS_P = new double[3],
					natS_L = new double[3];
		// logPoprawka is 10·log10(10^(p/10)+1), the decibel sum of p and 0 dB: p = 0 gives about
		// 3.01 and p = 10 about 10.41. It is subtracted only from the active curve's komfortNat
		// entry.
		double nastParamMowy = podajAktParamMowy(),
			   logPoprawka = (float)Math.log10(Math.pow(10, nastParamMowy/10.0) + 1)*10.0f;
		double	aktKomfortNatP = ((podajAktKrzywa() == 0) ?
					dane.komfortNat[0] - logPoprawka :
					dane.komfortNat[0]),
				aktKomfortNatL = ((podajAktKrzywa() == 1) ?
					dane.komfortNat[1] - logPoprawka :
					dane.komfortNat[1]);
		// Curve 0 plays on the P channel and curve 1 on the L channel. Each word's level is the
		// adjusted komfortNat, plus the speech parameter, plus that digit's korekta.
		for(int na_i = 0; na_i < 3; ++na_i) {
			double korekta = wspNorm.korekta[tryplet[na_i]];
			// CISZA keeps the inactive side's channel silent.
			natS_P[na_i] = (podajAktKrzywa() == 0) ?
				aktKomfortNatP + nastParamMowy + korekta :  GeneratorDzwieku.CISZA;
			natS_L[na_i] = (podajAktKrzywa() == 1) ?
				aktKomfortNatL + nastParamMowy + korekta :  GeneratorDzwieku.CISZA; }
		// Without a generator the triplet is only drawn.
		if(null != generatorDzwieku)
			generatorDzwieku.odtworzSlowa(natS_P, natS_L, aktKomfortNatP, aktKomfortNatL, tryplet, true);
		liczbaOdtworzonychCyfrWTryplecie = 0;
		uaktualnij();
	} //---------//
	//-------------------// Zwraca indeks następnego parametru mowy dla krzywej lub -1, gdy krzywa została zakończona.
	private int podajNastParamMowyTest(int nKrzywa, int liczbaPrawidlowych) {
		// Counts the words already presented on this curve across all indices.
		int tLiczbaPowtorzen = 0;
		for(int na_i = 0; na_i < dane.paramMowy.length; ++na_i)
			tLiczbaPowtorzen += dane.lSlow[nKrzywa][na_i];
		// Ends the curve early when the last index has at least 6 words and none of them correct.
		boolean	minimumSlowNaKoncu	= 6 <= dane.lSlow[nKrzywa][dane.paramMowy.length-1] &&
									  0 == dane.lOdpPrawidlowych[nKrzywa][dane.paramMowy.length-1];
		// An untouched curve starts at podajPoczInd().
		if(0 == tLiczbaPowtorzen)	return podajPoczInd();
		if(liczbaTrypletow*3 <= tLiczbaPowtorzen ||  minimumSlowNaKoncu)  return -1;
		int indeksZmiany = -1;
		// 0 correct digits raise the index by 2 and 1 correct raises it by 1; 2 correct lower it
		// by 1 and 3 correct by 2; -1 (the first call) keeps it. The result is clamped, so aktInd
		// 6 with length 8 and 0 correct gives min(7, 8) = 7.
		if(liczbaPrawidlowych == -1)				  indeksZmiany =  0;
		else if(liczbaPrawidlowych ==  0)			  indeksZmiany =  2;
		else if(liczbaPrawidlowych ==  1)			  indeksZmiany =  1;
		else if(liczbaPrawidlowych ==  2)			  indeksZmiany = -1;
		else if(liczbaPrawidlowych ==  3)			  indeksZmiany = -2;
		else										  indeksZmiany =  0;
		return Math.max(0, Math.min(dane.paramMowy.length-1, aktInd+indeksZmiany));
	} //---------//
	//-------------------// Ustala bieżący indeks parametru mowy. Jeżeli tablice zostały wyczerpane to ustawia aktInd = -1.
	public boolean ustalNastParamMowy(int liczbaPrawidlowych) {
		// When the current curve is finished, the other curve is tried with the same correct
		// count, and aktKrzywa switches only if that curve still has words to give.
		aktInd = podajNastParamMowyTest(aktKrzywa, liczbaPrawidlowych);
		if(aktInd == -1) {
			aktInd = podajNastParamMowyTest((aktKrzywa+1)%2, liczbaPrawidlowych);
			if(aktInd != -1)  aktKrzywa = (aktKrzywa+1)%2;
		}
		return (aktInd != -1);
	} //---------//
	//-------------------// Zlicza statystyke i ewentualnie uaktualnia wykres.
	//Następnie wywołuje modyfikuje tablicę tryplet i wywołuje generator słów.
	//Po ostatnim trypletcie ustawia aktInd na -1 aby zakończyć badanie.
	public void sprawdzTryplet(int[] odp) {
		int liczbaPrawidlowych = 0;
		// With aktInd at -1 nothing is scored, and odtworzTryplet runs with 0.
		if(aktInd != -1) {
			danePrzesuw = new DanePrzesuw(); //Tworzy obiekt danePrzesuw.
			przesuw = 1;
			for(int na_i = 0; na_i < 3; ++na_i) {
				// A digit counts only if it matches at the same position; answers above 9 are
				// tallied separately.
				boolean odpPrawidl = (tryplet[na_i] == odp[na_i]);
				dane.lOdpPrawidlowych[aktKrzywa][aktInd] += odpPrawidl ? 1 : 0;
				liczbaPrawidlowych += odpPrawidl ? 1 : 0;
				dane.lSlowNiezroz[aktKrzywa][aktInd] += (9 < odp[na_i]) ? 1 : 0; //Powtórzono słowo
				++dane.lSlow[aktKrzywa][aktInd]; }
			dane.lTrypletowPrawidlowych[aktKrzywa][aktInd] += (liczbaPrawidlowych == 3) ? 1 : 0;
			// Appends one entry per triplet: the parameter to one decimal place, P or L, the
			// triplet and the answer, ending with ';'.
			dane.przebieg = (((null == dane.przebieg)? "" : dane.przebieg) +
				Narzedzia.konwertujDouble(dane.paramMowy[aktInd], "#.#") + " " +
				((aktKrzywa == 0) ?  "P" : "L") +
				" " + Narzedzia.konwertujTryplet(tryplet) + " " +
				Narzedzia.konwertujTryplet(odp) + ";");
			// Books time and headset state before refitting the curve and starting the chart
			// animation.
			podajDane().uaktualnijParamKontrolne(aktInd, aktKrzywa);
			funkcjePsychometryczne.dopasuj(dane, aktKrzywa);
			przesunWykres();
		}
		odtworzTryplet(liczbaPrawidlowych); //Ustawia aktInd po weryfikacji wartości prawidlowych.
	} //---------//
	//-------------------// Rysunek przesunięcia wykresu.
	public void przesunWykres() {
		// Each tick lowers przesuw by up to 0.0525 and reposts itself after 40 ms, so from 1 it
		// reaches 0 in about 20 ticks, roughly 0.8 s. The call that finds 0 stops the chain
		// without updating.
		if(przesuw != 0) {
			przesuw -= Math.min(przesuw, 0.0525f);
			uchwyt.postDelayed(new Runnable() {
				@Override
				public void run() {
					przesunWykres();
				} }, 40);
		} else return;
		uaktualnij();
	} //---------//
}
