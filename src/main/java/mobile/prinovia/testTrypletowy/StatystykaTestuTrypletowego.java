/*
 * Fills an inflated layout with the statistics of one triplet test: SRT and slope for the right
 * and left side, test duration, the summed count from the result data, the norm bands and a footer
 * naming the scoring method, norm id and language. The constructors inflate the layout and cache
 * every text view. The styling methods then size, colour and pad those views, and ustalStatystyke
 * computes and writes the values. The scoring method is read from the default shared preferences
 * on every ustalStatystyke call, so the shown numbers follow the current setting.
 */
package mobile.prinovia.testTrypletowy;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import prinovia.Narzedzia;
import prinovia.testTrypletowy.FunkcjaPsychometryczna;
import prinovia.testTrypletowy.TestTrypletowy;
import prinovia.testTrypletowy.WykresZrozMowy;

import java.text.DecimalFormat;

import mobile.prinovia.Grafika;
import mobile.prinovia.pro.R;

/** Kontrolka, która służy do wyświetlania statystyki testu trypletowego.
 */
public class StatystykaTestuTrypletowego extends LinearLayout {
    public StatystykaTestuTrypletowego(Context context) {
        super(context);
        utworzWidok();
    }

    public StatystykaTestuTrypletowego(Context context, AttributeSet attrs) {
        super(context, attrs);
        utworzWidok();
    }

    protected View widok, srodek;
    protected TextView tytulSRT, etykietaSRTStrPrawa, etykietaSRTStrLewa, wartoscSRTStrPrawa, wartoscSRTStrLewa;
    protected TextView tytulNachylenie, etykietaNachylenieStrPraw, etykietaNachylenieStrLewa, wartoscNachylenieStrPrawa, wartoscNachylenieStrLewa;
    protected TextView tytulInne, etykietaCzasBadania, wartoscCzasBadania, etykietaLiczbaCyfr, wartoscLiczbaCyfr;
    protected TextView normaSRTIdJezyk;
    /**
     * normyIDKontrolki, opisy and normy are parallel arrays indexed by norm band 0..2, and the
     * band index computed in ustalStatystyke is used directly on opisy.
     */
    protected final int[] normyIDKontrolki = {R.id.normaSRTStopien0, R.id.normaSRTStopien1, R.id.normaSRTStopien2};
    protected final TextView[] normyKontrolki = new TextView[normyIDKontrolki.length];
    protected final int[] opisy = {R.string.opisSRTStopien0, R.string.opisSRTStopien1, R.string.opisSRTStopien2};
    protected final int[] normy = {R.string.normaSRTStopien0, R.string.normaSRTStopien1, R.string.normaSRTStopien2};

    /** Utworzenie widoku kontrolki. */
    protected void utworzWidok() {
        // With attachToRoot true, inflate returns this control, so each findViewById below
        // searches the freshly inflated children.
        widok = LayoutInflater.from(getContext())
                .inflate(R.layout.statystyka_testu_trypletowego, this,true);
        srodek = widok.findViewById(R.id.srodek);
        tytulSRT = widok.findViewById(R.id.tytulSRT);
        etykietaSRTStrPrawa = widok.findViewById(R.id.etykietaSRTStrPrawa);
        etykietaSRTStrLewa = widok.findViewById(R.id.etykietaSRTStrLewa);
        wartoscSRTStrPrawa = widok.findViewById(R.id.wartoscSRTStrPrawa);
        wartoscSRTStrLewa = widok.findViewById(R.id.wartoscSRTStrLewa);
        tytulNachylenie = widok.findViewById(R.id.tytulNachylenie);
        etykietaNachylenieStrPraw = widok.findViewById(R.id.etykietaNachylenieStrPrawa);
        etykietaNachylenieStrLewa = widok.findViewById(R.id.etykietaNachylenieStrLewa);
        wartoscNachylenieStrPrawa = widok.findViewById(R.id.wartoscNachylenieStrPrawa);
        wartoscNachylenieStrLewa = widok.findViewById(R.id.wartoscNachylenieStrLewa);
        tytulInne = widok.findViewById(R.id.tytulInne);
        etykietaCzasBadania = widok.findViewById(R.id.etykietaCzasBadania);
        wartoscCzasBadania = widok.findViewById(R.id.wartoscCzasBadania);
        etykietaLiczbaCyfr = widok.findViewById(R.id.etykietaLiczbaCyfr);
        wartoscLiczbaCyfr = widok.findViewById(R.id.wartoscLiczbaCyfr);
        // The norm lines start hidden and become visible only after ustalStatystyke has data to
        // put in them.
        for(int i=0; i<normyIDKontrolki.length; i++) {
            normyKontrolki[i] = widok.findViewById(normyIDKontrolki[i]);
            normyKontrolki[i].setVisibility(GONE);
        }
        normaSRTIdJezyk = widok.findViewById(R.id.normaSRTIdJezyk);
    }

