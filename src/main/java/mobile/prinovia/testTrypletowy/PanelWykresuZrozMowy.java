/*
 * Custom view that draws a WykresZrozMowy chart through a Grafika wrapper. onSizeChanged passes
 * the view size to the chart, onDraw hands over the canvas and lets the chart draw itself, and the
 * getters expose the chart's margins and font size.
 */
package mobile.prinovia.testTrypletowy;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import prinovia.testTrypletowy.WykresZrozMowy;

import mobile.prinovia.Grafika;
import mobile.prinovia.pro.R;

public class PanelWykresuZrozMowy extends View
{
    protected final Grafika grafika;
    protected WykresZrozMowy wykresZrozMowy;

    public PanelWykresuZrozMowy(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        grafika = new Grafika(context);

        // ustalOpisyNorm is called on the class, so these two descriptions apply to every chart,
        // not just this view's.
        WykresZrozMowy.ustalOpisyNorm(new String[]{ getContext().getString(R.string.opisSRTStopien0),
                                                    getContext().getString(R.string.opisSRTStopien2)});

        wykresZrozMowy = new WykresZrozMowy();
        // Font cap of 22 scaled pixels, converted to pixels with the display's scaledDensity.
        wykresZrozMowy.ustalMaxRozmiarCzcionki(22*context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int minSize = 300;
        setMeasuredDimension(Math.max(minSize, widthMeasureSpec), Math.max(minSize, heightMeasureSpec));

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        grafika.ustalPlotno(canvas);
        wykresZrozMowy.rysuj(grafika);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The chart is laid out for the new size before the next onDraw.
        wykresZrozMowy.ustalRozmiar(w, h);
    }

    public WykresZrozMowy podajWykresZrozMowy(){ return wykresZrozMowy; }
    public float podajLewyMarginesUkladuWsp(){ return wykresZrozMowy.podajLewyMarginesUkladuWsp(); }
    public float podajPrawyMarginesUkladuWsp(){ return wykresZrozMowy.podajPrawyMarginesUkladuWsp(); }
    public float podajRozmCzcionki(){ return wykresZrozMowy.podajRozmCzcionki(); }
}
