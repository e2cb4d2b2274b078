/*
 * Lays out and paints a hearing chart on a Grafika surface: frequency columns across, level rows
 * down, plus a title, axis units and an optional caption. ustalRozmiar must run once real
 * dimensions are known, because it derives the font size, line widths and audioRect, which every
 * coordinate method reads. Setters notify the optional NasluchAudiogramu through uaktualnij so the
 * owner can redraw. A horizontal drag (rozpocznijPrzesuwanie, przesun, zakonczPrzesuwanie) changes
 * przesuwX, which widens the upper frequency columns. On release, an Android Handler loop carries
 * the shift to one end.
 */
package prinovia;

import android.os.Handler;

public class Audiogram{
    /**
     * If the remaining distance of the automatic shift is below this fraction, one tick covers all
     * of it; otherwise a tick covers half.
     */
    static public final float MIN_PREDKOSC = 0.2f;
    /**
     * Ticks per second of the automatic shift, so the ticks are 1000/25 = 40 ms apart.
     */
    static public final int CZEST_ODSWIEZANIA_HZ = 25;

    /**
     * Direction locks for the current drag. rozpocznijPrzesuwanie clears them, and przesun sets
     * the horizontal one.
     */
    public boolean przesuwanieWPionie, przesuwanieWPoziomie, przesuwanieWykresu;

//częstotliwości
    protected int[] czest = new int[]{125,250,500,1000,1500,2000,3000,4000,6000,8000,10000,12000,14000,16000,18000,20000,22000};
    /**
     * Frequency whose fractional index in czest is the largest przesuwX, the point where the shift
     * fraction reaches 1. The chart also draws a separator at this frequency.
     */
    protected float czestPodzialuAudiogramu = 8000;
//oś pionowa
    protected float minY = -10;
    /**
     * minY..maxY spans 110 units over nY rows, so each row is 5 units on either scale.
     */
    protected float maxY = 100;
//rozmiary i kolory
    protected float szerokosc, wysokosc;
    /**
     * Plot area in whole pixels, rebuilt by ustalRozmiar. Its dx and dy are read as width and
     * height.
     */
    protected Rect audioRect;
    /**
     * Must equal czest.length; ustalZakresCzest keeps the two in step.
     */
    protected int nX = czest.length;
    protected final int nY = 22;
    /**
     * A maxRozmCzcionki of 0 means the automatic font size is not capped.
     */
    protected float rozmCzcionki = 12, maxRozmCzcionki = 0;
    protected float gruboscLiniiCienkiej = 1, gruboscLinii = 2, gruboscAktLinii = 3;
    /**
     * With autoRozmiar false, ustalRozmiar keeps the font size and line widths already set and
     * only recomputes the layout.
     */
    protected int kolorTla=Grafika.BIALY, kolorWykresu=Grafika.CZARNY, kolorOpisu=Grafika.JASNOSZARY; protected boolean autoRozmiar = true, skalaY = true;
    protected String tytul;
    /**
     * ukrywanieWynikow is only stored and reported here.
     */
    protected String opis = null, opisSkrocony = null; protected boolean ukrywanieWynikow = false;
//środek audiogramu w pionie
    protected final int srodekYAudiogramu = 10;
//przesuwanie wykresu
    protected float przesuwY = 0, przesuwX = 0;
    /**
     * Multiplies the alpha used for the level grid and the unit labels.
     */
    protected float alfaUkryciaSkali = 1;
    /**
     * One flag marks a manual drag and the other the automatic shift after release.
     * rozpocznijPrzesuwanie clears the automatic one, which stops any pending tick.
     */
    protected boolean wTrakciePrzesuwania = false, wTrakciePrzesuwaniaAutomatycznego = false;
    protected boolean rysowanieZnacznikaPrzesuwania = true;
    protected boolean rysowanieSeparatoraWykresow = true;

    protected float skokNatezenia = 2.5f;

    /**
     * May be null; uaktualnij then does nothing.
     */
    protected NasluchAudiogramu nasluchAudiogramu;

    public Audiogram(){
        // ustalTytul runs ustalRozmiar while both sizes are still 0, so audioRect already exists
        // before the first real layout.
        ustalTytul("AUDIOGRAM");
    }

