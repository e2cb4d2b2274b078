/*
 * Draws a tonal audiogram with optional reference overlays on top of the base Audiogram: coloured
 * hearing-loss bands with labels, a speech banana with phoneme symbols and pictograms,
 * 50th-percentile threshold curves for ages 20 to 90, and a percentile grid for one chosen age.
 * The overlays hook into the base drawing order: rysujTlo adds bands, banana and pictograms,
 * rysujAudiogram adds band labels, age norms and phonemes, and rysuj adds the percentile grid
 * last. Each overlay's alpha follows podajPrzesuniecieZakresuCzest, so the standard and
 * high-frequency statistic sets cross-fade as the frequency range shifts. Dragging vertically in
 * przesun sets the grid age.
 */
package prinovia.audiometriaTonalna;

import android.graphics.Bitmap;

import prinovia.Audiogram;
import prinovia.Grafika;

public class AudiogramZNormami extends Audiogram {

	/**
	 * Shared by all instances; rysujOpisStopniNiedosluchu indexes srNatStopniaNiedosluchu with
	 * each label's position, so it must be non-null and hold at most five labels when band drawing
	 * is on.
	 */
	public static String[] stopnieNiedosluchu;
	/**
	 * Midpoint of each 20 dB band in przedzialyStopniNiedosluchu, used to centre that band's label
	 * vertically.
	 */
	private static final int[] srNatStopniaNiedosluchu = {10, 30, 50, 70, 90};
	private static final int[] przedzialyStopniNiedosluchu = {0, 20, 40, 60, 80};
	private static final int[] koloryStopniiNiedosluchu = {0xFFC0FFC0, 0xFFE0FFC0, 0xFFFFFFC0, 0xFFFFE0C0, 0xFFFFC0C0};
	protected boolean rysowanieStopniNiedosluchu = false;

	/**
	 * Kept in the range 18 to 90 by ustalWiekDlaSiatkiCentylowej.
	 */
	protected float wiekDlaSiatkiCentylowej = 18.f;
	protected boolean rysowanieSiatkiCentylowej = false;

	protected boolean rysowanieNormWiekowych = false;
	protected boolean rysowanieBananaMowy = false;
	protected final int kolorNormWiekowych = Grafika.CIEMNOZIELONY;
	/**
	 * When null, no extra caption is drawn under the age-90 norm label.
	 */
	protected String etykietaWiek = null;
	/**
	 * Null disables rysujPiktogramy; otherwise each bitmap is placed by the matching row of its
	 * position table, so at most fourteen are allowed.
	 */
	protected Bitmap[] piktogramy;

	public static void ustalStopnieNiedosluchu(String[] stopnieNiedosluchu) {
		AudiogramZNormami.stopnieNiedosluchu = stopnieNiedosluchu;
	}

	public void ustalRysowanieStopniaNiedosluchu(boolean w) {
		rysowanieStopniNiedosluchu = w;
	}

	public void ustalRysowanieSiatkiCentylowej(boolean w) {
		rysowanieSiatkiCentylowej = w;
	}

	public void ustalRysowanieNormWiekowych(boolean w) {
		rysowanieNormWiekowych = w;
	}

	public void ustalEtykieteDlaWieku(String wiek) {
		etykietaWiek = wiek;
	}

	public void ustalRysowanieBananaMowy(boolean w) {
		rysowanieBananaMowy = w;
	}

	public void ustalPiktogramy(Bitmap[] bmp) {
		piktogramy = bmp;
	}

	public AudiogramZNormami() {
		super();
		ustalTytul("AUDIOGRAM TONALNY");
	}

	public float podajWiekDlaSiatkiCentylowej() {
		return wiekDlaSiatkiCentylowej;
	}

	public void ustalWiekDlaSiatkiCentylowej(float wiek) {
		// Clamps the age, e.g. 95 becomes 90 and 10 becomes 18, then triggers a redraw.
		wiekDlaSiatkiCentylowej = Math.max(18.f, Math.min(90.f, wiek));
		uaktualnij();
	}

