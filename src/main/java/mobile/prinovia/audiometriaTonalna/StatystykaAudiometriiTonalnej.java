/*
 * Shows the statistics of a pure-tone audiometry test: test duration, background noise levels, and
 * headphone and calibration details. The constructors inflate the layout and look up every label
 * once. The font, background and margin setters then act on those cached references.
 * ustalStatystyke fills in the values and, for the time and noise sections, shows either that
 * section's rows or its "no data" label. ustalSzerokoscKolumny sizes the description columns from
 * the current width, and does nothing until the view has a nonzero width that differs from the
 * last one it handled.
 */
package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import prinovia.Narzedzia;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

import java.text.DecimalFormat;

import mobile.prinovia.Grafika;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.pro.R;

/**
 * Kontrolka wyświetlająca statystyki z przeprowadzonego badania audiometrii
 * tonalnej (czas trwania, poziom dźwięku otoczenia, słuchawki i kalibracja).
 */
public class StatystykaAudiometriiTonalnej extends LinearLayout {

	View widok; // widok (render) całej kontrolki

	// elementy istniejące w layout'cie
	View srodek;
	/**
	 * Time section: each row is a description label paired with a value label, plus one label
	 * shown instead of both when there is no time data.
	 */
	TextView tytulCzasBadania;
	TextView etykietaOpisCalkowityCzasBadania;
	TextView etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci;
	TextView etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci;
	TextView etykietaWartCalkowityCzasBadania;
	TextView etykietaWartSredniCzasBadaniaPrzyJednejCzestotliwosci;
	TextView etykietaWartMinCzasBadaniaPrzyJednejCzestotliwosci;
	TextView etykietaBrakCzasuBadania;

	/**
	 * Noise section, laid out the same way: three description/value pairs and one label shown in
	 * their place when the noise measurement is missing.
	 */
	TextView tytulSzumTla;
	TextView etykietaOpisPoziomDzwiekuLAEQ;
	TextView etykietaOpisPoziomDzwiekuLAF10;
	TextView etykietaOpisPoziomDzwiekuLAF90;
	TextView etykietaWartPoziomDzwiekuLAEQ;
	TextView etykietaWartPoziomDzwiekuLAF10;
	TextView etykietaWartPoziomDzwiekuLAF90;
	TextView etykietaBrakPomiaruSzumuTla;

	/**
	 * Remaining rows for headphones and calibration. These have no "no data" label; their values
	 * are simply cleared.
	 */
	TextView tytulInne;
	TextView etykietaOpisSluchawki;
	TextView etykietaOpisKalibracja;
	TextView etykietaWartSluchawki;
	TextView etykietaWartKalibracja;
	
	/**
	 * Last width that the columns were sized for. Zero means they have not been sized yet, so the
	 * first nonzero width always triggers a layout pass.
	 */
	int szerokoscKontrolki = 0;

	
	/** Konstruktory **/
    public StatystykaAudiometriiTonalnej(Context context){
      	super(context);
       	utworzWidok();
    }
    
    /**
     * Constructor taken by the layout inflater when this control is declared in XML.
     */
    public StatystykaAudiometriiTonalnej(Context context, AttributeSet attrs){
    	super(context, attrs);
       	utworzWidok();
    }