    public void ustalRozmiar(float szerokosc, float wysokosc){
        this.szerokosc = szerokosc;
        this.wysokosc = wysokosc;

        if (autoRozmiar) {
            // The font size comes from the smaller of 80% of the width and the full height,
            // truncated. For 800x600, min(640, 600)/20 gives 30; line widths become 0.7, 1.2 and
            // 2.7.
            rozmCzcionki = (int) (Math.min(szerokosc * 0.8, wysokosc) / 20);
            if (maxRozmCzcionki != 0)
                rozmCzcionki = Math.min(rozmCzcionki, maxRozmCzcionki);
            gruboscLiniiCienkiej = (float) ((szerokosc + wysokosc) / 2.0 / 1000);
            gruboscLinii = gruboscLiniiCienkiej + .5f;
            gruboscAktLinii = gruboscLinii + 1.5f;
        }

        // The preferred plot is 40 by 22 font heights. It is shrunk to the space left by the
        // margins and centred in what remains. For 800x600 with a title and no caption, the
        // margins are 97.5 top, 30 bottom, 105 left and 45 right, which yields Rect(105, 97, 650,
        // 472).
        float szerOpcAudio = 40* rozmCzcionki;
        float wysOpcAudio = 22* rozmCzcionki;
        float marGoraCal = (1+ (tytul!=null ? 1.25f : 0) +1)* rozmCzcionki;
        float marDolCal = (1+(opis!=null ? 1.25f : 0))* rozmCzcionki;
        float marLewCal = (2.5f+(skalaY ? 1 : 0))* rozmCzcionki;
        float marPraCal = 1.5f* rozmCzcionki;
        float szerAudio = Math.min(szerOpcAudio, this.szerokosc-marLewCal-marPraCal);
        float wysAudio = Math.min(wysOpcAudio, this.wysokosc-marGoraCal-marDolCal);
        float xAudio = marLewCal + (this.szerokosc-szerAudio - marLewCal - marPraCal)/2;
        float yAudio = marGoraCal + (this.wysokosc-wysAudio - marGoraCal - marDolCal)/2;
        audioRect = new Rect((int)xAudio, (int)yAudio, (int)szerAudio, (int)wysAudio);

        uaktualnij();
    }

    public void ustalZakresCzest(int[] czest){
        this.czest = czest;
        nX = czest.length;
        uaktualnij();
    }

    public void ustalCzestPodzialuAudiogramu(float czest){
        this.czestPodzialuAudiogramu = czest;
        uaktualnij();
    }

    public void ustalMaxRozmiarCzcionki(float rozmiarCzcionki){
        this.maxRozmCzcionki = rozmiarCzcionki;
        // The listener is notified by ustalRozmiar and again on the next line.
        ustalRozmiar(this.szerokosc, this.wysokosc);
        uaktualnij();
    }
    public float podajRozmCzcionki(){
        return rozmCzcionki;
    }

    public void ustalTytul(String tytul){
        this.tytul = tytul;
        ustalRozmiar(this.szerokosc, this.wysokosc);
        uaktualnij();
    }

    public void ustalOpis(String opis, String skrocony){
        this.opis = opis;
        this.opisSkrocony = skrocony;
        ustalRozmiar(this.szerokosc, this.wysokosc);
        uaktualnij();
    }

    public void ustalKolorTla(int kolor){
        this.kolorTla = kolor;
        uaktualnij();
    }
    public void ustalKolorWykresu(int kolor){
        this.kolorWykresu = kolor;
        uaktualnij();
    }
    public void ustalKolorOpisu(int kolor){
        this.kolorOpisu = kolor;
        uaktualnij();
    }

    public void ustalRysowanieZnacznikaPrzesuwania(boolean rysowanie){
        rysowanieZnacznikaPrzesuwania = rysowanie;
        uaktualnij();
    }

    public void ustalPrzesuwXWykresu(float przesuwX){
        this.przesuwX = przesuwX;
        uaktualnij();
    }

    public void ustalSkokNatezenia(float skok){
        // Unlike the other setters, this one does not call uaktualnij.
        skokNatezenia = skok;
    }

    public boolean czyPrzesuwany(){
        // True only while a manual or automatic shift is running and a direction lock is set.
        return (wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego) && (przesuwanieWPionie || przesuwanieWPoziomie);
    }

