/*
 * Records mono 16-bit audio at 44.1 kHz on one background thread. It turns each buffer into two
 * decibel levels: the RMS of the A-weighted samples, and a noise floor estimated from the 10th
 * percentile of the spectrum. Both go into ring buffers. All recorder state is static and shared
 * by every instance. rozpocznij registers an instance, and the first registration creates the
 * AudioRecord and the thread. zakoncz unregisters it, and the last unregistration releases the
 * recorder, which ends the loop. After each non-silent buffer, every registered instance's
 * listener is told through the handler. Callers then read the newest value or a weighted moving
 * average.
 */
package mobile.prinovia;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import prinovia.FFT;
import prinovia.Filtr;

import java.util.ArrayList;
import java.util.Arrays;

public class RejestratorDzwieku {

    /**
     * Target length of one read in seconds; with 44100 Hz this is 5512.5 samples before rounding
     * down.
     */
    protected static final double INTERWAL_REJESTRACJI = 0.125;
    /**
     * Seconds of history kept in the ring buffers; their size is derived from this in the
     * constructor.
     */
    protected static final double CZAS_REJESTRACJI_SREDNIEJ_KROCZACEJ = 10.0;

    protected static final int CZESTOTLIWOSC = 44100;
    protected static final int DL_OKNA = 256;
    protected static final int ESTYM_SZUMU_CZEST_POCZ = 2000;
    protected static final int ESTYM_SZUMU_CZEST_KON = 18000;
    protected static final double ZMIANA_INTENSYWNOSCI_SZUMU_BIALEGO_PO_FILTRZE_A = 1.67;

    protected static short[] buforRejestracji;
    protected static double[] buforCyklicznySzumuTla;
    protected static double[] buforCyklicznyEstymSzumuWlasnego;
    /**
     * Points at the newest entry of both ring buffers; wykonuj advances it before writing.
     */
    protected static int indBuforaCyklicznego;
    protected static AudioRecord rejestrator;
    protected static Thread watekRejestracji;
    protected static AudioDeviceInfo audioDeviceInfo;
    /**
     * Number of windows averaged by FFT.Widmo; the constructor caps it so that this many
     * 256-sample windows fit in one buffer.
     */
    protected static int liczbaUsrednien = 21;

    protected final int czasBlokadyWznowieniaMilisekundy = 500;
    /**
     * Counts pending resume blocks; rozpocznij does nothing while it is above zero.
     */
    protected int blokadaCzasowaWznowienia = 0;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructed
     * this instance; results computed on the recording thread are delivered there.
     */
    protected final Handler uchwyt = new Handler();

    protected NasluchRejestratoraDzwieku nasluchRejestratoraDzwieku;

    //Współczynniki filtru ważącego A
    protected static final double[] filtrAWspB = new double[]{0.2557411252042575, -0.5114822504085175, -0.25574112520425096,
            1.022964500817026, -0.2557411252042585, -0.5114822504085139, 0.25574112520425746};
    /**
     * Denominator coefficients, with the leading 1 normalising the filter; seven values each for b
     * and a give a sixth-order IIR passed to Filtr.iirN3 for every buffer.
     */
    protected static final double[] filtrAWspA = new double[]{1, -4.01957618111583, 6.189406442920687, -4.453198903544109,
            1.420842949621874, -0.1418254738303043, 0.004351177233495156};

    //Lista z instancjami obiektów, które korzystają z rejestratora dźwięku
    protected static final ArrayList<RejestratorDzwieku> listaRejestratorow = new ArrayList<>();

    /**
     * Returns seconds per buffer, e.g. 5512 / 44100 ≈ 0.125; it needs the constructor to have
     * allocated the buffer.
     */
    public float podajDlugoscInterwalu() {
        return buforRejestracji.length / (float) CZESTOTLIWOSC;
    }

    public void dodajPodsluchRejestratoraDzwieku(NasluchRejestratoraDzwieku nasluchRejestratoraDzwieku) {
        this.nasluchRejestratoraDzwieku = nasluchRejestratoraDzwieku;
    }

    public void usunPodsluchRejestratoraDzwieku(NasluchRejestratoraDzwieku nasluchRejestratoraDzwieku) {
        this.nasluchRejestratoraDzwieku = null;
    }

