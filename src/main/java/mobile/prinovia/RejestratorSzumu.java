/*
 * Collects two level histograms during a noise recording: one of the background level, and one of
 * the background level minus an estimated own-noise level. It turns them into summary statistics
 * and a three-step noise class. Each uaktualnijRozkladySzumu call adds one sample to each
 * histogram, and podajSzumTla reads both back into a SzumTla record, which parsuj and
 * doLancuchaZnakow move to and from a '|'-separated string. Instantaneous levels, moving averages
 * and the interval length come from the inherited RejestratorDzwieku. The class thresholds live in
 * two ProgiSzumu objects, filled from preferences by wczytajProgiSzumu or by BazaDanychSerwer on a
 * worker thread, and the histograms survive in a Bundle through zapiszRozkladySzumu and
 * wczytajRozkladySzumu.
 */
package mobile.prinovia;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import prinovia.Narzedzia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.prinovia.baza.BazaDanychSerwer;

public class RejestratorSzumu extends RejestratorDzwieku {

    // Zawiera parametry szumu tła, parametry różnicy szumu oraz czas rejestracji
    public static class SzumTla {

        SzumTla () {
        }

        /**
         * Reads at least nine '|'-separated numbers in the order czasRejestracji, laeq, laf10,
         * laf50, laf90, ldeq, ldf10, ldf50, ldf90, and ignores extra parts. Null input or fewer
         * than nine parts returns false with nothing changed. A part that fails to parse also
         * returns false, but the fields before it have already been overwritten.
         */
        public boolean parsuj (final String lancuchZnakow) {
            if (lancuchZnakow != null) {
                final String[] czesci = lancuchZnakow.split("\\|");
                if (9 <= czesci.length) {
                    try {
                        czasRejestracji = Double.parseDouble(czesci[0]);
                        laeq = Double.parseDouble(czesci[1]);
                        laf10 = Double.parseDouble(czesci[2]);
                        laf50 = Double.parseDouble(czesci[3]);
                        laf90 = Double.parseDouble(czesci[4]);
                        ldeq = Double.parseDouble(czesci[5]);
                        ldf10 = Double.parseDouble(czesci[6]);
                        ldf50 = Double.parseDouble(czesci[7]);
                        ldf90 = Double.parseDouble(czesci[8]);
                        return true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        /**
         * Returns a new record, or null when parsuj rejects the string, so callers never receive a
         * partly filled one.
         */
        public static SzumTla Parsuj (final String lancuchZnakow) {
            final SzumTla szumTla = new SzumTla();
            return !szumTla.parsuj(lancuchZnakow) ? null : szumTla;
        }


        /**
         * Writes the nine values in the same order parsuj reads them, each formatted by
         * Narzedzia.konwertujDouble with the pattern "#.##".
         */
        public String doLancuchaZnakow () {
            return Narzedzia.konwertujDouble(czasRejestracji, "#.##") + "|" + Narzedzia.konwertujDouble(laeq, "#.##") + "|" +
                    Narzedzia.konwertujDouble(laf10, "#.##") + "|" + Narzedzia.konwertujDouble(laf50, "#.##") + "|" +
                    Narzedzia.konwertujDouble(laf90, "#.##") + "|" + Narzedzia.konwertujDouble(ldeq, "#.##") + "|" +
                    Narzedzia.konwertujDouble(ldf10, "#.##") + "|" + Narzedzia.konwertujDouble(ldf50, "#.##") + "|" +
                    Narzedzia.konwertujDouble(ldf90, "#.##");
        }


        /**
         * Stays 0.0, and the levels stay NaN, until parsuj or podajSzumTla fills them.
         */
        public double czasRejestracji = 0.0;
        public double laf90 = Double.NaN;
        public double laf50 = Double.NaN;
        public double laf10 = Double.NaN;
        public double laeq = Double.NaN;

        public double ldf90 = Double.NaN;
        public double ldf50 = Double.NaN;
        public double ldf10 = Double.NaN;
        public double ldeq = Double.NaN;
    }


    /**
     * Fixed-width histogram of values from min to max, where bin i stands for the value min + i *
     * ziarno; the counts can be kept in a Bundle under klucz.
     */
    public static class RozkladSzumu {
        public RozkladSzumu (final int min, final int max, final double ziarno, final String klucz) {
            this.min = min;
            this.max = max;
            this.ziarno = ziarno; // Nie dopuszczać, aby ziarno <= 0.0
            this.klucz = klucz;
            // One bin more than the index range, so the top index is valid. For the 20..120 range
            // with ziarno 0.1f, 100 divided by the widened float (slightly above 0.1) truncates to
            // 999, giving 1000 bins, and podajInd(120) also gives 999.
            rozklad = new int[podajZakresInd() + 1];
        }

        public void zapisz (Bundle obszar) {
            obszar.putIntArray(klucz, rozklad);
        }

        public void wczytaj (Bundle obszar) {
            // Replaces the counts only when the Bundle holds an array under klucz; otherwise the
            // current counts stay.
            if (obszar.getIntArray(klucz) != null)
                rozklad = obszar.getIntArray(klucz);
        }


        public int podajZakresInd () {
            return (int)((max - min) / ziarno);
        }

        public int podajInd (final double wartosc) {
            // Clamps at min and max before dividing, then truncates. With min 20 and ziarno 0.1,
            // the value 55.37 gives about 353.7 and index 353, 10 gives index 0, and 130 gives the
            // top index. A NaN value also lands in bin 0, because Math.max passes NaN on and the
            // int cast turns it into 0.
            return (int)Math.max(Math.min(wartosc - min, max - min) / ziarno, 0.0);
        }

        public void uaktualnij (final double wartosc) {
            rozklad[podajInd(wartosc)]++;
        }

        /**
         * Total number of samples, found by summing all bins.
         */
        public int podajLiczbeElem () {
            int liczbaElem = 0;
            for (int licznosc : rozklad) {
                liczbaElem += licznosc;
            }
            return liczbaElem;
        }

        // Oblicza parametry rozkładu [laeq, laf10, laf50, laf90]
        public Double[] obliczParametry () {
            // laf90 starts at min and seeds laf50 and laf10, so a percentile with no bin below its
            // share stays at min.
            double laf90 = min;

            int[] rozkladSkumulowany = new int[rozklad.length];
            rozkladSkumulowany[0] = rozklad[0];
            for (int i = 1; i < rozkladSkumulowany.length; i++) {
                rozkladSkumulowany[i] = rozkladSkumulowany[i - 1] + rozklad[i];
            }

            // The last cumulative entry equals the total count; with no samples the method returns
            // null instead of dividing by zero.
            final int liczbaElem = rozkladSkumulowany[rozkladSkumulowany.length - 1];
            if (0 < liczbaElem) {
                double laeq = 0.0;
                // Mean of the bins' lower values weighted by their counts, i.e. an arithmetic
                // average of the stored values.
                for (int i = 0; i < rozklad.length; i++) {
                    laeq += (min + i * ziarno) * rozklad[i];
                }
                laeq /= liczbaElem;

                double laf50 = laf90;
                double laf10 = laf90;
                // Cumulative counts never decrease, so each percentile ends at the highest bin
                // whose cumulative count is still below 10, 50 or 90 percent of the total.
                // Example: 10 samples, all in bin 5, give cumulative 0 up to bin 4 and 10 from bin
                // 5. All three percentiles then become min + 0.4, while laeq is min + 0.5.
                for (int i = 1; i < rozkladSkumulowany.length; i++) {
                    if (rozkladSkumulowany[i] < liczbaElem * 0.1)
                        laf10 = min + i * ziarno;
                    if (rozkladSkumulowany[i] < liczbaElem * 0.5)
                        laf50 = min + i * ziarno;
                    if (rozkladSkumulowany[i] < liczbaElem * 0.9)
                        laf90 = min + i * ziarno;
                }

                return new Double[] { laeq, laf10, laf50, laf90 };
            }
            else
                return null;
        }


        public final int min;
        public final int max;
        public final double ziarno;
        public int[] rozklad;

        /**
         * Bundle key under which zapisz and wczytaj store the counts.
         */
        protected final String klucz;
    }


    /**
     * Acceptable and alarm thresholds for one quantity, stored in the app's preferences under
     * kluczTrzon plus a fixed suffix, with the constructor values as fallbacks.
     */
    public static class ProgiSzumu {
        public ProgiSzumu (final float wartDopuszczalna, final float wartAlarmowa, final String kluczTrzon) {
            domyslnaWartDopuszczalna = wartDopuszczalna;
            domyslnaWartAlarmowa = wartAlarmowa;
            this.kluczTrzon = kluczTrzon;
        }


        /**
         * Until this method or the server load runs, wartDopuszczalna and wartAlarmowa are 0; a
         * missing preference key yields the constructor default.
         */
        public void wczytaj (Context kontekst) {
            final SharedPreferences wlasciwosci = BadanieSluchu.podajWlasciwosci(kontekst);
            wartDopuszczalna = wlasciwosci.getFloat(kluczTrzon + "wartDomyslna", domyslnaWartDopuszczalna);
            wartAlarmowa = wlasciwosci.getFloat(kluczTrzon + "wartAlarmowa", domyslnaWartAlarmowa);
        }

        /**
         * apply writes the edit asynchronously, so the values are in the in-memory preferences at
         * once and reach storage later.
         */
        public void zapisz (Context kontekst) {
            final SharedPreferences.Editor edytorWlasciwosci = BadanieSluchu.podajWlasciwosci(kontekst).edit();
            edytorWlasciwosci.putFloat(kluczTrzon + "wartDomyslna", wartDopuszczalna);
            edytorWlasciwosci.putFloat(kluczTrzon + "wartAlarmowa", wartAlarmowa);
            edytorWlasciwosci.apply();
        }


        public float wartDopuszczalna;
        public float wartAlarmowa;

        public final float domyslnaWartDopuszczalna;
        public final float domyslnaWartAlarmowa;

        /**
         * Same suffixes as the literals used in the preference keys above.
         */
        public final String WART_DOPUSZCZALNA = "wartDomyslna";
        public final String WART_ALARMOWA = "wartAlarmowa";
        public final String kluczTrzon;
    }


    public RejestratorSzumu (AudioManager menedzerAudio) {
        super(menedzerAudio);

        // Background levels are binned from 20 to 120 and differences from 0 to 20, both in steps
        // of 0.1; values outside a range are clamped to its end bins.
        rozkladSzumuTla = new RozkladSzumu(20, 120, 0.1f, "RozkladSzumuTla");
        rozkladRoznicySzumu = new RozkladSzumu(0, 20, 0.1f, "RozkladRoznicySzumu");
    }

    /**
     * A low value on either measure wins. The class is 0 if the moving-average background, or its
     * difference from the own-noise estimate, is under its acceptable threshold; 1 if either is
     * under its alarm threshold; otherwise 2. With the default thresholds of 30/40 and 3/6,
     * background 45 with difference 2 gives 0, and background 35 with difference 10 gives 1.
     */
    public int podajKlaseSzumu () {
        final double szumTla = podajSredniaKroczacaSzumuTla();
        final double roznicaSzumu = szumTla - podajSredniaKroczacaEstymSzumuWlasnego();
        if (szumTla < progiSzumuTla.wartDopuszczalna || roznicaSzumu < progiRoznicySzumu.wartDopuszczalna)
            return 0; // szum niski
        else if (szumTla < progiSzumuTla.wartAlarmowa || roznicaSzumu < progiRoznicySzumu.wartAlarmowa)
            return 1; // szum podwyższony
        else
            return 2; // szum wysoki
    }

    // Zwraca czas rejestracji
    public double podajCzasRejestracji () {
        // Each uaktualnijRozkladySzumu call adds one sample, so the sample count times the
        // inherited interval length is the recorded time; for example, 600 samples at 0.5 give
        // 300.
        return rozkladRoznicySzumu.podajLiczbeElem() * podajDlugoscInterwalu();
    }

    /**
     * Returns null until both histograms hold samples; otherwise copies the four statistics of
     * each histogram in the order obliczParametry returns them.
     */
    public SzumTla podajSzumTla () {
        final Double[] paramSzumuTla = rozkladSzumuTla.obliczParametry();
        final Double[] paramRoznicySzumu = rozkladRoznicySzumu.obliczParametry();
        if (paramSzumuTla != null && paramRoznicySzumu != null) {
            final SzumTla szumTla = new SzumTla();
            szumTla.laeq = paramSzumuTla[0];
            szumTla.laf10 = paramSzumuTla[1];
            szumTla.laf50 = paramSzumuTla[2];
            szumTla.laf90 = paramSzumuTla[3];

            szumTla.ldeq = paramRoznicySzumu[0];
            szumTla.ldf10 = paramRoznicySzumu[1];
            szumTla.ldf50 = paramRoznicySzumu[2];
            szumTla.ldf90 = paramRoznicySzumu[3];

            szumTla.czasRejestracji = podajCzasRejestracji();

            return szumTla;
        }
        else
            return null;
    }

    public void wczytajProgiSzumu (Context kontekst) {
        progiSzumuTla.wczytaj(kontekst);
        progiRoznicySzumu.wczytaj(kontekst);
    }

    public void wczytajProgiSzumuAsynchronicznieZBazyDanych (final Context kontekst) {
        // Each call starts its own single-thread executor, shut down once its one task is done.
        // The server values replace both thresholds and are then saved, so a later
        // wczytajProgiSzumu reads them. Any failure is only printed.
        ExecutorService wykonawca = Executors.newSingleThreadExecutor();
        wykonawca.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // These ProgiSzumu objects are the ones podajKlaseSzumu reads, so their new
                    // values apply there as soon as they are set.
                    new BazaDanychSerwer(kontekst).wczytajProgiSzumuTla(progiSzumuTla, progiRoznicySzumu);
                    progiSzumuTla.zapisz(kontekst);
                    progiRoznicySzumu.zapisz(kontekst);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        wykonawca.shutdown();
    }

    /**
     * Restores both histograms from the keys zapiszRozkladySzumu used; a Bundle without those keys
     * leaves the counts as they are.
     */
    public void wczytajRozkladySzumu (Bundle obszar) {
        rozkladSzumuTla.wczytaj(obszar);
        rozkladRoznicySzumu.wczytaj(obszar);
    }

    public void zapiszRozkladySzumu (Bundle obszar) {
        rozkladSzumuTla.zapisz(obszar);
        rozkladRoznicySzumu.zapisz(obszar);
    }


    // Uaktualnia rozkłady szumu tła i różnicy szumu
    protected void uaktualnijRozkladySzumu () {
        // The difference uses the same instantaneous background value, and differences below 0 or
        // above 20 land in the end bins of rozkladRoznicySzumu.
        final double chwilowySzumTla = podajChwilowySzumTla();
        final double chwilowaRoznicaSzumu = chwilowySzumTla - podajChwilowyEstymSzumWlasny();
        rozkladSzumuTla.uaktualnij(chwilowySzumTla);
        rozkladRoznicySzumu.uaktualnij(chwilowaRoznicaSzumu);
    }


    /**
     * Defaults are 30 acceptable and 40 alarm for the background, and 3 and 6 for the difference;
     * they take effect only once wczytaj uses them as fallbacks.
     */
    protected final ProgiSzumu progiSzumuTla = new ProgiSzumu(30.0f, 40.0f, "ProgiSzumuTla");
    protected final ProgiSzumu progiRoznicySzumu = new ProgiSzumu(3.0f, 6.0f, "ProgiRoznicySzumu");

    protected final RozkladSzumu rozkladSzumuTla;
    protected final RozkladSzumu rozkladRoznicySzumu;

}