    public void ustalRysowanieSeparatoraWykresow(boolean rysowanie){
        rysowanieSeparatoraWykresow = rysowanie;
        uaktualnij();
    }

    public boolean podajRysowanieSeparatoraWykresow(){
        return rysowanieSeparatoraWykresow;
    }

    public float podajSzerokoscSepratoraWykresow(float czest){
        // The factor is nonzero only at the split frequency. It rises linearly from 0 at either
        // end of the shift to 1 when the fraction is between 0.125 and 0.875. For a fraction of
        // 0.1, 4*min(0.25, 0.2) = 0.8, so with a thick line width of 2.7 the width is 8.64.
        float szerokosc = czestPodzialuAudiogramu==czest && podajRysowanieSeparatoraWykresow() ?
                (float) (4* Math.min(0.25, 1-Math.abs(0.5 - podajPrzesuniecieZakresuCzest())*2)) : 0;
        return szerokosc * 4*gruboscAktLinii;
    }

    public void ustalUkrywanieWynikow(boolean ukrywanie){
        ukrywanieWynikow = ukrywanie;
        uaktualnij();
    }
    public boolean podajUkrywanieWynikow(){
        return ukrywanieWynikow;
    }

    public void ustalSkaleY(boolean audiogram){
        skalaY = audiogram;
        // Both ranges span 110, so row spacing and the row-2 line (0 on the first scale, -40 on
        // the second) keep their positions.
        minY = audiogram ? -10 : -50;
        maxY = audiogram ? 100 : 60;
        // The scale changes the left margin, so the layout is recomputed.
        ustalRozmiar(this.szerokosc, this.wysokosc);
    }

    public float podajLewyMarginesUkladuWsp(){
        return audioRect.x;
    }
    public float podajGornyMarginesUkladuWsp(){
        return audioRect.y;
    }
    public float podajPrawyMarginesUkladuWsp(){
        // This is the space to the right of the plot, measured from the full width.
        return szerokosc - (audioRect.x + audioRect.dx);
    }

    public float podajSzerokosc(){
        return this.szerokosc;
    }

    public float podajWysokosc(){
        return this.wysokosc;
    }

    public void ustalNasluchAudiogramu(NasluchAudiogramu obserwator){
        this.nasluchAudiogramu = obserwator;
    }

    public float podajPrzesuniecieZakresuCzest(){
        // With the default frequencies and 8000 Hz, idx is 9, so przesuwX of 4.5 gives 0.5. The
        // result is clamped to [0, 1].
        float idx = podajIndCzest(czest, czestPodzialuAudiogramu);
        return Math.min(Math.max(przesuwX/idx,0),1);
    }
    public void ustalPrzesuniecieZakresuCzest(float przesuniecie){
        ustalPrzesuwXWykresu(podajIndCzest(czest, czestPodzialuAudiogramu) * Math.min(Math.max(przesuniecie, 0),1));
    }

// zwraca wartość indeksu tab takiego, że tab[x] == czestotliwosc
    protected static float podajIndCzest(int[] tab, float czestotliwosc){
        // The method assumes tab is ascending. idx0 becomes the last entry not above the frequency
        // and idx1 the first entry not below it. Below tab[0] the result is 0, and above the last
        // entry it is the last index. For 7000 in the default table, 8 + (7000-6000)/(8000-6000) =
        // 8.5.
        int idx0 = 0, idx1 = tab.length-1;
        for (int k=0; k<tab.length; k++){
            if (tab[k]<=czestotliwosc)
                idx0 = Math.max(idx0, k);
            if (czestotliwosc <= tab[k])
                idx1 = Math.min(idx1, k);
        }

        return idx0 + (idx1==idx0 ? 0 :
                (czestotliwosc - tab[idx0]) / (tab[idx1]-tab[idx0]));
    }
// zwraca częstotliwość dla (ułamkowego) indeksu w tab
    protected static float podajCzest(int[] tab, float indeks){
        // This inverts podajIndCzest, clamping outside the table. Index 8.5 gives 6000 + 2000*0.5
        // = 7000.
        if (indeks < 0){
            return tab[0];
        }else if (tab.length-1 < indeks) {
            return tab[tab.length - 1];
        }else {
            int idx0 = (int) Math.floor(indeks), idx1 = (int) Math.ceil(indeks);

            return tab[idx0] + (tab[idx1]-tab[idx0])*(indeks-idx0);
        }
    }

