package mobile.prinovia.audiometriaTonalna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobile.prinovia.Aplikacja;
import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the noise meter from the test screen's menu, with the microphone, server thresholds and saved noise data. */
@RunWith(RobolectricTestRunner.class)
public class MiernikSzumuTest {
    /** Microphone reads that the test lets through; a read without one waits briefly and hears silence. */
    private final Semaphore odczyty = new Semaphore(0);
    /** Buffers that the app has handled: it reads again only after handling the previous one. */
    private final AtomicInteger obsluzone = new AtomicInteger();
    private volatile boolean ton, zDanymi;
    private volatile int probekWBuforze;
    private final Random los = new Random(1);

    @Test
    public void miernikSzumuZProgamiZSerweraIZapisemSzumuZBadaniem() throws Exception {
        // the stub server's noise thresholds for this phone: 28/38 dB background, 2.5/5 dB difference
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] bufor, int poczatek, int rozmiar, boolean blokujaco) {
                if (zDanymi)
                    obsluzone.incrementAndGet();
                probekWBuforze = rozmiar;
                boolean dane = false;
                try {
                    dane = odczyty.tryAcquire(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                zDanymi = dane;
                // a 1033.6 Hz tone (6 periods in 256 samples) at about 39 dB(A) over a faint hiss, or white noise at about 66 dB(A)
                for (int i = 0; i < rozmiar; i++)
                    bufor[poczatek + i] = !dane ? 0 : (short) Math.round(ton ? 10.5 * Math.sin(2 * Math.PI * 6 * i / 256) + los.nextGaussian()
                            : 250 * los.nextGaussian());
                return rozmiar;
            }
        });
        BazaDanychSerwer serwer = PrzebiegBadania.wlaczSynchronizacje("miernik@przyklad.pl");
        ActivityController<mobile.prinovia.pro.BadanieSluchu> kontroler = PrzebiegBadania.uruchom();
        FragmentActivity aktywnosc = kontroler.get();
        PrzebiegBadania.wybierz(aktywnosc, 0);
        PrzebiegBadania.wybierz(aktywnosc, 2);
        PrzebiegBadania.rozpocznij(aktywnosc);
        Aplikacja.czekaj(() -> BadanieSluchu.podajWlasciwosci(aktywnosc).getFloat("ProgiSzumuTlawartAlarmowa", 0) == 38);

        ShadowActivity cien = shadowOf(aktywnosc);
        assertTrue(cien.clickMenuItem(R.id.menuMiernikSzumu));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, cien.getLastRequestedPermission().requestedPermissions);
        shadowOf(aktywnosc.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        kontroler.pause();
        aktywnosc.onRequestPermissionsResult(cien.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        kontroler.resume();
        Aplikacja.czekaj(() -> true);
        AlertDialog miernik = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView informacja = miernik.findViewById(R.id.etykietaInformacjeOPoziomieSzumu);

        nagraj(80); // more than the 10 s of the moving average: white noise sounds like the microphone's own noise, so it does not disturb
        assertEquals(aktywnosc.getString(R.string.informacjePoziomSzumuOk), informacja.getText().toString());
        ton = true;
        nagraj(80); // a tone of about 39 dB far above its hiss: too loud by the server's 38 dB, only raised by the default 40 dB
        assertEquals(aktywnosc.getString(R.string.informacjePoziomSzumu3), informacja.getText().toString());
        assertEquals(aktywnosc.getString(R.string.przyciskKontynuujPomimoTego), miernik.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        PrzebiegBadania.kliknij(miernik.getButton(DialogInterface.BUTTON_POSITIVE));

        nagraj(16); // recorded during the test
        PrzegladanieWynikowFragment.WynikiBadan wyniki = PrzebiegBadania.dokoncz(aktywnosc);
        RejestratorSzumu.SzumTla szum = RejestratorSzumu.SzumTla.Parsuj(wyniki.szumTla.get(0));
        assertEquals(16.0 * probekWBuforze / 44100, szum.czasRejestracji, 0.01);
        assertEquals(39, szum.laeq, 1);
        assertTrue(szum.ldeq > 5 && szum.ldeq < 20);
        assertEquals(wyniki.szumTla.get(0), PrzebiegBadania.naSerwerze(serwer, wyniki.data.get(0), w -> w.szumTla));
    }

    /** Lets the microphone deliver this many buffers and waits, for as long as they last, until the app has taken them in. */
    private void nagraj(int liczba) {
        int cel = obsluzone.get() + liczba;
        odczyty.release(liczba);
        Aplikacja.czekaj(() -> obsluzone.get() >= cel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000L * liczba * probekWBuforze / 44100));
    }
}
