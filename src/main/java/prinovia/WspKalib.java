/*
 * A new instance has id -1, which saDane reads as no data. It gets its own clone of the seven
 * frequencies and a per-frequency zeroRef taken from GeneratorDzwieku.podajAWeight.
 */
package prinovia;

public class WspKalib {
	public static final double CZEST_KALIB_WIELOCZESTOTLIWOSCIOWEJ[] =
		{250, 500, 1000, 2000, 4000, 6000, 8000};

	public int id;
	public double czest[], zeroRef[];

	public boolean saDane() {
		return id >= 0;
	}

	public WspKalib() {
		this.id = -1;
		this.czest = CZEST_KALIB_WIELOCZESTOTLIWOSCIOWEJ.clone();
		this.zeroRef = new double[czest.length];

		for (int i = 0; i < czest.length; i++)
			zeroRef[i] = GeneratorDzwieku.podajAWeight(czest[i]);
	}
}