    protected float podajWspXPom(float idx){
        // Each column band has its own width, and every band is capped by its term below. The band
        // from -1 to 0 gets dx/20, the 3 bands after it dx/9 each, and the next 5 bands
        // szerDalsza. The 3 bands from 8 to 11 blend from szerDalsza to szerZang as przesuwX goes
        // from 0 to 2, and later bands get szerZang. By construction, indices -1 to 11 exactly
        // fill dx when przesuwX is 0.
        float szerZachowywana = audioRect.dx/20;
        float szerMinimalna = audioRect.dx/3/3;
        float szerDalsza = (audioRect.dx-szerZachowywana-3*szerMinimalna) / 8;
        float szerZang = audioRect.dx / (nX-9);
        float szerBlizsza = (szerZang-szerDalsza)*Math.min(przesuwX,2)/2 + szerDalsza;

        return   szerZachowywana * Math.min(Math.max(idx+1,0),1)
               + szerMinimalna   * Math.min(Math.max(idx  ,0),3)
               + szerDalsza      * Math.min(Math.max(idx-3,0),5)
               + szerBlizsza     * Math.min(Math.max(idx-8,0),3)
               + szerZang        * Math.min(Math.max(idx-11,0),nX-9);
    }

    protected float podajWspX(int idx){
        // The offset of index przesuwX-1 is subtracted so that this index sits on the left edge.
        // With 17 frequencies, a przesuwX of 0 shows indices -1 to 11, and a przesuwX of 9 shows 8
        // to 16, where 8 bands of dx/8 fill the width.
        return audioRect.x + podajWspXPom(idx) - podajWspXPom(przesuwX-1);
    }

    protected float podajWspY(float idx){
        // Row idx lies at idx/nY of the height below the top, shifted up by przesuwY rows and
        // truncated to a pixel.
        return (int) (audioRect.y + audioRect.dy*(idx-przesuwY)/nY);
    }

    protected float podajWartX(float idx){
        return podajCzest(czest, idx);
    }

    protected float podajWartY(int idx){
        // Row 2 gives minY + 10, which is 0 on the audiogram scale.
        return minY + idx*(maxY-minY)/nY;
    }

    protected float podajWspXZWart(double wart){
        // The loop finds the first table entry at or above wart, never going past the last, and
        // then interpolates linearly between that column and the previous one. A value of 7000
        // lands halfway between the 6000 and 8000 columns. Values beyond the table are
        // extrapolated from the end pair.
        int idx = 1;
        while (idx<czest.length-1 && czest[idx]<wart)
            idx++;

        return (float) (podajWspX(idx-1) + (wart-czest[idx-1]) * (podajWspX(idx)-podajWspX(idx-1))/(czest[idx]-czest[idx-1]));
    }
    protected float podajWspYZWart(double wart){
        // A value of 0 on a 472-pixel plot maps to 10*472/110, about 43 pixels below the top,
        // which is the row-2 line.
        return Math.round(audioRect.y + (wart-minY) * audioRect.dy / (maxY-minY) - przesuwY*audioRect.dy/nY);
    }

    public float podajSkokNatezenia(){
        return skokNatezenia;
    }

    public void rysuj(Grafika grafika){
        // Later layers paint over earlier ones, so the background must come first.
        rysujTlo(grafika);
        rysujAudiogram(grafika);
        rysujZnacznikPrzesuwania(grafika);
        opiszAudiogram(grafika);
    }

    public void uaktualnij(){
        if (nasluchAudiogramu!=null)
            nasluchAudiogramu.przyAktualizacji(this);
    }

    private float podajOdlOdOsi(Grafika grafika){
        // The gap between a label and an axis is half the font height, but never more than one row
        // height minus half the font height.
        return Math.min(grafika.podajWysokoscCzcionki()/2f, audioRect.dy/nY- grafika.podajWysokoscCzcionki()/2f);
    }

    protected void rysujTlo(Grafika grafika){
        grafika.ustalKolor(kolorTla);
        grafika.wypelnijProstokat(0, 0, szerokosc, wysokosc);
    }

