/*
 * Draws an AudiogramTonalny through a Grafika canvas wrapper and lets the user pan its frequency
 * range by dragging horizontally. A press records the start point and schedules a long click 500
 * ms later. Moves convert the pixel offset into a range shift. Once the audiogram reports it is
 * being moved, the pending long click is cancelled and the parent may no longer take over the
 * gesture. Release or cancel ends the pan.
 */
package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiogramZNormami;

import mobile.prinovia.Grafika;
import mobile.prinovia.pro.R;

public class PanelAudiogramuTonalnego extends View
  {
  protected final Grafika grafika;
  protected AudiogramTonalny audiogramTonalny;
  protected int xPoczPrzesuwania;
  protected float zakresCzestPoczPrzesuwania;
  /**
   * Kept as one instance so removeCallbacks can cancel exactly the runnable that was posted.
   */
  protected final Runnable wykonajDlugieKlikniecie =
    new Runnable() { @Override public void run() { performLongClick(); } };

  public PanelAudiogramuTonalnego(Context kontekst, AttributeSet atrybuty)
    {
    super(kontekst, atrybuty);
    
    grafika = new Grafika(kontekst);
    
    // Sets the hearing-loss labels on AudiogramZNormami from resources each time a panel is built,
    // so they follow the current language.
    AudiogramZNormami.ustalStopnieNiedosluchu(new String[]
      {
      getContext().getString(R.string.opisSluchPrawidlowy),
      getContext().getString(R.string.opisNiedosluchNiewielkiegoStopnia),
      getContext().getString(R.string.opisNiedosluchUmiarkowany),
      getContext().getString(R.string.opisNiedosluchZnacznegoStopnia),
      getContext().getString(R.string.opisGluchota)
      });
    audiogramTonalny = new AudiogramTonalny();
    audiogramTonalny.ustalMaxRozmiarCzcionki(22 * kontekst.getResources().getDisplayMetrics().scaledDensity);
    }
  
  @Override
  protected void onMeasure(int szerokosc, int wysokosc)
    {
    // Zapobieganie zbyt małym wymiarom:
    setMeasuredDimension(Math.max(300, szerokosc), Math.max(300, wysokosc));
    super.onMeasure(szerokosc, wysokosc);
    }
  
  @Override
  protected void onDraw(Canvas canvas)
    {
    grafika.ustalPlotno(canvas);
    audiogramTonalny.rysuj(grafika);
    }
  
  @Override
  protected void onSizeChanged(int szerokosc, int wysokosc, int stSzerokosc, int stWysokosc)
    {
    super.onSizeChanged(szerokosc, wysokosc, stSzerokosc, stWysokosc);
    audiogramTonalny.ustalRozmiar(szerokosc, wysokosc);
    }
  
  public AudiogramTonalny podajAudiogramTonalny()
    {
    return audiogramTonalny;
    }
  
  public float podajLewyMarginesUkladuWsp()
    {
    return audiogramTonalny.podajLewyMarginesUkladuWsp();
    }
  
  public float podajPrawyMarginesUkladuWsp()
    {
    return audiogramTonalny.podajPrawyMarginesUkladuWsp();
    }
  
  public float podajRozmCzcionki()
    {
    return audiogramTonalny.podajRozmCzcionki();
    }
  
  @Override
  public boolean onTouchEvent(MotionEvent zdarzenie)
    {

    switch (zdarzenie.getAction() & MotionEvent.ACTION_MASK)
      {
      case MotionEvent.ACTION_DOWN:
        rozpocznijPrzesuwanie((int) zdarzenie.getX(), (int) zdarzenie.getY());
        // Długie kliknięcie, jeśli nie przesunięto w czasie 0,5 s od naciśnięcia:
        postDelayed(wykonajDlugieKlikniecie, 500);
        return true;

      case MotionEvent.ACTION_MOVE:
        przesun((int) zdarzenie.getX(), (int) zdarzenie.getY());

        // Po przesunięciu rodzic nie może przechwytywać zdarzeń dotyku:
        if (audiogramTonalny.czyPrzesuwany())
          {
          if (null != getParent())
            getParent().requestDisallowInterceptTouchEvent(true);
          // Dragging cancels the pending long click, so a pan never also fires one.
          removeCallbacks(wykonajDlugieKlikniecie);
          }

        return true;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        zakonczPrzesuwanie();

        // Releasing before 500 ms also cancels it, so a short tap does not turn into a long click.
        removeCallbacks(wykonajDlugieKlikniecie);

        return true;
      }

    // Other actions, such as extra pointers, are not consumed.
    return false;
    }

  public void rozpocznijPrzesuwanie(int x, int y)
    {
    xPoczPrzesuwania = x;
    zakresCzestPoczPrzesuwania = audiogramTonalny.podajPrzesuniecieZakresuCzest();

    audiogramTonalny.rozpocznijPrzesuwanie();
    }
  
  protected float podajPrzesuniecieZakresuCzest(float x)
    {
    float przesuniecie = x - xPoczPrzesuwania;
    // Dragging across the full width shifts the range by 2, e.g. a 200 px drag right on an 800 px
    // panel lowers the offset by 0.5. Dragging left raises it.
    float przelicznik = 1f / audiogramTonalny.podajSzerokosc() * 2f;
    return zakresCzestPoczPrzesuwania - przesuniecie * przelicznik;
    }

  public void przesun(int x, int y)
    {
    audiogramTonalny.przesun(podajPrzesuniecieZakresuCzest(x));
    }
  
  public void zakonczPrzesuwanie()
    {
    audiogramTonalny.zakonczPrzesuwanie();
    }
  }
