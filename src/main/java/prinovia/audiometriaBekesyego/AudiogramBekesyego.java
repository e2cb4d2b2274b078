/*
 * Holds and draws the curves of a Bekesy audiogram, where each curve is a pair of parallel arrays
 * (frequencies and levels) kept in Dane, which also converts them to and from a '|'-separated
 * string. The view extends Audiogram and sets its title and frequency axis in the constructor. On
 * rysuj it draws the base grid, then every curve, then a cross at either the moving point or the
 * last stored point of the current curve. Curve selection, the test-complete check and
 * dodajDoAktKrzywej all act on aktKrzywa, and each change calls uaktualnij. Drawing is skipped
 * until dane holds at least liczbaKrzywych entries in both arrays.
 */
package prinovia.audiometriaBekesyego;

import prinovia.Audiogram;
import prinovia.Grafika;
import prinovia.Narzedzia;

public class AudiogramBekesyego extends Audiogram {
    /**
     * CZEST_KON is the frequency the last point of a curve is compared with to decide whether it
     * is finished; CZEST_POCZ and NAT_POCZ give the frequency and level of the first point of a
     * fresh curve in AudiometriaBekesyego.wyczyscKrzywa.
     */
    public static int CZEST_KON = 8000;
    public static int CZEST_POCZ = 250;
    public static int  NAT_POCZ = 30;

    public static class Dane {
        /**
         * The arrays are parallel per curve: point k of curve i is (czestotliwosci[i][k],
         * krzywa[i][k]).
         */
        public double[][] czestotliwosci;
        public double[][] krzywa;

        protected Dane() {
        }

        /**
         * Inner arrays stay null; the drawing code skips a null curve, and the next-curve search
         * treats it as not yet finished.
         */
        public Dane(int liczbaKrzywych) {
            czestotliwosci = new double[liczbaKrzywych][];
            krzywa = new double[liczbaKrzywych][];
        }

        /**
         * Returns null, not a half-filled object, when the string does not parse.
         */
        public static Dane Parsuj(String lancuch) {
            Dane wynik = new Dane();
            return wynik.parsuj(lancuch) ? wynik : null;
        }

        public boolean parsuj(String lancuch) {
            if(lancuch == null)
                return false;
            // doLancuchaZnakow writes frequency and level pieces alternately, each followed by
            // '|'; split drops the trailing empty piece, so n curves give 2n pieces.
            String[] liczby = lancuch.split("\\|");

            // W razie niepoprawnego formatu używamy zastępczej tablicy
            if(liczby.length == 0)
                liczby = new String[ Narzedzia.podajLiczbeZnakow(lancuch, '|') ];

            try {
                // Pieces are paired as (frequency, level), and Math.round rounds half up: 4 pieces
                // give 2 curves, while 3 pieces also give 2, so reading piece 3 throws and the
                // catch returns false.
                double[][] czestotliwosci = new double[Math.round(liczby.length / 2f)][];
                double[][] krzywa = new double[czestotliwosci.length][];

                for (int i = 0; i < czestotliwosci.length; ++i) {
                    czestotliwosci[i] = Narzedzia.konwertujDoTabDouble(liczby[i * 2]);
                    krzywa[i] = Narzedzia.konwertujDoTabDouble(liczby[i * 2 + 1]);
                }
                // Fields are replaced only after every piece has converted, so a failed parse
                // leaves the previous data as it was.
                this.czestotliwosci = czestotliwosci;
                this.krzywa = krzywa;
            }
            catch(Exception wyjatek)
            {
                return false;
            }
            return true;
        }

        public String doLancuchaZnakow() {
            // Returns null unless both arrays exist and hold the same number of curves; values are
            // written with the pattern "#.##".
            if(czestotliwosci == null || krzywa == null || krzywa.length != czestotliwosci.length)
                return null;

            StringBuilder wynik = new StringBuilder();

            // Dla każdej krzywej: częstotliwości | natężenia |
            for (int i = 0; i < czestotliwosci.length; ++i)
                wynik.append(Narzedzia.konwertujTabDouble(czestotliwosci[i], "#.##")).append('|').append(Narzedzia.konwertujTabDouble(krzywa[i], "#.##")).append('|');

            return wynik.toString();
        }

    }



