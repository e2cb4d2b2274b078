/*
 * Draws an empty speech-intelligibility chart, with SNR in dB on X and percent on Y: background,
 * grid with tick labels, title and axis captions, all onto a Grafika. ustalRozmiar derives font
 * size, line widths and the plot rectangle audioRect from the canvas size. The title, Y-caption
 * and font-limit setters redo that layout and then notify the listener through uaktualnij. Helper
 * methods map grid indices or data values to pixels inside audioRect. Until ustalRozmiar gets a
 * real size, audioRect is a zero-sized rectangle at the origin, because the constructor lays out
 * at 0 by 0.
 */
package prinovia.testTrypletowy;

import prinovia.Grafika;
import prinovia.NasluchAudiogramu;
import prinovia.Rect;

public class WykresZrozMowyPusty {
	protected String tytul;
	protected float minX=0, maxX=100; // zakres w jednostkach zmiennej X, czyli SNR
	protected final float minY=0, maxY=100; // zakres w jednostkach zmiennej Y, czyli zrozumialosci
	protected int nX=11; // liczba podzialek na osi X
	protected final int nY=11; // liczba podzialek na osi Y
	protected Rect audioRect;
	protected float rozmCzcionki=12; // rozm czcionki w pt
	protected float maxRozmCzcionki=0; // maksymalny rozm czcionki, 0 oznacza nieograniczony
	protected float szerokosc, wysokosc;
	protected float gruboscLiniiCienkiej=1, gruboscLinii=2, gruboscAktLinii=3; // grubosc linii w pt
	protected final int kolorTla=Grafika.BIALY;
	protected final int kolorWykresu=Grafika.CZARNY;
	protected final int kolorOpisu=Grafika.JASNOSZARY;
	protected final String opisOX1="SNR", opisOX2=" [dB]";
	protected String opisOY1="Zrozumia\u0142o\u015b\u0107", opisOY2=" [%]";
	protected final boolean skalaY=true;
	protected final boolean autoRozmiar=true;
	protected NasluchAudiogramu nasluchAudiogramu;
	
	public WykresZrozMowyPusty() {
		// Setting the title also runs layout and notification; no listener is registered yet.
		ustalTytul("TEST CYFR W SZUMIE");
	}

	public void ustalRozmiar(float szerokosc1, float wysokosc1) {
		szerokosc=szerokosc1;
		wysokosc=wysokosc1;
		if (autoRozmiar) {
			// A twentieth of the smaller of 80% width and height, truncated to whole points; for
			// 800 by 600 that is min(640,600)/20 = 30.
			rozmCzcionki=(int)(Math.min(szerokosc*0.8,wysokosc)/20);
			if (maxRozmCzcionki!=0) rozmCzcionki=Math.min(rozmCzcionki,maxRozmCzcionki);
			// Widths grow with the canvas: (800+600)/2000 = 0.7, then 1.2 and 2.7.
			gruboscLiniiCienkiej=(float)((szerokosc+wysokosc)/2000.0);
			gruboscLinii=gruboscLiniiCienkiej+0.5f;
			gruboscAktLinii=gruboscLinii+1.5f;
			
			float szerWykresu=40*rozmCzcionki;
			float wysWykresu=22*rozmCzcionki;
			
			// The extra 1.25 font sizes are reserved for the title only when one is set.
			float margLg=(0.5f+(tytul!=null?1.25f:0)+1)*rozmCzcionki;
			float margDl=3.5f*rozmCzcionki;
			float margPl=4*rozmCzcionki;
			float margPp=1.5f*rozmCzcionki;
			// The preferred 40 by 22 font-size plot shrinks to fit inside the margins; at font 30
			// on 800 by 600 the width is min(1200, 800-120-45) = 635 and the height is min(660,
			// 600-82.5-105) = 412.5.
			float szerWykresu2=Math.min(szerWykresu,szerokosc-margPl-margPp);
			float wysWykresu2=Math.min(wysWykresu,wysokosc-margLg-margDl);

			// wykres wysrodkowany w obszarze pozostalym po odjeciu marginesow
			float x=margPl+(szerokosc-szerWykresu2-margPl-margPp)/2;
			float y=margLg+(wysokosc-wysWykresu2-margLg-margDl)/2;
			audioRect=new Rect((int)x,(int)y,(int)szerWykresu2,(int)wysWykresu2);	
		}
	}

