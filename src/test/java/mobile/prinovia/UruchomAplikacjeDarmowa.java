package mobile.prinovia;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command for the free app, in a run of its own. */
@RunWith(DarmowaAplikacjaRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UruchomAplikacjeDarmowa extends UruchomAplikacje {
    @Override
    protected Class<? extends Activity> aktywnosc() {
        return BadanieSluchu.class;
    }
}
