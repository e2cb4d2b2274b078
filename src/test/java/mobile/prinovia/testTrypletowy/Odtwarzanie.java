package mobile.prinovia.testTrypletowy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Playback in step with Robolectric's clock: an AudioTrack that keeps the 16-bit samples handed
 * to it and, like a real track, blocks a write while more than half a second is still queued.
 */
@Implements(AudioTrack.class)
public class Odtwarzanie extends ShadowAudioTrack {
    /** Interleaved stereo samples written since the last {@link #wyczysc()}: even = channel 0. */
    static final List<short[]> zapisane = new ArrayList<>();
    private final Object test = RuntimeEnvironment.getApplication();
    private long koniecOdtwarzania;

    @Implementation
    protected int native_write_short(short[] dane, int od, int ile, int format, boolean blokujaco) {
        if (test != RuntimeEnvironment.getApplication()) // a track of a finished test plays no more
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return 0;
            }
        synchronized (zapisane) {
            zapisane.add(Arrays.copyOfRange(dane, od, od + ile));
        }
        koniecOdtwarzania = Math.max(koniecOdtwarzania, SystemClock.uptimeMillis()) + ile / 2 * 1000L / 44100;
        while (koniecOdtwarzania - SystemClock.uptimeMillis() > 500)
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return 0;
            }
        return ile;
    }

    static void wyczysc() {
        synchronized (zapisane) {
            zapisane.clear();
        }
    }

    /** Channel 0 (even samples) and channel 1 (odd samples) written since {@link #wyczysc()}. */
    static short[][] kanaly() {
        synchronized (zapisane) {
            short[][] kanaly = new short[2][zapisane.stream().mapToInt(blok -> blok.length / 2).sum()];
            int k = 0;
            for (short[] blok : zapisane)
                for (int i = 0; i + 1 < blok.length; i += 2, k++) {
                    kanaly[0][k] = blok[i];
                    kanaly[1][k] = blok[i + 1];
                }
            return kanaly;
        }
    }

    /**
     * RMS of channels 0 and 1 written since {@link #wyczysc()}, over the frames in which the channels
     * differ (silence carries the same background in both).
     */
    static double[] rmsKanalow() {
        short[][] kanaly = kanaly();
        double[] suma = new double[2];
        long n = 1;
        for (int k = 0; k < kanaly[0].length; k++)
            if (kanaly[0][k] != kanaly[1][k]) {
                suma[0] += kanaly[0][k] * (double) kanaly[0][k];
                suma[1] += kanaly[1][k] * (double) kanaly[1][k];
                n++;
            }
        return new double[] {Math.sqrt(suma[0] / n), Math.sqrt(suma[1] / n)};
    }

    /** Lets time pass on the main looper, 50 ms at a time, until the condition holds (max 60 s real time). */
    static void czekaj(BooleanSupplier warunek) {
        long koniec = System.currentTimeMillis() + 60000;
        while (!warunek.getAsBoolean()) {
            assertTrue("nie doczekano się stanu", System.currentTimeMillis() < koniec);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the given time pass. */
    static void odczekaj(long milisekundy) {
        long cel = SystemClock.uptimeMillis() + milisekundy;
        czekaj(() -> SystemClock.uptimeMillis() >= cel);
    }
}
