/*
 * Draws lines, rectangles, ovals, smoothed curves, filled polygons, text and bitmaps onto an
 * Android Canvas for the shared drawing interface, and adds static helpers for screen, status-bar
 * and action-bar sizes and for sizing TextView columns. ustalPlotno must supply a canvas before
 * any drawing call. The setters change the shared paint, and each drawing method sets fill or
 * stroke style itself. wytnij and usunWyciecie must be called in pairs, since the first saves the
 * canvas state and the second restores it.
 */
package mobile.prinovia;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobile.prinovia.pro.R;

/**
 * Android implementation of prinovia.Grafika. One Paint is shared, so colour, stroke, join, cap
 * and text settings carry over between calls.
 */
public class Grafika implements prinovia.Grafika {
    public static final int TEKST_MALY = 14;
    public static final int TEKST_SREDNI = 18;
    public static final int TEKST_DUZY = 22;

    final Context context;
    final Paint paint;
    /**
     * Null until ustalPlotno is called; every drawing method dereferences it.
     */
    Canvas canvas;

    public Grafika(Context context) {
        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void ustalPlotno(Canvas canvas) { this.canvas = canvas; }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to 160 dpi; for example, 10 dp on a 480 dpi screen is 30 px.
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * top is negative and bottom positive, so top -20 and bottom 5 give a height of 15 px.
     */
    public int podajWysokoscCzcionki() { return (int)(-paint.getFontMetrics().top - paint.getFontMetrics().bottom); }
    public int podajDlugoscTekstu(String tekst) { return (int)paint.measureText(tekst); }
    public void ustalKolor(int kolor) { paint.setColor(kolor); }

    /**
     * The colour's own alpha is scaled by proc; see dodajAlfa.
     */
    public void ustalKolor(float proc, int kolor) { paint.setColor(dodajAlfa(proc, kolor)); }
    public void ustalCzcionke(float rozm) { paint.setTextSize(rozm); }
    public void ustalStylCzcionki(boolean pogrubiona, boolean pisanaKursywa) {
        paint.setTypeface(pogrubiona ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A negative skew slants glyphs to the right as a synthetic italic; 0 turns it off.
        paint.setTextSkewX(pisanaKursywa ? -0.25f : 0.0f);
    }

    //Grubość linii podawana w dp, co najmniej 1 piksel.
    public void ustalLinie(float grubosc) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float gruboscWPikselach = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, grubosc, displayMetrics);
        paint.setStrokeWidth(Math.max(gruboscWPikselach, 1.0f));
        // Clears any dash pattern from an earlier call, so a plain call after a dashed one draws
        // solid lines; the round join and cap set by the dashed variant remain.
        paint.setPathEffect(null);
    }

    public void ustalLinie(float grubosc, float[] wzor) {
        ustalLinie(grubosc);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The dash intervals in wzor are used as given in pixels, not converted from dp, and start
        // at phase 0.
        paint.setPathEffect(new DashPathEffect(wzor, 0.0f));
    }

