package mobile.prinovia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stub server (stubs/serwer) once per test JVM, on the port that the setting
 * prinovia.serwer names, and keeps its log (only of a server that it started itself).
 */
public final class SerwerTestowy {
    public static final StringBuffer log = new StringBuffer();
    private static Process proces;

    public static synchronized void uruchom() throws Exception {
        if (proces != null)
            return;
        String port = System.getProperty("prinovia.serwer").split(":")[1];
        try (java.net.Socket gniazdo = new java.net.Socket("localhost", Integer.parseInt(port))) {
            return; // already started, as the README says
        } catch (java.io.IOException brak) {
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        proces = new ProcessBuilder(java, "stubs/serwer/SerwerZastepczy.java", port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proces::destroy));
        BufferedReader wyjscie = new BufferedReader(new InputStreamReader(proces.getInputStream(), "UTF-8"));
        String linia;
        while ((linia = wyjscie.readLine()) != null && !linia.startsWith("port "))
            log.append(linia).append('\n');
        if (linia == null)
            throw new IllegalStateException("serwer zastępczy nie wystartował:\n" + log);
        Thread czytelnik = new Thread(() -> {
            try {
                for (String l; (l = wyjscie.readLine()) != null; )
                    log.append(l).append('\n');
            } catch (Exception ignored) {
            }
        });
        czytelnik.setDaemon(true);
        czytelnik.start();
    }
}
