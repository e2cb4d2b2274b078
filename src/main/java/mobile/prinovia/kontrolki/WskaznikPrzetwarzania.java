/*
 * A spinning progress wheel that, on every size change, recomputes its left and right padding so
 * the area left for drawing is as wide as it is tall.
 */
package mobile.prinovia.kontrolki;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Koło wirujące.
 *
 * Powoduje, że szerokość koła jest równa jego wysokości
 */
public class WskaznikPrzetwarzania extends ProgressBar {

    public WskaznikPrzetwarzania(Context context) {
        super(context);
    }

    public WskaznikPrzetwarzania(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WskaznikPrzetwarzania(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int width, int height,
                                 int old_width, int old_height) {
        // Example: a width of 200 and a height of 100 with 10 px top and bottom padding gives 80,
        // so the indent is (200-80)/2 = 60 on each side and 80 px of width remain.
        int nowaWysokosc = height - getPaddingTop() - getPaddingBottom();

        // wyrównaj szerokość do wysokości poziomym wcięciem
        int wciecie = (width - nowaWysokosc) / 2;
        setPadding(wciecie, getPaddingTop(), wciecie, getPaddingBottom());
        super.onSizeChanged(width, height, old_width, old_height);
    }
}