    /**
     * Squares over min(length, dlDanych) samples but always divides by dlDanych; each square is
     * computed in int, and 32768² = 1,073,741,824 still fits.
     */
    @SuppressWarnings("SameParameterValue")
    protected double podajRMS(short[] bufor, int dlDanych) {
        double skladnik = 0;
        for (int i = 0; i < Math.min(bufor.length, dlDanych); i++) {
            skladnik += (float) (bufor[i] * bufor[i]);
        }

        return Math.sqrt(skladnik / dlDanych); //RMS
    }

    /**
     * A full-scale sine has RMS 32768 / √2 ≈ 23170.5, which maps to 0 dBFS; smaller values come
     * out negative.
     */
    protected double przeliczNadBFS(double wartoscRMS) {
        //Odniesieniem jest wartość skuteczna sinusoidy o pełnej skali (2^15)
        return 20 * Math.log10(wartoscRMS / (Math.pow(2, 15) / Math.sqrt(2)));
    }

    /**
     * RMS 2500 maps to 90, and each tenfold change moves 20 dB, e.g. 250 gives 70 and 25000 gives
     * 110.
     */
    protected double przeliczNadBSPL(double wartoscRMS) {
        double wartoscRefRMS = 2500;

        return 90 + 20 * Math.log10(wartoscRMS / wartoscRefRMS);
    }

    /**
     * True while this instance sits in listaRejestratorow, that is, between rozpocznij and
     * zakoncz, even if another instance started the recorder.
     */
    public boolean czyWTrakcieRejestracji() {
        return listaRejestratorow.contains(this);
    }

    /**
     * NaN marks an empty slot, and both averages skip it; the index is left where it is.
     */
    public void wyczyscBuforyCykliczne() {
        for (int i = buforCyklicznySzumuTla.length - 1; 0 <= i; i--) {
            buforCyklicznySzumuTla[i] = Double.NaN;
            buforCyklicznyEstymSzumuWlasnego[i] = Double.NaN;
        }
    }

    /**
     * Returns NaN until the first non-silent buffer has been stored after a clear.
     */
    public double podajChwilowyEstymSzumWlasny() {
        return buforCyklicznyEstymSzumuWlasnego[indBuforaCyklicznego];
    }

    public double podajChwilowySzumTla() {
        return buforCyklicznySzumuTla[indBuforaCyklicznego];
    }

    /**
     * Weights run from n for the newest slot down to 1 for the oldest, with n the buffer length:
     * for n = 80, the current value counts 80 times and the one before it 79.
     */
    public double podajSredniaKroczacaSzumuTla() {
        double wynik = 0;
        double mianownik = 0;
        double skladnik = 0;

        //Obliczanie średniej ważonej poziomu szumu tła
        for (int i = 0; i < buforCyklicznySzumuTla.length; i++) {
            // Steps backward from the newest index with wraparound; adding the length keeps the
            // left operand of % non-negative.
            int poz = (buforCyklicznySzumuTla.length + indBuforaCyklicznego - i) % buforCyklicznySzumuTla.length;
            if (!Double.isNaN(buforCyklicznySzumuTla[poz])) {
                skladnik += (buforCyklicznySzumuTla.length - i) * buforCyklicznySzumuTla[poz];
                mianownik += (buforCyklicznySzumuTla.length - i);
            }
        }
        // When every slot is NaN, the result stays 0.
        if (0 != mianownik) {
            wynik = skladnik / mianownik;
        }

        return wynik;
    }

    /**
     * Uses the same weighting as the noise-floor average; it can index with
     * buforCyklicznySzumuTla.length because both buffers are allocated with the same size.
     */
    public double podajSredniaKroczacaEstymSzumuWlasnego() {
        double wynik = 0;
        double mianownik = 0;
        double skladnik = 0;

        //Obliczanie średniej ważonej estymacji szumu własnego
        for (int i = 0; i < buforCyklicznySzumuTla.length; i++) {
            int poz = (buforCyklicznySzumuTla.length + indBuforaCyklicznego - i) % buforCyklicznySzumuTla.length;
            if (!Double.isNaN(buforCyklicznyEstymSzumuWlasnego[poz])) {
                skladnik += (buforCyklicznySzumuTla.length - i) * buforCyklicznyEstymSzumuWlasnego[poz];
                mianownik += (buforCyklicznySzumuTla.length - i);
            }
        }
        if (0 != mianownik) {
            wynik = skladnik / mianownik;
        }

        return wynik;
    }


