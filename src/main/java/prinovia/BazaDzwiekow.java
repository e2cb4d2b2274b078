package prinovia;

/**
 * Obsługa bazy dźwięków.
 */
public class BazaDzwiekow {

	/**
	 * Przechowuje listę dźwięków do załadowania.
	 */
	protected final String[][] listaDzwiekow;
	
	/**
	 * Przechowuje sygnały załadowanych dźwięków.
	 */
	public final short[][] sygDzwiekowe;

	/**
	 * Przechowuje wielkości RMS sygnałów załadowanych dźwięków.
	 */
	protected final float[] rmsSygDzwiekowych;

	/**
	 * Oznacza, czy sygnały dźwiękowe ładowane są na okres trwania bazy
	 * dźwięków (true), czy też mogą być zwalniane, gdy nie będą
	 * dalej potrzebne (false).
	 */
	protected final boolean buforStatyczny;
	
	/**
	 * Obiekt, używany do synchronizacji dostępu do sygnałów dźwiękowych.
	 */
	protected final Object synchrObjSygDzwiekowe = new Object();

	/**
	 * Indeks dźwięku w liście dźwięków, od którego przechowywane są sygnały dźwiękowe.
	 * Wszystkie sygnały dźwiękowe o indeksie mniejszym niż {@link #poczBuf} mogą zostać zwolnione.
	 */
	protected int poczBuf=0;

	protected final float PROG_SYGNAL_MOWY = 0.03f;

	/**
	 * Oznacza, czy ładowanie sygnałów dźwiękowych zostało zakończone.
	 */
	protected boolean koniec=false;
	
	/**
	 * Kod błędu.
	 */
	public final static int BLAD_SIECI = 1;

	/**
	 * Kod błędu.
	 */
	public final static int BLAD_SERWERA = 2;

	/**
	 * Kod błędu.
	 */
	public final static int BLAD_DEKODOWANIA = 3;

	/**
	 * Kod błędu.
	 */
	public final static int BLAD_PLIKOW = 4;

	/**
	 * Tworzy bazę dźwięków.
	 * 
	 * @param listaDzwiekow
	 *            lista dźwięków do załadowania
	 * @param buforStatyczny
	 *            czy sygnały dźwiękowe przechowywane są cały czas, czy mogą być zwalniane
	 */
	public BazaDzwiekow(String[][] listaDzwiekow, boolean buforStatyczny) {
		this.listaDzwiekow = listaDzwiekow;
		this.buforStatyczny = buforStatyczny;
        sygDzwiekowe = new short[(buforStatyczny ? listaDzwiekow.length : 2) * listaDzwiekow[0].length][];
        rmsSygDzwiekowych = new float[(buforStatyczny ? listaDzwiekow.length : 2) * listaDzwiekow[0].length];
	}
	
	/**
	 * Zwraca sygnał dźwiękowy.
	 * 
	 * @param nrLisyDzwiekow
	 *			  numer wiersza listy dźwięków
	 * @param nrSlowa
	 *            numer kolumny listy dźwięków
	 * @return sygnał dźwiękowy lub {@code null}, jeśli nie został załadowany
	 */
	public short[] podajSygDzwiekowy(int nrLisyDzwiekow, int nrSlowa) {
	    int indSygDzwiekowego = nrLisyDzwiekow * listaDzwiekow[0].length + nrSlowa;
	    // bufor zapętlony
	    return sygDzwiekowe[indSygDzwiekowego % sygDzwiekowe.length];
	 }
	
	/**
	 * Zwraca wielkość RMS sygnału dźwiękowego.
	 * 
	 * @param nrLisyDzwiekow
	 *			  numer wiersza listy dźwięków
	 * @param nrSlowa
	 *            numer kolumny listy dźwięków
	 * @return wielkość RMS sygnału dźwiękowego
	 */
	public float podajRmsSygDzwiekowego(int nrLisyDzwiekow, int nrSlowa) {
	    int indSygDzwiekowego = nrLisyDzwiekow * listaDzwiekow[0].length + nrSlowa;
	    // bufor zapętlony
	    return rmsSygDzwiekowych[indSygDzwiekowego % rmsSygDzwiekowych.length];
	 }
	
	/**
	 * Podaje liczbę załadowanych sygnałów dźwiękowych.
	 */
	public int podajLiczbeZaladowanychDzwiekow() {
		int liczbaZaladowanychDzwiekow = 0;
        synchronized (synchrObjSygDzwiekowe) {
        	for(short[] s : sygDzwiekowe) {
        		if(s!=null) liczbaZaladowanychDzwiekow++;
        	}
		}
		return liczbaZaladowanychDzwiekow;
	}
	
	/**
	 * @return maksymalna liczba załadowanych sygnałów dźwiękowych
	 */
	public int podajMaxLiczbeZaladowanychDzwiekow() {
		return sygDzwiekowe.length;
	}
	
