package prinovia;

/**
 * Klasa pozwalająca na filtrację sygnału.
 */
public class Filtr {
	
	/**
	 * Filtruje sygnał w miejscu filtrem IIR rzędu 6.
	 * 
	 * @param wejscie
	 *            sygnał wejściowy, zastępowany sygnałem przetworzonym
	 * @param dlugosc
	 *            długość przetwarzanego sygnału 
	 * @param b
	 *            współczynniki licznika
	 * @param a
	 *            współczynniki mianownika
	 */
	public static void iirN3(short[] wejscie, int dlugosc, double[] b, double[] a) {
		double x0=0, x1=0, x2=0, x3=0, x4=0, x5=0, x6=0, y0, y1=0, y2=0, y3=0, y4=0, y5=0, y6=0;
		for (int i=0; i<dlugosc; i++) {
			x0=wejscie[i];
			y0 = b[0]*x0 + b[1]*x1 + b[2]*x2 + b[3]*x3 + b[4]*x4 + b[5]*x5 + b[6]*x6 - 
			              a[1]*y1 - a[2]*y2 - a[3]*y3 - a[4]*y4 - a[5]*y5 - a[6]*y6;
			wejscie[i] = (short)y0;
			x6=x5; x5=x4; x4=x3; x3=x2; x2=x1; x1=x0;
			y6=y5; y5=y4; y4=y3; y3=y2; y2=y1; y1=y0;
		}
	}
	
	/**
	 * Filtruje jeden kanał sygnału dwukanałowego (co druga próbka) filtrem IIR rzędu 4.
	 * 
	 * @param pocz
	 *            indeks pierwszej próbki kanału
	 * @param wyjscie
	 *            przetworzony sygnał
	 * @param wejscie
	 *            sygnał wejściowy
	 * @param b
	 *            współczynniki licznika
	 * @param a
	 *            współczynniki mianownika
	 */
	public static void iirN2Kanaly2(int pocz, short[] wyjscie, short[] wejscie, double[] b, double[] a) {
		double x0, x1=0, x2=0, x3=0, x4=0, y0, y1=0, y2=0, y3=0, y4=0;
		for (int i=pocz, wiz=wejscie.length; i<wiz; i+=2) {
			x0 = wejscie[i];
			y0 = b[0]*x0 + b[1]*x1 + b[2]*x2 + b[3]*x3 + b[4]*x4 - a[1]*y1 - a[2]*y2 - a[3]*y3 - a[4]*y4;
			wyjscie[i] = (short)y0;
			x4=x3; x3=x2; x2=x1; x1=x0;
			y4=y3; y3=y2; y2=y1; y1=y0;
		}
	}
	
}
