package mobile.prinovia.ustawienia;

import androidx.annotation.Nullable;

import java.util.zip.CRC32;

/**
 * Stała oraz przetwarzanie tekstów do generowania żetonów sprawdzonych i niesprawdzonych w bazie danych serwera prinoVia.
 */
public class Zeton {

    /**
     * Stała odwołań żetonu do bazy danych serwera prinoVia.
     */
    protected static final String STALA = "prinovia";

    /**
     * Wygeneruj żeton dla wywoływania funkcji sprawdzonych i niesprawdzonych w bazie danych serwera.
     * Żeton to suma CRC32 odwróconego tekstu danych połączonych ze stałą.
     *
     * @param dane Dane z których ma generować żeton.
     * @return Żeton albo null.
     */
    @Nullable
    public static String wygeneruj(@Nullable String dane) {
        if (null != dane) {
            CRC32 crc = new CRC32();
            String tekst = dane + STALA;
            StringBuilder odwrocony = new StringBuilder(tekst);
            odwrocony.reverse();
            byte[] bajty = odwrocony.toString().getBytes();
            crc.update(bajty);
            return Long.valueOf(crc.getValue()).toString();
        }
        return null;
    }
}
