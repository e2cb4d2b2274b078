/*
 * Shows a hearing-loss classification built from tonal audiogram data, as a LinearLayout that
 * inflates its own layout and keeps handles to its text views. Both constructors call utworzWidok,
 * so every handle exists before any other method runs. ustalStopienNiedosluchu averages each
 * threshold curve at 500, 1000, 2000 and 4000 Hz and grades that average against fixed cutoffs. It
 * then grades the lowest average against a second, WHO-style set of cutoffs and fills the labels,
 * the symptoms and the recommendations. The other public methods change font size, background,
 * padding and the first column's width. ustalSzerokoscKolumny only works once layout has given the
 * view a width.
 */
package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import prinovia.audiometriaTonalna.AudiogramTonalny;

import mobile.prinovia.Grafika;
import mobile.prinovia.pro.R;

/* Widok klasyfikacji niedosłuchu.
 * Ta klasa jest odpowiedzialna za wyświetlanie klasyfikacji niedosłuchu na ekranie urządzenia mobilnego.
 */
public class KlasyfikacjaNiedosluchu extends LinearLayout
{
    // Uchwyty do elementów okienka.
    protected View srodek, widok;
    protected TextView tytulSredniProg, etykietaNiedosluchUchoPrawe, etykietaNiedosluchUchoLewe, etykietaNiedosluchSlyszenieObuuszne, wartoscNiedosluchuUchoPrawe, wartoscNiedosluchuUchoLewe, wartoscNiedosluchuSlyszenieObuuszne;
    protected TextView tytulStopnieNiedosluchu, etykietaNiedosluchuWHO, informacjaProgWHOStopien0, etykietaObjawy, etykietaRekomendacje, wartoscNiedosluchuWHO, objawyNiedosluchuWHO, rekomendacjeWNiedosluchuWHO;
    /**
     * Controls for the rows of degrees 0 to 4, in that order, so an index here is the degree and
     * matches the index in opis, zakres, objawy and rekomendacje.
     */
    protected final int[] normyNiedosluchuIDKontrolki = {R.id.normaNiedosluchuStopien0, R.id.normaNiedosluchuStopien1, R.id.normaNiedosluchuStopien2, R.id.normaNiedosluchuStopien3, R.id.normaNiedosluchuStopien4};
    protected final TextView[] normyNiedosluchu = new TextView[normyNiedosluchuIDKontrolki.length];

    // Identyfikatory tekstów wykorzystywane do opisów normy niedosłuchu i wartości niedosłuchu.
    protected final int[] opis = { R.string.opisNiedosluchuStopien0, R.string.opisNiedosluchuStopien1, R.string.opisNiedosluchuStopien2, R.string.opisNiedosluchuStopien3, R.string.opisNiedosluchuStopien4 };
    /**
     * Each range text holds a "%%opis" placeholder, which utworzWidok replaces with the
     * description text of the same index.
     */
    protected final int[] zakres = { R.string.zakresNiedosluchuStopien0, R.string.zakresNiedosluchuStopien1, R.string.zakresNiedosluchuStopien2, R.string.zakresNiedosluchuStopien3, R.string.zakresNiedosluchuStopien4 };
    protected final int[] objawy = { R.string.objawyNiedosluchuStopien0, R.string.objawyNiedosluchuStopien1, R.string.objawyNiedosluchuStopien2, R.string.objawyNiedosluchuStopien3, R.string.objawyNiedosluchuStopien4 };
    protected final int[] rekomendacje= { R.string.rekomendacjeWNiedosluchuStopien0, R.string.rekomendacjeWNiedosluchuStopien1, R.string.rekomendacjeWNiedosluchuStopien2, R.string.rekomendacjeWNiedosluchuStopien3, R.string.rekomendacjeWNiedosluchuStopien4 };

    /**
     * Width in pixels for which the column widths were last computed, and 0 if they never were.
     */
    int szerokoscKontrolki = 0;