	protected void rysujStopnieNiedosluchu(final Grafika grafika)
	{
		for(int i = 0; i < przedzialyStopniNiedosluchu.length; ++i) {
			grafika.ustalKolor(1.f - podajPrzesuniecieZakresuCzest(), koloryStopniiNiedosluchu[i]);
			// Each band runs from its start to the next band's start; the last band, starting at
			// 80, extends to maxY.
			if (i < przedzialyStopniNiedosluchu.length - 1)
				grafika.wypelnijProstokat(audioRect.x, podajWspYZWart(przedzialyStopniNiedosluchu[i]),
						audioRect.dx, podajWspYZWart(przedzialyStopniNiedosluchu[i + 1])
						- podajWspYZWart(przedzialyStopniNiedosluchu[i]));
			else
				grafika.wypelnijProstokat(audioRect.x, podajWspYZWart(przedzialyStopniNiedosluchu[i]),
						audioRect.dx, podajWspYZWart(maxY)
						- podajWspYZWart(przedzialyStopniNiedosluchu[i]));
		}
	}

	protected void rysujOpisStopniNiedosluchu(final Grafika grafika)
	{
		grafika.ustalCzcionke(rozmCzcionki);
		for(int i = 0; i < stopnieNiedosluchu.length; ++i) {
			final float alfa = 1.f - podajPrzesuniecieZakresuCzest();
			grafika.ustalKolor(alfa, Grafika.SZARY);
			// Centred horizontally in audioRect and vertically on the band midpoint, lifted by
			// dy/22, with a white outline sharing the fading alpha.
			grafika.rysujTekst(stopnieNiedosluchu[i],
					audioRect.x + audioRect.dx / 2.f - grafika.podajDlugoscTekstu(stopnieNiedosluchu[i]) / 2,
					podajWspYZWart(srNatStopniaNiedosluchu[i]) - audioRect.dy / 22.f + grafika.podajWysokoscCzcionki() / 2, 0, gruboscAktLinii,
					grafika.dodajAlfa(1.f - podajPrzesuniecieZakresuCzest(), Grafika.BIALY));
		}
	}