    /** Ustalenie rozmiaru czcionki wszystkich kontrolek tekstowych.
     *
     * @param rozmiar Wielkość czcionki wyrażona w pikselach skalowalnych.
     */
    public void ustalRozmiarCzcionki(int rozmiar) {
        // setTextSize(float) interprets the value in scaled pixels, matching the parameter's unit.
        tytulSRT.setTextSize(rozmiar);
        etykietaSRTStrPrawa.setTextSize(rozmiar);
        etykietaSRTStrLewa.setTextSize(rozmiar);
        wartoscSRTStrPrawa.setTextSize(rozmiar);
        wartoscSRTStrLewa.setTextSize(rozmiar);
        tytulNachylenie.setTextSize(rozmiar);
        etykietaNachylenieStrPraw.setTextSize(rozmiar);
        etykietaNachylenieStrLewa.setTextSize(rozmiar);
        wartoscNachylenieStrPrawa.setTextSize(rozmiar);
        wartoscNachylenieStrLewa.setTextSize(rozmiar);
        tytulInne.setTextSize(rozmiar);
        etykietaCzasBadania.setTextSize(rozmiar);
        wartoscCzasBadania.setTextSize(rozmiar);
        etykietaLiczbaCyfr.setTextSize(rozmiar);
        wartoscLiczbaCyfr.setTextSize(rozmiar);
        for(TextView normaKontrolka : normyKontrolki)
            normaKontrolka.setTextSize(rozmiar);
        normaSRTIdJezyk.setTextSize(rozmiar);
    }

    /** Ustalenie koloru tła pionowych bloków z etykietami i wartościami (bez tła pionowych odstępów między nimi).
     *
     * @param kolor Kolor tła bloków oznaczony w Android stylu (z kanałem przezroczystości).
     */
    public void ustalKolorTlaPolTekstowych(int kolor) {
        srodek.setBackgroundColor(kolor);
    }

