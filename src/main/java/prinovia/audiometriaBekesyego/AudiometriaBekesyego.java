/*
 * Runs a Bekesy sweep on top of the audiogram view. The tone generator plays a tone that rises in
 * frequency while its level changes, and reports each buffer it fills through
 * przyWpisaniuTonuZmiennegoDoBufora, which stores points into the current curve. A direction set
 * by ustalNowyKierunek reverses the level slope and keeps the turning point. Once the frequency
 * exceeds CZEST_KON, a separate thread calls zakonczonoKrzywa, which moves to the next unfinished
 * curve or ends the test and notifies the listener. Between reports a Handler chain moves the
 * drawn marker in 40 ms steps. Data must be set through ustalDane or restart before start.
 */
package prinovia.audiometriaBekesyego;

import android.os.Handler;

import prinovia.GeneratorDzwieku;

public class AudiometriaBekesyego extends AudiogramBekesyego implements GeneratorDzwieku.NasluchGenerowaniaTonuZmiennego {

    public static final int CZEST_ODSWIEZANIA_HZ = 25;

    /**
     * Pending marker animation steps; the Handler chain keeps running only while this is positive.
     */
    protected int liczbaPrzesuniec = 0;

    protected final Handler uchwyt = new Handler();

    public int aktInd = 0;
    /**
     * Counts buffer reports while the playing channel is flagged out of range, cycling through 0
     * to 9.
     */
    public int pozaZakresem = 0;
    /**
     * Sign of the level slope (+1 rising, -1 falling); nowyKierunek holds the requested sign until
     * the next buffer report applies it.
     */
    public int kierunek = 1;
    public int nowyKierunek = 1;
    public final double zmianaNatdBNaS = 2;    // zmiana natężenia w dB/s
    /**
     * Sweep speed in octaves per second: 250 Hz to 8000 Hz is 5 octaves, so one curve takes 300 s.
     */
    public final double zmianaCzestOktNaS = 1d / 60;
    public Thread watekKonczacy;
    protected boolean szumMaskujacy = true;

    protected final GeneratorDzwieku generatorDzwieku;

    public AudiometriaBekesyego(GeneratorDzwieku genDzwieku){
        generatorDzwieku = genDzwieku;
        if(genDzwieku != null)
            genDzwieku.ustalNasluchGenerowaniaTonuZmiennego(this);
    }

    public void start(){
        startKrzywej();
        uaktualnij();
    }

    /**
     * Zeroing liczbaPrzesuniec ends the marker animation at its next step, and kierunek returns to
     * rising for the next start.
     */
    public void stop(boolean szybko){
        generatorDzwieku.zakoncz(szybko);
        kierunek = 1;
        liczbaPrzesuniec = 0;
        uaktualnij();
    }

    public boolean czyTrwaOdtwarzanie(){
        return generatorDzwieku.czyTrwaOdtwarzanie();
    }

    /**
     * Returns NaN when the current curve or index aktInd is unavailable.
     */
    public double podajAktIntensywnosc(){
        int indeks = aktInd;
        if( dane != null && dane.krzywa != null && podajAktKrzywa() < dane.krzywa.length &&
                dane.krzywa[podajAktKrzywa()] != null && indeks <  dane.krzywa[podajAktKrzywa()].length)
            return dane.krzywa[podajAktKrzywa()][indeks];
        else
            return Double.NaN;
    }

    public void ustalNowyKierunek(int kierunek){
        nowyKierunek = kierunek;
    }

    public void ustalSzumMaskujacy(boolean wlacz){
        szumMaskujacy = wlacz;
    }

    public void restart(){
        ustalDane(new Dane(liczbaKrzywych));
        startKrzywej();
    }

    public void startKrzywej(){
        generatorDzwieku.zakoncz(false);

        //Allokacja danych krzywej
        if(dane.czestotliwosci[podajAktKrzywa()] == null)
            wyczyscKrzywa();

        // aktInd points one past the last point, so the first buffer report appends a new point
        // instead of overwriting the last one.
        aktInd = dane.czestotliwosci[podajAktKrzywa()].length;

        //Wybieranie częstotliwości i natężenia
        if(dane.czestotliwosci[podajAktKrzywa()][aktInd - 1] < CZEST_KON) {
            odtworzTon(podajAktKrzywa(), dane.czestotliwosci[podajAktKrzywa()][aktInd - 1],
                    dane.krzywa[podajAktKrzywa()][aktInd - 1]);
            generatorDzwieku.rozpocznij();
        }
    }

    public void wyczyscKrzywa(){
        dane.czestotliwosci[podajAktKrzywa()] = new double[] {CZEST_POCZ};
        dane.krzywa[podajAktKrzywa()] = new double[]{NAT_POCZ};
    }

    public void nastepnaKrzywa(){
        // Whether playback was running decides if the next curve starts automatically.
        boolean tworzenieKrzywejRozpoczyna = generatorDzwieku.czyTrwaOdtwarzanie();

        generatorDzwieku.zakoncz(false);

        ustalAktKrzywa(podajAktKrzywa() + 1);
        // While the test runs, curves finished earlier are passed over, as no tone would start on
        // them.
        while (tworzenieKrzywejRozpoczyna && czyAktKrzywaZakonczona() && !czyBadanieZakonczone())
            ustalAktKrzywa(podajAktKrzywa() + 1);
        //Automatyczne rozpoczęcie badania
        if(tworzenieKrzywejRozpoczyna || czyAktKrzywaPusta())
            startKrzywej();
    }

