package mobile.prinovia.audiometriaBekesyego;

import android.content.Context;
import android.util.AttributeSet;

import prinovia.audiometriaBekesyego.AudiometriaBekesyego;

//Reprezentuje panel audiometrii Bekesyego
public class PanelAudiometriiBekesyego extends PanelAudiogramuBekesyego {

	//Konstruktor
	public PanelAudiometriiBekesyego(Context kontekst, AttributeSet zestawAtrybutow) {

		super(kontekst, zestawAtrybutow);
		// This replaces the object built by the base constructor, so the font limit is set again
		// on the new one.
		audiogramBekesyego = new AudiometriaBekesyego(null);
		audiogramBekesyego.ustalMaxRozmiarCzcionki(
				18 * kontekst.getResources().getDisplayMetrics().scaledDensity); //18 sp
	}


	//Procedura ustala wykres na podstawie audiometrii
	public void ustalAudiometrie(AudiometriaBekesyego audiometria) {

		// Later draws show the given audiometry object, at the panel's present size.
		audiogramBekesyego = audiometria;
		audiogramBekesyego.ustalRozmiar(getWidth(), getHeight());
		invalidate();
	}
}