	protected void rysujNormyWiekowe(final Grafika grafika, float alfa, float alfaWysokich, StatProguSlyszenia stat)
	{
		grafika.ustalCzcionke(rozmCzcionki);

		final int[] czest = stat.czest;
		final int[] wieki = {20, 30, 40, 50, 60, 70, 80, 90};

		float[] wspX = new float[czest.length];
		// The first frequency moves right and the last moves left by half the separator width: the
		// factor is +1 for the first, -1 for the last, 0 between, and 0 when there is only one
		// point.
		for (int i = 0; i < wspX.length; ++i)
			wspX[i] = podajWspXZWart(czest[i])
					+ podajSzerokoscSepratoraWykresow(czest[i]) / 2.f * ((i == 0 ? 1 : 0) - (i == wspX.length - 1 ? 1 : 0));

		// Half the width of the wider of the caption and the "90" text, positive when the set
		// starts below the split frequency and negative otherwise.
		float przesX = Math.max(grafika.podajDlugoscTekstu(etykietaWiek),
				grafika.podajDlugoscTekstu(Integer.valueOf(wieki[wieki.length - 1]).toString())) / 2.f;
		przesX = przesX * (stat.czest[0] < czestPodzialuAudiogramu ? 1 : -1);

		final float poczX = stat.czest[0] < czestPodzialuAudiogramu ? 1.f : 0.f;

		final int prawoLewo = stat.czest[0] < czestPodzialuAudiogramu ? -1 :
					stat.czest[0] == czestPodzialuAudiogramu ? 0 : 1;

		// Per-age vertical nudges that keep labels apart: age 20 is raised by half a font height,
		// 40 lowered by a fifth, and 90 raised only for the high-frequency set.
		final float[] przesYEtykiety = {-grafika.podajWysokoscCzcionki() / 2.f, 0, grafika.podajWysokoscCzcionki() / 5, 0, 0, 0, 0,
				stat.czest[0] < czestPodzialuAudiogramu ? 0 : -grafika.podajWysokoscCzcionki() / 2};

		float[] wspXWieku = new float[wieki.length];
		for (int i = 0; i < wspXWieku.length; ++i) {
			final float szer = wspX[wspX.length - 1] - wspX[0];
			final float poczatek = wspX[0] + przesX + szer * poczX;
			// The factor 0.f makes every age label share x = poczatek, which is past the right end
			// of the curve for the low-frequency set and before its left end for the other set.
			wspXWieku[i] = poczatek + szer * (i + 1) * 0.f / (wieki.length + 1);
		}

		for (int wiek = 0; wiek < wspXWieku.length; ++wiek) {
			float[] wspY = new float[czest.length];
			for (int j = 0; j < wspY.length; ++j)
				wspY[j] = podajWspYZWart((float) stat.estymujProg(czest[j], wieki[wiek], 50.f));

			final float szerokoscEtykiety;
			class Interpolator {
				int indeks;
				float wspYProgu;
			}
			Interpolator interpolate = new Interpolator();
			{
				int i = 0;
				while (i < wspX.length && wspX[i] < wspXWieku[wiek]) ++i;
				interpolate.indeks = i;
				interpolate.wspYProgu = i == 0 ? wspY[0] : i == wspY.length ? wspY[wspY.length - 1] :
						wspY[i - 1] + (wspY[i] - wspY[i - 1]) * (wspXWieku[wiek] - wspX[i - 1]) / (wspX[i] - wspX[i - 1]);
			}
			String etykieta = Integer.valueOf(wieki[wiek]).toString();
			szerokoscEtykiety = grafika.podajDlugoscTekstu(etykieta);

			grafika.ustalLinie(gruboscLinii);
			//wycinanie
			{
				// The four areas cover the strips below, left and right of audioRect and a box of
				// plus or minus the label width and font height around the label point.
				grafika.wytnij(audioRect.x, audioRect.y + audioRect.dy, audioRect.x + audioRect.dx, wysokosc);
				grafika.wytnij(0, 0, audioRect.x, wysokosc);
				grafika.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);
				grafika.wytnij(wspXWieku[wiek] - szerokoscEtykiety, interpolate.wspYProgu - grafika.podajWysokoscCzcionki(),
						wspXWieku[wiek] + szerokoscEtykiety, interpolate.wspYProgu + grafika.podajWysokoscCzcionki());
			}

			grafika.ustalKolor(alfa, kolorNormWiekowych);
			grafika.rysujLinieBeziera(wspX, wspY);
			// The first of four usunWyciecie calls is made before the label is drawn; the other
			// three follow. Together they match the four wytnij calls, so adding or removing a
			// wytnij needs a matching change here.
			grafika.usunWyciecie();
			grafika.ustalKolor(alfaWysokich, kolorNormWiekowych);
			grafika.rysujTekst(etykieta, wspXWieku[wiek] - szerokoscEtykiety / 2, interpolate.wspYProgu + grafika.podajWysokoscCzcionki() / 2 + przesYEtykiety[wiek], 0, gruboscAktLinii,
					grafika.dodajAlfa(alfaWysokich, Grafika.BIALY));
			if (wiek == wspXWieku.length - 1 && etykietaWiek != null)
				grafika.rysujTekst(etykietaWiek, wspXWieku[wiek] - grafika.podajDlugoscTekstu(etykietaWiek) / 2,
						interpolate.wspYProgu + grafika.podajWysokoscCzcionki() * 1.5f + przesYEtykiety[wiek], 0, gruboscAktLinii,
						grafika.dodajAlfa(alfaWysokich, Grafika.BIALY));
			grafika.usunWyciecie();

			grafika.usunWyciecie();
			grafika.usunWyciecie();
		}
	}

	protected void rysujBananMowy(final Grafika grafika)
	{
		grafika.ustalKolor(1.f - podajPrzesuniecieZakresuCzest(), Grafika.ZOLTY);
		// ksztalt repeats its first two points at the end so the Bezier outline closes smoothly.
		float[] x = new float[bananMowy.ksztalt.length],
				y = new float[bananMowy.ksztalt.length];
		for (int i = 0; i < x.length; ++i) {
			x[i] = podajWspXZWart(bananMowy.ksztalt[i][0]);
			y[i] = podajWspYZWart(bananMowy.ksztalt[i][1]);
		}
		grafika.wypelnijLinieBeziera(x, y);
	}

	protected void rysujGloskiBananaMowy(final Grafika grafika)
	{
		grafika.ustalStylCzcionki(false, false);
		grafika.ustalCzcionke(rozmCzcionki);
		grafika.ustalKolor(1.f - podajPrzesuniecieZakresuCzest(), Grafika.CZARNY);
		float wysokosc = grafika.podajWysokoscCzcionki();
		for (int i = 0; i < bananMowy.gloski.length; ++i) {
			float szer = grafika.podajDlugoscTekstu(bananMowy.gloski[i]);
			// Each phoneme is centred on its frequency and lowered by a third of the font height
			// to sit on its level.
			grafika.rysujTekst(bananMowy.gloski[i], podajWspXZWart(bananMowy.czest[i]) - szer / 2,
					podajWspYZWart(bananMowy.nat[i]) + wysokosc / 3, 0, gruboscAktLinii,
					Grafika.BIALY);
		}
	}

	protected void rysujPiktogramy(final Grafika grafika)
	{
		if (piktogramy != null) {
			final int[][] pop = { {1000, 50, 22}, {215, 78, 22}, {325, 5, 20}, {4500, 25, 20},
					{800, 0, 24}, {150, 7, 22}, {2000, 50, 28}, {500, 70, 20}, {200, 58, 27},
					{2800, 1, 23}, {3000, 68, 25}, {5800, 55, 10}, {12000, 30, 25}, {19000, 50, 35} };
			// częst, poz Y dla rys. brzegu piktogramu, wysokość piktogramu
			final float alfa = podajPrzesuniecieZakresuCzest();
			for (int i = 0; i < piktogramy.length; ++i) {
				float poczY = podajWspYZWart(pop[i][1]);
				// Pixel height of a span of pop[i][2] dB; width then keeps the bitmap's aspect
				// ratio, e.g. a 200 by 100 bitmap at 40 px high becomes 80 px wide.
				float wys = podajWspYZWart(pop[i][2]) - podajWspYZWart(0);
				float poczX = podajWspXZWart(pop[i][0]);
				float szer = piktogramy[i].getWidth() * wys / piktogramy[i].getHeight();
				// Pictograms at or below the split frequency fade out as the range shifts, the
				// others fade in.
				grafika.ustalKolor(pop[i][0] <= czestPodzialuAudiogramu ? 1.f - alfa : alfa, Grafika.BIALY);
				grafika.rysujBitmape(piktogramy[i], poczX, poczY, poczX + szer, poczY + wys);
			}
		}
	}

	protected void rysujSiatkeDlaWieku(final Grafika grafika, float alfa, StatProguSlyszenia stat)
	{
		grafika.ustalKolor(alfa, Grafika.CIEMNOZIELONY);
		grafika.ustalCzcionke(rozmCzcionki);

		final int[] czest = stat.czest;
		final int[] centyl = stat.centyl;

		float[] wspX = new float[czest.length];
		for (int i = 0; i < wspX.length; ++i)
			wspX[i] = podajWspXZWart(czest[i])
					+ podajSzerokoscSepratoraWykresow(czest[i]) / 2.f * ((i == 0 ? 1 : 0) - (i == wspX.length - 1 ? 1 : 0));

		float[] wspXCentyli = new float[centyl.length];
		for (int i = 0; i < wspXCentyli.length; ++i) {
			// Labels are spread at fractions (i+1)/(n+1) of the curve width, squeezed to three
			// quarters for the high-frequency set; three centiles over 300 px at full scale land
			// at 75, 150 and 225.
			final float s = czest[0] < czestPodzialuAudiogramu ? 1.f : 0.75f;
			wspXCentyli[i] = wspX[0] +
					(wspX[wspX.length - 1] - wspX[0]) * (i + 1) * s / (wspXCentyli.length + 1);
		}

		for (int c = 0; c < centyl.length; ++c) {
			float[] wspY = new float[czest.length];
			for (int i = 0; i < wspY.length; ++i)
				wspY[i] = podajWspYZWart((float) stat.estymujProg(czest[i], wiekDlaSiatkiCentylowej, centyl[c]));

			int j = 0;
			while (j < wspX.length && wspX[j] < wspXCentyli[c]) ++j;
			// Uses j - 1, so the label x must lie after wspX[0]; spreading from a positive
			// fraction ensures this when the curve has positive width.
			float wspYProgu = wspY[j - 1] + (wspY[j] - wspY[j - 1]) * (wspXCentyli[c] - wspX[j - 1]) / (wspX[j] - wspX[j - 1]);
			String etykieta = Integer.valueOf(centyl[c]).toString();
			float szerokoscEtykiety = grafika.podajDlugoscTekstu(etykieta);

			// The 50th centile gets the thickest line, 25th and 75th the normal one, all others
			// the thin one.
			grafika.ustalLinie(centyl[c] == 50 ? gruboscAktLinii :
					(centyl[c] == 25 || centyl[c] == 75) ? gruboscLinii : gruboscLiniiCienkiej);
			//wycinanie
			{
				grafika.wytnij(audioRect.x, audioRect.y + audioRect.dy, audioRect.x + audioRect.dx, wysokosc);
				grafika.wytnij(0, 0, audioRect.x, wysokosc);
				grafika.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);
				grafika.wytnij(wspXCentyli[c] - szerokoscEtykiety, wspYProgu - grafika.podajWysokoscCzcionki(),
						wspXCentyli[c] + szerokoscEtykiety, wspYProgu + grafika.podajWysokoscCzcionki());
			}

			grafika.rysujLinieBeziera(wspX, wspY);
			// As in rysujNormyWiekowe, one removal here and three below balance the four wytnij
			// calls.
			grafika.usunWyciecie();

			grafika.rysujTekst(etykieta, wspXCentyli[c] - szerokoscEtykiety / 2,
					wspYProgu + grafika.podajWysokoscCzcionki() / 2);

			grafika.usunWyciecie();
			grafika.usunWyciecie();
			grafika.usunWyciecie();
		}
	}

	@Override
	protected void rysujTlo(final Grafika grafika)
	{
		super.rysujTlo(grafika);
		// Bands go first so the banana and pictograms are painted over them.
		if (rysowanieStopniNiedosluchu)
			rysujStopnieNiedosluchu(grafika);
		if (rysowanieBananaMowy) {
			rysujBananMowy(grafika);
			rysujPiktogramy(grafika);
		}
	}

	@Override
	protected void rysujAudiogram(final Grafika grafika)
	{
		super.rysujAudiogram(grafika);

		if (rysowanieStopniNiedosluchu)
			rysujOpisStopniNiedosluchu(grafika);

		if (rysowanieNormWiekowych) {
			float alfa = podajPrzesuniecieZakresuCzest();
			// Label alpha for the standard set falls to zero by a quarter shift, and the
			// high-frequency labels appear only in the last quarter; at a shift of 0.5 both curves
			// are half visible and no labels are shown.
			rysujNormyWiekowe(grafika, 1.f - alfa, Math.max(0.f, 1.f - alfa * 4.f),
					StatProguSlyszenia.statProguSlyszenia);
			rysujNormyWiekowe(grafika, alfa, Math.max(0.f, (alfa - 0.75f) * 4.f),
					StatProguSlyszenia.wysokoczestStatProguSlyszenia);
		}
		if (rysowanieBananaMowy)
			rysujGloskiBananaMowy(grafika);
	}

	@Override
	public void rysuj(final Grafika grafika)
	{
		// The percentile grid is drawn after the whole base drawing, so it lies on top.
		super.rysuj(grafika);
		if (rysowanieSiatkiCentylowej) {
			float alfa = podajPrzesuniecieZakresuCzest();
			rysujSiatkeDlaWieku(grafika, 1.f - alfa, StatProguSlyszenia.statProguSlyszenia);
			rysujSiatkeDlaWieku(grafika, alfa, StatProguSlyszenia.wysokoczestStatProguSlyszenia);
		}
	}

	public void przesun(float dX, float dY)
	{
		super.przesun(dX);
		if (wTrakciePrzesuwania || wTrakciePrzesuwaniaAutomatycznego) {
			// dY is an age value, not an offset; vertical mode latches once the drag is not
			// horizontal and dY differs from the current age by more than 3, e.g. age 40 and dY
			// 44.
			przesuwanieWPionie |= !przesuwanieWPoziomie &&
					3 < Math.abs(dY - podajWiekDlaSiatkiCentylowej());
			if (przesuwanieWPionie)
				ustalWiekDlaSiatkiCentylowej(dY);
		}
	}

	public static class BananMowy {

		/**
		 * Outline points of the speech area as frequency and level pairs.
		 */
		final int[][] ksztalt = {
				{1500, 62},
				{1000, 62},
				{250, 55},
				{150, 40},
				{250, 18},
				{1000, 33},
				{4000, 15},
				{8000, 22},
				{4000, 50},
				{1500, 62},
				{1000, 62},
		};

		final String[] gloski = {"v", "z", "ʤ", "ɳ", "m", "n", "d", "b", "i", "ɛ", "o", "u",
				"ʌ", "a", "p", "h", "g", "t", "k", "ʧ", "ʃ", "f", "θ", "s"};

		final int[] czest;
		final int[] nat;

		public BananMowy()
		{
			int[] czestMin = {195, 215, 290, 300, 360, 375, 440, 490, 490, 490,   0, 625, 625,
					750, 1600, 1750, 1900, 2500, 2600, 3000, 3200, 3900, 5500, 5000};
			int[] natMin =   {35, 42, 47, 50, 42, 47, 42, 41, 48, 52, 0, 46, 55, 53, 48, 48, 49, 42, 47, 50, 53, 36, 32, 36};
			int[] czestMax = {400, 350, 230, 360, 340, 360, 400, 470, 600, 375, 620, 350,   0, 700,
					1300, 1500, 1750,    0, 3000, 1400, 1700, 4400, 5500, 4600};
			int[] natMax =   {25, 28, 42, 47, 40, 46, 40, 40, 40, 45, 46, 50, 0, 42, 23, 28, 30,  0, 27, 35, 38, 20, 20, 22};

			czest = new int[24];
			nat = new int[24];

			for (int i = 0; i < 24; i++) {
				// Geometric mean of the frequency range and arithmetic mean of the levels,
				// substituting the other bound when one is 0; the first phoneme gives sqrt(195 *
				// 400), truncated to 279 Hz, and (35 + 25) / 2 = 30.
				czest[i] = (int) Math.exp(
						(Math.log(czestMin[i] == 0 ? czestMax[i] : czestMin[i]) + Math.log(czestMax[i] == 0 ? czestMin[i] : czestMax[i])) / 2);
				nat[i] = ((natMin[i] == 0 ? natMax[i] : natMin[i]) + (natMax[i] == 0 ? natMin[i] : natMax[i])) / 2;
			}
		}
	}

	/**
	 * Built once and shared by all instances and by every draw call.
	 */
	protected static final BananMowy bananMowy = new BananMowy();
}
