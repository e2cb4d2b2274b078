/*
 * Holds per-language digit norms: ten korekta offsets, which TestTrypletowy adds to word levels
 * and which exclude a digit at -100 or less, plus the two-value normaSRT and normaNachylenie
 * arrays. It converts to and from the text form id|jezyk|korekta|normaSRT|normaNachylenie.
 */
package prinovia.testTrypletowy;

import prinovia.Narzedzia;

public class WspNorm {
	//----------------------//
	//------ ZMIENNE -------//
	//----------------------//
	public int id;
	public String jezyk;
	public double[] korekta,
					normaSRT,
					normaNachylenie;
	//----------------------//
	//------- METODY -------//
	//----------------------//
	//--------------// Konstruktor do deserializacji
	protected WspNorm() {  }
	//--------------// Konstruktor
	public WspNorm(String nJezyk) {
		jezyk  = nJezyk;
		// An id of -1 marks the object as holding no parsed data until parsuj sets a non-negative
		// id; saDane checks for that.
		id = -1;
		korekta = new double[10];
		normaSRT = new double[2];
		normaNachylenie = new double[2];
	}
	//--------------// Parsuje współczynniki ze znaków
	public static WspNorm Parsuj(String dane) {
		WspNorm nWspNorm = new WspNorm();
		return	(nWspNorm.parsuj(dane)) ?
				nWspNorm : null;
	}
	//--------------// Parsuje współczynniki ze znaków
	public boolean parsuj(String dane) {
		if(dane == null)  return false;
		// The limit of 5 keeps any further '|' inside the last field. Fewer than five fields
		// throws, which is caught, and false is returned.
		String[] sdane = dane.split("\\|", 5);
		int nid;
		String njezyk;
		double[] nkorekta, nnormaSRT, nnormaNachylenie;
		try {  //Parsuje dane do zmiennych tymczasowych.
			nid = Integer.parseInt(sdane[0]);
			njezyk = sdane[1];
			nkorekta	= Narzedzia.konwertujDoTabDouble(sdane[2]);
			nnormaSRT	= Narzedzia.konwertujDoTabDouble(sdane[3]);
			nnormaNachylenie= Narzedzia.konwertujDoTabDouble(sdane[4]);
		} catch(Exception blad) {
			return	false;
		}
		// Fields are assigned only after all of them have parsed, so a failed parse leaves the
		// object unchanged.
		id = nid;  jezyk = njezyk;
		korekta = nkorekta;
		normaSRT = nnormaSRT;
		normaNachylenie = nnormaNachylenie;
		return	true;
	} //---------//
	public String doLancuchaZnakow() {
		if(false == (null != korekta & null != normaSRT & null != normaNachylenie))
			return null;
		// A null jezyk is written as an empty field.
		return	id + "|" + ((jezyk == null) ? "" : jezyk)  + "|" +
				Narzedzia.konwertujTabDouble(korekta, "#.##") + "|" +
				Narzedzia.konwertujTabDouble(normaSRT, "#.##") + "|" +
				Narzedzia.konwertujTabDouble(normaNachylenie, "#.##");
	} //---------//
	public boolean saDane() {
		return id >= 0;
	}
}