    protected void utworzWidok(){
		// With attachToRoot set to true, inflate returns this layout itself, so the lookups below
		// search this control's own subtree.
		widok = LayoutInflater.from(getContext()).inflate(R.layout.statystyka_audiometrii_tonalnej, this, true);

		srodek = widok.findViewById(R.id.srodek);
		tytulCzasBadania = widok.findViewById(R.id.tytulCzasBadania);
		etykietaOpisCalkowityCzasBadania = widok.findViewById(R.id.etykietaOpisCalkowityCzasBadania);
		etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci = widok.findViewById(R.id.etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci);
		etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci = widok.findViewById(R.id.etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci);
		etykietaWartCalkowityCzasBadania = widok.findViewById(R.id.etykietaWartCalkowityCzasBadania);
		etykietaWartSredniCzasBadaniaPrzyJednejCzestotliwosci = widok.findViewById(R.id.etykietaWartSredniCzasBadaniaPrzyJednejCzestotliwosci);
		etykietaWartMinCzasBadaniaPrzyJednejCzestotliwosci = widok.findViewById(R.id.etykietaWartMinCzasBadaniaPrzyJednejCzestotliwosci);
		etykietaBrakCzasuBadania = widok.findViewById(R.id.etykietaBrakCzasuBadania);
		
		tytulSzumTla = widok.findViewById(R.id.tytulSzumTla);
		etykietaOpisPoziomDzwiekuLAEQ = widok.findViewById(R.id.etykietaOpisPoziomDzwiekuLAEQ);
		etykietaOpisPoziomDzwiekuLAF10 = widok.findViewById(R.id.etykietaOpisPoziomDzwiekuLAF10);
		etykietaOpisPoziomDzwiekuLAF90 = widok.findViewById(R.id.etykietaOpisPoziomDzwiekuLAF90);
		etykietaWartPoziomDzwiekuLAEQ = widok.findViewById(R.id.etykietaWartPoziomDzwiekuLAEQ);
		etykietaWartPoziomDzwiekuLAF10 = widok.findViewById(R.id.etykietaWartPoziomDzwiekuLAF10);
		etykietaWartPoziomDzwiekuLAF90 = widok.findViewById(R.id.etykietaWartPoziomDzwiekuLAF90);
		etykietaBrakPomiaruSzumuTla = widok.findViewById(R.id.etykietaBrakPomiaruSzumuTla);
		
		tytulInne = widok.findViewById(R.id.tytulInne);
		etykietaOpisSluchawki = widok.findViewById(R.id.etykietaOpisSluchawki);
		etykietaWartSluchawki = widok.findViewById(R.id.etykietaWartSluchawki);
		etykietaOpisKalibracja = widok.findViewById(R.id.etykietaOpisKalibracja);
		etykietaWartKalibracja = widok.findViewById(R.id.etykietaWartKalibracja);
    }


	/** Ustala rozmiar czcionki **/
	public void ustalRozmiarCzcionki(int rozmiar){
		// The int overload of setTextSize takes scaled pixels (sp), so the size follows the user's
		// font-scale setting.
		tytulCzasBadania.setTextSize(rozmiar);
		etykietaOpisCalkowityCzasBadania.setTextSize(rozmiar);
		etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci.setTextSize(rozmiar);
		etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci.setTextSize(rozmiar);
		etykietaWartCalkowityCzasBadania.setTextSize(rozmiar);
		etykietaWartSredniCzasBadaniaPrzyJednejCzestotliwosci.setTextSize(rozmiar);
		etykietaWartMinCzasBadaniaPrzyJednejCzestotliwosci.setTextSize(rozmiar);
		etykietaBrakCzasuBadania.setTextSize(rozmiar);

		tytulSzumTla.setTextSize(rozmiar);
		etykietaOpisPoziomDzwiekuLAEQ.setTextSize(rozmiar);
		etykietaOpisPoziomDzwiekuLAF10.setTextSize(rozmiar);
		etykietaOpisPoziomDzwiekuLAF90.setTextSize(rozmiar);
		etykietaWartPoziomDzwiekuLAEQ.setTextSize(rozmiar);
		etykietaWartPoziomDzwiekuLAF10.setTextSize(rozmiar);
		etykietaWartPoziomDzwiekuLAF90.setTextSize(rozmiar);
		etykietaBrakPomiaruSzumuTla.setTextSize(rozmiar);
		
		tytulInne.setTextSize(rozmiar);
		etykietaOpisSluchawki.setTextSize(rozmiar);
		etykietaWartSluchawki.setTextSize(rozmiar);
		etykietaOpisKalibracja.setTextSize(rozmiar);
		etykietaWartKalibracja.setTextSize(rozmiar);
	}

	
	/** Ustala kolor na tło pól tekstowych **/
	public void ustalKolorTlaPolTekstowych(int kolor){
		// Only the inner container is recoloured; the labels keep their own backgrounds.
		srodek.setBackgroundColor(kolor);
	}

	
	/** Ustala marginesy wokół pól tekstowych **/
	public void ustalMarginesPolTekstowych(int margines){
		// The argument is in dp and is converted to pixels, with the fraction dropped by the cast;
		// for example, 8 dp at density 2.0 gives 16 px.
		margines = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margines, getResources().getDisplayMetrics());
		