    protected final float CZEST_PODZIALU_AUDIOGRAMU = 16000;
    protected final int[] CZEST = {125, 250, 500, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000, 16000};
    protected Dane dane;
    /**
     * Index of the curve being recorded; the search for the next unfinished curve starts here, and
     * this curve is drawn with the thicker line.
     */
    protected int aktKrzywa = 0;
    /**
     * Side length in pixels of the cross drawn by rysujPkt; recomputed in ustalRozmiar while
     * autoRozmiar is on.
     */
    protected float rozmPkt = 16;
    protected int liczbaKrzywych = 4;
    /**
     * Position of the animated marker in frequency and level units; it is drawn instead of the
     * last stored point while czyRysujPtkPrzesuwany is true.
     */
    protected float czestPktPrzesuwanego;
    protected float natPktPrzesuwanego;
    protected boolean czyRysujPtkPrzesuwany = false;

    public AudiogramBekesyego(){
        ustalTytul("AUDIOGRAM BEKESY'EGO");
        ustalZakresCzest(CZEST);
        ustalCzestPodzialuAudiogramu(CZEST_PODZIALU_AUDIOGRAMU);
        rysowanieZnacznikaPrzesuwania = false;
    }

    public void ustalDane(Dane dane){
        this.dane = dane;
        // The curve count follows the supplied data, so ustalAktKrzywa wraps within it.
        liczbaKrzywych = dane.czestotliwosci.length;
        aktKrzywa = 0;
        uaktualnij();
    }

    public void ustalRozmiar(int szerokosc, int wysokosc){
        super.ustalRozmiar(szerokosc, wysokosc);
        if(autoRozmiar){
            // The cross size is the smaller of a width share per nX and a height share, then
            // capped at 1.5 times the font size; for example, a height of 440 gives 440 * 1.3 / 22
            // = 26 before the other limits.
            rozmPkt = (float)Math.min(szerokosc * 0.6 / nX, wysokosc * 1.3 / 22.0 );
            rozmPkt = (float)Math.min(rozmPkt, rozmCzcionki * 1.5);
        }
    }

    public void ustalAktKrzywa(int nrKrzywy){
        // Wraps around: with 4 curves, asking for curve 4 selects curve 0.
        aktKrzywa = nrKrzywy % liczbaKrzywych;
        uaktualnij();
    }

    public Dane podajDane(){ return dane; }

    public int podajAktKrzywa(){ return aktKrzywa; }

    /**
     * Scans the curves cyclically from the current one (with aktKrzywa 2 and 4 curves it checks 2,
     * 3, 0, 1) and returns the first curve that is null or whose last frequency is below
     * CZEST_KON; -1 means there is no such curve or the data is not ready.
     */
    private int podajNastKrzywaDoWykreslenia(){
        if( dane == null ||
                dane.czestotliwosci == null || dane.czestotliwosci.length < liczbaKrzywych ||
                dane.krzywa == null || dane.krzywa.length < liczbaKrzywych)
            return -1;

        for(int i = Math.max(0, aktKrzywa); i < liczbaKrzywych + Math.max(0, aktKrzywa); ++i) {
            double[] tablica = dane.czestotliwosci[i % liczbaKrzywych];
            if (tablica == null || tablica[tablica.length - 1] < CZEST_KON)
                return i % liczbaKrzywych;
        }
        return  -1;
    }

    public boolean czyAktKrzywaPusta(){
        // A curve with fewer than two points holds only its start point, so nothing has been
        // recorded on it yet.
        return dane.czestotliwosci[aktKrzywa] == null || dane.czestotliwosci[aktKrzywa].length < 2;
    }

    public boolean czyAktKrzywaZakonczona(){
        double[] tablica = dane.czestotliwosci[aktKrzywa];
        // The curve counts as finished only when its last stored frequency is strictly above
        // CZEST_KON.
        return tablica != null && tablica.length > 0  && CZEST_KON < tablica[tablica.length - 1];
    }

    public boolean czyBadanieZakonczone(){
        if(podajNastKrzywaDoWykreslenia() >= 0)
            return false;
        else
            return true;
    }

    /**
     * Overwrites point i of the current curve, or appends when i is at or past the end. With 3
     * points and i = 5, i becomes 3 and both arrays are extended by zwiekszRozmiar(…, 1), so the
     * point lands in slot 3.
     */
    public void dodajDoAktKrzywej(int i, double czest, double poz) {
        if(dane.czestotliwosci[aktKrzywa].length <= i) {
            i = dane.czestotliwosci[aktKrzywa].length;
            dane.czestotliwosci[aktKrzywa] = Narzedzia.zwiekszRozmiar(dane.czestotliwosci[aktKrzywa], 1);
            dane.krzywa[aktKrzywa] = Narzedzia.zwiekszRozmiar(dane.krzywa[aktKrzywa], 1);
        }
        dane.czestotliwosci[aktKrzywa][i] = czest;
        dane.krzywa[aktKrzywa][i] = poz;
        uaktualnij();
    }

