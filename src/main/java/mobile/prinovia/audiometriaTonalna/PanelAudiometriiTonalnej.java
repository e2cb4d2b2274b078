package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import prinovia.audiometriaTonalna.AudiometriaTonalna;

/**
 * Panel audiometrii dla urządzeń z systemem Android.
 */
public class PanelAudiometriiTonalnej extends PanelAudiogramuTonalnego {
	
	// pozycja charakterystyki częstotliwości do przesunięcia (metoda rozpocznijPrzesuwanie)
    private int indPoczPrzesuwania;
    /**
     * The drag start values are read again on every przesun call, so each move is applied from the
     * start position and offsets never add up.
     */
    private float[] natPoczPrzesuwania; // natężenia progowe charakterystyjki do przesunięcia (metoda rozpocznijPrzesuwanie)
    private boolean[] krzywePoczPrzesuwania; // położenie krzywej do przesunięcia (metoda rozpocznijPrzesuwanie)

	// dane pomocnicze wykorzystywane podczas przesuwania charakterystyki (ustalane w metodzie rozpocznijPrzesuwanie())
    private int xPoczPrzesuwania; // pozycja kursora w momencie przycisnięcia ekranu
    private int yPoczPrzesuwania;

    // skalowane do rozmiaru ekranu ziarno (10 mm) wykorzystywane podczas przesuwania charakterystyki
    protected final float ziarnoEkranu = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, getResources().getDisplayMetrics());

    public PanelAudiometriiTonalnej(Context context, AttributeSet ustawienia){
        super(context, ustawienia);
        // The panel gets its own measurement here, so it has one to draw before ustalAudiometrie
        // is called.
        audiogramTonalny = new AudiometriaTonalna(null);
		audiogramTonalny.ustalMaxRozmiarCzcionki(22 * context.getResources().getDisplayMetrics().scaledDensity);
    }

	/**
	 * Ustala pomiar audiometryczny, którego wyniki ma przedstawiać panel.
	 */
	public void ustalAudiometrie(AudiometriaTonalna audiogramTonalny){
		this.audiogramTonalny = audiogramTonalny;
	}

	/**
	 * Zwraca pomiar audiometryczny, którego wyniki przedstawiane są w panelu.
	 */
	public AudiometriaTonalna podajAudiometrie(){
		return (AudiometriaTonalna)audiogramTonalny;
	}

	
    /** Inicjalizacja zmiennych potrzebych przy przesuwaniu charakterystyki. **/
	@Override
	public void rozpocznijPrzesuwanie(int x, int y){
	    this.xPoczPrzesuwania  = x;
	    this.yPoczPrzesuwania = y;

		if(!podajAudiometrie().podajUkrywanieWynikow())
	        podajAudiometrie().zmienPunkt(x, y);

	    // This snapshot is taken after zmienPunkt, so it holds the point just selected by the
	    // touch.
	    indPoczPrzesuwania = podajAudiometrie().podajAktInd();
        natPoczPrzesuwania = podajAudiometrie().podajNatezenia();
        krzywePoczPrzesuwania = podajAudiometrie().podajAktKrzywe();

	    podajAudiometrie().rozpocznijPrzesuwanie(true);
	}

	
	/** Przesunięcie charakterystyki. **/
	@Override
	public void przesun(int x, int y){
		// The offset is measured from the drag start, in 10 mm steps; a 25 mm drag to the right
		// gives 2.5.
		float ziarnoX   =  (x-xPoczPrzesuwania) / ziarnoEkranu; // wychylenie o jeden punkt na cztotliwości
		float ziarnoY  = (y-yPoczPrzesuwania) / ziarnoEkranu; // równoważnik wychylenia o jeden ząbek

		float[] natezenia = new float[natPoczPrzesuwania.length];
		for(int i=0; i<natezenia.length; ++i)
			natezenia[i] = natPoczPrzesuwania[i] + ziarnoY * podajAudiometrie().podajSkokNatezenia();

		podajAudiometrie().przesun(krzywePoczPrzesuwania, indPoczPrzesuwania + ziarnoX, natezenia);

		// The arrow strength is capped at 1 and points opposite to the screen y direction; ziarnoY
		// = -0.4 gives (0.4, 1).
		podajAudiometrie().ustalStrzalke(Math.min(1, Math.abs(ziarnoY)), -Math.signum(ziarnoY));
	}

	@Override
	public void zakonczPrzesuwanie(){
		podajAudiometrie().zakonczPrzesuwanie();
	}
}