	/**
	 * Oblicza RMS sygnału w zakresie od pierwszej do ostatniej próbki,
	 * która osiąga próg względem wartości maksymalnej.
	 */
	protected float podajRmsSygDzwiekowego(short[] sygnal) {
		// find maximum value of the signal
		int maxWartosc = 0;
		
		for (short s : sygnal) {
		    maxWartosc = Math.max(maxWartosc, Math.abs(s));
		}
		
		int idx1 = -1, idx2 = -1;
		if(sygnal.length > 0)
		{
			for(int i = 0; i < sygnal.length; ++i)
			{
				if(maxWartosc * PROG_SYGNAL_MOWY <= sygnal[i])
				{
					if(idx1 == -1)
					{
						idx1 = i;
						idx2 = i+1;
					}
					else
					{
						idx2 = i+1;
					}
				}
			}
				
		}
		
		float sumaKwadratow = 0;
		for (int i=idx1; i<idx2; i++) {
			sumaKwadratow += sygnal[i] * sygnal[i];
		}

		return (int) Math.sqrt(sumaKwadratow / (idx2-idx1));
	}
	
	/**
	 * Próbuje przygotować sygnał dźwiękowy do użycia.
	 * 
	 * @param nrLisyDzwiekow
	 *			  numer wiersza listy dźwięków
	 * @param nrSlowa
	 *           numer kolumny listy dźwięków
	 * @return {@code true} w razie sukcesu
	 */
	public boolean przygotujSygDzwiekowy(int nrLisyDzwiekow, int nrSlowa) {
	    int indSygDzwiekowego = nrLisyDzwiekow * listaDzwiekow[0].length + nrSlowa;
	    return przygotujSygDzwiekowy(indSygDzwiekowego);
	}
	
	protected boolean przygotujSygDzwiekowy(int indSygDzwiekowego) {
	    int nrListy = podajNrListyZIndSygDzwiekowego(indSygDzwiekowego);
	    int nrSlowa = podajNrSlowaZIndSygDzwiekowego(indSygDzwiekowego);
	    short[] przygotowanyDzwiek = pobierzSygDzwiekowy(listaDzwiekow[nrListy % listaDzwiekow.length][nrSlowa]);
	    if (przygotowanyDzwiek != null) {
	    	float rmsSygDzwiekowego = podajRmsSygDzwiekowego(przygotowanyDzwiek);
	        synchronized (synchrObjSygDzwiekowe) {
	            if (poczBuf <= indSygDzwiekowego) {
	            	sygDzwiekowe[indSygDzwiekowego % sygDzwiekowe.length] = przygotowanyDzwiek;
	            	rmsSygDzwiekowych[indSygDzwiekowego % sygDzwiekowe.length] = rmsSygDzwiekowego;
	            	przyZmianieLiczbyZaladowanychDzwiekow(podajLiczbeZaladowanychDzwiekow());
	            }
	        }
	        return true;
	    } else {
	        return false;
	    }
	}

	private int podajNrListyZIndSygDzwiekowego(int indSygDzwiekowego) {
		return (int) Math.floor((float) indSygDzwiekowego/listaDzwiekow[0].length);
	}
	
	private int podajNrSlowaZIndSygDzwiekowego(int indSygDzwiekowego) {
		return indSygDzwiekowego % listaDzwiekow[0].length;
	}
	
	/**
	 * Zwalnia sygnały dźwiękowe o indeksach mniejszych niż przekazany indeks.
	 * 
	 * @param idx
	 *            indeks sygnału dźwiękowego
	 */
	protected void zwolnijSygDzwiekowy(int idx) {
		if (!buforStatyczny) {
	        synchronized (synchrObjSygDzwiekowe) {
				// bufor przesuwny
	            if (poczBuf < idx) {
	                for (int i=poczBuf; i<idx; i++) {
	                	sygDzwiekowe[i % sygDzwiekowe.length] = null;
	                }
	                poczBuf = idx;
	                synchrObjSygDzwiekowe.notifyAll();
	                przyZmianieLiczbyZaladowanychDzwiekow(podajLiczbeZaladowanychDzwiekow());
	            }
	        }
		}
	}
	
	/**
	 * Zwalnia dźwięki poprzedzające dźwięk o przekazanym indeksie.
	 * 
	 * @param nrLisyDzwiekow
	 *			  numer wiersza listy dźwięków
	 * @param nrSlowa
	 *            numer kolumny listy dźwięków
	 */
	public void zwolnijSygDzwiekowy(int nrLisyDzwiekow, int nrSlowa) {
	    int indSygDzwiekowego = nrLisyDzwiekow * listaDzwiekow[0].length + nrSlowa;
	    zwolnijSygDzwiekowy(indSygDzwiekowego);
	}
	
