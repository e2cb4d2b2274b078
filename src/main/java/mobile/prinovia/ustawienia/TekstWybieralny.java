/*
 * A text view that behaves like a link button. While pressed it is underlined and highlighted, and
 * releasing or cancelling the touch restores its look. A click with sound fires only when the
 * finger is lifted inside the view.
 */
package mobile.prinovia.ustawienia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Tekst wybieralny, podkreślany i podświetlany w czasie dotyku.
 */
public class TekstWybieralny extends AppCompatTextView
{
   /**
    * kolorTla is restored after a touch, and kolorPodswietlenia is shown while pressed.
    */
   protected int kolorTla, kolorPodswietlenia;

   public TekstWybieralny(Context context)
   {
      super(context);
      ustalKolory();
   }

   public TekstWybieralny(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      ustalKolory();
   }

   public TekstWybieralny(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
      ustalKolory();
   }

   protected void ustalKolory()
   {
      // Reads the theme's colorBackground, falling back to white. The TypedArray must be recycled
      // after use.
      int[] atrybuty = { android.R.attr.colorBackground };
      TypedArray wartosci = getContext().getTheme().obtainStyledAttributes(atrybuty);
      kolorTla = wartosci.getColor(0, Color.WHITE);
      wartosci.recycle();
      kolorPodswietlenia = Color.LTGRAY;
   }

   @SuppressLint("RestrictedApi")
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
         setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
         setBackgroundColor(kolorPodswietlenia);
      }
      else if (event.getAction() == MotionEvent.ACTION_UP)
      {
         setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
         setBackgroundColor(kolorTla);
         // Coordinates are relative to the view and the bounds are strict. For example, a release
         // at x = 0 or x = getWidth() does not click.
         if (0.0f < event.getX() && event.getX() < getWidth() && 0.0f < event.getY() && event.getY() < getHeight())
         {
            playSoundEffect(SoundEffectConstants.CLICK);
            performClick();
         }
      }
      else if (event.getAction() == MotionEvent.ACTION_CANCEL)
      {
         // Przerwany dotyk (np. przewinięcie rodzica) przywraca wygląd bez kliknięcia
         setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
         setBackgroundColor(kolorTla);
      }
      // Returning true claims the whole gesture, so the later UP and CANCEL events reach this
      // view.
      return true;
   }
}
