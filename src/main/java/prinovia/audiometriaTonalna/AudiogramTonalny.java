/*
 * Draws a tonal audiogram on top of the normed grid from AudiogramZNormami: one threshold curve,
 * or right and left curves, with a marker at each frequency and an arrow on out-of-range points.
 * The nested Dane holds the curves as parallel arrays indexed [curve][frequency] and converts them
 * to and from a seven-part string split by '|'. ustalDane must run before drawing, because it sets
 * the active-curve flags, the current index, the horizontal shift and the buffer for the dragged
 * point. Each draw paints every curve twice, first in white with thicker lines and then in colour,
 * so the white shows as an outline. While the superclass reports a horizontal or vertical drag,
 * the curves use interpolated or dragged values instead of the stored ones.
 */
package prinovia.audiometriaTonalna;

import prinovia.Grafika;
import prinovia.Narzedzia;

public class AudiogramTonalny extends AudiogramZNormami
{
	// czestotliwosc podzialu audiogramu na dwa wykresy
	public static final float CZEST_PODZIALU_AUDIOGRAMU = 8000;
	protected Dane dane;
	/**
	 * Fractional frequency index of the dragged point; podajCzest turns it into the frequency at
	 * which rysujPktPrzesuwany draws it, and podajNatInterpolowane compares it with each point's
	 * index.
	 */
	protected float indPktPrzesuwanego;
	/**
	 * One intensity per curve for the point being dragged vertically; ustalDane sizes it to the
	 * number of curves.
	 */
	protected float[] natPktPrzesuwanego;
	/**
	 * Which curves are active; ustalDane sets only element 0, so a second curve starts inactive.
	 */
	protected boolean[] aktKrzywa;
	/**
	 * Index of the current frequency; podajPoczInd gives -1 when there is no data.
	 */
	protected int aktInd = 0;

	//Parametry rysowania
	protected float rozmPkt = 16;
	protected RodzajPunktu rodzajPunktuObieStrony = RodzajPunktu.pktTrojkat;
	protected RodzajPunktu rodzajPktStrPrawa = RodzajPunktu.pktKolo;
	protected RodzajPunktu rodzajPktStrLewa = RodzajPunktu.pktX;
	protected boolean czyRysujStrPrawa = true;
	protected boolean czyRysujStrLewa = true;
	protected int kolorKrzywaObieStrony = Grafika.CIEMNOZIELONY; // kolor domyslny dla jednej krzywej (obie strony)
	protected int kolorKrzywaStrPrawa = Grafika.CZERWONY; // kolor domyslny prawej strony
	protected int kolorKrzywaStrLewa = Grafika.NIEBIESKI; // kolor domyslny lewej strony
	protected int kolorNieaktywny = Grafika.JASNOSZARY; // kolor punktow nieprzebadanych
	protected boolean czyAdaptacyjnaZmianaProgu = true;

	//Konstruktor
	public AudiogramTonalny()
	{
		ustalTytul("AUDIOGRAM TONALNY");
	}

	//Metody ustawien
	public void ustalDane(AudiogramTonalny.Dane dane, boolean czyAktywna)
	{
		this.dane = dane;

		aktKrzywa = new boolean[dane.krzywaProgowa.length];
		aktKrzywa[0] = czyAktywna;

		// The shift is computed after aktInd because it depends on it; for example, frequencies
		// {250, 500, 1000, 2000} give aktInd 2, the 1000 Hz point.
		aktInd = podajPoczInd();
		//Ustaw poczatkowa wartosc wspolrzednej przesuniecia
		przesuwX = podajPrzesuwXDlaInd(aktInd);
		natPktPrzesuwanego = new float[dane.krzywaProgowa.length];

		uaktualnij();
	}

	public void ustalRodzajePkt(RodzajPunktu rodzajPktStrPrawa, RodzajPunktu rodzajPktStrLewa)
	{
		this.rodzajPktStrPrawa = rodzajPktStrPrawa;
		this.rodzajPktStrLewa = rodzajPktStrLewa;
		uaktualnij();
	}

