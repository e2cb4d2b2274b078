/*
 * Supplies tone signals for the prinovia.BazaDzwiekow base class. pobierzSygDzwiekowy maps a URL
 * to a file in a local cache directory and downloads it there once. It then decodes the file as
 * MPEG audio frames with JLayer and joins the frames into one sample array. Each stage checks the
 * inherited koniec flag and gives up early when it is set. Errors are reported through przyBledzie
 * with a matching code instead of being thrown.
 */
package mobile.prinovia.baza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class BazaDzwiekow extends prinovia.BazaDzwiekow {
    protected final String sciezkaDoPlikowLokalnych;

    public BazaDzwiekow(String[][] ADRESY_PLIKOW, boolean czyPrzetrzymujacTonWBuforze,
                        String ścieżkaPlikówLokalnych) {
        super(ADRESY_PLIKOW, czyPrzetrzymujacTonWBuforze);
        this.sciezkaDoPlikowLokalnych = ścieżkaPlikówLokalnych;
        File katalog = new File(ścieżkaPlikówLokalnych);
        // mkdir creates only the last directory level, so a missing parent also leads to
        // BLAD_PLIKOW.
        if (!katalog.exists() && !katalog.mkdir())
            przyBledzie(BLAD_PLIKOW);
    }

    /**
     * An existing file counts as cached and is not downloaded again.
     */
    protected boolean buforujPlik(String adres, String plik) {
        boolean buforowanoPoprawnie = true;
        File file = new File(plik);
        if (!file.exists()) {
            byte buf[] = new byte[1024];
            try {
                // Downloading under a temporary name and renaming at the end keeps a partial
                // download from appearing under the final name, where the existence check would
                // accept it.
                File temp = new File(sciezkaDoPlikowLokalnych + "/temp" + System.currentTimeMillis());
                FileOutputStream fos = new FileOutputStream(temp);
                HttpURLConnection c = (HttpURLConnection) new URL(adres).openConnection();
                c.setUseCaches(true);
                InputStream is = c.getInputStream();
                // read returns -1 at end of stream; koniec being set stops copying early.
                for (int bytesRead = is.read(buf);
                     bytesRead > 0 && !koniec;
                     bytesRead = is.read(buf))
                    fos.write(buf, 0, bytesRead);
                fos.close();
                is.close();
                // When stopped, the temporary file is deleted instead of renamed; failure of
                // either step reports BLAD_PLIKOW.
                if (!koniec ? !temp.renameTo(file) : !temp.delete())
                    przyBledzie(BLAD_PLIKOW);
            }
            catch (IOException err) {
                przyBledzie(BLAD_SIECI);
                buforowanoPoprawnie = false;
            }
        }
        // False after a network error or when stopped, even if the file was already cached.
        return buforowanoPoprawnie && !koniec;
    }

    protected ArrayList<short[]> dekodujPlik(String plik) {
        ArrayList<short[]> dekodowane = new ArrayList<>();
        // The file is closed however decoding ends.
        try (InputStream source = new FileInputStream(plik)) {
            Bitstream bitstream = new Bitstream(source);
            Decoder decoder = new Decoder();
            boolean done = false;
            while (!koniec && !done) {
                Header header = bitstream.readFrame();
                SampleBuffer sampleBuffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                // Each frame is copied into its own array sized to the samples it produced.
                short[] data = new short[sampleBuffer.getBufferLength()];
                System.arraycopy(sampleBuffer.getBuffer(), 0, data, 0, sampleBuffer.getBufferLength());
                dekodowane.add(data);
                done = sampleBuffer.getBufferLength() <= 0 || bitstream.readFrame() == null;
            }
        }
        catch (IOException | BitstreamException | DecoderException e) {
            przyBledzie(BLAD_DEKODOWANIA);
            dekodowane = null;
        }
        // Null both after a decoding error and when stopped.
        return koniec ? null : dekodowane;
    }

    /**
     * Two passes: sum the chunk lengths, then copy each chunk at the running offset; chunks of
     * 1152 and 576 samples give one array of 1728. If koniec is set midway, the rest of the array
     * stays zero.
     */
    protected short[] konwertujDoTablicy(ArrayList<short[]> dane) {
        int suma = 0;
        for (int i = 0; i < dane.size(); i++)
            suma += dane.get(i).length;
        short[] sygnal = new short[suma];
        for (int i = 0, pozycja = 0; i < dane.size() && !koniec; i++) {
            System.arraycopy(dane.get(i), 0, sygnal, pozycja, dane.get(i).length);
            pozycja += dane.get(i).length;
        }
        return sygnal;
    }

    @Override
    protected short[] pobierzSygDzwiekowy(String adres) {
        short[] dzwiek = null;
        // The cache name is the URL from its last slash on, slash included, so ".../a/ton.mp3"
        // becomes sciezkaDoPlikowLokalnych + "/ton.mp3"; URLs ending in the same segment share one
        // cache file.
        String plik = sciezkaDoPlikowLokalnych + adres.substring(adres.lastIndexOf("/"));
        if (!koniec && buforujPlik(adres, plik)) {
            ArrayList<short[]> dekodowane = dekodujPlik(plik);
            if (dekodowane != null)
                dzwiek = konwertujDoTablicy(dekodowane);
        }
        return dzwiek;
    }

}
