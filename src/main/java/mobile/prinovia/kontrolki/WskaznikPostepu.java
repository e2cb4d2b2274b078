/*
 * Draws a horizontal progress bar by filling a gray background and then a rectangle in the theme
 * accent color across the fraction postep/max of the width. Each setter stores its value and
 * invalidates the view, so the next onDraw shows it.
 */
package mobile.prinovia.kontrolki;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import mobile.prinovia.pro.R;

/**
 * Pasek postępu
 */
public class WskaznikPostepu extends View {
    final public int kolorTla = 0xFFCCCCCC;
    final public int kolorPaska;
    public float max = 100.0f;
    public float postep = 0.0f;

    final Paint paint;

    public WskaznikPostepu(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // pobierz kolor akcentu
        TypedValue typedValue = new TypedValue();
        int[] atrybutyKoloru = new int[]{R.attr.colorAccent};
        TypedArray a = getContext().obtainStyledAttributes(typedValue.data, atrybutyKoloru);
        // Falls back to 0, a fully transparent color, if the theme lacks the accent attribute.
        kolorPaska = a.getColor(0, 0);
        a.recycle();
    }

    public void ustalMax(float max) {
        this.max = max;
        invalidate();
    }

    public void ustalPostep(float postep) {
        this.postep = postep;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawARGB(255, 204, 204, 204);
        paint.setColor(kolorPaska);
        // For example, a width of 300 with postep 25 and max 100 fills 300*25/100 = 75 pixels from
        // the left.
        canvas.drawRect(0.0f, 0.0f, getWidth() * postep / max, getHeight(), paint);
        super.onDraw(canvas);
    }
}