	/**
	 * Sprawdza, czy dźwięk jest przygotowany, zwalniając wcześniejsze sygnały dźwiękowe.
	 * 
	 * @param nrLisyDzwiekow
	 *			  numer wiersza listy dźwięków
	 * @param nrSlowa
	 *            numer kolumny listy dźwięków
	 * @return {@code true}, jeśli dźwięk jest gotowy, {@code false} w przeciwnym razie
	 */
	public boolean czyGotowySygDzwiekowy(final int nrLisyDzwiekow, final int nrSlowa) {
	    int indSygDzwiekowego = nrLisyDzwiekow * listaDzwiekow[0].length + nrSlowa;
	    if (poczBuf <= indSygDzwiekowego) {
	        zwolnijSygDzwiekowy(indSygDzwiekowego-1);
	        if (sygDzwiekowe[indSygDzwiekowego % sygDzwiekowe.length] != null) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	    return false;
	}

	private int podajIndSygDzwiekowegoDoPrzygotowania() {
		if (buforStatyczny) {
			int s=poczBuf;
	        while (sygDzwiekowe[s % sygDzwiekowe.length]!=null && s<sygDzwiekowe.length) s++;
	        return s;
		} else {
			// najpierw dwa kolejne sygnały od początku bufora, następnie na zmianę
			// kolejne sygnały bieżącego i następnego wiersza listy dźwięków
			int poczNastWiersza = (podajNrListyZIndSygDzwiekowego(poczBuf)+1)*listaDzwiekow[0].length;
			int k1=0;
			while (sygDzwiekowe[(poczBuf+k1) % sygDzwiekowe.length]!=null && k1<2) k1++;
			if (k1<2) return poczBuf+k1; // zwróć pierwszy pusty
			int k2=0;
			while (sygDzwiekowe[(poczBuf+2+k2) % sygDzwiekowe.length]!=null && sygDzwiekowe[(poczNastWiersza+k2) % sygDzwiekowe.length]!=null) k2++;
			if (sygDzwiekowe[(poczBuf+2+k2) % sygDzwiekowe.length]!=null) return poczNastWiersza+k2;
			return poczBuf+2+k2;
		}
	}

	/**
	 * Rozpoczyna wykonywanie bazy dźwięków w wątku.
	 */
	public void rozpocznij() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				wykonuj();
			}
		}).start();
	}

	/**
	 * Wykonuje bazę dźwięków. Uruchamia proces ładowania sygnałów dźwięków.
	 */
	public void wykonuj() {
		koniec = false;
		
		while (!koniec) {
			synchronized (synchrObjSygDzwiekowe) {
				while ((!koniec) && podajLiczbeZaladowanychDzwiekow() == sygDzwiekowe.length) {
					if(buforStatyczny) {
						przyZaladowaniuWszystkichDzwiekow();
						zakoncz();
					} else {
						try {
							synchrObjSygDzwiekowe.wait(); // czekaj aż przyjdzie zapotrzebowanie na pobranie kolejnego sygnału dźwiękowego do bufora
						} catch (InterruptedException ie) {}
					}
				}
			}
			// jeden obieg pętli - jeden sygnał dźwiękowy
			if (!koniec && !przygotujSygDzwiekowy(podajIndSygDzwiekowegoDoPrzygotowania())) 
				// nie udało się przygotować sygnału - koniec ładowania
				zakoncz();
		}
	}

	/**
	 * Zakończenie ładowania sygnałów dźwiękowych.
	 */
	public void zakoncz() {
		koniec = true;
		synchronized(synchrObjSygDzwiekowe) {
			synchrObjSygDzwiekowe.notifyAll();
		}
	}
	
	/**
	 * Metoda podaje dla nazwy dźwięku jego sygnał dźwiękowy.
	 * 
	 * @param nazwaDzwieku
	 *            Nazwa dźwięku  
	 * @return {@code null} w razie błędu lub sygnał dźwiękowy, jeśli dane zostały wczytane
	 *         poprawnie.
	 */
	protected short[] pobierzSygDzwiekowy(String nazwaDzwieku) {
		return null;
	}
	
	/**
	 * Metoda, która jest wywoływana, jeśli wystąpi błąd podczas ładowania sygnałów dźwiękowych.
	 * 
	 * @param kodBledu
	 *            kod błędu
	 */
	protected void przyBledzie(int kodBledu) {
	}
	
	/**
	 * Metoda, która jest wywoływana, jeśli załadowano sygnały wszystkich dźwięków
	 * w trybie bufora statycznego.
	 */
	protected void przyZaladowaniuWszystkichDzwiekow() {
	}
	
	/**
	 * Metoda, która jest wywoływana podczas zmiany liczby załadowanych sygnałów dźwiękowych.
	 * 
	 * @param n  
	 *            liczba załadowanych sygnałów dźwiękowych
	 */
	protected void przyZmianieLiczbyZaladowanychDzwiekow(int n) {
	}

}
