package prinovia;

/**
 * Szybka transformata Fouriera (radix-2) i widmo mocy sygnału.
 */
public class FFT {
	
	/**
	 * Wyznacza jednostronne widmo mocy, uśrednione po kolejnych oknach sygnału. Suma widma
	 * odpowiada średniemu kwadratowi próbek (twierdzenie Parsevala). Sygnał wejściowy nie jest
	 * zmieniany.
	 * 
	 * @param sygnal
	 *            próbki sygnału
	 * @param dlOkna
	 *            długość okna, potęga dwójki
	 * @param liczbaUsrednien
	 *            liczba kolejnych okien do uśrednienia, ograniczana do okien mieszczących się w sygnale
	 * @return widmo mocy o dlOkna / 2 prążkach, od 0 Hz do połowy częstotliwości próbkowania
	 */
	public static double[] Widmo(short[] sygnal, int dlOkna, int liczbaUsrednien) {
		double[] widmo = new double[dlOkna / 2];
		int liczbaOkien = Math.max(1, Math.min(liczbaUsrednien, sygnal.length / dlOkna));
		double[] re = new double[dlOkna], im = new double[dlOkna];
		for (int okno = 0; okno < liczbaOkien; okno++) {
			for (int i = 0; i < dlOkna; i++) {
				int indeks = okno * dlOkna + i;
				re[i] = indeks < sygnal.length ? sygnal[indeks] : 0;
				im[i] = 0;
			}
			transformuj(re, im);
			for (int k = 0; k < widmo.length; k++)
				widmo[k] += (k == 0 ? 1 : 2) * (re[k] * re[k] + im[k] * im[k]) / ((double) dlOkna * dlOkna * liczbaOkien);
		}
		return widmo;
	}
	
	/**
	 * Transformata Fouriera w miejscu, algorytm Cooleya-Tukeya.
	 * 
	 * @param re
	 *            części rzeczywiste, długość będąca potęgą dwójki
	 * @param im
	 *            części urojone
	 */
	public static void transformuj(double[] re, double[] im) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int dl = 2; dl <= n; dl <<= 1) {
			double kat = -2 * Math.PI / dl;
			for (int i = 0; i < n; i += dl)
				for (int k = 0; k < dl / 2; k++) {
					double wRe = Math.cos(kat * k), wIm = Math.sin(kat * k);
					int a = i + k, b = a + dl / 2;
					double tRe = re[b] * wRe - im[b] * wIm, tIm = re[b] * wIm + im[b] * wRe;
					re[b] = re[a] - tRe; im[b] = im[a] - tIm;
					re[a] += tRe; im[a] += tIm;
				}
		}
	}
}
