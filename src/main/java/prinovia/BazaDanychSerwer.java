package prinovia;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Obsługa bazy danych zlokalizowanej na serwerze WWW.
 * 
 */
public class BazaDanychSerwer {

	protected final String serwer;
	protected final int port;
	protected final String sciezka;

	public BazaDanychSerwer(String serwer, int port, String sciezka) {
		this.serwer = serwer;
		this.port = port;
		this.sciezka = sciezka;
	}

	private HttpURLConnection utworzPolaczenieZSerwerem() throws IOException {
		final String adres = Adres.podajAdresSerwleta(serwer, port, sciezka, Adres.SERWLET_BAZADANYCH);
		HttpURLConnection conn = (HttpURLConnection) new URL(adres).openConnection();
		
		// setup the http request
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		int timeout = 15 * 1000; // 15 sec
		
		// timeouts
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		
		return conn;
	}

	/**
	 * Wykonuje procedurę bazodanową. Argumenty są przesyłane do serwera WWW, a wyniki przesyłane są z powrotem do
	 * klienta.
	 * 
	 * @param argumenty
	 *            argumenty przekazane do procedury bazodanowej
	 * @return wynik procedury bazodanowej
	 * @throws IOException
	 *             jeśli nastąpi błąd sieci, błąd serwera WWW lub błąd deserializacji wyniku
	 */
	public ArrayList<ArrayList<Object>> wykonajProcBazy(Object... argumenty) throws IOException {
		try 
		{
			HttpURLConnection conn = utworzPolaczenieZSerwerem();
			
			// serialize the array of arguments to the server
			OutputStream outputStream = conn.getOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(outputStream);
			oos.writeObject(argumenty);
			oos.flush();
			oos.close();
			
			// initialize the object input stream
			InputStream inputStream = conn.getInputStream();
			ObjectInputStream ois = new ObjectInputStream(inputStream);
	
			// deserialize the returned object
			@SuppressWarnings("unchecked") 
			ArrayList<ArrayList<Object>> wynik = (ArrayList<ArrayList<Object>>) ois.readObject();
	
			// close the input stream
			ois.close();
			inputStream.close();
	
			// return the deserialized object 
			return wynik;
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		throw new IOException();
	}

	/**
	 * Pobiera wartość z bazy danych przechowywanej na serwerze WWW.
	 * 
	 * @param argumenty
	 *            argumenty przekazane do procedury bazodanowej
	 * @return pojedyncza wartość (pierwsza kolumna pierwszego wiersza wyniku) lub {@code null}, jeśli wynik jest pusty
	 * @throws IOException
	 *             jeśli nastąpi błąd sieci, błąd serwera WWW lub błąd deserializacji wyniku
	 */
	public Object pobierzWartosc(Object... argumenty) throws IOException {
		ArrayList<ArrayList<Object>> wynik = wykonajProcBazy(argumenty);
		if(wynik != null && wynik.size() > 0 && wynik.get(0).size() > 0) {
			return wynik.get(0).get(0);
		} else {
			return null;
		}
	}

}
