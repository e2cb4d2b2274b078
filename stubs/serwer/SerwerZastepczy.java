// Serwer zastępczy: stand-in for the app's data server (POST /servlet/baza, the procedures of
// mobile.prinovia.baza.BazaDanychSerwer) and sound server (GET /sound/digits/<jezyk>/<nazwa>.mp3),
// for local runs and tests. Plain JDK 17, HTTPS with stubs/serwer/serwer.p12 (password "prinovia").
// Run from the repo root:  java stubs/serwer/SerwerZastepczy.java [port]   (default 8443, 0 = any free)
// Prints "port N" once ready, then logs to stdout. Data live in memory, seeded from dane.txt; the
// folder is -Dserwer.katalog=... or stubs/serwer. E-mails are only written to the log; Google
// sign-in accepts any non-empty token and takes the account's e-mail from it (the text before '#').

import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

/**
 * Serves three HTTPS paths from one shared set of in-memory maps, each guarded by a lock on the
 * class. On /servlet/baza it reads a serialized Object[] with the procedure name first, runs that
 * procedure and sends back a serialized list of rows. Refusals return no rows, while an unknown
 * procedure or account key answers 500. Requests with an account key see that account's tests;
 * requests without a key see the tests of the given device id. Changes dated before a test's
 * stored modification time are skipped, and /weryfikuj marks an account verified when its one-time
 * code matches.
 */
public class SerwerZastepczy {
    static final String HASLO_MAGAZYNU = "prinovia";
    static final String CZEST = "250;500;1000;2000;4000;6000;8000;"; // WspKalib.CZEST_KALIB_WIELOCZESTOTLIWOSCIOWEJ
    // Rodzaj kalibracji (0 brak, 1 biologiczna, 2 uśredniona, 3 skorygowana) i słuchawek (0 inne, 1 z zestawu)
    // dla kodów rodzajWsp 0..6, jak WspKalibMobile.podajRodzajKalibracji/podajRodzajSluchawek.
    static final int[] KALIB = {1, 1, 2, 3, 3, 0, 0}, SLUCHAWKI = {0, 1, 1, 0, 1, 0, 1};

    static class Konto { String login, haslo, klucz, kod; boolean zweryfikowane; }
    static class Kalibracja { int id, rodzaj; String idUrzadzenia, producent, model, daneSurowe, szumTla; double[] zeroRef; Timestamp data; }
    static class Badanie {
        int id; Integer idKalib, idNorm; String konto, idUrzadzenia, jezyk, audiogram, trypletowy, notatka, notatka2, wiek, szumTla;
        Timestamp data, dataModyfikacji, dataZapisu; boolean usuniete;
    }

    static Path katalog;
    static int port;
    static final Map<String, Konto> konta = new LinkedHashMap<>();        // login (małe litery) -> konto
    static final Map<Integer, Kalibracja> kalibracje = new LinkedHashMap<>();
    static final Map<Integer, Badanie> badania = new LinkedHashMap<>();
    static final Map<Integer, String> normy = new LinkedHashMap<>();      // id -> napis WspNorm
    static final List<String[]> progi = new ArrayList<>();                // producent, model, 4 wartości
    static int nastIdKalib = 1, nastIdBadania = 1;
    static final SecureRandom los = new SecureRandom();