	/**
	 * nX1 must be at least 2, since the tick mapping divides by nX-1; unlike the other setters,
	 * this one neither re-lays out nor notifies.
	 */
	public void ustalZakresX(float minX1, float maxX1, int nX1) {
		minX=minX1; maxX=maxX1; nX=nX1;
	} 

	public void ustalMaxRozmiarCzcionki(float maxRozmCzcionki1) {
		// Zero removes the limit; layout is redone at the current size.
		maxRozmCzcionki=maxRozmCzcionki1;
		ustalRozmiar(szerokosc, wysokosc);		
		uaktualnij();
	}
	
	public float podajRozmCzcionki() {
		return rozmCzcionki;
	}
	
	public void ustalTytul(String tytul1) {
		tytul=tytul1;
		ustalRozmiar(szerokosc, wysokosc);
		uaktualnij();
	}
	
	public void ustalOpisOY(String opisOY1) {
		this.opisOY1=opisOY1;
		ustalRozmiar(szerokosc, wysokosc);
		uaktualnij();
	}
	
	public float podajLewyMarginesUkladuWsp() {
		return audioRect.x;
	}

	public float podajPrawyMarginesUkladuWsp() {
		// Margins are the distances from each canvas edge to audioRect.
		return szerokosc-(audioRect.x+audioRect.dx);
	}
	
	public float podajGornyMarginesUkladuWsp() {
		return audioRect.y;
	}
	
	public float podajDolnyMarginesUkladuWsp() {
		return wysokosc-(audioRect.y+audioRect.dy);
	}
	
	public float podajSzerokosc() {
		return szerokosc;
	}
	
	public float podajWysokosc() {
		return wysokosc;
	}

	public void ustalNasluchAudiogramu(NasluchAudiogramu nasluchAudiogramu1) {
		nasluchAudiogramu=nasluchAudiogramu1;
	}

	protected float podajWspX(float x1) {
		// Spreads tick indices 0..nX-1 evenly over the width; with nX 11 and width 635, index 5
		// sits 317.5 right of the left edge.
		return audioRect.x+x1*audioRect.dx/(nX-1);
	}
	
	protected float podajWspY(int y1) {
		// Always ten horizontal cells from the top, whatever the X setup.
		return audioRect.y+y1*audioRect.dy/10.0f;
	}
	
	protected float podajWartX(int x1) {
		// With minX 0, maxX 100 and nX 11, index 3 gives 30.
		return minX+x1*(maxX-minX)/(nX-1);
	}
	
	protected float podajWartY(int y1) {
		// Index 0 is 100 at the top, index 10 is 0 at the bottom.
		return 100-y1*100/10.0f;
	} 
	
	protected int podajWspXZWart(double wartX) {
		return (int)Math.round(audioRect.x+audioRect.dx*(wartX-minX)/(maxX-minX));
	}

	protected int podajWspYZWart(double wartY) {
		// Inverted so that larger values sit higher; 75 maps to a quarter of dy below the top.
		return (int)Math.round(audioRect.y+audioRect.dy-audioRect.dy*(wartY-minY)/(maxY-minY));
	}
	
	public void rysuj(Grafika grafika) {
		// The background fill comes first because it covers the whole canvas.
		rysujTlo(grafika);
		rysujUkladWsp(grafika);
		opiszWykres(grafika);
	}
	
	public void uaktualnij() {
		if (nasluchAudiogramu!=null) nasluchAudiogramu.przyAktualizacji(this);
	}

	protected float podajOdlOdOsi(Grafika grafika) {
		// Half the font height, capped so labels keep clear on short plots; font height 30 and dy
		// 412 give min(15, 22.5) = 15.
		return Math.min(grafika.podajWysokoscCzcionki()/2.0f, audioRect.dy/11.0f-grafika.podajWysokoscCzcionki()/2.0f);
	}

	public void rysujTlo(Grafika grafika) {
		grafika.ustalKolor(kolorTla);
		grafika.wypelnijProstokat(0, 0, szerokosc, wysokosc);
	}
	