    protected void odtworzTon(int kanalNr, double czest, double poz){
        //Krzywe 0 i 1 dotyczą jednego kanału, pozostałe drugiego
        kanalNr = kanalNr < 2 ? 1 : 0;
        // Curves 0 and 1 sound only through the P arguments (natP, modNatP), the other curves only
        // through the L ones, and only the sounding side gets the level slope; with a single
        // curve, both sides play.
        double natP = kanalNr == 0 && liczbaKrzywych != 1 ? GeneratorDzwieku.CISZA : poz;
        double natL = kanalNr != 0 && liczbaKrzywych != 1 ? GeneratorDzwieku.CISZA : poz;
        double modNatP = kanalNr == 0 && liczbaKrzywych != 1 ? 0 : kierunek * zmianaNatdBNaS;
        double modNatL = kanalNr != 0 && liczbaKrzywych != 1 ? 0 : kierunek * zmianaNatdBNaS;
        generatorDzwieku.odtworzTonZmiennyISzum(czest, czest, natP, natL,
                zmianaCzestOktNaS, zmianaCzestOktNaS, modNatP, modNatL);
    }

    public void zakonczonoKrzywa(){
        if(!czyBadanieZakonczone()){
            nastepnaKrzywa();
        } else {
            generatorDzwieku.zakoncz(false);
            uaktualnij();
            //Powiadomienie nasłuchu o zakończeniu badania
            if(nasluchAudiogramu != null)
                nasluchAudiogramu.przyZakonczeniuBadania(this);
        }
        watekKonczacy = null;
    }

    @Override
    public void przyWpisaniuTonuZmiennegoDoBufora(double aktCzest, double czestL, double natP, double aktNat, boolean pozaZakresemP, boolean pozaZakresemL) {
        int kanalNr;
        // Takes the frequency and level of the side that is sounding, matching odtworzTon.
        kanalNr = podajAktKrzywa() < 2 ? 1 : 0;
        if (kanalNr == 0)
            aktCzest = czestL;
        if (kanalNr != 0)
            aktNat = natP;

        if(generatorDzwieku.czyTrwaOdtwarzanie()) {
            // Past CZEST_KON, each report adds a point. A direction change restarts the tone from
            // the current values with the new slope and keeps that point. Otherwise the same index
            // is overwritten, so between reversals only the end point moves.
            if (CZEST_KON < aktCzest)
                aktInd++;
            else if (nowyKierunek != kierunek) {
                kierunek = nowyKierunek;
                odtworzTon(podajAktKrzywa(), aktCzest, aktNat);
                aktInd++;
            }
            // Przy ustawionej fladze nowy punkt dodawany jest co 10 wywołań
            else  if (kanalNr != 0 ? pozaZakresemP : pozaZakresemL) {
                if (pozaZakresem == 0)
                    aktInd++;
                // For example, the index advances on the 1st, 11th and 21st consecutive
                // out-of-range report.
                pozaZakresem = (pozaZakresem + 1) % 10;
            }
            else
                pozaZakresem = 0;

            dodajDoAktKrzywej(aktInd, aktCzest, aktNat);

            rozpocznijPrzesuwanie();
            uaktualnij();
        }
        // Only one ending thread can exist at a time, because the field stays set until
        // zakonczonoKrzywa clears it.
        if(CZEST_KON < aktCzest && watekKonczacy == null){
            watekKonczacy = new Thread(){
                @Override
                public void run(){
                    zakonczonoKrzywa();
                }
            };
            watekKonczacy.start();
        }
    }


    @Override
    public double podajNatSzumu(double aktNat) {
        // Levels up to 40 get no masking noise, levels above 40 up to 60 get 40, and higher levels
        // get 60; for example, 55 gives 40 and 70 gives 60.
        if(aktNat <= 40 || !szumMaskujacy)
            return GeneratorDzwieku.CISZA;
        return aktNat <= 60 ? 40 : 60;
    }

    @Override
    public void rozpocznijPrzesuwanie() {
        int ostatni = dane.czestotliwosci[aktKrzywa].length - 1;
        czestPktPrzesuwanego = (float)dane.czestotliwosci[aktKrzywa][ostatni];
        natPktPrzesuwanego = (float)dane.krzywa[aktKrzywa][ostatni];

        czyRysujPtkPrzesuwany = true;
        // Each report adds CZEST_ODSWIEZANIA_HZ times the stimulus period in steps, and the chain
        // is started only when no steps were pending, so a single chain runs; a fractional product
        // is truncated by the int compound assignment.
        if(liczbaPrzesuniec > 0)
            liczbaPrzesuniec += CZEST_ODSWIEZANIA_HZ * generatorDzwieku.podajOkresStym();
        else{
            liczbaPrzesuniec += CZEST_ODSWIEZANIA_HZ * generatorDzwieku.podajOkresStym();
            wykonajPrzesuniecie();
        }
    }

    public void wykonajPrzesuniecie() {
        // Each 40 ms step (1000 / 25) covers 1/25 s of sweep: it multiplies the frequency by
        // 2^(1/1500) and changes the level by kierunek * 0.08 dB.
        if(generatorDzwieku.czyTrwaOdtwarzanie() && liczbaPrzesuniec > 0)
            uchwyt.postDelayed(new Runnable(){
                                   @Override
                                   public void run(){
                                       czestPktPrzesuwanego *= Math.pow(2, zmianaCzestOktNaS / CZEST_ODSWIEZANIA_HZ);
                                      natPktPrzesuwanego += kierunek * zmianaNatdBNaS / CZEST_ODSWIEZANIA_HZ;
                                       uaktualnij();
                                       --liczbaPrzesuniec;
                                       wykonajPrzesuniecie();
                                   }
                               }, 40);
    }
}