	public void ustalRozmiar(int szerokoscOkna, int wysokoscOkna)
	{
		super.ustalRozmiar(szerokoscOkna, wysokoscOkna);
		// Point size is the smallest of three bounds: 0.6 of one column width, 1.3 of a 22nd of
		// the height, and 1.5 times the font size.
		if (autoRozmiar)
			rozmPkt = (float) Math.min(Math.min(0.6 * szerokoscOkna / nX, 1.3 * wysokoscOkna / 22), 1.5 * rozmCzcionki);
	}


	public void ustalKoloryKrzywych(int kolorKrzywaStrPrawa, int kolorKrzywaStrLewa, int kolorNieaktywny)
	{
		this.kolorKrzywaStrPrawa = kolorKrzywaStrPrawa;
		this.kolorKrzywaStrLewa = kolorKrzywaStrLewa;
		this.kolorNieaktywny = kolorNieaktywny;

		uaktualnij();
	}

	public void ustalRysowanieStrPrawej(boolean czyRysujStrPrawa)
	{
		// Only stores the flag; rysujKrzyweProgowe reads it for curve 0, which is also the only
		// curve when there is just one.
		this.czyRysujStrPrawa = czyRysujStrPrawa;
	}

	public void ustalRysowanieStrLewej(boolean czyRysujStrLewa)
	{
		// Only stores the flag; rysujKrzyweProgowe reads it for curve 1.
		this.czyRysujStrLewa = czyRysujStrLewa;
	}

	public void ustalAdaptacyjnaZmianeProgu(boolean czyAdaptacyjnaZmianaProgu)
	{
		// When set, active curves follow the dragged point through podajNatInterpolowane during a
		// horizontal drag.
		this.czyAdaptacyjnaZmianaProgu = czyAdaptacyjnaZmianaProgu;
	}

	//Metody pobrania danych
	public int podajPoczInd()
	{
		// Without data the index is -1, and podajAktCzestotliwosc and podajNatezenia then return
		// null.
		if (dane == null || dane.czestotliwosci == null)
			return -1;

		//Znajdz punkt powyzej 1 kHz
		for (int i = 0; i < dane.czestotliwosci.length; i++)
			if (1000 < dane.czestotliwosci[i])
				return Math.max(i - 1, 0);

		// Every frequency is at or below 1000 Hz, so the last one is used; an empty array also
		// gives -1 here.
		return dane.czestotliwosci.length - 1;
	}

	protected float podajPrzesuwXDlaInd(float ind)
	{
		//Wszystkie czestotliwosci powyzej czestotliwosci podzialu - przesuniecie 1,
		//wszystkie ponizej lub rowne - przesuniecie 0
		float przesunPrzesuwX = 0;
		// Reads dane.czestotliwosci[0], so it needs data with at least one frequency.
		if (czestPodzialuAudiogramu < dane.czestotliwosci[0])
			przesunPrzesuwX = 1;
		else if (dane.czestotliwosci[dane.czestotliwosci.length - 1] <= czestPodzialuAudiogramu)
			przesunPrzesuwX = 0;
		else
			//Uwzglednij przejscie na pograniczu podzialu
			przesunPrzesuwX = Math.min(Math.max(ind - (int) Math.floor(podajIndCzest(dane.czestotliwosci, czestPodzialuAudiogramu)), 0), 1) -
					Math.min(Math.max(ind - dane.czestotliwosci.length + 1, 0), 1)
					+ Math.min(Math.max(0 - ind, 0), 1);

		return przesunPrzesuwX * podajIndCzest(czest, czestPodzialuAudiogramu);
	}

	public int podajAktInd()
	{
		// Returns the field as it is; it is -1 when there is no data.
		return aktInd;
	}

	public boolean[] podajAktKrzywe()
	{
		// Returns the internal array itself, so a caller that changes it also changes which curves
		// are drawn as active.
		return aktKrzywa;
	}

	//Pobierz aktualna czestotliwosc
	public Integer podajAktCzestotliwosc()
	{
		// Returns null instead of throwing when there is no data or the index is outside the
		// frequencies.
		if (dane == null || dane.czestotliwosci == null || aktInd < 0 || aktInd >= dane.czestotliwosci.length)
			return null;

		return dane.czestotliwosci[aktInd];
	}