    public void rysujLinie(float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public void rysujProstokat(float x, float y, float szerokosc, float wysokosc) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + szerokosc, y + wysokosc, paint);
    }

    /**
     * Each interior point becomes a control point and the curve ends at the midpoint to the next
     * point; the last point is reached by a straight line. For x = {0, 10, 20}, this gives moveTo
     * 0, quadTo(10, 15), lineTo 20. Only the shorter array's length is used, and empty arrays draw
     * an empty path.
     */
    private void linieBeziera(float[] x, float[] y) {
        Path path = new Path();
        if (x.length > 0 && y.length > 0) {
            path.moveTo(x[0], y[0]);

            for (int i = 1; i < x.length && i < y.length; i++)
                if (i < x.length - 1 && i < y.length - 1)
                    path.quadTo(x[i], y[i], (x[i] / 2) + (x[i + 1] / 2), (y[i] / 2) + (y[i + 1] / 2));
                else
                    path.lineTo(x[i], y[i]);
        }
        canvas.drawPath(path, paint);
    }

    public void rysujLinieBeziera(float[] x, float[] y) {
        paint.setStyle(Paint.Style.STROKE);
        linieBeziera(x, y);
    }

    public void rysujOwal(float x, float y, float szerokosc, float wysokosc) {
        RectF oval = new RectF(x, y, x + szerokosc, y + wysokosc);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(oval, paint);
    }

    public void rysujTekst(String tekst, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(tekst, x, y, paint);
    }

    public void rysujTekst(String text, float x, float y, double kat) {
        canvas.save();
        // The angle arrives in radians and rotation is about the text anchor; save and restore
        // keep the rotation from affecting later draws.
        canvas.rotate((float)(kat * 180.0 / Math.PI), x, y);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    public void rysujTekst(String text, float x, float y, float szerokosc, int kolBoc) {
        paint.setStyle(Paint.Style.FILL);
        // When the text is too wide, the fade covers the last font height of the box, ending fully
        // in kolBoc at its right edge.
        if (szerokosc < podajDlugoscTekstu(text)) {
            //Zbyt długi tekst wygasza się gradientem do koloru kolBoc
            paint.setShader(new LinearGradient(x + szerokosc - podajWysokoscCzcionki(), 0, x + szerokosc, 0, paint.getColor(), kolBoc, Shader.TileMode.CLAMP));
        }
        canvas.drawText(text, x, y, paint);
        // Cleared so later draws on the shared paint are not tinted by the gradient.
        paint.setShader(null);
    }

    /**
     * Outline: four diagonal copies in kolorBoc first, then the text in the current colour on
     * top; reversing the order would hide the text.
     */
    public void rysujTekst(String text, float x, float y, double kat, float pozKrawBoc, int kolorBoc) {
        // Saved because ustalKolor changes the shared paint used by the outline copies.
        int oldColor = paint.getColor();
        ustalKolor(kolorBoc);

        rysujTekst(text, x - pozKrawBoc, y - pozKrawBoc, kat);
        rysujTekst(text, x - pozKrawBoc, y + pozKrawBoc, kat);
        rysujTekst(text, x + pozKrawBoc, y - pozKrawBoc, kat);
        rysujTekst(text, x + pozKrawBoc, y + pozKrawBoc, kat);

        ustalKolor(oldColor);
        rysujTekst(text, x, y, kat);
    }

    public void rysujBitmape(Object bitmapa, float left, float top, float right, float bottom) {
        // Edges are truncated to int; a null source rectangle draws the whole bitmap scaled into
        // the target.
        Rect rectangle = new Rect((int)left, (int)top, (int)right, (int)bottom);
        canvas.drawBitmap((Bitmap)bitmapa, null, rectangle, paint);
    }

    public void wypelnijProstokat(float x, float y, float szerokosc, float wysokosc) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + szerokosc, y + wysokosc, paint);
    }

    public void wypelnijWielokat(float[] x, float[] y) {
        paint.setStyle(Paint.Style.FILL);
        Path polyPath = new Path();

        // Needs at least one point; close joins the last point back to the first.
        polyPath.moveTo(x[0], y[0]);
        for (int i = 1; i < Math.min(x.length, y.length); i++)
            polyPath.lineTo(x[i], y[i]);

        polyPath.close();
        canvas.drawPath(polyPath, paint);
    }

    public void wypelnijLinieBeziera(float[] x, float[] y) {
        paint.setStyle(Paint.Style.FILL);
        linieBeziera(x, y);
    }

    /**
     * Excludes the rectangle from all drawing until usunWyciecie restores the saved state. Before
     * API 26, clipRect with DIFFERENCE is used; from 26, clipOutRect is used.
     */
    public void wytnij(float left, float top, float right, float bottom) {
        canvas.save();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
        else
            canvas.clipOutRect(left, top, right, bottom);
    }

    public void usunWyciecie() { canvas.restore(); }

    /*
    Pobiera wysokość ekranu w pikselach.
     */
    public static int podajWysokoscEkranu(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    protected static int podajWysokoscPaskaStanu(Context context) {
        // Looks up the platform dimension by name and returns 0 when it does not exist.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resId > 0) ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    protected static int podajWysokoscPaskaAkcji(Context context) {
        TypedValue tv = new TypedValue();
        // Resolves the action bar size from the current theme and returns 0 when the attribute is
        // not set.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
        else
            return 0;
    }

    public static float obliczSzerokoscKolumny(TextView[] kolumna) {
        Paint paint = new Paint();
        // Uses the first cell's text size for every cell, so the array must not be empty.
        paint.setTextSize(kolumna[0].getTextSize());

        float maxSzerTekstu = 0.0f;
        for (TextView komorka : kolumna) {
            String tekst = komorka.getText().toString();
            maxSzerTekstu = Math.max(maxSzerTekstu, paint.measureText(tekst));
        }
        return maxSzerTekstu;
    }

    public static void ustalSzerokoscKolumny(TextView[] kolumna, float szerKomorki) {
        // Every cell gets the widest text plus one font size of the first cell as padding, with
        // height left to wrap content.
        for (TextView komorka : kolumna)
            komorka.setLayoutParams(new LinearLayout.LayoutParams((int)(kolumna[0].getTextSize() + szerKomorki), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static void obliczIUstalSzerokoscKolumny(TextView[] kolumna, float maxSzerKomorki) {
        ustalSzerokoscKolumny(kolumna, Math.min(obliczSzerokoscKolumny(kolumna), maxSzerKomorki));
    }

    /**
     * Multiplies the colour's existing alpha by proc and keeps RGB; for example, 0.5 with
     * 0xFF336699 gives 0x7F336699.
     */
    public int dodajAlfa(float proc, int kolor) { return ((int)(proc * ((kolor >> 24) & 0xff)) << 24) | (kolor & 0x00ffffff); }
}