    public static void main(String[] arg) throws Exception {
        katalog = podajKatalog();
        wczytajDane(katalog.resolve("dane.txt"));
        KeyStore magazyn = KeyStore.getInstance("PKCS12");
        try (InputStream we = Files.newInputStream(katalog.resolve("serwer.p12"))) { magazyn.load(we, HASLO_MAGAZYNU.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(magazyn, HASLO_MAGAZYNU.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer serwer = HttpsServer.create(new InetSocketAddress(arg.length > 0 ? Integer.parseInt(arg[0]) : 8443), 0);
        serwer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serwer.createContext("/servlet/baza", SerwerZastepczy::obsluzBaze);
        serwer.createContext("/sound/digits/", SerwerZastepczy::obsluzDzwiek);
        serwer.createContext("/weryfikuj", SerwerZastepczy::obsluzWeryfikacje);
        serwer.setExecutor(Executors.newCachedThreadPool());
        serwer.start();
        port = serwer.getAddress().getPort();
        System.out.println("port " + port);
        System.out.flush();
        log("katalog " + katalog.toAbsolutePath().normalize() + ": " + normy.size() + " norm, " + progi.size() + " progów, " + konta.size() + " kont");
    }

    static Path podajKatalog() {
        String p = System.getProperty("serwer.katalog");
        if (p != null) return Paths.get(p);
        for (String k : new String[]{"stubs/serwer", "."})
            if (Files.exists(Paths.get(k, "dane.txt"))) return Paths.get(k);
        return Paths.get("stubs/serwer");
    }

    /** Wiersze "rodzaj pola|rozdzielone|kreską"; '#' zaczyna komentarz. */
    static void wczytajDane(Path plik) throws IOException {
        for (String w : Files.readAllLines(plik, StandardCharsets.UTF_8)) {
            w = w.strip();
            if (w.isEmpty() || w.startsWith("#")) continue;
            String[] rw = w.split("\\s+", 2), p = rw[1].split("\\|", -1);
            switch (rw[0]) {
                case "norma" -> {
                    if (p.length != 5) throw new IOException("zła norma: " + w);
                    for (int i = 2; i < 5; i++) for (String s : p[i].split(";")) Double.parseDouble(s);
                    normy.put(Integer.parseInt(p[0]), rw[1]);
                }
                case "progi" -> {
                    for (int i = 2; i < 6; i++) Float.parseFloat(p[i]);
                    progi.add(p);
                }
                case "konto" -> {
                    Konto k = noweKonto(p[0]);
                    k.haslo = p[1];
                    k.zweryfikowane = "1".equals(p[2]);
                }
                default -> throw new IOException("nieznany wiersz: " + w);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    static void obsluzBaze(HttpExchange wym) throws IOException {
        String nazwa = "?";
        try {
            if (!"POST".equals(wym.getRequestMethod())) { odpowiedz(wym, 405, "tylko POST"); return; }
            Object[] a;
            try (ObjectInputStream we = new ObjectInputStream(wym.getRequestBody())) {
                we.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "maxdepth=5;maxarray=10000;java.lang.*;java.util.Date;java.sql.Timestamp;java.math.*;!*"));
                a = (Object[]) we.readObject();
            }
            nazwa = String.valueOf(a[0]);
            ArrayList<ArrayList<Object>> wynik;
            synchronized (SerwerZastepczy.class) { wynik = wykonaj(nazwa, a); }
            ByteArrayOutputStream bufor = new ByteArrayOutputStream();
            try (ObjectOutputStream wy = new ObjectOutputStream(bufor)) { wy.writeObject(wynik); }
            wym.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
            wym.sendResponseHeaders(200, bufor.size());
            wym.getResponseBody().write(bufor.toByteArray());
            log("baza " + nazwa + " -> " + wynik.size() + " wiersz(y)");
        } catch (Exception e) {
            log("baza " + nazwa + " -> błąd 500: " + e);
            try { odpowiedz(wym, 500, String.valueOf(e)); } catch (Exception ignorowany) { }
        } finally {
            wym.close();
        }
    }

    static void obsluzDzwiek(HttpExchange wym) throws IOException {
        try (wym) {
            String[] cz = wym.getRequestURI().getPath().substring("/sound/digits/".length()).split("/");
            Path plik = cz.length == 2 && cz[0].matches("[A-Za-z0-9_-]+") && cz[1].matches("[A-Za-z0-9_-]+\\.mp3")
                    ? katalog.resolve("dzwieki").resolve(cz[0]).resolve(cz[1]) : null;
            if (!"GET".equals(wym.getRequestMethod()) || plik == null || !Files.isRegularFile(plik)) {
                log("dźwięk " + wym.getRequestURI().getPath() + " -> 404");
                odpowiedz(wym, 404, "brak pliku");
                return;
            }
            byte[] dane = Files.readAllBytes(plik);
            wym.getResponseHeaders().set("Content-Type", "audio/mpeg");
            wym.sendResponseHeaders(200, dane.length);
            wym.getResponseBody().write(dane);
            log("dźwięk " + cz[0] + "/" + cz[1] + " -> " + dane.length + " B");
        }
    }

    static void obsluzWeryfikacje(HttpExchange wym) throws IOException {
        try (wym) {
            Map<String, String> par = new HashMap<>();
            String zapytanie = wym.getRequestURI().getRawQuery();
            if (zapytanie != null)
                for (String para : zapytanie.split("&")) {
                    String[] kw = para.split("=", 2);
                    par.put(URLDecoder.decode(kw[0], StandardCharsets.UTF_8), kw.length > 1 ? URLDecoder.decode(kw[1], StandardCharsets.UTF_8) : "");
                }
            boolean ok;
            synchronized (SerwerZastepczy.class) {
                Konto k = konto(par.get("konto"));
                ok = k != null && k.kod != null && k.kod.equals(par.get("kod"));
                if (ok) { k.zweryfikowane = true; k.kod = null; }
            }
            log("weryfikacja " + par.get("konto") + " -> " + (ok ? "zweryfikowane" : "odrzucona"));
            odpowiedz(wym, ok ? 200 : 400, ok ? "Konto zweryfikowane." : "Nieprawidłowy link weryfikacyjny.");
        }
    }

    static void odpowiedz(HttpExchange wym, int kod, String tekst) throws IOException {
        byte[] b = (tekst + "\n").getBytes(StandardCharsets.UTF_8);
        wym.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        wym.sendResponseHeaders(kod, b.length);
        wym.getResponseBody().write(b);
    }

    static void log(String tekst) {
        System.out.println(String.format("%tF %<tT.%<tL ", System.currentTimeMillis()) + tekst);
        System.out.flush();
    }

    // ---------------------------------------------------------------- procedury bazy

    /** a[0] to nazwa procedury, a[1..] jej argumenty w kolejności z mobile.prinovia.baza.BazaDanychSerwer. */
    static ArrayList<ArrayList<Object>> wykonaj(String nazwa, Object[] a) {
        switch (nazwa) {
            case "wczytajWspKalibMobile": return wczytajWspKalib(a);
            case "zapiszWspKalibMobile": {
                Kalibracja k = new Kalibracja();
                k.id = nastIdKalib++;
                k.rodzaj = calkowita(a, 1);
                k.idUrzadzenia = tekst(a, 2); k.producent = tekst(a, 3); k.model = tekst(a, 4);
                k.zeroRef = new double[7];
                for (int i = 0; i < 7; i++) k.zeroRef[i] = rzeczywista(a, 5 + i);
                k.daneSurowe = tekst(a, 12);
                k.data = teraz();
                kalibracje.put(k.id, k);
                return wynik(k.id);
            }
            case "wczytajWspNormMobile": {
                String jezyk = tekst(a, 1), n = normaJezyka(jezyk);
                if (n == null && jezyk != null && jezyk.contains("-")) n = normaJezyka(jezyk.substring(0, jezyk.indexOf('-')));
                return n == null ? pusty() : wynik(n);
            }
            case "dodajKontoMobile4": {
                String login = tekst(a, 1), haslo = tekst(a, 2);
                if (login == null || login.isBlank() || haslo == null || haslo.isEmpty() || !zeton(login).equals(tekst(a, 3)))
                    return odmowa("dodajKontoMobile4: brak loginu/hasła albo zły żeton");
                Konto k = konto(login);
                if (k == null) { k = noweKonto(login); k.haslo = haslo; log("nowe konto " + login); }
                return haslo.equals(k.haslo) ? wynik(k.klucz) : odmowa("dodajKontoMobile4: złe hasło dla " + login);
            }
            case "autoryzujIDodajKontoMobile": {
                // Zamiast usługi logowania: e-mail konta to tekst tokena przed '#' (aplikacja pyta potem o to konto po e-mailu).
                String token = tekst(a, 2);
                if (token == null || token.isBlank()) return odmowa("autoryzujIDodajKontoMobile: pusty token");
                String email = token.split("#", 2)[0];
                Konto k = konto(email);
                if (k == null) { k = noweKonto(email); log("nowe konto " + tekst(a, 1) + " " + email); }
                k.zweryfikowane = true;
                return wynik(k.klucz);
            }
            case "zmienHasloMobile": {
                Konto k = konto(tekst(a, 1));
                String nowe = tekst(a, 3);
                if (k == null || k.haslo == null || !k.haslo.equals(tekst(a, 2)) || nowe == null || nowe.isEmpty())
                    return odmowa("zmienHasloMobile: nieznane konto lub złe hasło");
                k.haslo = nowe;
                return wynik(k.klucz);
            }
            case "zapiszBadanieMobile": return zapiszBadanie(a);
            case "wczytajBadaniaMobile4": return wczytajBadania(a);
            case "wczytajListeWspKalibMobile2": return wczytajListeWspKalib(a);
            case "wczytajProgiSzumuTlaMobile": {
                String producent = tekst(a, 1), model = tekst(a, 2);
                // Najpierw producent i model, potem producent z "*", na końcu wpis domyślny "*|*".
                for (String[] wzor : new String[][]{{producent, model}, {producent, "*"}, {"*", "*"}})
                    for (String[] p : progi)
                        if (p[0].equalsIgnoreCase(String.valueOf(wzor[0])) && p[1].equalsIgnoreCase(String.valueOf(wzor[1])))
                            return wynik(Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
                return pusty();
            }
            case "usunBadanieMobile4": {
                Badanie b = badanieDoZmiany(a);
                if (b != null) b.usuniete = true;
                return wynik(b != null ? 1 : 0);
            }
            case "zapiszNotatkeMobile4": {
                Badanie b = badanieDoZmiany(a);
                if (b != null) { b.notatka = tekst(a, 6); b.notatka2 = tekst(a, 7); }
                return wynik(b != null ? 1 : 0);
            }
            case "zapiszWiekMobile2": {
                Badanie b = badanieDoZmiany(a);
                Integer wiek = calkowita(a, 6);
                if (b != null && wiek != null) {
                    // Jak BazaDanychLokalna.zapiszWiek: nowy wiek na początek listy "50;40;35", bez powtórzeń.
                    List<String> lista = new ArrayList<>(b.wiek == null ? List.of() : Arrays.asList(b.wiek.split(";")));
                    lista.remove(wiek.toString());
                    lista.add(0, wiek.toString());
                    b.wiek = String.join(";", lista);
                }
                return wynik(b != null ? 1 : 0);
            }
            case "zapiszSzumTlaMobile2": {
                // Pierwszy argument to id kalibracji (KalibracjaBekesyegoFragment, WeryfikacjaKalibracjiFragment),
                // drugi to serwerowe id badania (Repozytorium, SynchronizacjaDanych).
                StringBuilder szum = new StringBuilder();
                for (int i = 3; i <= 11; i++) szum.append(i > 3 ? "|" : "").append(liczba(rzeczywista(a, i)));
                Kalibracja k = kalibracje.get(calkowita(a, 1));
                Badanie b = badania.get(calkowita(a, 2));
                if (k != null) k.szumTla = szum.toString();
                if (b != null) b.szumTla = szum.toString();
                return wynik((k != null ? 1 : 0) + (b != null ? 1 : 0));
            }
            case "wyslijEmailZHaslem": {
                Konto k = konto(tekst(a, 1));
                if (k == null || k.haslo == null) return wynik(false);
                boolean pl = "pl".equals(tekst(a, 2));
                email(k.login, pl ? "Przypomnienie hasła" : "Password reminder", (pl ? "Twoje hasło: " : "Your password: ") + k.haslo);
                return wynik(true);
            }
            case "wyslijEmailZLinkiemWeryfikacyjnym": {
                Konto k = konto(tekst(a, 1));
                if (k == null || k.zweryfikowane) return wynik(false);
                k.kod = Long.toHexString(los.nextLong() & Long.MAX_VALUE);
                String link = "https://localhost:" + port + "/weryfikuj?konto=" + URLEncoder.encode(k.login, StandardCharsets.UTF_8) + "&kod=" + k.kod;
                boolean pl = "pl".equals(tekst(a, 2));
                email(k.login, pl ? "Weryfikacja konta" : "Account verification", (pl ? "Otwórz link, aby potwierdzić konto: " : "Open the link to verify your account: ") + link);
                return wynik(true);
            }
            case "sprawdzCzyKontoZweryfikowane": {
                Konto k = konto(tekst(a, 1));
                return wynik(k != null && k.zweryfikowane);
            }
            default: throw new IllegalArgumentException("nieznana procedura " + nazwa);
        }
    }

    /** Z id: ta kalibracja. Bez id: dla rodzaju uśrednionego średnia z kalibracji biologicznych tych samych słuchawek
     *  tego producenta i modelu (z wszystkich urządzeń, id 0 = nie zapisana); dla innych rodzajów ostatnia kalibracja
     *  tego rodzaju z tego urządzenia. */
    static ArrayList<ArrayList<Object>> wczytajWspKalib(Object[] a) {
        Integer id = calkowita(a, 1), rodzaj = calkowita(a, 2);
        String idUrzadzenia = tekst(a, 3), producent = tekst(a, 4), model = tekst(a, 5);
        if (id != null) {
            Kalibracja k = kalibracje.get(id);
            return k == null ? pusty() : wynik(napisKalib(k));
        }
        if (rodzaj == null) return pusty();
        if (rodzajKalib(rodzaj) == 2) {
            List<Kalibracja> zrodla = kalibracje.values().stream().filter(k -> rodzajKalib(k.rodzaj) == 1
                    && sluchawki(k.rodzaj) == sluchawki(rodzaj) && zgodne(k.producent, producent) && zgodne(k.model, model)).toList();
            if (zrodla.isEmpty()) return pusty();
            Kalibracja srednia = new Kalibracja();
            srednia.rodzaj = rodzaj;
            srednia.zeroRef = new double[7];
            for (Kalibracja k : zrodla) for (int i = 0; i < 7; i++) srednia.zeroRef[i] += k.zeroRef[i] / zrodla.size();
            return wynik(napisKalib(srednia));
        }
        return kalibracje.values().stream().filter(k -> k.rodzaj == rodzaj && idUrzadzenia != null && idUrzadzenia.equals(k.idUrzadzenia))
                .reduce((p, n) -> n).map(k -> wynik(napisKalib(k))).orElse(pusty());
    }

    /** Argumenty: haslo, idUrzadzenia, langTag, idBadania, data, dataZmian, dataModyfikacji(=czas zapisu), idKalib,
     *  audiogram, idNorm, trypletowy, notatka, notatka2, wiek, usuniete(1/0). Zwraca serwerowe id badania. */
    static ArrayList<ArrayList<Object>> zapiszBadanie(Object[] a) {
        Konto k = kontoWgKlucza(tekst(a, 1));
        String idUrzadzenia = tekst(a, 2);
        Badanie b = badania.get(calkowita(a, 4));
        if (b != null && k != null && b.konto == null) b.konto = k.login;  // badanie bez konta (import z wersji podstawowej) przechodzi na konto
        if (b != null && !dostep(b, k, idUrzadzenia)) b = null;  // cudze lub nieznane id: nowe badanie
        Timestamp zmiana = czasLubTeraz(a, 6);
        if (b == null) {
            b = new Badanie();
            b.id = nastIdBadania++;
            b.konto = k != null ? k.login : null;
            b.idUrzadzenia = idUrzadzenia;
            badania.put(b.id, b);
        } else if (zmiana.before(b.dataModyfikacji)) {
            log("zapiszBadanieMobile: zmiana starsza niż zapisana, pominięta (id " + b.id + ")");
            return wynik(b.id);
        }
        b.jezyk = tekst(a, 3);
        b.data = a.length > 5 && a[5] != null ? czas(a, 5) : zmiana;
        b.dataModyfikacji = zmiana;
        b.dataZapisu = czasLubTeraz(a, 7);
        b.idKalib = calkowita(a, 8); b.audiogram = tekst(a, 9); b.idNorm = calkowita(a, 10); b.trypletowy = tekst(a, 11);
        b.notatka = tekst(a, 12); b.notatka2 = tekst(a, 13); b.wiek = tekst(a, 14);
        Integer usuniete = calkowita(a, 15);
        b.usuniete = usuniete != null && usuniete != 0;
        return wynik(b.id);
    }

    /** Argumenty: haslo, idUrzadzenia, data. Z kluczem badania konta, bez klucza badania urządzenia. data null: wszystkie
     *  nieusunięte; inaczej wszystkie (też usunięte) z datą, datą modyfikacji lub zapisu późniejszą niż data
     *  (jak BazaDanychLokalna.wczytajBadania). Kolejność: data malejąco. */
    static ArrayList<ArrayList<Object>> wczytajBadania(Object[] a) {
        Konto k = kontoWgKlucza(tekst(a, 1));
        String idUrzadzenia = tekst(a, 2);
        Timestamp od = a.length > 3 && a[3] != null ? czas(a, 3) : null;
        ArrayList<ArrayList<Object>> wynik = new ArrayList<>();
        for (Badanie b : posortowane())
            if (dostep(b, k, idUrzadzenia) && (od == null ? !b.usuniete
                    : b.data.after(od) || b.dataModyfikacji.after(od) || b.dataZapisu.after(od))) {
                Kalibracja kal = b.idKalib != null ? kalibracje.get(b.idKalib) : null;
                wynik.add(wiersz(b.id, b.id, new Timestamp(b.data.getTime()), new Timestamp(b.dataModyfikacji.getTime()),
                        kal != null ? napisKalib(kal) : null, b.audiogram, b.idNorm != null ? normy.get(b.idNorm) : null,
                        b.trypletowy, b.notatka, b.notatka2, b.wiek, b.usuniete, b.szumTla));
            }
        return wynik;
    }

    /** Argumenty: haslo, idUrzadzenia, producent, model, rodzajSluchawek (0 inne, 1 z zestawu). Wiersze: napis
     *  WspKalibMobile (zaczyna się od id; fragment wyboru go parsuje) i daty badań z tą kalibracją (ms, przecinki). */
    static ArrayList<ArrayList<Object>> wczytajListeWspKalib(Object[] a) {
        Konto k = kontoWgKlucza(tekst(a, 1));
        String idUrzadzenia = tekst(a, 2), producent = tekst(a, 3), model = tekst(a, 4);
        Integer rodzajSluchawek = calkowita(a, 5);
        Map<Kalibracja, List<String>> daty = new LinkedHashMap<>();
        for (Badanie b : posortowane()) {
            Kalibracja kal = b.idKalib != null ? kalibracje.get(b.idKalib) : null;
            if (kal != null && !b.usuniete && dostep(b, k, idUrzadzenia) && rodzajKalib(kal.rodzaj) != 0
                    && Objects.equals(rodzajSluchawek, sluchawki(kal.rodzaj)) && zgodne(kal.producent, producent) && zgodne(kal.model, model))
                daty.computeIfAbsent(kal, x -> new ArrayList<>()).add(Long.toString(b.data.getTime()));
        }
        ArrayList<ArrayList<Object>> wynik = new ArrayList<>();
        daty.forEach((kal, d) -> wynik.add(wiersz(napisKalib(kal), String.join(",", d))));
        return wynik;
    }

    /** Wspólne dla usuń/notatka/wiek: argumenty haslo, idUrzadzenia, idBadania, dataPoprzednia, dataNowa. Zmiana wchodzi,
     *  gdy dataNowa nie jest starsza od zapisanej daty modyfikacji; wtedy staje się nową datą modyfikacji i zapisu. */
    static Badanie badanieDoZmiany(Object[] a) {
        Konto k = kontoWgKlucza(tekst(a, 1));
        Badanie b = badania.get(calkowita(a, 3));
        if (b == null || !dostep(b, k, tekst(a, 2))) { log("brak badania " + a[3] + " dla tego konta/urządzenia"); return null; }
        Timestamp nowa = a.length > 5 && a[5] != null ? czas(a, 5) : czasLubTeraz(a, 4);
        if (nowa.before(b.dataModyfikacji)) { log("zmiana starsza niż zapisana, pominięta (id " + b.id + ")"); return null; }
        b.dataModyfikacji = nowa;
        b.dataZapisu = nowa;
        return b;
    }

    // ---------------------------------------------------------------- pomocnicze

    /** Z kontem: badania konta. Bez konta: badania urządzenia (też zapisane z kontem, jak przy imporcie z wersji
     *  podstawowej); bez konta i id urządzenia (np. Robolectric bez ANDROID_ID) tylko takie same "niczyje" badania. */
    static boolean dostep(Badanie b, Konto k, String idUrzadzenia) {
        return k != null ? k.login.equals(b.konto)
                : idUrzadzenia != null ? idUrzadzenia.equals(b.idUrzadzenia) : b.konto == null && b.idUrzadzenia == null;
    }

    static List<Badanie> posortowane() {
        return badania.values().stream().sorted(Comparator.comparing((Badanie b) -> b.data).reversed()).collect(Collectors.toList());
    }

    static int rodzajKalib(int rodzaj) { return rodzaj >= 0 && rodzaj < KALIB.length ? KALIB[rodzaj] : 0; }

    static int sluchawki(int rodzaj) { return rodzaj >= 0 && rodzaj < SLUCHAWKI.length ? SLUCHAWKI[rodzaj] : 0; }

    static boolean zgodne(String zapisane, String szukane) {
        return zapisane == null || szukane == null || zapisane.equalsIgnoreCase(szukane);
    }

    /** Format WspKalibMobile.doLancuchaZnakow: id|rodzajWsp|czest|zeroRef|daneSurowe. */
    static String napisKalib(Kalibracja k) {
        StringBuilder s = new StringBuilder().append(k.id).append('|').append(k.rodzaj).append('|').append(CZEST).append('|');
        for (double z : k.zeroRef) s.append(liczba(z)).append(';');
        return s.append('|').append(k.daneSurowe == null ? "" : k.daneSurowe).toString();
    }

    static String normaJezyka(String jezyk) {
        for (String n : normy.values()) if (n.split("\\|")[1].equalsIgnoreCase(String.valueOf(jezyk))) return n;
        return null;
    }

    static String liczba(double d) {
        return Double.isNaN(d) || Double.isInfinite(d) ? Double.toString(d) : new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(d);
    }

    /** Jak Zeton.wygeneruj: CRC32 odwróconego tekstu login + "prinovia". */
    static String zeton(String login) {
        CRC32 crc = new CRC32();
        crc.update(new StringBuilder(login + "prinovia").reverse().toString().getBytes(StandardCharsets.UTF_8));
        return Long.toString(crc.getValue());
    }

    static Konto noweKonto(String login) {
        Konto k = new Konto();
        k.login = login;
        k.klucz = Long.toHexString(los.nextLong() & Long.MAX_VALUE) + Long.toHexString(los.nextLong() & Long.MAX_VALUE);
        konta.put(login.strip().toLowerCase(Locale.ROOT), k);
        return k;
    }

    static Konto konto(String login) { return login == null ? null : konta.get(login.strip().toLowerCase(Locale.ROOT)); }

    /** Klucz null: brak konta (wtedy działa id urządzenia); nieznany klucz: błąd (HTTP 500). */
    static Konto kontoWgKlucza(String klucz) {
        if (klucz == null) return null;
        for (Konto k : konta.values()) if (klucz.equals(k.klucz)) return k;
        throw new IllegalArgumentException("nieznany klucz konta");
    }

    static void email(String do_, String temat, String tresc) {
        log("E-MAIL do: " + do_ + "\n    Temat: " + temat + "\n    " + tresc);
    }

    static Object arg(Object[] a, int i) { return i < a.length ? a[i] : null; }

    static String tekst(Object[] a, int i) { Object o = arg(a, i); return o == null ? null : o.toString(); }

    static Integer calkowita(Object[] a, int i) {
        Object o = arg(a, i);
        return o == null ? null : o instanceof Number n ? Integer.valueOf(n.intValue()) : Integer.valueOf(o.toString().strip());
    }

    static double rzeczywista(Object[] a, int i) {
        Object o = arg(a, i);
        return o == null ? Double.NaN : o instanceof Number n ? n.doubleValue() : Double.parseDouble(o.toString());
    }

    static Timestamp czas(Object[] a, int i) {
        Object o = arg(a, i);
        return o instanceof Date d ? new Timestamp(d.getTime()) : new Timestamp(((Number) o).longValue());
    }

    static Timestamp czasLubTeraz(Object[] a, int i) { return arg(a, i) != null ? czas(a, i) : teraz(); }

    static Timestamp teraz() { return new Timestamp(System.currentTimeMillis()); }

    static ArrayList<Object> wiersz(Object... kolumny) { return new ArrayList<>(Arrays.asList(kolumny)); }

    static ArrayList<ArrayList<Object>> wynik(Object... kolumny) { return new ArrayList<>(List.of(wiersz(kolumny))); }

    static ArrayList<ArrayList<Object>> pusty() { return new ArrayList<>(); }

    static ArrayList<ArrayList<Object>> odmowa(String powod) { log("odmowa: " + powod); return pusty(); }
}