	//Pobierz aktualna wartosc natezenia
	public float[] podajNatezenia()
	{
		// The bounds check uses curve 0's length. The result is a new array holding each curve's
		// value at aktInd.
		if (dane == null || dane.krzywaProgowa == null || aktKrzywa == null || aktInd < 0 || aktInd >= dane.krzywaProgowa[0].length)
			return null;

		float[] natezenia = new float[aktKrzywa.length];
		for (int i = 0; i < aktKrzywa.length; i++)
			natezenia[i] = dane.krzywaProgowa[i][aktInd];
		return natezenia;
	}

	public boolean[] podajPrzebadane()
	{
		// Works like podajNatezenia but reads the tested flags.
		if (dane == null || dane.krzywaProgowa == null || aktKrzywa == null || aktInd < 0 || aktInd >= dane.krzywaProgowa[0].length)
			return null;

		boolean[] przebadane = new boolean[aktKrzywa.length];
		for (int i = 0; i < aktKrzywa.length; i++)
			przebadane[i] = dane.przebadano[i][aktInd];
		return przebadane;
	}

	public Dane podajDane()
	{
		return dane;
	}

	@Override
	protected void rysujAudiogram(Grafika g2d)
	{
		// Curves are painted after the superclass grid, so they appear above it.
		super.rysujAudiogram(g2d);

		//Rysuj krzywe progu
		rysujKrzyweProgowe(g2d);
	}

	@Override
	protected void rysujZnacznikPrzesuwania(Grafika g2d)
	{
		// The marker only makes sense when the frequencies span the split, the same test that
		// czyMoznaPrzesuwacZakresCzest uses.
		if (dane == null || !dane.czyPodzialNa2Wykresy())
			return;

		super.rysujZnacznikPrzesuwania(g2d);
	}

	//Rysuj krzywe progu (wraz z pktami) i oznacz aktualny punkt
	protected void rysujKrzyweProgowe(Grafika g2d)
	{
		// The white pass widens both strokes by delta; for example, widths 2 and 4 give delta 2,
		// so the white lines are 4 and 6 wide under the coloured 2 and 4.
		float delta = gruboscAktLinii - gruboscLinii;
		//Najpierw rysuj zwykle linie (obrysy pktow)
		rysujKrzyweProgowe(g2d, dane, aktKrzywa, gruboscLinii + delta, gruboscAktLinii + delta, Grafika.BIALY, Grafika.BIALY, Grafika.BIALY, Grafika.BIALY);
		//Nastepnie kolorowe
		rysujKrzyweProgowe(g2d, dane, aktKrzywa, gruboscLinii, gruboscAktLinii, kolorKrzywaObieStrony,
				kolorKrzywaStrPrawa, kolorKrzywaStrLewa, kolorNieaktywny);

		//Rysuj pkt przesuwany (obrys i kolor) podczas przesuwania
		if (przesuwanieWPoziomie || przesuwanieWPionie)
		{
			// The dragged point gets the same white outline, then its colour.
			rysujPktPrzesuwany(g2d, gruboscAktLinii + delta, Grafika.BIALY, Grafika.BIALY, Grafika.BIALY);
			rysujPktPrzesuwany(g2d, gruboscAktLinii, kolorKrzywaObieStrony, kolorKrzywaStrPrawa, kolorKrzywaStrLewa);
		}
	}

	protected int podajIndPierwszejAktKrzywej()
	{
		//Indeks pierwszej aktywnej krzywej (0, jesli brak)
		for (int i = 0; i < aktKrzywa.length; i++)
			if (aktKrzywa[i])
				return i;
		// With no active curve, curve 0 is treated as first, so curve 1 is drawn before it.
		return 0;
	}