    @Override
    public void rysuj(Grafika grafik)
    {
        // The grid comes first so the curves are drawn over it.
        super.rysuj(grafik);
        rysujKrzywaProgowa(grafik);
    }


    // Rysuje linie krzywej progowej dla każdej z krzywych w tablicy 'dane' oraz znacznik ostatniego punktu aktualnej krzywej.
    // Krzywe o indeksach 0 i 1 są czerwone, a o indeksach 2 i 3 niebieskie.
    // Krzywe o parzystych indeksach są rysowane linią ciągłą, a o nieparzystych - przerywaną.
    // Jeśli wykreślana jest tylko jedna krzywa, to jest ona czarna.
    public void rysujKrzywaProgowa(Grafika grafik) {
        if (dane == null || dane.czestotliwosci == null || dane.czestotliwosci.length < liczbaKrzywych ||
                dane.krzywa == null || dane.krzywa.length < liczbaKrzywych)
            return;

        // Starts at the current curve and walks cyclically, so each curve is visited once.
        for (int i = 0, j = Math.max(0, aktKrzywa); i < liczbaKrzywych; ++i, j = (j + 1) % liczbaKrzywych)  {
            if(dane.czestotliwosci[j] == null || dane.krzywa[j] == null)
                continue;

            // Ustalenie linii
            float grubosc = j == aktKrzywa ? gruboscAktLinii : gruboscLinii;
            // Even indices get the pattern {1, 0}; odd indices get dashes and gaps as long as the
            // line width.
            float graniceLinii [] = j % 2 == 0 ? new float[]{1, 0} : new float[]{grubosc, grubosc};
            grafik.ustalLinie(grubosc, graniceLinii);

            // Ustalenie koloru
            int kolor = Grafika.CZERWONY;
            if(liczbaKrzywych == 1)
                kolor = Grafika.CZARNY;
            else if(j >= 2)
                kolor = Grafika.NIEBIESKI;
            grafik.ustalKolor(kolor);

            // Joins consecutive points; the bound uses the shorter array, so a curve with a single
            // point draws no line.
            for(int k = 1; k < dane.czestotliwosci[j].length && k < dane.krzywa[j].length; ++k)
                grafik.rysujLinie(podajWspXZWart(dane.czestotliwosci[j][k - 1]), podajWspYZWart(dane.krzywa[j][k - 1]),
                        podajWspXZWart(dane.czestotliwosci[j][k]), podajWspYZWart(dane.krzywa[j][k]));
        }

        float wspX, wspY;
        int kolor = Grafika.CZERWONY;

        // The marker follows the animated point while one is set, otherwise the last stored point
        // of the current curve; with neither, nothing is drawn.
        if(czyRysujPtkPrzesuwany) {
            wspX = podajWspXZWart(czestPktPrzesuwanego);
            wspY = podajWspYZWart(natPktPrzesuwanego);

            if(liczbaKrzywych == 1)
                kolor = Grafika.CZARNY;
            else if (aktKrzywa >= 2)
                kolor = Grafika.NIEBIESKI;
        }
        else if(aktKrzywa >= 0 && dane.czestotliwosci[aktKrzywa] != null) {
            wspX = podajWspXZWart(dane.czestotliwosci[aktKrzywa][dane.czestotliwosci[aktKrzywa].length - 1]);
            wspY = podajWspYZWart(dane.krzywa[aktKrzywa][dane.krzywa[aktKrzywa].length - 1]);

            if(liczbaKrzywych == 1)
                kolor = Grafika.CZARNY;
            else if(aktKrzywa >= 2)
                kolor = Grafika.NIEBIESKI;
        } else
            return;

        rysujPkt(grafik, wspX, wspY, kolor);
    }


    /**
     * Draws an X centred on the point: with rozmPkt 16, each diagonal runs from 8 px before to 8
     * px after the centre on both axes.
     */
    public void rysujPkt(Grafika grafik, float wspX, float wspY, int kolor){
        grafik.ustalLinie(gruboscAktLinii);
        grafik.ustalKolor(kolor);
        grafik.rysujLinie(wspX - rozmPkt / 2, wspY - rozmPkt / 2, wspX + rozmPkt / 2, wspY + rozmPkt / 2);
        grafik.rysujLinie(wspX - rozmPkt / 2, wspY + rozmPkt / 2, wspX + rozmPkt / 2, wspY - rozmPkt / 2);
    }
}