    /** Ustalenie odstępu między krawędzią bloków a polami tekstowymi.
     *
     * @param margines Odstęp wyrażony w pikselach niezależnych od gęstości ekranu.
     */
    public void ustalMarginesPolTekstowych(int margines) {
        // Converts density-independent pixels to pixels, e.g. 8 dp on a density of 2.0 gives 16
        // px, with the cast truncating any fraction.
        final int marginesPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                margines, getResources().getDisplayMetrics());
        srodek.setPadding(marginesPx, marginesPx, marginesPx, marginesPx);
    }

    /** Ustalenie szerokości kolumny etykiet (ponieważ etykiety mają dużą wysokość,
     * kolejne etykiety wpisywane są w wiersze, i w celu jak najbardziej kompaktowego ich
     * ułożenia podawana jest wartość maksymalnej szerokości - po przekroczeniu tej wartości
     * następuje zawinięcie do nowego wiersza).
     */
    int szerokoscKontrolki = 0;
    /**
     * szerokoscKontrolki caches the last width used, so the label column is recomputed only when
     * the control's width changes.
     */
    public void ustalSzerokoscKolumny() {
        // A width of 0 means the control is not laid out yet and is skipped; e.g. a width of 900
        // px caps each label at 300 px.
        if(getWidth() != 0 && szerokoscKontrolki != getWidth()) {
            szerokoscKontrolki = getWidth();
            Grafika.obliczIUstalSzerokoscKolumny(new TextView[] {etykietaSRTStrPrawa,
                    etykietaSRTStrLewa, etykietaNachylenieStrPraw, etykietaNachylenieStrLewa,
                    etykietaCzasBadania, etykietaLiczbaCyfr},getWidth()/3f);
        }
    }

    /** Ustalenie wypełniania statystyką badania (etykiety z nagłówkami statystyk + wartosci + etc.).
     *
     * @param dane Wynik testu.
     * @param funkcjePsychometryczne Funkcja psychometryczna (informacja do obliczenia nachylenia).
     * @param wspNorm Współczynniki norm uwzględnione w statystyce.
     */
    public void ustalStatystyke(TestTrypletowy.Dane dane,
            WykresZrozMowy.FunkcjePsychometryczne funkcjePsychometryczne, WspNormMobile wspNorm) {
        //czyszczenie
        wartoscSRTStrPrawa.setText(null);
        // Every value is cleared and every norm line hidden before the null check, so a call with
        // null dane or wspNorm leaves the control blank instead of showing the previous result.
        wartoscSRTStrLewa.setText(null);
        wartoscNachylenieStrPrawa.setText(null);
        wartoscNachylenieStrLewa.setText(null);
        wartoscCzasBadania.setText(null);
        wartoscLiczbaCyfr.setText(null);
        for(TextView normaKontrolka : normyKontrolki)
            normaKontrolka.setVisibility(GONE);
        normaSRTIdJezyk.setVisibility(GONE);

        //wypełnianie
        if(dane == null || wspNorm == null)
            return;
        // When true, scores are per triplet; the footer shows the matching label
        // etykietaPunktacjaWgTrypletu or etykietaPunktacjaWgCyfry.
        boolean czyPunktacjaWgTrypletu = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                getContext().getString(R.string.wlasciwosciMetodaPunktowania), false);
        double prbSrt_p, prbSrt_l, nachSrt_p, nachSrt_l;
        double[] normySrt;
        // il is the number of norm thresholds; since opisy has three entries and the band index
        // can reach il, at most two thresholds fit.
        final int il = wspNorm.normaSRT.length;
        // Triplet scoring treats the triplet curve as the cube of each function, so the target
        // 0.5005 becomes 0.5005^(1/3) ≈ 0.794 before inverting. The slope follows the chain rule,
        // 3·f²·f'. The norm thresholds are converted the same way from the norm SRT and slope.
        // Index 0 feeds the right side and index 1 the left.
        if(czyPunktacjaWgTrypletu) {
            double p = 0.5005;
            prbSrt_p = funkcjePsychometryczne.funkcje[0].fOdwrotnaOblicz(Math.pow(p, 1d/3d));
            prbSrt_l = funkcjePsychometryczne.funkcje[1].fOdwrotnaOblicz(Math.pow(p, 1d/3d));
            nachSrt_p = 3*Math.pow(funkcjePsychometryczne.funkcje[0].oblicz(prbSrt_p),2)*funkcjePsychometryczne.funkcje[0].pochodna(prbSrt_p);
            nachSrt_l = 3*Math.pow(funkcjePsychometryczne.funkcje[1].oblicz(prbSrt_l),2)*funkcjePsychometryczne.funkcje[1].pochodna(prbSrt_l);
            normySrt = new double[il];
            for(int i=0; i<il; i++)
                normySrt[i] = FunkcjaPsychometryczna.fOdwrotnaOblicz(Math.pow(p, 1d/3d), wspNorm.normaSRT[i], wspNorm.normaNachylenie[i]);
        } else {
            // Per-digit scoring takes each function's own parameters as SRT and slope and uses the
            // norm SRT values unchanged.
            prbSrt_p = funkcjePsychometryczne.funkcje[0].podajMu();
            prbSrt_l = funkcjePsychometryczne.funkcje[1].podajMu();
            nachSrt_p = funkcjePsychometryczne.funkcje[0].podajS();
            nachSrt_l = funkcjePsychometryczne.funkcje[1].podajS();
            normySrt = new double[il];
            System.arraycopy(wspNorm.normaSRT, 0, normySrt, 0, il);
        }

        // Rounds to one decimal before comparing with the norms, e.g. -7.46 becomes
        // Math.round(-74.6)/10 = -7.5.
        prbSrt_p = Math.round(10d*prbSrt_p) / 10d;
        prbSrt_l = Math.round(10d*prbSrt_l) / 10d;
        int idx_p = 0, idx_l = 0;
        // The index counts the thresholds strictly below the rounded SRT, assuming ascending
        // thresholds; e.g. with thresholds {-8.0, -6.0}, -7.0 gives band 1 and -6.0 also gives
        // band 1.
        for(; idx_p < il && normySrt[idx_p] < prbSrt_p; idx_p++);
        for(; idx_l < il && normySrt[idx_l] < prbSrt_l; idx_l++);

        String wartoscDBSzablon = getContext().getString(R.string.wartoscDBOpis);
        // The minimum fraction digits force one decimal, so -7 prints as "-7.0" rather than "-7".
        DecimalFormat formatDB = new DecimalFormat("#.#"); formatDB.setMinimumFractionDigits(1);
        wartoscDBSzablon = wartoscDBSzablon.replace("%%wart", formatDB.format(prbSrt_p));
        String wartoscDBSzablon2 = getContext().getString(R.string.wartoscDBOpis);
        wartoscDBSzablon2 = wartoscDBSzablon2.replace("%%wart", formatDB.format(prbSrt_l));
        // Each side's value line gets the description of the band its SRT falls in.
        String wartoscDBOpis_p = wartoscDBSzablon.replace("%%opis", getContext().getString(opisy[idx_p]));
        String wartoscDBOpis_l = wartoscDBSzablon2.replace("%%opis", getContext().getString(opisy[idx_l]));

        wartoscSRTStrPrawa.setText(wartoscDBOpis_p);
        wartoscSRTStrLewa.setText(wartoscDBOpis_l);

        String wartoscProcNaDBSzablon = getContext().getString(R.string.wartoscProcNaDB);
        // The slope is shown as a percentage per dB, e.g. 0.123 prints as "12.3".
        wartoscNachylenieStrPrawa.setText(wartoscProcNaDBSzablon.replace("%%wart", formatDB.format(100*nachSrt_p)));
        wartoscNachylenieStrLewa.setText(wartoscProcNaDBSzablon.replace("%%wart", formatDB.format(100*nachSrt_l)));

        wartoscCzasBadania.setText(Narzedzia.formatujCzas(dane.podajSumarycznyCzasBadania(), getContext().getString(R.string.wartoscSekundy), getContext().getString(R.string.wartoscMinutySekundy)));

        // Sums every entry of the two-dimensional lSlow array for the shown count.
        int liczbaCyfr = 0;
        for(int i=0; i<dane.lSlow.length; i++)
            for(int j=0; j<dane.lSlow[i].length; j++)
                liczbaCyfr += dane.lSlow[i][j];
        wartoscLiczbaCyfr.setText(Integer.valueOf(liczbaCyfr).toString());

        // Band i gets normySrt[i-1] as its lower bound when i > 0 and normySrt[i] as its upper
        // bound when i < il; with two thresholds, band 0 has only an upper bound, band 2 only a
        // lower one and band 1 both.
        for(int i=0; i<normyKontrolki.length; i++) {
            String normaTekst = getContext().getString(normy[i]).replace("%%opis", getContext().getString(opisy[i]));
            if(i > 0)
                normaTekst = normaTekst.replace("%%wart1", formatDB.format(normySrt[i-1]));
            if(i < wspNorm.normaSRT.length)
                normaTekst = normaTekst.replace("%%wart2", formatDB.format(normySrt[i]));
            normyKontrolki[i].setText(normaTekst);
            normyKontrolki[i].setVisibility(VISIBLE);
        }

        // The footer is shown for every filled result, carrying the scoring method, norm id and
        // language.
        String normaSRTOpis = getContext().getString(R.string.normaInformacje);
        normaSRTOpis = normaSRTOpis.replace("%%punktacja", getContext().getString(czyPunktacjaWgTrypletu ? R.string.etykietaPunktacjaWgTrypletu : R.string.etykietaPunktacjaWgCyfry));
        normaSRTOpis = normaSRTOpis.replace("%%idNorm", Integer.valueOf(wspNorm.id).toString());
        normaSRTOpis = normaSRTOpis.replace("%%jezyk", wspNorm.jezyk);
        normaSRTIdJezyk.setText(normaSRTOpis);
        normaSRTIdJezyk.setVisibility(VISIBLE);
    }
}