	//Pobierz natezenie adaptacyjne
	protected float podajNatAdaptacyjne(Dane dane, int ind, int aktInd)
	{
		// Walks left from aktInd to the nearest tested point, stopping at index 0 even when index
		// 0 is untested.
		int i = aktInd;
		while (0 < i && !dane.przebadano[ind][i])
			i--;

		// Walks right in the same way, stopping at the last index.
		int j = aktInd;
		while (j < dane.przebadano[ind].length - 1 && !dane.przebadano[ind][j])
			j++;

		// When the left walk found nothing but the right one did, both ends take the right value
		// (and the reverse on the next line), so a one-sided case gives a flat value.
		float natLe = ((!dane.przebadano[ind][i] && dane.przebadano[ind][j])) ? dane.krzywaProgowa[ind][j] : dane.krzywaProgowa[ind][i];
		float natPr = ((!dane.przebadano[ind][j] && dane.przebadano[ind][i])) ? dane.krzywaProgowa[ind][i] : dane.krzywaProgowa[ind][j];

		//Wartosc proporcjonalna do odleglosci od najblizszych pktow przebadanych
		float nat = natLe + ((natPr == natLe) ? 0 : (natPr - natLe) * (aktInd - i) / (j - i));

		//Zaokraglij do wart. skoku natezenia
		return Math.round(nat / podajSkokNatezenia()) * podajSkokNatezenia();
	}

	//Pobierz natezenie punktu z uwzglednieniem polozenia pktu przesuwanego
	protected float podajNatInterpolowane(Dane dane, int ind, int aktInd, float indPktPrzesuwanego)
	{
		//Natezenie zapisane dla punktu
		float nat = dane.krzywaProgowa[ind][aktInd];
		//Wykonaj tylko, jesli pkt przesuwany jest oddalony o wiecej niz 0.5 i mniej niz 1 indeks
		if (0.5 < Math.abs(indPktPrzesuwanego - aktInd) && Math.abs(indPktPrzesuwanego - aktInd) < 1)
		{
			float najbliszeNat = podajNatAdaptacyjne(dane, ind, aktInd);
			//Wykonaj tylko, jesli natezenie adaptacyjne rozni sie od zapisanego
			if (nat != najbliszeNat)
			{
				//Ustal natezenie dla fragmentu krzywej
				nat += (najbliszeNat - nat) * (float) Math.min(Math.ceil(indPktPrzesuwanego) - indPktPrzesuwanego, indPktPrzesuwanego - Math.floor(indPktPrzesuwanego)) / 0.5F;
			}
		}
		// Outside the 0.5 to 1 distance band, or when the adaptive value equals the stored one,
		// the stored value is returned unchanged.
		return nat;
	}

	protected void rysujKrzyweProgowe(Grafika g2d, Dane dane, boolean[] aktKrzywa, float gruboscLinii, float gruboscAktLinii,
									  int kolorKrzywaObieStrony, int kolorKrzywaStrPrawa, int kolorKrzywaStrLewa, int kolorNieaktywny)
	{
		// Any missing array skips drawing completely, so no clip regions are left set.
		if (dane == null || dane.czestotliwosci == null || dane.krzywaProgowa == null || dane.pozaZakresem == null) return;

		//Wytnij obszary po lewej i prawej stronie audiogramu
		g2d.wytnij(0, 0, audioRect.x, wysokosc);
		// Two clip regions are set, and the two usunWyciecie calls at the end remove them.
		g2d.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);

		//Pierwsza aktywna krzywa rysowana jest jako ostatnia
		int indPierwszejAktKrzywej = podajIndPierwszejAktKrzywej();