    protected void rysujAudiogram(Grafika grafika){
        grafika.ustalKolor(kolorWykresu);
        grafika.ustalCzcionke(this.rozmCzcionki);
        grafika.ustalStylCzcionki(false, false);

        grafika.ustalLinie(gruboscLinii);
        grafika.rysujLinie(audioRect.x, audioRect.y, audioRect.x, audioRect.y+audioRect.dy);
        grafika.rysujLinie(audioRect.x+audioRect.dx, audioRect.y, audioRect.x+audioRect.dx, audioRect.y+audioRect.dy);
        grafika.rysujLinie(audioRect.x, audioRect.y, audioRect.x+ audioRect.dx, audioRect.y);
        grafika.rysujLinie(audioRect.x, audioRect.y+audioRect.dy, audioRect.x+ audioRect.dx, audioRect.y+audioRect.dy);
        // This horizontal line always lies 2 rows below the top edge, whatever przesuwY is.
        grafika.rysujLinie(audioRect.x, podajWspY(przesuwY+2), audioRect.x+ audioRect.dx, podajWspY(przesuwY + 2));

        for (int k = 0; k < nX; k++) {
            float x = this.podajWspX(k);
            // Columns shifted outside the plot are skipped. The 1000 Hz line is drawn with the
            // thicker width.
            if (audioRect.x <= x && x <= audioRect.x+ audioRect.dx) {
                grafika.ustalLinie(podajWartX(k) == 1000 ? gruboscLinii : gruboscLiniiCienkiej);
                String opis = Integer.valueOf((int)podajWartX(k)).toString();
                int wysokoscZnacznikow = 4<=k && k%2==0 ? (int)(audioRect.dy*2/nY) : 0;
                int offsetOpisuVer = 4<=k && k%2==0 ? (int)(audioRect.dy/nY + grafika.podajWysokoscCzcionki()/2) : -(int)podajOdlOdOsi(grafika);
                float szerokoscSeparatora = podajSzerokoscSepratoraWykresow(podajWartX(k));
                grafika.rysujLinie(x-szerokoscSeparatora/2, (int)audioRect.y+wysokoscZnacznikow, x-szerokoscSeparatora/2, (int)(audioRect.y+audioRect.dy));
                // A nonzero separator width draws two lines straddling x instead of one.
                if (szerokoscSeparatora!=0)
                    grafika.rysujLinie(x+szerokoscSeparatora/2, (int)audioRect.y+wysokoscZnacznikow, x+szerokoscSeparatora/2, (int)(audioRect.y+audioRect.dy));
                // A label is drawn only if it fits wholly inside the plot's horizontal bounds.
                if (audioRect.x<=x-grafika.podajDlugoscTekstu(opis)/2f && x+ grafika.podajDlugoscTekstu(opis)/2f < audioRect.x+ audioRect.dx)
                    grafika.rysujTekst(opis, x - grafika.podajDlugoscTekstu(opis)/2f,
                            (int) audioRect.y+offsetOpisuVer);
            }

        }

        if (skalaY){
            grafika.ustalLinie(gruboscLiniiCienkiej);
            grafika.ustalKolor(alfaUkryciaSkali, kolorWykresu);
            for (int k=2; k<=nY; k+=2) {
                // Grid lines fall every 2 rows (10 units). The offset snaps to even rows of
                // przesuwY, so the lines stay aligned while the chart is shifted vertically.
                float idx = k + (float) Math.floor(przesuwY / 2) * 2;

                if (skalaY && (2<k || przesuwY/2==Math.round(przesuwY/2))) {
                    float y = podajWspY(idx);
                    grafika.ustalKolor(alfaUkryciaSkali, kolorWykresu);
                    grafika.rysujLinie((int) (audioRect.x), y, (int) (audioRect.x + audioRect.dx), y);
                    grafika.ustalKolor(alfaUkryciaSkali, kolorWykresu);
                    String opis = k == 0 ? "" : Integer.valueOf((int) podajWartY((int) idx)).toString();
                    // The label is right-aligned against the axis, and its baseline is moved down
                    // a quarter of the font height to centre it on the line.
                    grafika.rysujTekst(opis, (int) (audioRect.x - grafika.podajDlugoscTekstu(opis)) - podajOdlOdOsi(grafika), (int) (y + grafika.podajWysokoscCzcionki() / 4));
                }
            }
        }
    }