    //---------------------------------------------------------------------------------------------
    // Konstruktor inicjalizujący komponent interfejsu służący do wyświetlania klasyfikacji niedosłuchu.
    //---------------------------------------------------------------------------------------------
    public KlasyfikacjaNiedosluchu(final Context context)
    {
        super(context);
        utworzWidok();
    }

    //---------------------------------------------------------------------------------------------
    // Konstruktor inicjalizujący komponent interfejsu za pomocą obiektu obługującego atrybuty XML.
    //---------------------------------------------------------------------------------------------
    public KlasyfikacjaNiedosluchu(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        utworzWidok();
    }

    //---------------------------------------------------------------------------------------------
    // Metoda inicjalizująca i zapisująca kontrolki komponentu interfejsu.
    //---------------------------------------------------------------------------------------------
    protected void utworzWidok()
    {
        // With attachToRoot set to true, inflate returns the root it was given, so widok is this
        // view and the layout's children become its direct content.
        widok = LayoutInflater.from(getContext()).inflate(R.layout.klasyfikacja_niedosluchu, this, true);
        srodek = widok.findViewById(R.id.srodek);
        tytulSredniProg = widok.findViewById(R.id.tytulSredniProg);
        etykietaNiedosluchUchoPrawe = widok.findViewById(R.id.etykietaNiedosluchUchoPrawe);
        etykietaNiedosluchUchoLewe = widok.findViewById(R.id.etykietaNiedosluchUchoLewe);
        etykietaNiedosluchSlyszenieObuuszne = widok.findViewById(R.id.etykietaNiedosluchSlyszenieObuuszne);
        // The binaural row stays hidden until data with a single threshold curve makes
        // ustalStopienNiedosluchu show it.
        etykietaNiedosluchSlyszenieObuuszne.setVisibility(View.GONE);
        wartoscNiedosluchuUchoPrawe = widok.findViewById(R.id.wartoscNiedosluchuUchoPrawe);
        wartoscNiedosluchuUchoLewe = widok.findViewById(R.id.wartoscNiedosluchuUchoLewe);
        wartoscNiedosluchuSlyszenieObuuszne = widok.findViewById(R.id.wartoscNiedosluchuSlyszenieObuuszne);
        wartoscNiedosluchuSlyszenieObuuszne.setVisibility(View.GONE);
        tytulStopnieNiedosluchu = widok.findViewById(R.id.tytulStopnieNiedosluchu);
        etykietaNiedosluchuWHO = widok.findViewById(R.id.etykietaNiedosluchWHO);
        informacjaProgWHOStopien0 = widok.findViewById(R.id.informacjaProgWHOStopien0);
        etykietaObjawy = widok.findViewById(R.id.etykietaObjawy);
        etykietaRekomendacje = widok.findViewById(R.id.etykietaRekomendacje);
        wartoscNiedosluchuWHO = widok.findViewById(R.id.wartoscNiedosluchuWHO);
        objawyNiedosluchuWHO = widok.findViewById(R.id.objawyNiedosluchu);
        rekomendacjeWNiedosluchuWHO = widok.findViewById(R.id.rekomendacjeWNiedosluchu);
        for (int i = 0; i < normyNiedosluchu.length; i++)
        {
            normyNiedosluchu[i] = widok.findViewById(normyNiedosluchuIDKontrolki[i]);
            // The reference rows are static, so they are filled once here and
            // ustalStopienNiedosluchu never changes them.
            String tekstNormaNiedosluchu = getContext().getString(zakres[i]).replace("%%opis", getContext().getString(opis[i]));
            normyNiedosluchu[i].setText(tekstNormaNiedosluchu);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Metoda ustalająca rozmiar czcionki id argument dla wszystkich tekstów wyświetlanych przez widżet.
    //---------------------------------------------------------------------------------------------
    public void ustalRozmiarCzcionki(final int rozmiar)
    {
        // TextView.setTextSize with one argument reads the value in scaled pixels (sp), so the
        // size follows the user's font scale.
        tytulSredniProg.setTextSize(rozmiar);
        etykietaNiedosluchUchoPrawe.setTextSize(rozmiar);
        etykietaNiedosluchUchoLewe.setTextSize(rozmiar);
        etykietaNiedosluchSlyszenieObuuszne.setTextSize(rozmiar);
        wartoscNiedosluchuUchoPrawe.setTextSize(rozmiar);
        wartoscNiedosluchuUchoLewe.setTextSize(rozmiar);
        wartoscNiedosluchuSlyszenieObuuszne.setTextSize(rozmiar);
        tytulStopnieNiedosluchu.setTextSize(rozmiar);
        etykietaNiedosluchuWHO.setTextSize(rozmiar);
        etykietaObjawy.setTextSize(rozmiar);
        etykietaRekomendacje.setTextSize(rozmiar);
        wartoscNiedosluchuWHO.setTextSize(rozmiar);
        objawyNiedosluchuWHO.setTextSize(rozmiar);
        rekomendacjeWNiedosluchuWHO.setTextSize(rozmiar);
        for (TextView poleTekstowe : normyNiedosluchu)
            poleTekstowe.setTextSize(rozmiar);
    }

    //---------------------------------------------------------------------------------------------
    // Metoda ustalająca kolor tła pól tekstowych.
    //---------------------------------------------------------------------------------------------
    public void ustalKolorTlaPolTekstowych(final int kolorTla)
    {
        // Only the srodek container gets the color, and the text views show it through their own
        // backgrounds.
        srodek.setBackgroundColor(kolorTla);
    }

    //---------------------------------------------------------------------------------------------
    // Metoda ustalająca szerokość marginesu pól tekstowych.
    //---------------------------------------------------------------------------------------------
    public void ustalMarginesPolTekstowych(final int margines)
    {
        // The margin is given in dp and converted to pixels for this screen's density, and the
        // cast truncates. For example, 8 dp at density 2.0 gives 16 px, and at density 1.5 gives
        // 12 px.
        int odstepy = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margines, getResources().getDisplayMetrics());
        srodek.setPadding(odstepy, odstepy, odstepy, odstepy);
    }

    //---------------------------------------------------------------------------------------------
    // Metoda ustalająca parametry kolumn na podstawie szerokości komponentu.
    //---------------------------------------------------------------------------------------------
    public void ustalSzerokoscKolumny()
    {
        // Tekst jest wyświetlany w interfejsie przed zakończeniem obliczenia układu komponentów interfejsu.
        // W efekcie nie można od razu wykorzystać wymiarów poszczególnych komponentów interfejsu.
        // Sprawdzenie czy szerokość kontrolki zmieniła się między kolejnymi rysowaniami interfejsu rozwiązuję problem braku nieustalonej szerokości komponentu.
        if (getWidth() == 0 || szerokoscKontrolki == getWidth())
            return;

        // Zapisana wartość służy do pominięcia ponownych obliczeń, gdy szerokość się nie zmieniła.
        szerokoscKontrolki = getWidth();

        // Ustalono szerokoność pierwszej kolumny.
        TextView [] kontrolki = {etykietaNiedosluchUchoPrawe, etykietaNiedosluchUchoLewe, etykietaNiedosluchSlyszenieObuuszne, etykietaNiedosluchuWHO, etykietaObjawy, etykietaRekomendacje};
        // The six first-column labels are passed with one third of the view's width, including
        // labels that are currently hidden.
        Grafika.obliczIUstalSzerokoscKolumny(kontrolki, getWidth() / 3.0f);
    }

    //---------------------------------------------------------------------------------------------
    // Metoda podająca szerokość marginesu po prawej stronie obiektu.
    //---------------------------------------------------------------------------------------------
    public int podajPrawyMargines()
    {
        // Gives the pixel value set by ustalMarginesPolTekstowych, not the dp value that was
        // passed to it.
        return srodek.getPaddingRight();
    }

    //---------------------------------------------------------------------------------------------
    // Metoda wykorzystywana do ustalenia stopnia niedosłuchu dla obu uszu albo zerowanie stopnia niedosłuchu.
    //---------------------------------------------------------------------------------------------
    public void ustalStopienNiedosluchu(final AudiogramTonalny.Dane dane)
    {
        // Zerowanie wszystkich parametrów interfejsu dotyczących niedosłuchu i przygotowanie do przekazania komunikatu.
        wartoscNiedosluchuUchoPrawe.setText(null);
        wartoscNiedosluchuUchoLewe.setText(null);
        wartoscNiedosluchuSlyszenieObuuszne.setText(null);
        wartoscNiedosluchuWHO.setText(null);
        objawyNiedosluchuWHO.setText(null);
        rekomendacjeWNiedosluchuWHO.setText(null);
        informacjaProgWHOStopien0.setVisibility(View.GONE);

        if (dane == null)
            return;

        // Obliczenie średnich wartości dla każdego z uszu i poznanie ich minimum.
        int [] sumaNiedosluchuDla = new int [dane.krzywaProgowa.length];
        int [] czestotliwosciDoSredniej = new int [] { 500, 1000, 2000, 4000 };
        int j = 0;
        // Required frequencies are matched in sequence, so the four must appear in czestotliwosci
        // in ascending order. For example, {250, 500, 1000, 2000, 3000, 4000, 8000} matches
        // positions 1, 2, 3 and 5, which gives j = 4. A 1000 listed before 500 is skipped, and
        // then j ends below 4.
        for (int i = 0; i < dane.czestotliwosci.length && j < czestotliwosciDoSredniej.length; i++)
        {
            if(dane.czestotliwosci[i] != czestotliwosciDoSredniej[j])
                continue;

            for (int k = 0; k < dane.krzywaProgowa.length; k++)
                sumaNiedosluchuDla[k] += dane.krzywaProgowa[k][i];
            j++;
        }
        // Przerwano ustalanie wartości dla średniej i minimum, ponieważ nie odnaleziono wszytkich poszukiwanych wartości.
        if (j != czestotliwosciDoSredniej.length)
        {
            wartoscNiedosluchuUchoPrawe.setText(R.string.etykietaNieDotyczy);
            wartoscNiedosluchuUchoLewe.setText(R.string.etykietaNieDotyczy);
            wartoscNiedosluchuSlyszenieObuuszne.setText(R.string.etykietaNieDotyczy);
            wartoscNiedosluchuWHO.setText(R.string.etykietaNieDotyczy);
            objawyNiedosluchuWHO.setText(R.string.etykietaNieDotyczy);
            rekomendacjeWNiedosluchuWHO.setText(R.string.etykietaNieDotyczy);
            return;
        }

        // Ustalenie wartości średnich niedosłuchu dla każdego z uszu.
        int minimalnaZmierzonaWartosc = Integer.MAX_VALUE;
        int [] stopienNiedosluchu = new int [dane.krzywaProgowa.length];
        int [] normalnosc = new int [] { 20, 40, 60, 80, Integer.MAX_VALUE };
        String [] wartoscNiedosluchu = new String [dane.krzywaProgowa.length];
        String arkuszKomunikatow = getContext().getString(R.string.wartoscDBHLOpis);
        for (int i = 0; i < dane.krzywaProgowa.length; i++)
        {
            // The sum is divided as a float and rounded to the nearest integer. For example,
            // thresholds 10, 20, 30 and 45 sum to 105, and 105 / 4 = 26.25 becomes 26.
            sumaNiedosluchuDla[i] = Math.round((float) sumaNiedosluchuDla[i] / czestotliwosciDoSredniej.length);
            minimalnaZmierzonaWartosc = Math.min(minimalnaZmierzonaWartosc, sumaNiedosluchuDla[i]);

            // The degree is the first index whose cutoff is at least the average, and the
            // MAX_VALUE entry stops the loop at degree 4. For example, 20 gives degree 0, 26 gives
            // degree 1 because 20 < 26 ≤ 40, and 95 gives degree 4.
            while (normalnosc[stopienNiedosluchu[i]] < sumaNiedosluchuDla[i])
                stopienNiedosluchu[i]++;

            // The template has two placeholders: "%%wart" takes the rounded average and "%%opis"
            // takes the description of this curve's degree.
            wartoscNiedosluchu[i] = arkuszKomunikatow.replace("%%wart", sumaNiedosluchuDla[i] + "");
            wartoscNiedosluchu[i] = wartoscNiedosluchu[i].replace("%%opis", getContext().getString(opis[stopienNiedosluchu[i]]));
        }

        // Ustale stopienia niedosłuchu na podstawie minimalnej wartości dla obu uszu.
        int [] normalnoscWHO = new int [] { 25, 40, 60, 80, Integer.MAX_VALUE };
        int stopienNiedosluchuWHO = 0;
        // These cutoffs differ from normalnosc only in the first entry, 25 instead of 20, so the
        // two gradings disagree only for averages from 21 to 25.
        while (normalnoscWHO[stopienNiedosluchuWHO] < minimalnaZmierzonaWartosc)
            stopienNiedosluchuWHO++;
        String wartoscNiedosluchuKlasyfikacjaWHO = arkuszKomunikatow.replace("%%wart", minimalnaZmierzonaWartosc + "");
        // True exactly in that 21 to 25 band. For example, a minimum of 22 is degree 1 by
        // normalnosc but degree 0 by normalnoscWHO, so a separate description and an information
        // note are shown. A minimum of 26 gives false.
        boolean czyNiedoslyszenieWHOStopien0 = normalnosc[0] < minimalnaZmierzonaWartosc && minimalnaZmierzonaWartosc <= normalnoscWHO[0];
        int definicjaNiedosluchu = czyNiedoslyszenieWHOStopien0 ? R.string.opisNiedosluchuStopien0WHO : opis[stopienNiedosluchuWHO];
        wartoscNiedosluchuKlasyfikacjaWHO = wartoscNiedosluchuKlasyfikacjaWHO.replace("%%opis", getContext().getString(definicjaNiedosluchu));

        // Interfejs przystosowany do wyświetlenia najwyżej danych dotyczących obu uszu.
        // Poniżej wyznaczono komunikaty do wyświetlania na interfejsie.
        etykietaNiedosluchUchoPrawe.setVisibility(dane.krzywaProgowa.length == 2 ? View.VISIBLE : View.GONE);
        etykietaNiedosluchUchoLewe.setVisibility(dane.krzywaProgowa.length == 2 ? View.VISIBLE : View.GONE);
        etykietaNiedosluchSlyszenieObuuszne.setVisibility(dane.krzywaProgowa.length == 1 ? View.VISIBLE : View.GONE);
        wartoscNiedosluchuUchoPrawe.setVisibility(dane.krzywaProgowa.length == 2 ? View.VISIBLE : View.GONE);
        wartoscNiedosluchuUchoLewe.setVisibility(dane.krzywaProgowa.length == 2 ? View.VISIBLE : View.GONE);
        wartoscNiedosluchuSlyszenieObuuszne.setVisibility(dane.krzywaProgowa.length == 1 ? View.VISIBLE : View.GONE);

        // Ustalono wartości poszczególnych kontrolek.
        if (dane.krzywaProgowa.length == 2)
        {
            // The first curve goes to the control named for the right ear and the second to the
            // one named for the left ear.
            wartoscNiedosluchuUchoPrawe.setText(wartoscNiedosluchu[0]);
            wartoscNiedosluchuUchoLewe.setText(wartoscNiedosluchu[1]);
        }
        else
            wartoscNiedosluchuSlyszenieObuuszne.setText(wartoscNiedosluchu[0]);
        wartoscNiedosluchuWHO.setText(wartoscNiedosluchuKlasyfikacjaWHO);
        informacjaProgWHOStopien0.setVisibility(czyNiedoslyszenieWHOStopien0 ? View.VISIBLE : View.GONE);
        // Symptoms and recommendations follow the WHO degree alone, so within the 21 to 25 band
        // they are the degree 0 texts, even though the description differs.
        objawyNiedosluchuWHO.setText(getContext().getString(objawy[stopienNiedosluchuWHO]));
        rekomendacjeWNiedosluchuWHO.setText(getContext().getString(rekomendacje[stopienNiedosluchuWHO]));
    }
}