		//Narysuj krzywe progu
		for (int i = 0; i < dane.krzywaProgowa.length; i++)
		{
			// Starts after the first active curve, so that curve is drawn last and sits on top;
			// with two curves and curve 0 first, the order is 1 then 0.
			int indAktKrzywej = (indPierwszejAktKrzywej + i + 1) % dane.krzywaProgowa.length;

			// Only indices 0 and 1 are ever drawn, each gated by its side flag.
			if ((indAktKrzywej == 0 && czyRysujStrPrawa) || (indAktKrzywej == 1 && czyRysujStrLewa))
			{
				g2d.ustalLinie(gruboscLinii);

				//Najpierw narysuj linie laczace pkty progowe
				int aktKolorKrzywej = (dane.krzywaProgowa.length == 1) ? kolorKrzywaObieStrony :
						(indAktKrzywej == 0) ? kolorKrzywaStrPrawa : kolorKrzywaStrLewa;

				RodzajPunktu aktRodzajPkt = (dane.krzywaProgowa.length == 1) ? rodzajPunktuObieStrony :
						(indAktKrzywej == 0) ? rodzajPktStrPrawa : rodzajPktStrLewa;

				//Rysuj linie miedzy punktami
				for (int j = 1; j < dane.czestotliwosci.length; j++)
				{
					//Znajdz przezroczystosc tej czesci krzywej zaleznie od przesuniecia zakresu czestotliwosci
					float alfaOdcinka = (dane.czestotliwosci[j] <= czestPodzialuAudiogramu) ? 1 - podajPrzesuniecieZakresuCzest() :
							(czestPodzialuAudiogramu < dane.czestotliwosci[j - 1]) ? podajPrzesuniecieZakresuCzest() : 0;

					//Ustal kolor z przezroczystoscia
					g2d.ustalKolor(alfaUkryciaSkali * alfaOdcinka, aktKolorKrzywej);

					//Rysowanie krzywej progowej
					float natLe = dane.krzywaProgowa[indAktKrzywej][j - 1];
					float natPr = dane.krzywaProgowa[indAktKrzywej][j];

					//Dwie mozliwosci rysowania
					if (aktKrzywa[indAktKrzywej] && przesuwanieWPoziomie && czyAdaptacyjnaZmianaProgu)
					{
						//Przy przesuwaniu w poziomie uzaleznij natezenie od polozenia pktu przesuwanego
						natLe = podajNatInterpolowane(dane, indAktKrzywej, j - 1, indPktPrzesuwanego);
						natPr = podajNatInterpolowane(dane, indAktKrzywej, j, indPktPrzesuwanego);
					}
					else if (aktKrzywa[indAktKrzywej] && przesuwanieWPionie)
					{
						if (j - 1 == aktInd)
							natLe = natPktPrzesuwanego[indAktKrzywej];
						if (j == aktInd)
							natPr = natPktPrzesuwanego[indAktKrzywej];
					}

					float przX = podajWspXZWart(dane.czestotliwosci[j - 1]);
					float wspX = podajWspXZWart(dane.czestotliwosci[j]);

					g2d.rysujLinie(przX, podajWspYZWart(natLe), wspX, podajWspYZWart(natPr));
				}

				//Nastepnie narysuj pkty progowe
				for (int j = 0; j < dane.czestotliwosci.length; j++)
				{
					// The current point is drawn bold and opaque, except during a vertical drag,
					// when rysujPktPrzesuwany draws it instead.
					boolean czyAkt = j == aktInd && aktKrzywa[indAktKrzywej];

					//Pomin pkt przesuwany w pionie (rysowany osobno)
					if (czyAkt && przesuwanieWPionie)
						continue;

					//Kolor nieaktywny dla pktow nieprzebadanych
					int aktKolorPkt = (!dane.przebadano[indAktKrzywej][j] && (!czyAkt || przesuwanieWPoziomie)) ? kolorNieaktywny :
							((dane.krzywaProgowa.length == 1) ? kolorKrzywaObieStrony :
									((indAktKrzywej == 0) ? kolorKrzywaStrPrawa : kolorKrzywaStrLewa));

					//Podaj miare przejrzystosci
					float alfaPkt = (dane.czestotliwosci[j] <= czestPodzialuAudiogramu) ? 1 - podajPrzesuniecieZakresuCzest() :
							(czestPodzialuAudiogramu < dane.czestotliwosci[j]) ? podajPrzesuniecieZakresuCzest() : 0;

					// The current point ignores alfaUkryciaSkali and the range fade.
					g2d.ustalKolor((czyAkt && !przesuwanieWPoziomie) ? 1 : alfaUkryciaSkali * alfaPkt, aktKolorPkt);

					//Pkt aktualny rysowany grubsza linia
					g2d.ustalLinie((czyAkt && !przesuwanieWPoziomie) ? gruboscAktLinii : gruboscLinii);

					float wspX = podajWspXZWart(dane.czestotliwosci[j]);
					// For active curves with adaptation, podajNatInterpolowane still returns the
					// stored value unless a drag puts the point in its 0.5 to 1 band.
					float wspY = aktKrzywa[indAktKrzywej] && czyAdaptacyjnaZmianaProgu ? podajNatInterpolowane(dane, indAktKrzywej, j, indPktPrzesuwanego) :
							dane.krzywaProgowa[indAktKrzywej][j];

					rysujPunkt(g2d, wspX, podajWspYZWart(wspY), aktRodzajPkt);

					//Oznacz pkt poza zakresem strzalka
					if (dane.pozaZakresem[indAktKrzywej][j])
					{
						// wspY is converted to pixels here, so the arrow lines below use screen
						// coordinates.
						wspY = podajWspYZWart(wspY);
						// Curve 0 points its arrow toward smaller x and curve 1 toward larger x;
						// the diagonal runs rozmPkt in each axis and the two short strokes form
						// the head.
						int strona = (indAktKrzywej == 0) ? 1 : -1;
						g2d.rysujLinie(wspX, wspY, wspX - strona * rozmPkt, wspY + rozmPkt);
						g2d.rysujLinie(wspX - strona * rozmPkt, wspY + rozmPkt, wspX - strona * rozmPkt, wspY + 2 * rozmPkt / 3);
						g2d.rysujLinie(wspX - strona * rozmPkt, wspY + rozmPkt, wspX - strona * 2 * rozmPkt / 3, wspY + rozmPkt);
					}
				}
			}
		}

