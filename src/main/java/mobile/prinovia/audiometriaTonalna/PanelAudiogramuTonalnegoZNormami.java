/*
 * Extends the audiogram panel so that a vertical drag also changes the age used for the centile
 * grid, alongside the horizontal frequency pan.
 */
package mobile.prinovia.audiometriaTonalna;

import android.content.Context;
import android.util.AttributeSet;

public class PanelAudiogramuTonalnegoZNormami extends PanelAudiogramuTonalnego
  {
  private float wiekPoczPrzesuwania;
  private int yPoczPrzesuwania;

  public PanelAudiogramuTonalnegoZNormami(Context kontekst, AttributeSet atrybuty)
    {
    super(kontekst, atrybuty);
    }

  @Override
  public void rozpocznijPrzesuwanie(int x, int y)
    {
    yPoczPrzesuwania = y;
    // The starting age and y are recorded before the base class records x, so both axes share one
    // drag origin.
    wiekPoczPrzesuwania = audiogramTonalny.podajWiekDlaSiatkiCentylowej();

    super.rozpocznijPrzesuwanie(x, y);
    }

  protected float podajWiekDlaSiatkiCentylowej(int y)
    {
    float przesuniecie = y - yPoczPrzesuwania;
    // A drag over the full height changes the age by 100, e.g. 50 px down on a 500 px panel adds
    // 10.
    float przelicznik = 100f / audiogramTonalny.podajWysokosc();
    return wiekPoczPrzesuwania + przesuniecie * przelicznik;
    }

  @Override
  public void przesun(int x, int y)
    {
    audiogramTonalny.przesun(podajPrzesuniecieZakresuCzest(x), podajWiekDlaSiatkiCentylowej(y));
    }
  }