		srodek.setPadding(margines, margines, margines, margines);
		// Description and "no data" labels get right padding only, which acts as a gap before the
		// value column, while the container above gets all four sides.
		etykietaOpisCalkowityCzasBadania.setPadding(0, 0, margines, 0);
		etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci.setPadding(0, 0, margines, 0);
		etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci.setPadding(0, 0, margines, 0);
		etykietaBrakCzasuBadania.setPadding(0, 0, margines, 0);

		etykietaOpisPoziomDzwiekuLAEQ.setPadding(0, 0, margines, 0);
		etykietaOpisPoziomDzwiekuLAF10.setPadding(0, 0, margines, 0);
		etykietaOpisPoziomDzwiekuLAF90.setPadding(0, 0, margines, 0);
		etykietaBrakPomiaruSzumuTla.setPadding(0, 0, margines, 0);

		tytulInne.setPadding(0, 0, margines, 0);
		etykietaOpisSluchawki.setPadding(0, 0, margines, 0);
		etykietaWartSluchawki.setPadding(0, 0, margines, 0);
		etykietaOpisKalibracja.setPadding(0, 0, margines, 0);
		etykietaWartKalibracja.setPadding(0, 0, margines, 0);

    }

	
    /** Ustala szerokość poszczególnych kolumn **/
	public void ustalSzerokoscKolumny(){
        // A zero width means layout has not happened yet. An unchanged width would only repeat the
        // same sizing, so both cases return early.
        if(getWidth() == 0 || this.szerokoscKontrolki==getWidth())
            return;
        
        // zapamiętanie szerokości, żeby nie przeliczać kolumn wielokrotnie dla tej samej szerokości
        this.szerokoscKontrolki = getWidth();


		// napisy, dla których należy dopasować szerokość
        TextView[] etykietaOpisPierwszeJak = { etykietaOpisCalkowityCzasBadania, 
                							   etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci,
                							   etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci};

        // The noise descriptions are sized against their values, not against a fixed third of the
        // width.
        TextView[] etykietaOpisDrugieJak = { etykietaOpisPoziomDzwiekuLAEQ,
        									 etykietaOpisPoziomDzwiekuLAF10,
        									 etykietaOpisPoziomDzwiekuLAF90 };

        TextView[] etykietaWartDrugieJak = { etykietaWartPoziomDzwiekuLAEQ,
        									 etykietaWartPoziomDzwiekuLAF10,
        									 etykietaWartPoziomDzwiekuLAF90 };

	    TextView[] etykietaOpisTrzecieJak = { etykietaOpisSluchawki, etykietaOpisKalibracja };
        
        // dopasowanie szerokości do 1/3 szerokości kontrolki
		Grafika.obliczIUstalSzerokoscKolumny(
			etykietaOpisPierwszeJak, getWidth()/3.0f);

		float szerEtykiet = Grafika.obliczSzerokoscKolumny(etykietaOpisDrugieJak);
		float szerWartosci = Grafika.obliczSzerokoscKolumny(etykietaWartDrugieJak);
		// If descriptions and values together are wider than the control, the descriptions are
		// capped at 66% of it; otherwise they keep their natural width. Example: control 600,
		// descriptions 400, values 300, so 600 < 700 and the descriptions get 396.
		Grafika.ustalSzerokoscKolumny(etykietaOpisDrugieJak, szerokoscKontrolki < szerEtykiet+szerWartosci? szerokoscKontrolki*0.66f : szerEtykiet);

		// The headphone and calibration descriptions receive the same third-of-width limit as the
		// time descriptions.
		Grafika.obliczIUstalSzerokoscKolumny(
			etykietaOpisTrzecieJak, getWidth()/3.0f);

		// komunikat o braku pomiaru szumu tła na całą szerokość kontrolki
		etykietaBrakPomiaruSzumuTla.setLayoutParams(new LinearLayout.LayoutParams(
			szerokoscKontrolki, LayoutParams.WRAP_CONTENT));
	}


	/** Ustala tekst do wyświetlenia **/
	public void ustalStatystyke(AudiometriaTonalna.Dane daneAudiometrii,
							    RejestratorSzumu.SzumTla daneSzumuTla, 
					            WspKalibMobile wspKalib){

		// czas badania całkowity, średni i minimalny
		boolean czasUstalony = daneAudiometrii!=null && daneAudiometrii.czas != null;
        // Either all six time rows are shown or only the "no data" label, never both.
        etykietaOpisCalkowityCzasBadania.setVisibility(czasUstalony? VISIBLE : GONE);
        etykietaOpisSredniCzasBadaniaPrzyJednejCzestotliwosci.setVisibility(czasUstalony? VISIBLE : GONE);
        etykietaOpisMinCzasBadaniaPrzyJednejCzestotliwosci.setVisibility(czasUstalony? VISIBLE : GONE);

        etykietaWartCalkowityCzasBadania.setVisibility(czasUstalony? VISIBLE : GONE);
        etykietaWartSredniCzasBadaniaPrzyJednejCzestotliwosci.setVisibility(czasUstalony? VISIBLE : GONE);
        etykietaWartMinCzasBadaniaPrzyJednejCzestotliwosci.setVisibility(czasUstalony? VISIBLE : GONE);

        etykietaBrakCzasuBadania.setVisibility(czasUstalony? GONE : VISIBLE);

		// This repeats the check behind czasUstalony.
		if(daneAudiometrii!=null && daneAudiometrii.czas!=null){
	        double czasCalkowity = 0;
			double czasMin = Double.POSITIVE_INFINITY;
			// Counts every inner array element, not the outer rows.
			int liczbaCzestotliwosci = 0;

			// obliczenie sumy czasu trwania badania przy poszczególnych częstotliwościach
			for(int i=0; i<daneAudiometrii.czas.length; ++i)
				for(int j=0; j<daneAudiometrii.czas[i].length; ++j, ++liczbaCzestotliwosci){
					// The 2-D array is flattened: each inner element adds to the total and to the
					// minimum. Example: {{2,3},{5}} gives total 10, count 3, average about 3.33
					// and minimum 2.
					czasCalkowity += daneAudiometrii.czas[i][j];
					czasMin =  Math.min(czasMin, daneAudiometrii.czas[i][j]);
				}

			// Two time templates are passed on, so that Narzedzia.formatujCzas can choose the
			// seconds form or the minutes-and-seconds form.
			String wartoscSekundyTxt = getContext().getString(R.string.wartoscSekundy);
			String wartoscMinutySekundyTxt = getContext().getString(R.string.wartoscMinutySekundy);

			etykietaWartCalkowityCzasBadania.setText(
				Narzedzia.formatujCzas(czasCalkowity, wartoscSekundyTxt, wartoscMinutySekundyTxt));
			// The average is the total divided by the number of elements counted in the loop.
			etykietaWartSredniCzasBadaniaPrzyJednejCzestotliwosci.setText(
				Narzedzia.formatujCzas(czasCalkowity / liczbaCzestotliwosci, wartoscSekundyTxt, wartoscMinutySekundyTxt));
			etykietaWartMinCzasBadaniaPrzyJednejCzestotliwosci.setText(
				Narzedzia.formatujCzas(czasMin, wartoscSekundyTxt, wartoscMinutySekundyTxt));
        }

		// szum tła
		boolean widocznyPomiarSzumuTla =  daneSzumuTla!=null &&
				!Double.isNaN(daneSzumuTla.laeq) && 
			    !Double.isNaN(daneSzumuTla.laf10) && 
				!Double.isNaN(daneSzumuTla.laf90);

        // The noise rows appear only when all three levels are numbers; a single NaN switches the
        // section to the "no data" label.
        etykietaOpisPoziomDzwiekuLAEQ.setVisibility(widocznyPomiarSzumuTla? VISIBLE : GONE);
        etykietaOpisPoziomDzwiekuLAF10.setVisibility(widocznyPomiarSzumuTla? VISIBLE : GONE);
        etykietaOpisPoziomDzwiekuLAF90.setVisibility(widocznyPomiarSzumuTla? VISIBLE : GONE);
		
        etykietaWartPoziomDzwiekuLAEQ.setVisibility(widocznyPomiarSzumuTla? VISIBLE : GONE);
        etykietaWartPoziomDzwiekuLAF10.setVisibility(widocznyPomiarSzumuTla? VISIBLE : GONE);
        etykietaWartPoziomDzwiekuLAF90.setVisibility(widocznyPomiarSzumuTla? VISIBLE : GONE);
        
        etykietaBrakPomiaruSzumuTla.setVisibility(widocznyPomiarSzumuTla? GONE : VISIBLE);
		
        if(widocznyPomiarSzumuTla){
			String wartoscDBTxt = getContext().getString(R.string.wartoscDB);
		    // "#.#" with one minimum fraction digit always gives exactly one decimal, for example
		    // 42 becomes "42.0" and 42.37 becomes "42.4". The decimal separator follows the
		    // default locale.
		    DecimalFormat formatDb = new DecimalFormat("#.#");
			   formatDb.setMinimumFractionDigits(1);

			// Each level is put into the same resource template through its "%%wart" placeholder.
			etykietaWartPoziomDzwiekuLAEQ.setText(wartoscDBTxt.replace("%%wart", formatDb.format(daneSzumuTla.laeq)));
			etykietaWartPoziomDzwiekuLAF10.setText(wartoscDBTxt.replace("%%wart", formatDb.format(daneSzumuTla.laf10)));
			etykietaWartPoziomDzwiekuLAF90.setText(wartoscDBTxt.replace("%%wart", formatDb.format(daneSzumuTla.laf90)));
		}

		// wspóczynniki korelacji (ogólnie kalibracja)
		if(wspKalib != null){
			etykietaWartSluchawki.setText(WspKalibMobile.zmienPoczNaWielkaLitere(
				wspKalib.podajOpisSluchawek(getContext())));

			// The plain kind description is used unchanged for BRAK and as the "%%rodzaj" part
			// otherwise.
			String opisKalib  = podajOpisRodzajKalibracji(wspKalib);

			// dodanie identyfikatora kalibracji
			if(wspKalib.podajRodzajKalibracji() != WspKalibMobile.RodzajKalib.BRAK){
				// The numeric calibration id is first put into its own label template through
				// "%%id".
				String   opisId = getContext().getString(R.string.etykietaIdKalib).replace("%%id", Integer.valueOf(wspKalib.id).toString());
				// The id label and the kind description are then merged into one statistics
				// template. A BRAK calibration therefore shows no id.
				opisKalib = getContext().getString(R.string.wartoscStatKalibracja).replace("%%id", opisId).replace("%%rodzaj", opisKalib);
			}

			etykietaWartKalibracja.setText(WspKalibMobile.zmienPoczNaWielkaLitere(opisKalib));
		}
		else{
			// With no calibration data, both values are cleared so that text from an earlier call
			// does not stay on screen.
			etykietaWartSluchawki.setText(null);
			etykietaWartKalibracja.setText(null);
		}
	}

	
	/**
	 * Na podstawie rodzaju kalibracji 'k' zwraca opis wykorzystanych współczynników korelacji
     **/
	public String podajOpisRodzajKalibracji(WspKalibMobile k){
	    // Maps each of the four known calibration kinds to a resource string; any other value
	    // yields null.
	    switch(k.podajRodzajKalibracji()){
	        case BRAK:
	            return getContext().getString(R.string.etykietaStatWspKalibPominieta);

	        case BIOLOGICZNA:
	            return getContext().getString(R.string.etykietaStatWspKalibBiologiczna);

	        case USREDNIONA:
	            return getContext().getString(R.string.etykietaStatWspUsredniony);
	            
	        case SKORYGOWANA:
	            return getContext().getString(R.string.etykietaStatWspSkorygowany);
	            
	        default:
	        	return null;
	    }
	}
	
	
}