		//Usun oba wyciecia
		g2d.usunWyciecie();
		g2d.usunWyciecie();
	}

	//Rysuj aktualny pkt progu
	protected void rysujPktPrzesuwany(Grafika g2d, float gruboscLinii, int kolorKrzywaObieStrony, int kolorKrzywaStrPrawa, int kolorKrzywaStrLewa)
	{
		if (dane == null || dane.czestotliwosci == null || dane.krzywaProgowa == null || dane.pozaZakresem == null) return;

		//Podaj x dla aktualnej czestotliwosci
		float przX = podajWspXZWart(podajCzest(dane.czestotliwosci, indPktPrzesuwanego));

		//Pierwsza aktywna krzywa rysowana jest jako ostatnia
		int indPierwszejAktKrzywej = podajIndPierwszejAktKrzywej();

		// The loop length equals the number of curves because ustalDane sized the array that way;
		// the order again puts the first active curve last.
		for (int i = 0; i < natPktPrzesuwanego.length; i++)
		{
			int indAktKrzywej = (indPierwszejAktKrzywej + i + 1) % dane.krzywaProgowa.length;

			if (aktKrzywa[indAktKrzywej])
			{
				float przY = podajWspYZWart(natPktPrzesuwanego[indAktKrzywej]);

				int aktKolor = (dane.krzywaProgowa.length == 1) ? kolorKrzywaObieStrony :
						((indAktKrzywej == 0) ? kolorKrzywaStrPrawa : kolorKrzywaStrLewa);
				RodzajPunktu aktRodzaj = (dane.krzywaProgowa.length == 1) ? rodzajPunktuObieStrony :
						((indAktKrzywej == 0) ? rodzajPktStrPrawa : rodzajPktStrLewa);

				g2d.ustalLinie(gruboscLinii);
				g2d.ustalKolor(aktKolor);

				rysujPunkt(g2d, przX, przY, aktRodzaj);
			}
		}
	}

	//Rysuj pkt progowy w podanym miejscu
	protected void rysujPunkt(Grafika g2d, float x, float y, RodzajPunktu rodzajPkt)
	{
		// All shapes are centred on (x, y) and sized by rozmPkt.
		if (rodzajPkt == RodzajPunktu.pktKolo)
			g2d.rysujOwal(x - rozmPkt / 2, y - rozmPkt / 2, rozmPkt, rozmPkt);
		else if (rodzajPkt == RodzajPunktu.pktX)
		{
			g2d.rysujLinie(x - rozmPkt / 2, y - rozmPkt / 2, x + rozmPkt / 2, y + rozmPkt / 2);
			g2d.rysujLinie(x - rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y - rozmPkt / 2);
		}
		else if (rodzajPkt == RodzajPunktu.pktGwiazdka)
		{
			// Half-size is cast to int, so rozmPkt 15 gives 7; the two diagonals then reach
			// 7/sqrt(2) on each axis.
			int aktRozm = (int) rozmPkt / 2;
			g2d.rysujLinie(x - aktRozm, y, x + aktRozm, y);
			g2d.rysujLinie(x, y - aktRozm, x, y + aktRozm);
			g2d.rysujLinie(x - (float) (aktRozm / Math.sqrt(2)), y - (float) (aktRozm / Math.sqrt(2)), x + (float) (aktRozm / Math.sqrt(2)), y + (float) (aktRozm / Math.sqrt(2)));
			g2d.rysujLinie(x - (float) (aktRozm / Math.sqrt(2)), y + (float) (aktRozm / Math.sqrt(2)), x + (float) (aktRozm / Math.sqrt(2)), y - (float) (aktRozm / Math.sqrt(2)));
		}
		else if (rodzajPkt == RodzajPunktu.pktKwadrat)
		{
			g2d.rysujLinie(x - rozmPkt / 2, y - rozmPkt / 2, x - rozmPkt / 2, y + rozmPkt / 2);
			g2d.rysujLinie(x - rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y + rozmPkt / 2);
			g2d.rysujLinie(x + rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y - rozmPkt / 2);
			g2d.rysujLinie(x + rozmPkt / 2, y - rozmPkt / 2, x - rozmPkt / 2, y - rozmPkt / 2);
		}
		else if (rodzajPkt == RodzajPunktu.pktTrojkat)
		{
			// Equilateral triangle with side rozmPkt and its centroid at (x, y): the flat side is
			// h/3 on one side and the vertex 2h/3 on the other, so rozmPkt 16 gives h ≈ 13.86.
			float wysTrojkata = (float) (rozmPkt * Math.sqrt(3.0) / 2.0);
			g2d.rysujLinie(x - rozmPkt / 2, y - wysTrojkata / 3, x, y + wysTrojkata * 2 / 3);
			g2d.rysujLinie(x, y + wysTrojkata * 2 / 3, x + rozmPkt / 2, y - wysTrojkata / 3);
			g2d.rysujLinie(x - rozmPkt / 2, y - wysTrojkata / 3, x + rozmPkt / 2, y - wysTrojkata / 3);
		}
	}

	@Override
	public boolean czyMoznaPrzesuwacZakresCzest()
	{
		// The range can only be shifted when the data spans the split frequency.
		return dane != null && dane.czyPodzialNa2Wykresy();
	}

	public enum RodzajPunktu
	{
		pktKolo,
		pktX,
		pktGwiazdka,
		pktKwadrat,
		pktTrojkat
	}

	//Dane do skali audiometrycznej
	public static class Dane
	{
		/**
		 * Each curve array has one entry per frequency; index 0 is the right side and index 1 the
		 * left.
		 */
		public int[] czestotliwosci;
		public float[][] krzywaProgowa;
		public boolean[][] pozaZakresem;
		public boolean[][] przebadano;

		/**
		 * Leaves every array null; Parsuj fills them through parsuj.
		 */
		protected Dane()
		{
		}

		//Konstruktor
		public Dane(int[] czestotliwosci, int liczbaKrzywych, int wartoscPocz)
		{
			this.czestotliwosci = czestotliwosci;
			int dl = czestotliwosci.length;
			krzywaProgowa = new float[liczbaKrzywych][];
			pozaZakresem = new boolean[liczbaKrzywych][];
			przebadano = new boolean[liczbaKrzywych][];

			for (int i = 0; i < krzywaProgowa.length; i++)
			{
				krzywaProgowa[i] = new float[dl];
				pozaZakresem[i] = new boolean[dl];
				przebadano[i] = new boolean[dl];

				// Every threshold starts at wartoscPocz, and both flag arrays start all false.
				for (int j = 0; j < dl; j++)
					krzywaProgowa[i][j] = wartoscPocz;
			}
		}

		//Wykonaj parsowanie na podstawie lancucha znakow
		public static Dane Parsuj(String lancuchZnakow)
		{
			Dane dane = new Dane();

			// Returns null instead of a half-filled object when parsing fails.
			if (!dane.parsuj(lancuchZnakow))
				return null;

			return dane;
		}

		public boolean czyPodzialNa2Wykresy()
		{
			// Uses the 8000 constant: frequencies up to 8000 give false, and up to 12000 give
			// true.
			return (czestotliwosci != null && czestotliwosci.length > 0 &&
					(czestotliwosci[0] <= CZEST_PODZIALU_AUDIOGRAMU && CZEST_PODZIALU_AUDIOGRAMU < czestotliwosci[czestotliwosci.length - 1]));
		}

		public boolean parsuj(String lancuchZnakow)
		{
			if (lancuchZnakow == null)
				return false;

			// -1 zachowuje puste czesci na koncu (brak drugiej krzywej)
			String[] czesci = lancuchZnakow.split("\\|", -1);
			// The layout is frequencies, then thresholds, out-of-range flags and tested flags for
			// curve 0, then the same three parts for curve 1.
			if (czesci.length < 7)
				return false;

			//Jedna krzywa, jesli brak danych drugiej strony
			int liczbaKrzywych = ("".equals(czesci[4]) && "".equals(czesci[5]) && "".equals(czesci[6])) ? 1 : 2;

			try
			{
				int[] czest = Narzedzia.konwertujDoTabInt(czesci[0]);
				float[][] krzywaProgowa = new float[liczbaKrzywych][];
				boolean[][] pozaZakresem = new boolean[liczbaKrzywych][];
				boolean[][] przebadano = new boolean[liczbaKrzywych][];

				for (int i = 0; i < liczbaKrzywych; i++)
				{
					krzywaProgowa[i] = Narzedzia.konwertujDoTabFloat(czesci[3 * i + 1]);
					pozaZakresem[i] = Narzedzia.konwertujDoTabBool(czesci[3 * i + 2]);
					przebadano[i] = Narzedzia.konwertujDoTabBool(czesci[3 * i + 3]);
				}

				// Fields are assigned only after every conversion has succeeded, so a failure
				// leaves the object unchanged.
				this.czestotliwosci = czest;
				this.krzywaProgowa = krzywaProgowa;
				this.pozaZakresem = pozaZakresem;
				this.przebadano = przebadano;

				return true;
			}
			catch (Exception ex)
			{
			}

			// Any conversion exception is caught and reported as false.
			return false;
		}

		//Konwertuj dane do lancucha
		public String doLancuchaZnakow()
		{
			// Returns null when any array is missing or empty; this covers the half-built state of
			// a Dane made by the protected constructor.
			if (czestotliwosci == null || krzywaProgowa == null || krzywaProgowa.length <= 0 ||
					pozaZakresem == null || pozaZakresem.length <= 0 ||
					przebadano == null || przebadano.length <= 0) return null;

			//Czesci drugiej krzywej puste, jesli jest tylko jedna
			return Narzedzia.konwertujTabInt(czestotliwosci) + "|" +
					Narzedzia.konwertujTabFloat(krzywaProgowa[0], "#") + "|" + Narzedzia.konwertujTabBool(pozaZakresem[0]) + "|" +
					Narzedzia.konwertujTabBool(przebadano[0]) + "|" +
					((1 < krzywaProgowa.length) ? Narzedzia.konwertujTabFloat(krzywaProgowa[1], "#") : "") + "|" +
					((1 < pozaZakresem.length) ? Narzedzia.konwertujTabBool(pozaZakresem[1]) : "") + "|" +
					((1 < przebadano.length) ? Narzedzia.konwertujTabBool(przebadano[1]) : "");
		}
	}
}