    protected double obliczEstymSzumWlasny(double[] widmo){
        //Przeliczanie szumu tła przy założeniu, że rozkład zajmowanej energii widma dźwięków i szumu tła w charakterystyce widma od 0Hz do CZESTOTLIWOSC/2 jest
        //zbliżony do rozkładu jednostajnego. Pozwala to wyliczyć percentyl (np. 10-ty) naturalny dla rozkładu jednostajnego
        //i przeliczyć na energię dla wszystkich interesujących nas pasm widma uznając, że szum tła jest płaski (zbliżony do białego)
        //widmowo do zadowalającego przybliżenia (w szerokim zakresie częstotliwości mieszczących się w paśmie wykonywanych badań)

        int granicaPrzedzialuMin = widmo.length * ESTYM_SZUMU_CZEST_POCZ / (CZESTOTLIWOSC / 2);
        // Bin bounds for 2000–18000 Hz, scaled over 0–22050 Hz; for a 128-bin spectrum these would
        // be 11 and 104, in integer division.
        int granicaPrzedzialuMax = widmo.length * ESTYM_SZUMU_CZEST_KON / (CZESTOTLIWOSC / 2);
        // Sorts that range of the caller's array in place; wykonuj passes a spectrum freshly
        // computed for each buffer.
        Arrays.sort(widmo, granicaPrzedzialuMin, granicaPrzedzialuMax);
        // The picked bin lies 10% of the way into the sorted range, e.g. 11 + round(93 × 0.1) = 20
        // for the bounds above.
        double percentyl10 = widmo[granicaPrzedzialuMin + (int) Math.round((granicaPrzedzialuMax - granicaPrzedzialuMin) * 0.1)];
        // Scales that single bin's value by the bin count minus one and takes the root, giving an
        // RMS-like value that wykonuj converts with przeliczNadBSPL.
        return Math.sqrt(percentyl10 * (widmo.length - 1));
    }

    /**
     * Runs on the handler's thread, posted by the recording loop once per stored buffer.
     */
    protected void obliczonoSzumTla() {
        if(nasluchRejestratoraDzwieku != null) {
            nasluchRejestratoraDzwieku.przyWyznaczeniuSzumTla();
        }
    }

    /**
     * Allocates the shared buffers only when they are still null, so only the first instance sizes
     * them; later instances reuse them.
     */
    @SuppressWarnings({"WeakerAccess"})
    public RejestratorDzwieku(AudioManager audioManager) {
        if (buforRejestracji == null) {
            // Takes the larger of 5512.5 samples and the platform minimum buffer size, then
            // truncates, e.g. to 5512 when the minimum is smaller.
            buforRejestracji = new short[(int) Math.max(CZESTOTLIWOSC * INTERWAL_REJESTRACJI, AudioRecord.getMinBufferSize(CZESTOTLIWOSC, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))];
            // For 5512 samples, 5512 / 256 = 21 windows fit, so the default 21 is kept.
            liczbaUsrednien = Math.min(liczbaUsrednien, buforRejestracji.length / DL_OKNA);
        }
        if (buforCyklicznySzumuTla == null) {
            // Number of buffers in the averaging window, e.g. (int)(10 × 44100 / 5512) = 80.
            int rozmBuforaCyklicznego = (int) (CZAS_REJESTRACJI_SREDNIEJ_KROCZACEJ * CZESTOTLIWOSC / buforRejestracji.length);
            buforCyklicznySzumuTla = new double[rozmBuforaCyklicznego];
            buforCyklicznyEstymSzumuWlasnego = new double[rozmBuforaCyklicznego];
            indBuforaCyklicznego = 0;

            wyczyscBuforyCykliczne();
        }
        // Device listing and setPreferredDevice need API 23; when several built-in mics are
        // listed, the last one found is kept.
        if (audioDeviceInfo == null && Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            for (AudioDeviceInfo urzadzenie : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (urzadzenie.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    audioDeviceInfo = urzadzenie;
                }
            }
        }
    }

