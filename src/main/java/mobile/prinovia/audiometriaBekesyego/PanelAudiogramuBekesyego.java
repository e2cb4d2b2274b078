/*
 * Draws a Bekesy audiogram in an Android view. On every draw, the shared Grafika is pointed at the
 * current canvas and the audiogram object renders through it. On every size change, the audiogram
 * is given the new pixel size, so it can lay itself out before it is drawn.
 */
package mobile.prinovia.audiometriaBekesyego;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import prinovia.audiometriaBekesyego.AudiogramBekesyego;

import mobile.prinovia.Grafika;

//Reprezentuje panel audiogramu badania Bekesyego
public class PanelAudiogramuBekesyego extends View {

	protected final Grafika grafika;
	protected AudiogramBekesyego audiogramBekesyego;


	//Konstruktor
	public PanelAudiogramuBekesyego(Context kontekst, AttributeSet zestawAtrybutow) {
		super(kontekst, zestawAtrybutow);
		grafika = new Grafika(kontekst);

		// Default audiogram; the audiometry panel subclass replaces it with its own object once
		// this constructor returns.
		audiogramBekesyego = new AudiogramBekesyego();
		// The font cap converts 18 sp to pixels, e.g. 36 px at a scaled density of 2.
		audiogramBekesyego.ustalMaxRozmiarCzcionki(
				18 * kontekst.getResources().getDisplayMetrics().scaledDensity); //18 sp
	}


	@Override
	protected void onMeasure(int szerokoscPx, int wysokoscPx) {

		int szerokoscMin = 300; //W pikselach ekranu
		int wysokoscMin = 300; //W pikselach ekranu
		setMeasuredDimension(Math.max(szerokoscMin, szerokoscPx), Math.max(wysokoscMin, wysokoscPx));
		super.onMeasure(szerokoscPx, wysokoscPx);
	}


	@Override
	protected void onDraw(Canvas plotno) {

		grafika.ustalPlotno(plotno);
		audiogramBekesyego.rysuj(grafika);
	}


	//Procedura ustala wielkosc audiogramu
	@Override
	protected void onSizeChanged(int szer, int wys, int dawnaSzer, int dawnaWys) {

		super.onSizeChanged(szer, wys, dawnaSzer, dawnaWys);
		audiogramBekesyego.ustalRozmiar(szer, wys);
	}
}