	public void rysujUkladWsp(Grafika grafika) {
		grafika.ustalKolor(kolorWykresu);
		grafika.ustalCzcionke(rozmCzcionki);
		grafika.ustalStylCzcionki(false, false);
		grafika.ustalLinie(gruboscLinii);

		for (int x=0; x<nX; x++) { 
			// The outer vertical lines are thick, the inner ones thin.
			grafika.ustalLinie(x!=0 && x!=nX-1 ? gruboscLiniiCienkiej : gruboscLinii);
			String opis=Integer.valueOf((int) podajWartX(x)).toString();
			// Each line runs past the bottom axis by the label gap to form a tick.
			grafika.rysujLinie(podajWspX(x), podajWspY(0), podajWspX(x), podajWspY(10)+podajOdlOdOsi(grafika));
			grafika.rysujTekst(opis,
					podajWspX(x)-grafika.podajDlugoscTekstu(opis)/2.0f,
					(int) (podajWspY(10)+grafika.podajWysokoscCzcionki()+podajOdlOdOsi(grafika)*1.5));
		}		
		
		for (int y=0; y<nY; y++) { 
			if (y!=0 && y!=nY-1) {
				// co druga linia pozioma przerywana
				if (Math.IEEEremainder(y, 2)==0) grafika.ustalLinie(gruboscLiniiCienkiej);
				else grafika.ustalLinie(gruboscLiniiCienkiej, new float[]{podajOdlOdOsi(grafika),podajOdlOdOsi(grafika)});
			} else {
				grafika.ustalLinie(gruboscLinii);
			}
			// Starts left of the axis by the same gap, matching the X ticks.
			grafika.rysujLinie(podajWspX(0)-podajOdlOdOsi(grafika), podajWspY(y), podajWspX(nX-1), podajWspY(y));
			// Only even indices get a label, so 100, 80, ..., 0; odd rows draw an empty string.
			String opis=Math.IEEEremainder(y, 2)==0 ? Integer.valueOf((int) podajWartY(y)).toString() : "";
			grafika.rysujTekst(opis, 
					(int) (audioRect.x-grafika.podajDlugoscTekstu(opis)-podajOdlOdOsi(grafika)*1.5),
					(int) (podajWspY(y)+grafika.podajWysokoscCzcionki()/2));
		}
	}

	public void opiszWykres(Grafika grafika) {
		grafika.ustalKolor(kolorWykresu);
		grafika.ustalCzcionke(rozmCzcionki);
		grafika.ustalStylCzcionki(false, false);
		if (tytul!=null) grafika.rysujTekst(tytul,
			(int) (audioRect.x+audioRect.dx/2.0f-grafika.podajDlugoscTekstu(tytul)/2),
			(int) (audioRect.y-1f*rozmCzcionki));

		grafika.ustalKolor(kolorWykresu);
		grafika.ustalStylCzcionki(false, true);
		// "SNR" is bold and " [dB]" regular; both are centred on their combined width, and the
		// unit starts one bold-part width later.
		grafika.rysujTekst(opisOX1, 
				(int) (audioRect.x+audioRect.dx/2.0f-grafika.podajDlugoscTekstu(opisOX1+opisOX2)/2),
				(int) (audioRect.y+audioRect.dy+grafika.podajWysokoscCzcionki()*2+podajOdlOdOsi(grafika)*2.5));
		grafika.ustalStylCzcionki(false, false);
		grafika.rysujTekst(opisOX2,
				(int) (audioRect.x+audioRect.dx/2.0f-grafika.podajDlugoscTekstu(opisOX1+opisOX2)/2)+grafika.podajDlugoscTekstu(opisOX1), 
				(int) (audioRect.y+audioRect.dy+grafika.podajWysokoscCzcionki()*2+podajOdlOdOsi(grafika)*2.5));
		
		grafika.ustalStylCzcionki(false, true);
		// Rotated upward and placed left of the widest label "100"; the text starts half its total
		// length below centre so that it ends up centred.
		grafika.rysujTekst(opisOY1, 
				(int) (audioRect.x-(grafika.podajDlugoscTekstu(Integer.valueOf(100).toString())+podajOdlOdOsi(grafika)*2)),
				(int) (audioRect.y+audioRect.dy/2.0f+grafika.podajDlugoscTekstu(opisOY1+opisOY2)/2), -Math.PI/2);
		grafika.ustalStylCzcionki(false, false);
		// The unit continues upward, starting where the bold part ends.
		grafika.rysujTekst(opisOY2,
				(int) (audioRect.x-(grafika.podajDlugoscTekstu(Integer.valueOf(100).toString())+podajOdlOdOsi(grafika)*2)),
				(int) (audioRect.y+audioRect.dy/2.0f+grafika.podajDlugoscTekstu(opisOY1+opisOY2)/2-grafika.podajDlugoscTekstu(opisOY1)), -Math.PI/2);
	}
}