    /**
     * Returns true at the first non-zero sample, so an all-zero buffer, or an empty array, gives
     * false.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean czySaDane(short[] bufor) {
        boolean wynik = false;
        for (short probka : bufor) {
            if (probka != 0) {
                wynik = true;
                break;
            }
        }
        return wynik;
    }

    /**
     * While a resume block from zakoncz is pending, the call is ignored entirely, including
     * registration.
     */
    public void rozpocznij() {
        if (blokadaCzasowaWznowienia == 0) {
            if (rejestrator == null) {
                // The buffer size argument is in bytes, twice the sample count because each 16-bit
                // sample takes two bytes.
                rejestrator = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION, CZESTOTLIWOSC,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buforRejestracji.length * 2);

                if (rejestrator.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (audioDeviceInfo != null) {
                        rejestrator.setPreferredDevice(audioDeviceInfo);
                    }
                    rejestrator.startRecording();
                    // The loop thread is started only if none is running; it clears the field
                    // itself when it exits.
                    if (watekRejestracji == null) {
                        watekRejestracji = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                wykonuj();
                            }
                        });
                        watekRejestracji.start();
                    }
                }
            }
            // The instance is registered even when the recorder already existed, and the contains
            // check prevents duplicate entries.
            if (!listaRejestratorow.contains(this)) {
                listaRejestratorow.add(this);
            }
        }
    }

    public void wykonuj() {
        //Pętla nasłuchująca
        AudioRecord aktualnyRejestrator;
        // Reads the shared field into a local on each pass, so nulling it in zakoncz ends the loop
        // after the current read without the read using a null reference.
        while ((aktualnyRejestrator = rejestrator) != null) {
            aktualnyRejestrator.read(buforRejestracji, 0, buforRejestracji.length);

            // The spectrum is taken before Filtr.iirN3 is applied to the same buffer, while the
            // level stored below is the RMS of the samples after that call.
            final double[] widmo = FFT.Widmo(buforRejestracji, DL_OKNA, liczbaUsrednien);

            Filtr.iirN3(buforRejestracji, buforRejestracji.length, filtrAWspB, filtrAWspA);

            //Pominięcie buforów bez danych (same zera)
            if (czySaDane(buforRejestracji)) {
                // The index is advanced before writing, so it always marks the newest entry read
                // by the podajChwilowy methods.
                indBuforaCyklicznego = (indBuforaCyklicznego + 1) % buforCyklicznySzumuTla.length;
                // The constant named for the white-noise intensity change after the A filter is
                // subtracted from the spectral estimate.
                buforCyklicznyEstymSzumuWlasnego[indBuforaCyklicznego] = przeliczNadBSPL(obliczEstymSzumWlasny(widmo)) - ZMIANA_INTENSYWNOSCI_SZUMU_BIALEGO_PO_FILTRZE_A;
                buforCyklicznySzumuTla[indBuforaCyklicznego] = przeliczNadBSPL(podajRMS(buforRejestracji, buforRejestracji.length));
                // Skips posting once the recorder has been released during this pass.
                if(rejestrator != null) {
                    uchwyt.post(new Runnable() {
                        @Override
                        public void run() {
                            // An index loop over the shared list notifies every registered
                            // instance, including instances other than the one that runs this
                            // loop.
                            for (int i = 0; i < listaRejestratorow.size(); i++) {
                                listaRejestratorow.get(i).obliczonoSzumTla();
                            }
                        }
                    });
                }
            }
        }

        // Clearing the field lets the next rozpocznij start a new thread.
        watekRejestracji = null;
    }

    /**
     * With blokujWznawianie, rozpocznij on this instance is ignored for 500 ms; each call adds one
     * count and schedules its own decrement.
     */
    public void zakoncz(boolean blokujWznawianie) {
        if (blokujWznawianie) {
            blokadaCzasowaWznowienia++;
            // This Handler posts to the calling thread's looper, so the decrement runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    blokadaCzasowaWznowienia--;
                }
            }, czasBlokadyWznowieniaMilisekundy);
        }

        listaRejestratorow.remove(this);
        // The recorder is stopped and released only when the last instance leaves; setting it to
        // null also ends the recording loop.
        if (listaRejestratorow.size() == 0 && rejestrator != null) {
            if (rejestrator.getState() == AudioRecord.STATE_INITIALIZED) {
                rejestrator.stop();
            }
            rejestrator.release();
            rejestrator = null;
        }
    }

    /**
     * Callback invoked on the handler's thread after each new pair of levels has been stored.
     */
    public interface NasluchRejestratoraDzwieku {
        void przyWyznaczeniuSzumTla();
    }
}
