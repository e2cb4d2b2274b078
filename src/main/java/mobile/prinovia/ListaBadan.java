/*
 * A ListView that, when its adapter is set but holds no items and its context is an Activity,
 * draws a grey message rotated a quarter-turn counterclockwise. The message is centred
 * horizontally in the view and vertically at half the screen height minus the status and action
 * bars.
 */
package mobile.prinovia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ListView;

import mobile.prinovia.pro.R;

public class ListaBadan extends ListView {
	final TextPaint czcionka = new TextPaint();

	public ListaBadan(Context context) { super(context); }
	public ListaBadan(Context context, AttributeSet attrs) { super(context, attrs); }
	public ListaBadan(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (getAdapter() != null && getAdapter().getCount() == 0 && getContext() != null && getContext() instanceof Activity) {
			//Pusta lista: komunikat rysowany pionowo
			Activity activity = (Activity)getContext();
			// Measured from the screen rather than from the view, so the centre ignores the view's
			// own height.
			int polowaWysokosciEkranuBezBarow = (Grafika.podajWysokoscEkranu(activity) - Grafika.podajWysokoscPaskaStanu(activity) - Grafika.podajWysokoscPaskaAkcji(activity)) / 2;

			canvas.save();
			canvas.rotate(-90, getWidth() / 2.0f, polowaWysokosciEkranuBezBarow);                          //Obrót wokół punktu, w którym wyśrodkowany jest tekst

			czcionka.setColor(Color.GRAY);
			czcionka.setTextSize(getResources().getDimension(R.dimen.kontrolkaRozmiarCzcionki));
			String etykieta = getContext().getString(R.string.etykietaBrakWyszukiwanychBadan);
			float szerokoscTekstu = czcionka.measureText(etykieta);
			float wysokoscTekstu = -czcionka.getFontMetrics().top - czcionka.getFontMetrics().bottom;

			// Offsets by half the text width and half the text height so the text is centred on
			// the rotation point.
			canvas.drawText(etykieta, getWidth() / 2.0f - szerokoscTekstu / 2.0f, polowaWysokosciEkranuBezBarow + wysokoscTekstu / 2.0f, czcionka);

			canvas.restore();
		}
	}
}