    protected void rysujZnacznikPrzesuwania(Grafika grafika){
        if (rysowanieZnacznikaPrzesuwania) {
            // The marker size follows the current width of the first column, so it changes with
            // the shift.
            float szerSegmentuCzest = podajWspX(1) - podajWspX(0);
            // Each triangle's tip points into the plot: the left one has its tip at a third of the
            // column width, the right one its mirror image.
            float[] pointX = {audioRect.x + szerSegmentuCzest/5, audioRect.x + szerSegmentuCzest/3, audioRect.x + szerSegmentuCzest/5};
            float[] pointY = {audioRect.y + audioRect.dy/4, audioRect.y + audioRect.dy/2, audioRect.y + audioRect.dy*3/4};
            float[] pointXPrawy = {audioRect.x + audioRect.dx - szerSegmentuCzest/5, audioRect.x + audioRect.dx - szerSegmentuCzest/3, audioRect.x + audioRect.dx - szerSegmentuCzest/5};

            float percentageX = podajPrzesuniecieZakresuCzest();
            // The left marker becomes opaque as the shift fraction grows, and the right one fades
            // out, so at rest only the right marker shows.
            grafika.ustalKolor(percentageX, Grafika.SZARY);
            grafika.wypelnijWielokat(pointX,pointY);
            grafika.ustalKolor(1-percentageX, Grafika.SZARY);
            grafika.wypelnijWielokat(pointXPrawy,pointY);
        }
    }

    protected void opiszAudiogram(Grafika grafika){
        grafika.ustalKolor(kolorWykresu);
        grafika.ustalCzcionke(this.rozmCzcionki);
        grafika.ustalStylCzcionki(false, false);
        if (tytul!=null)
            grafika.rysujTekst(tytul, (int) (szerokosc/2 - grafika.podajDlugoscTekstu(tytul)/2),
                    (int) (audioRect.y-rozmCzcionki*1.5));

        grafika.ustalStylCzcionki(false, true);
        // The styled "f" and the plain " [Hz]" are measured together, so the pair is centred on
        // the right edge.
        grafika.rysujTekst("f",(int)( audioRect.x+ audioRect.dx- grafika.podajDlugoscTekstu("f" + " [Hz]")/2),
                (int)(audioRect.y-podajOdlOdOsi(grafika)));
        grafika.ustalStylCzcionki(false, false);
        grafika.rysujTekst(" [Hz]",(int)( audioRect.x+ audioRect.dx- grafika.podajDlugoscTekstu("f" + " [Hz]")/2)+grafika.podajDlugoscTekstu("f"),
                (int)(audioRect.y-podajOdlOdOsi(grafika)));

        String[] ijednostki = new String[]{" [dB HL]", " [dBr -96.3 dB FS]"};
        for (int k=0; k<ijednostki.length; k++) {
            // For k = 0 the alpha is 1 - p, and for k = 1 it is p. The two unit labels, drawn in
            // the same place, cross-fade as the shift goes from 0 to 1.
            float alfaJednostki = 1 - k - (1 - k * 2) * podajPrzesuniecieZakresuCzest();
            grafika.ustalKolor(alfaUkryciaSkali * alfaJednostki, kolorWykresu);

            grafika.ustalStylCzcionki(false, true);
            // With the Y scale on, the label column clears the width of the maxY label plus the
            // axis gap. Without it, the column sits two gaps from the axis.
            int szer = grafika.podajDlugoscTekstu(Integer.valueOf((int) podajWartY(nY)).toString());
            // Text is rotated by -π/2 and centred on the plot's mid-height. The unit string starts
            // one "I" length further up, so the two pieces read as one label.
            grafika.rysujTekst("I", (int) (audioRect.x - (skalaY ? szer + podajOdlOdOsi(grafika) : podajOdlOdOsi(grafika) * 2)), (int) (audioRect.y + audioRect.dy / 2 + grafika.podajDlugoscTekstu("I" + ijednostki[k]) / 2), -Math.PI / 2);
            grafika.ustalStylCzcionki(false, false);
            grafika.rysujTekst(ijednostki[k], (int) (audioRect.x - (skalaY ? szer + podajOdlOdOsi(grafika) : podajOdlOdOsi(grafika) * 2)), (int) (audioRect.y + audioRect.dy / 2 + grafika.podajDlugoscTekstu("I" + ijednostki[k]) / 2 - grafika.podajDlugoscTekstu("I")), -Math.PI / 2);
        }

        if (opis!=null){
            // The caption fades out as the shift grows. It switches to the short form when the
            // full text is wider than the plot, and it is right-aligned under the bottom edge.
            grafika.ustalKolor(1-podajPrzesuniecieZakresuCzest(), kolorOpisu);
            grafika.ustalStylCzcionki(false, true);
            String str = grafika.podajDlugoscTekstu(opis) > audioRect.dx && opisSkrocony!=null ? opisSkrocony : opis;
            float szerStr = Math.min(grafika.podajDlugoscTekstu(str),audioRect.dx);
            grafika.rysujTekst(str, (int) (audioRect.x+ audioRect.dx -szerStr), (int) (audioRect.y+audioRect.dy+ podajOdlOdOsi(grafika) + grafika.podajWysokoscCzcionki()), (int) audioRect.dx, -1);
        }
    }

