/*
 * Declares the drawing surface that callers paint through, in float coordinates. It has setters
 * for line width and dash pattern, colour, and font style and height. It has text measurement and
 * clip set/clear calls, and calls to outline or fill rectangles, ovals, polygons and Bezier paths,
 * draw bitmaps and draw text with optional angle, offset and alignment. The colour constants share
 * one palette.
 */
package prinovia;

public interface Grafika {
	/**
	 * Each colour is a packed 0xAARRGGBB int whose top byte is 0xff, so all of them are fully
	 * opaque.
	 */
	public static final int BARDZOJASNYSZARY	= 0xffd7d7d7,
							JASNOSZARY			= 0xffbebebe,
							SZARY				= 0xff6f6f6f,

							BIALY				= 0xffffffff,
							JASNONIEBIESKI		= 0xffccccff,
							NIEBIESKI			= 0xff0000ff,
							CIEMNONIEBIESKI		= 0xff000077,

							JASNOZIELONY		= 0xffccffcc,
							ZIELONY				= 0xff00ff00,
							CIEMNOZIELONY		= 0xff007700,

							JASNOCZERWONY		= 0xffffcccc,
							CZERWONY			= 0xffff0000,
							CIEMNOCZERWONY		= 0xff770000,

							ZOLTY				= 0xffffff00,
							
							CZARNY				= 0xff000000;

	void ustalLinie(float grubosc);
	void ustalLinie(float grubosc, float[] wz);
	void ustalKolor(int rgb);
	/**
	 * The float parameter gives the alpha for a colour without building the packed value by hand.
	 */
	void ustalKolor(float a, int rgb);
	void ustalStylCzcionki(boolean pogrubiona, boolean prochylona);
	void ustalCzcionke(float wysokosc);
	int podajWysokoscCzcionki();
	int dodajAlfa(float alpha, int rgb);
	int podajDlugoscTekstu(String str);
	void usunWyciecie();
	void wytnij(float left, float top, float width, float height);
	void rysujProstokat(float x, float y, float l, float h);
	void rysujOwal(float x, float y, float l, float h);
	void wypelnijProstokat(float x, float y, float l, float h);
	void wypelnijWielokat(float[] x, float[] y);
	void rysujLinie(float x, float y, float u, float w);
	void rysujLinieBeziera(float[] x, float[] y);
	void wypelnijLinieBeziera(float[] x, float[] y);
	void rysujBitmape(Object bitmap, float x, float y, float w, float h);
	void rysujTekst(String str, float x, float y);
	void rysujTekst(String str, float x, float y, float offset, int align);
	void rysujTekst(String str, float x, float y, double alfa);
	void rysujTekst(String str, float x, float y, double alfa, float offset, int align);
}
