package prinovia;

/**
 * Immutable rectangle given by corner and size, with a half-open containment test.
 */
public class Rect {
	public final float x, y, dx, dy;
	public boolean zawiera(float px, float py) {
		return (x <= px) && (px < (x + dx)) && (y <= py) && (py < (y + dy));
	}
	public Rect(float x0, float y0, float dx0, float dy0) {
		x = x0; y = y0; dx = dx0; dy = dy0;
	}
}