    public boolean czyMoznaPrzesuwacZakresCzest(){
        return true;
    }
    public void rozpocznijPrzesuwanie(){
        wTrakciePrzesuwania = true;
        wTrakciePrzesuwaniaAutomatycznego = false;
        // Clearing the automatic flag here makes any pending tick do nothing and stop.
        przesuwanieWPionie = przesuwanieWPoziomie = false;
    }
    public void przesun(float procent){
        if (wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego) {
            // Once set, the horizontal lock stays set until the next rozpocznijPrzesuwanie,
            // because of the |=. It engages only when the target differs from the current fraction
            // by more than 0.1. From 0, a target of 0.05 does nothing, while 0.15 locks and moves
            // to 0.15.
            przesuwanieWPoziomie |= !przesuwanieWPionie && czyMoznaPrzesuwacZakresCzest() && 0.1 < Math.abs(procent-podajPrzesuniecieZakresuCzest());
            if (przesuwanieWPoziomie)
                ustalPrzesuniecieZakresuCzest(procent);
        }
    }
    public void zakonczPrzesuwanie(){
        wTrakciePrzesuwania = false;
        // A release exactly at 0 or 1 leaves the view where it is; anything between starts the
        // automatic shift.
        if (podajPrzesuniecieZakresuCzest()!=0 && podajPrzesuniecieZakresuCzest()!=1){
            wTrakciePrzesuwaniaAutomatycznego = true;
            przesunAutomatycznie();
        }
    }

    protected void przesunAutomatycznie(){
        final float przesuniecie = podajPrzesuniecieZakresuCzest();
        // Below 0.5, the step is the negative of the current fraction, which is always under
        // MIN_PREDKOSC, so the first tick jumps straight to 0. From 0.6 the step is 0.4, so the
        // ticks go to about 0.8, about 0.9 and then 1. At 0 or 1 the step is 0, and the loop ends
        // by clearing the flag.
        final float predkoscX = podajPrzesuniecieZakresuCzest() < 0.5 ? - podajPrzesuniecieZakresuCzest() : 1 - podajPrzesuniecieZakresuCzest();
        if (wTrakciePrzesuwaniaAutomatycznego && predkoscX != 0){
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. Each tick comes 1000/25 = 40 ms later and reschedules itself until the
            // fraction is exactly 0 or 1, or until the automatic flag is cleared. The tick moves
            // the chart whichever way the drag before it went.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The step is added to the fraction captured when this tick was scheduled. The
                    // next call recomputes both values from the new position.
                    if (wTrakciePrzesuwaniaAutomatycznego)
                        ustalPrzesuniecieZakresuCzest(przesuniecie + (predkoscX < MIN_PREDKOSC ? predkoscX : predkoscX/2));
                    przesunAutomatycznie();
                }
            }, 1000/CZEST_ODSWIEZANIA_HZ);
        }else {
            wTrakciePrzesuwaniaAutomatycznego = false;
        }
    }
}
