/*
 * Draws a TestTrypletowy result in place of the base view's plain chart.
 */
package mobile.prinovia.testTrypletowy;

import android.content.Context;
import android.util.AttributeSet;

import prinovia.testTrypletowy.TestTrypletowy;

public class PanelAudiometriiMowy extends PanelWykresuZrozMowy
{
    public PanelAudiometriiMowy(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Replaces the chart made by the base constructor; ustalAudiometrie later swaps in another
        // test without calling invalidate.
        wykresZrozMowy = new TestTrypletowy(null);
        wykresZrozMowy.ustalMaxRozmiarCzcionki(22*context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void ustalAudiometrie(TestTrypletowy audiometria){ wykresZrozMowy = audiometria; }
}
