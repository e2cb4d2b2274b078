/*
 * Starts an activity in Robolectric with native graphics and lets pending work run once. It then
 * draws the window and any dialog still showing into PNG files and prints their titles and texts.
 * UruchomAplikacjeDarmowa reuses all of it and overrides only aktywnosc() to start the free app in
 * its own runner.
 */
package mobile.prinovia;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test: starts the pro app in Robolectric, writes its first
 * screen to target/ekran.png (its dialog to target/ekran-okno.png) and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UruchomAplikacje {

    @Test
    public void uruchom() throws Exception {
        Activity aktywnosc = Robolectric.buildActivity(aktywnosc()).setup().get();
        Aplikacja.czekaj(() -> true);
        zapisz(aktywnosc.getWindow().getDecorView(), "target/ekran.png");
        System.out.println("== " + aktywnosc.getTitle() + "\n" + Aplikacja.teksty(aktywnosc.getWindow().getDecorView()));
        Dialog okno = ShadowDialog.getLatestDialog();
        if (okno != null && okno.isShowing()) {
            zapisz(okno.getWindow().getDecorView(), "target/ekran-okno.png");
            System.out.println("== okno\n" + Aplikacja.teksty(okno.getWindow().getDecorView()));
        }
    }

    /**
     * Subclasses override this hook to start another activity class; the default is the pro
     * activity.
     */
    protected Class<? extends Activity> aktywnosc() {
        return mobile.prinovia.pro.BadanieSluchu.class;
    }

    private static void zapisz(View widok, String plik) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap obraz = Bitmap.createBitmap(widok.getWidth(), widok.getHeight(), Bitmap.Config.ARGB_8888);
        widok.draw(new Canvas(obraz));
        try (FileOutputStream wyjscie = new FileOutputStream(plik)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            obraz.compress(Bitmap.CompressFormat.PNG, 100, wyjscie);
        }
    }
}
