/*
 * Static helpers, most of them stateless. They widen arrays and convert int or float arrays to
 * double, do piecewise-linear lookup between paired tables, and turn arrays to and from
 * semicolon-separated text. They also format dates, durations and digit triplets, and dump sample
 * arrays to text files for debugging. The text writers and readers are meant as pairs, since each
 * writer ends every entry with ";" and String.split drops the trailing empty field when reading
 * back. The only shared state is katalogRoboczy, which debugZapiszSygnal uses as its output
 * directory.
 */
package prinovia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Narzedzia {

	/**
	 * Must be set before debugZapiszSygnal runs, because the path is built by string concatenation
	 * and a null directory turns into the literal text "null".
	 */
	public static File katalogRoboczy = null;

	/**
	 * Returns a copy longer by przyrost with the new slots at 0.0. przyrost must not be negative.
	 */
	public static double[] zwiekszRozmiar(double tabDane[], int przyrost) {
		double tabWyjscie[] = new double[tabDane.length + przyrost];
		System.arraycopy(tabDane, 0, tabWyjscie, 0, tabDane.length);
		return tabWyjscie;
	}
	
	/**
	 * Writes tabS[p] up to tabS[p+dl-1], one value per line, stopping early at the array end. Any
	 * exception is printed and gives false instead of being thrown.
	 */
	public static boolean debugZapiszSygnal(
			short[] tabS,
			int p, 
			int dl,
			String nazwa,
			boolean dopisz
	) {
		try {
			FileWriter fstream = new FileWriter(
					Narzedzia.katalogRoboczy + "/" + nazwa, 
					dopisz);	
		    BufferedWriter out = new BufferedWriter(fstream);
	
		    for (int i = p; i < Math.min(p + dl, tabS.length); i++) {
		    	out.write(Integer.valueOf(tabS[i]).toString()); 
		    	out.write("\n");
		    }
		    out.close();
		} 
		catch (Exception e) { 
			System.err.println("Error: " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Every value goes on its own line, and a blank line follows, so repeated appends to one file
	 * stay visibly separated.
	 */
	public static void debugZapiszSygnalDoPliku(double[] tabSygnal, File plik, boolean dopisz) {
		try { 
			FileOutputStream fOut  = new FileOutputStream(plik, dopisz);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			int n =  tabSygnal.length;		    			    
		    for (int i = 0 ; i < n; i++)
		    	myOutWriter.write(Double.valueOf(tabSygnal[i]).toString() + "\n");											    			
		    myOutWriter.write("\n");			    
		    myOutWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	public static void debugZapiszSygnalDoPliku(short[] tabSygnal, File plik, boolean dopisz) {
		try { 
			FileOutputStream fOut  = new FileOutputStream(plik, dopisz);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			int n =  tabSygnal.length;		    			    
		    for (int i = 0 ; i < n; i++)
		    	myOutWriter.write(Integer.valueOf(tabSygnal[i]).toString() + "\n");											    			
		    myOutWriter.write("\n");			    
		    myOutWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	
	/**
	 * Sums twice the square of every second sample starting at p, but divides by the whole array
	 * length. For {3,4,3,4} with p=0 that is (18+18)/4=9, giving 3. A zero sum returns 1 rather
	 * than 0.
	 */
	public static float obliczRMS(int p, short tabSygnal[]) {
		float r = 0;

		for (; p < tabSygnal.length; p += 2)
			r += tabSygnal[p] * 2f * tabSygnal[p];
			
		r = (r != 0) ? (float) Math.sqrt(r / tabSygnal.length) : 1;
		
		return r;
	}

	public static double[] DoTabDouble(int tabI[]) {
		double[] tabDouble = new double[tabI.length];

		for (int i = 0; i < tabI.length; i++)
			tabDouble[i] = tabI[i];

		return tabDouble;
	}

	public static double[] DoTabDouble(float tabF[]) {
		double[] tabDouble = new double[tabF.length];

		for (int i = 0; i < tabF.length; i++)
			tabDouble[i] = tabF[i];

		return tabDouble;
	}

	/**
	 * Linear interpolation over ascending tabX. It finds the first i with tabX[i] >= x and blends
	 * tabY[i-1] and tabY[i]; for tabX {0,10}, tabY {0,100} and x=5 the result is 50. An x at or
	 * below the first point gives tabY[0], an x past the last point gives the last tabY, and null
	 * or unequal-length tables give 0.
	 */
	public static double estymuj(double tabX[], double tabY[], double x) {
		int i;

		if ((tabX == null) || (tabY == null) || (tabX.length != tabY.length))
			return 0;

		for (i = 0; i < tabX.length; i++)
			if (!(tabX[i] < x)) break;

		if (i == 0) return tabY[0];
		if (tabY.length <= i) return tabY[tabY.length - 1];

		return tabY[i - 1] + (tabY[i] - tabY[i - 1])
				* (x - tabX[i - 1])
				/ (tabX[i] - tabX[i - 1]);
	}

	public static double estymuj(int tabX[], int tabY[], double x) {
		return estymuj(DoTabDouble(tabX), DoTabDouble(tabY), x);
	}

	public static double estymuj(int tabX[], float tabY[], double x) {
		return estymuj(DoTabDouble(tabX), DoTabDouble(tabY), x);
	}

	/**
	 * An empty string splits into one empty field that Integer.parseInt rejects, so empty input
	 * throws rather than returning an empty array.
	 */
	public static int[] konwertujDoTabInt(String s) {
		int tab[] = null;

		if ( s != null ) {
			String[] sTab = s.split(";");
			tab = new int[sTab.length];
	
			for (int i = 0; i < tab.length; i++) 
				tab[i] = Integer.parseInt(sTab[i]);
		}

		return tab;
	}
	
	/**
	 * Produces the format konwertujDoTabInt(String) reads, e.g. {1,2} becomes "1;2;".
	 */
	public static String konwertujTabInt(int[] tab) {
		StringBuilder sb = new StringBuilder();
		
		if ( tab != null ) {
			for (int s : tab) 
				sb.append(Integer.valueOf(s).toString()).append(";");
		}

		return sb.toString();
	}

	/**
	 * Reads one row p back from the format written by konwertujTabInt(int[][]). Each ';' entry is
	 * split on '.', and entries with fewer than p+1 fields leave 0. For "1.3;2.4;" and p=1 the
	 * result is {3,4}.
	 */
	public static int[] konwertujDoTabInt(String s, int p) {
		int tab[] = null;

		if ( s != null ) {
			String[] sTab = s.split(";");
			tab = new int[sTab.length];
			int i = 0;
	
			for (String g: sTab) {
				String[] gTab = g.split("\\.");
				if (p < gTab.length)
					tab[i] = Integer.parseInt(gTab[p]);
				i++;
			}
		}

		return tab;
	}

	/**
	 * Writes the columns of tab: entry i joins tab[0][i], tab[1][i], and so on with '.', and ends
	 * with ';'. Thus {{1,2},{3,4}} gives "1.3;2.4;". The entry count follows tab[0], so a shorter
	 * row leaves an empty field and a longer row is cut.
	 */
	public static String konwertujTabInt(int[][] tab) {
		StringBuilder sb = new StringBuilder();
		
		if ( tab != null && tab.length > 0) {
			for (int i = 0; i < tab[0].length; i++) {
				for (int j = 0; j < tab.length; j++) {
					if (i < tab[j].length) 
						sb.append(Integer.valueOf(tab[j][i]).toString());
					sb.append((j < tab.length - 1) ? "." : ";");
				}			
			}
		}

		return sb.toString();
	}
	
	public static double[] konwertujDoTabDouble(String s) {
		double tab[] = null;

		if ( s != null ) {
			String[] sTab = s.split(";");
			tab = new double[sTab.length];

			for (int i = 0; i < tab.length; i++) 
				tab[i] = Double.parseDouble(sTab[i]);
		}

		return tab;
	}
	
	public static String konwertujDouble(double d, String wzorzec) {
		// Fixing the ENGLISH symbols with '.' keeps the output independent of the default locale,
		// so the parse methods here can read it back.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
		dfs.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat(wzorzec, dfs);

		return df.format(d);
	}

	public static String konwertujTabDouble(double[] tab, String wzorzec) {
		StringBuilder sb = new StringBuilder();
		
		if ( tab != null ) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
			dfs.setDecimalSeparator('.');
			DecimalFormat df = new DecimalFormat(wzorzec, dfs);
		
			for (double s : tab) 
				sb.append(df.format(s)).append(";");
		}

		return sb.toString();
	}

	public static float[] konwertujDoTabFloat(String s) {
		float tab[] = null;

		if ( s != null ) {
			String[] sTab = s.split(";");
			tab = new float[sTab.length];

			for (int i = 0; i < tab.length; i++) 
				tab[i] = Float.parseFloat(sTab[i]);
		}

		return tab;
	}
	
	public static String konwertujFloat(float f, String wzorzec) {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
		dfs.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat(wzorzec, dfs);
		
		return df.format(f);
	}
	
	public static String konwertujTabFloat(float[] tab, String wzorzec) {
		StringBuilder sb = new StringBuilder();
		
		if ( tab != null ) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
			dfs.setDecimalSeparator('.');
			DecimalFormat df = new DecimalFormat(wzorzec, dfs);
		
			for (float s : tab)
				sb.append(df.format(s)).append(";");
		}

		return sb.toString();
	}
	
	/**
	 * Only the character '1' becomes true, and every other character becomes false.
	 */
	public static boolean[] konwertujDoTabBool(String s) {
		boolean tab[] = null;

		if ( s != null ) {
			tab = new boolean[s.length()];

			for (int i = 0; i < s.length(); i++) 
				tab[i] = s.charAt(i) == '1';
		}

		return tab;
	}
	
	public static String konwertujTabBool(boolean[] tab) {
		StringBuilder sb = new StringBuilder();
		
		if ( tab != null ) {
			for (boolean s : tab) 
				sb.append(s ? '1' : '0');
		}

		return sb.toString();
	}
	
	/**
	 * Takes comma-separated epoch milliseconds and shows at most five, followed by "..." when more
	 * were given. If any formatted date contains separator, the joiner switches to separatorAlternatywny.
	 */
	public static String konwertujDatyNaFormatLokalny(String sDaty, String separator, String separatorAlternatywny) {
		String tabSDaty[] = sDaty.split(",");
		int maks = Math.min(tabSDaty.length, 5);
		String kodUzyty = separator;

		for (int i = 0; i < maks; i++) { 
			Timestamp ts = new Timestamp(Long.parseLong(tabSDaty[i]));

			tabSDaty[i] = SimpleDateFormat.getDateInstance().format(ts) + " " + 
				SimpleDateFormat.getTimeInstance().format(ts);

				// Any one date containing the separator switches the joiner for every date, so the
				// list can still be split later.
				if (tabSDaty[i] != null && tabSDaty[i].contains(separator)) kodUzyty = separatorAlternatywny;
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < maks; i++) {
			sb.append(tabSDaty[i]);
 
			if (i != (maks - 1)) sb.append(kodUzyty);
		}

		// tabSDaty.length is still the count of all input entries, so "..." marks that more than
		// five were given.
		if (maks < tabSDaty.length)
			sb.append("...");

		return sb.toString();
	}

	/**
	 * Digits 0–9 are written as they are and anything else as "X", so {1,12,-1} gives "1XX".
	 */
	public static String konwertujTryplet(int[] tab) {
		StringBuilder sb = new StringBuilder();
		
		if ( tab != null ) {
			for (int s : tab)
				sb.append((s < 0) || (s >= 10) ? "X" : Integer.valueOf(s));
		}

		return sb.toString();
	}

	/**
	 * Under 60 s the value gets one decimal in the default locale. Otherwise it is rounded to whole
	 * seconds and split into minutes and seconds, so 125.6 gives 2 and 6, and 119.6 gives 2 and 0.
	 */
	public static String formatujCzas(double czas, String szablonSekund, String szablonMinutSekund) {
		if (czas < 60) {
			DecimalFormat formater = new DecimalFormat("#.#");
			formater.setMinimumFractionDigits(1);
			return szablonSekund.replace("%%wart", formater.format(czas));
		} 
		
		// Math.round is applied before both the division and the remainder, so minutes and seconds
		// come from the same rounded total.
		return 	szablonMinutSekund.replace(
					"%%wart1", 
					Long.valueOf(Math.round(czas) / 60).toString()).replace(
						"%%wart2", 
						Long.valueOf(Math.round(czas) % 60).toString());
	}

	/**
	 * Null text gives 0.
	 */
	public static int podajLiczbeZnakow(String tekst, char znak) {
		int n = 0;

		if (tekst != null) {
			for (int i = 0; i < tekst.length(); i++)
				if (tekst.charAt(i) == znak) n++;
		}

		return n;
	}
}
