/*
 * Plays 16-bit stereo PCM through an Android AudioTrack on the music stream, and picks the system
 * volume step needed to reach a requested level in dB. The constructor builds the track in a way
 * that suits the running API level. It then builds an attenuation table that maps each volume step
 * to dB. From API 28, with a routed device, AudioManager measures the table; otherwise it is
 * interpolated from a fixed 16-entry curve. ustalNatSystem chooses the step, and wpiszNaLinie
 * moves the stream volume to that step one notch at a time before each write. The table is rebuilt
 * lazily when the routed device type changes, and a connected Bluetooth output lowers the highest
 * usable step by two.
 */
package mobile.prinovia;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class GeneratorDzwieku extends prinovia.GeneratorDzwieku {
    /**
     * Subtracted from the requested level in ustalNatSystem, so the chosen step targets 30 dB less
     * than the requested dB plus calibration.
     */
    protected final double NAT_AMP_PREF = 30.0;
    /**
     * Anchor level used when the reference is not MAX: the quietest audible step maps to -40, and
     * podajAmpTla offsets by it too.
     */
    protected final double STARY_REF_DB = -40.0;
    protected final double REF_DB = 100.0;

    /**
     * One dB value per volume step from minIndGlosnosci to maxIndGlosnosci inclusive, so entry i
     * belongs to step minIndGlosnosci + i; a non-finite entry marks a silent step.
     */
    protected double[] tablicaAtenuacji;
    /**
     * indGlosnosci is set by ustalNatSystem and applied by wpiszNaLinie; the correction is 0 or
     * -2; aktTypUrzadzenia records the device type the table was built for.
     */
    protected int minIndGlosnosci, maxIndGlosnosci, indGlosnosci, korektaIndGlosnosciDlaSluchBezprzew, aktTypUrzadzenia;
    protected final AudioTrack audioTrack;
    protected final AudioManager audioManager;
    /**
     * Fallback curve of 16 levels, from silence at entry 0 up to 0 dB at the top, stretched over
     * however many steps the music stream has.
     */
    protected final double[] TABLICA_GLOSNOSCI = { Double.NEGATIVE_INFINITY, -57.0, -51.0, -45.0, -39.0, -34.0, -29.0, -25.0, -22.0, -19.0, -16.0, -13.0, -10.0, -7.0, -4.0, 0.0 };
    protected double natSystem;

    public GeneratorDzwieku(AudioManager audioManager) {
        this.audioManager = audioManager;

        // The four branches build the same stereo 16-bit track at CZESTOTLIWOSC; below 23 a
        // 44100-byte buffer is given, from 23 the builder's default is used, and from 26
        // low-latency mode is also requested.
        if (Build.VERSION.SDK_INT < 21)
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, CZESTOTLIWOSC, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
        else if (Build.VERSION.SDK_INT < 23)
            audioTrack = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build(), new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(CZESTOTLIWOSC).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(), 44100, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        else if (Build.VERSION.SDK_INT < 26)
            audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(CZESTOTLIWOSC).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setTransferMode(AudioTrack.MODE_STREAM).build();
        else
            audioTrack = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(CZESTOTLIWOSC).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setTransferMode(AudioTrack.MODE_STREAM).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();

        // Runs after audioTrack is assigned, because the API 28 path reads the track's routed
        // device; when no device is routed yet the interpolated table is used.
        ustalTabliceAtenuacji();
    }

    /*
    Od API 28 tablica atenuacji zależy od urządzenia, do którego kierowany jest dźwięk, dlatego jest
    ponownie wyznaczana po zmianie typu tego urządzenia.
     */
    private boolean czyTablicaAtenuacjiJestAktualna() {
        // Below API 28 the table is built once; from 28 it counts as stale only when a routed
        // device exists and its type differs from the one recorded.
        if (Build.VERSION.SDK_INT < 28)
            return tablicaAtenuacji != null;
        else
            return tablicaAtenuacji != null && (audioTrack == null || audioTrack.getRoutedDevice() == null || audioTrack.getRoutedDevice().getType() == aktTypUrzadzenia);
    }

    void ustalTabliceAtenuacji() {
        if (!czyTablicaAtenuacjiJestAktualna()) {
            if (28 <= Build.VERSION.SDK_INT && audioTrack != null && audioTrack.getRoutedDevice() != null) {
                aktTypUrzadzenia = audioTrack.getRoutedDevice().getType();
                minIndGlosnosci = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
                maxIndGlosnosci = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                tablicaAtenuacji = new double[maxIndGlosnosci - minIndGlosnosci + 1];
                // Stays true only while every finite value lies in 0..1, in which case the system
                // reported linear gains rather than dB.
                boolean liniowe = true;
                for (int i = 0; i < maxIndGlosnosci - minIndGlosnosci + 1; i++) {
                    tablicaAtenuacji[i] = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, i + minIndGlosnosci, aktTypUrzadzenia);
                    if (Double.isFinite(tablicaAtenuacji[i])) {
                        if (liniowe)
                            liniowe =  0.0 <= tablicaAtenuacji[i] && tablicaAtenuacji[i] <= 1.0;
                    }
                }
                // Example of the conversion: a gain of 0.5 against a top gain of 1.0 gives about
                // -6.02 dB, and a gain of 0 gives negative infinity, a silent step.
                if (liniowe)
                    for (int i = 0; i < tablicaAtenuacji.length; i++)
                        tablicaAtenuacji[i] = Math.log10(tablicaAtenuacji[i] / tablicaAtenuacji[tablicaAtenuacji.length - 1]) * 20.0; //Wartości liniowe zamieniane na dB względem najwyższego poziomu głośności
            } else {
                //Bez pomiaru systemowego tablica jest interpolowana z TABLICA_GLOSNOSCI.
                minIndGlosnosci = 0;
                // Without measurement the steps run from 0 to the stream maximum, and step 0 is
                // always silent.
                maxIndGlosnosci = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                tablicaAtenuacji = new double[maxIndGlosnosci - minIndGlosnosci + 1];
                tablicaAtenuacji[0] = TABLICA_GLOSNOSCI[0];
                for (int i = 0; i < tablicaAtenuacji.length - 1; i++) {
                    // Maps step i + 1 onto the 14 intervals between entries 1 and 15. With max 7
                    // (8 entries), i = 1 gives 14 / 6 ≈ 2.33, so the value lies a third of the way
                    // from -45 to -39, that is -43; with max 15 the steps hit the entries exactly.
                    float pozycja = (float)((TABLICA_GLOSNOSCI.length - 2) * i) / (tablicaAtenuacji.length - 2);
                    int indeksGory = (int)Math.floor(pozycja) + 1;
                    // Clamps the upper neighbour, so the last step gets entry 15 (0 dB) with no
                    // interpolation past the end.
                    int indeksMax = Math.min(indeksGory + 1, TABLICA_GLOSNOSCI.length - 1);
                    tablicaAtenuacji[i + 1] = TABLICA_GLOSNOSCI[indeksGory] + (TABLICA_GLOSNOSCI[indeksMax] - TABLICA_GLOSNOSCI[indeksGory]) * (pozycja - Math.floor(pozycja));
                }
            }

            // Reset on every rebuild so the -2 cap is applied once and follows the current
            // Bluetooth state.
            korektaIndGlosnosciDlaSluchBezprzew = 0;
            if (czyPodlaczoneSluchawkiBezprzewodowe(audioManager))
                korektaIndGlosnosciDlaSluchBezprzew += -2;
        }
    }

    public void ustalOkresStym(double okres) {
        double minBuferOkres = (double)AudioTrack.getMinBufferSize(CZESTOTLIWOSC, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / CZESTOTLIWOSC / 2.0;
        // Rounds the requested period down to a whole multiple of the minimum buffer duration, at
        // least one; with a unit of 0.04, 0.1 gives 0.08 and 0.01 gives 0.04.
        okresStym = minBuferOkres * Math.max((int)(okres / minBuferOkres), 1);
    }

    /**
     * Before API 23 it relies on the SCO and A2DP routing flags; from 23 it scans the output
     * devices for either Bluetooth type. A null manager yields false.
     */
    private static boolean czyPodlaczoneSluchawkiBezprzewodowe(AudioManager audioManager) {
        if (audioManager != null)
            if (Build.VERSION.SDK_INT < 23)
                return audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
            else
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                        return true;
        return false;
    }

    /**
     * Counts wired headsets, wired headphones, USB headsets and any USB output device.
     */
    private static boolean czyPodlaczoneSluchawkiPrzewodowe(AudioManager audioManager) {
        if (audioManager != null)
            if (Build.VERSION.SDK_INT < 23)
                return audioManager.isWiredHeadsetOn();
            else
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE)
                        return true;
        return false;
    }

    public boolean czyPodlaczoneSluchawki() {
        return czyPodlaczoneSluchawkiPrzewodowe(audioManager) || czyPodlaczoneSluchawkiBezprzewodowe(audioManager);
    }

    /**
     * Static variant for callers without a generator; it fetches the audio service from the
     * context.
     */
    public static boolean czyPodlaczoneSluchawki(Context context) {
        if (context != null) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            return czyPodlaczoneSluchawkiPrzewodowe(audioManager) || czyPodlaczoneSluchawkiBezprzewodowe(audioManager);
        } else
            return false;
    }

    /**
     * Skips NaN and infinite entries and returns the index of the first finite one, or the table
     * length when there is none.
     */
    private int podajMinNiezciszonyIndGlosnosci(double[] tablicaAtenuacji) {
        int ind = 0;
        while (ind < tablicaAtenuacji.length && (Double.isNaN(tablicaAtenuacji[ind]) || Double.isInfinite(tablicaAtenuacji[ind])))
            ind++;
        return ind;
    }

    private double podajMinNiezciszonyPoziom(double[] tablicaAtenuacji) { return tablicaAtenuacji[podajMinNiezciszonyIndGlosnosci(tablicaAtenuacji)]; }

    private double podajSystemNatDla1kHzAmp1(int indGlosnosci) {
        // Scales the step onto a table index, rounding up; since the table spans exactly min..max,
        // this reduces to indGlosnosci - minIndGlosnosci.
        int ind = (int)Math.ceil((float)(tablicaAtenuacji.length - 1) * (indGlosnosci - minIndGlosnosci) / (maxIndGlosnosci - minIndGlosnosci));
        // In MAX mode the table value is offset by 100 dB minus the 16-bit full scale (about 96.33
        // dB); otherwise it is measured from the quietest audible step and placed at -40.
        if (pozmiomRef == PoziomRef.MAX)
            return tablicaAtenuacji[ind] + REF_DB - Math.log10(Math.pow(2, 16)) * 20.0;
        else
            return tablicaAtenuacji[ind] - podajMinNiezciszonyPoziom(tablicaAtenuacji) + STARY_REF_DB;
    }

    protected double podajNatSystem() { return natSystem; }

    protected void ustalNatSystem(double poziomDb) {
        ustalTabliceAtenuacji();
        double zadNatSys = poziomDb + podajWspKalib(1000.0) - NAT_AMP_PREF;
        // Climbs from the first audible index until the target is reached or the cap (max, or max
        // - 2 on Bluetooth) is hit. The table starts at minIndGlosnosci, so its position is offset
        // by it.
        indGlosnosci = minIndGlosnosci + podajMinNiezciszonyIndGlosnosci(tablicaAtenuacji);
        while (podajSystemNatDla1kHzAmp1(indGlosnosci) < zadNatSys && indGlosnosci < maxIndGlosnosci + korektaIndGlosnosciDlaSluchBezprzew)
            indGlosnosci++;
        // Stores the level of the step actually reached, which stays below the target when the cap
        // stopped the climb.
        natSystem = podajSystemNatDla1kHzAmp1(indGlosnosci);
    }

    protected double podajAmpTla(double ampTla, double wspKalib) {
        // 2^14 is about 84.29 dB; with wspKalib 0 and -40 this gives 44.29 dB, or an amplitude of
        // 163.84, from which ampTla is subtracted and the result floored at zero.
        return Math.max(0.0, Math.pow(10, (Math.log10(Math.pow(2, 14)) * 20.0 + wspKalib + STARY_REF_DB) / 20.0) - ampTla);
    }

    public double podajMaxGlosnosc(double czest) {
        ustalTabliceAtenuacji();
        // Level of the highest allowed step plus the full scale of a short sample (about 90.31
        // dB).
        double maxNatSystem = podajSystemNatDla1kHzAmp1(maxIndGlosnosci + korektaIndGlosnosciDlaSluchBezprzew) + Math.log10(Short.MAX_VALUE) * 20.0;
        double maxGlosnDzw = maxNatSystem - podajWspKalib(czest) - 5.0;	//Zapas 5 dB poniżej maksymalnego poziomu systemu
        return Math.min(maxGlosnDzw, 100.0);
    }

    protected void wpiszNaLinie(short[] bufor, int offset, int ileProbek) {
        // The volume is reconciled before each write, so a step chosen by ustalNatSystem takes
        // effect on the next buffer; flag 0 shows no system volume UI.
        int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        while (index != indGlosnosci)	//Głośność zmieniana stopniowo, po jednym kroku
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index += (index < indGlosnosci ? 1 : -1), 0);

        // In streaming mode this short-array write blocks until the samples are queued.
        audioTrack.write(bufor, offset, ileProbek);
    }

    protected void rozpocznijOdtwarzanie() { audioTrack.play(); }
    protected void zakonczOdtwarzanie() {
        super.zakonczOdtwarzanie();
        // stop is only called on an initialized track that is not already stopped, because
        // stopping an uninitialized AudioTrack throws IllegalStateException.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
            audioTrack.stop();
    }
}
