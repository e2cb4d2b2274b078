/*
 * Fits a logistic curve that rises from 0.1 to 1.0 to weighted (x, y) points, then evaluates it,
 * inverts it and differentiates it numerically. The caller passes in the point lists and calls
 * dopasuj() to set mu and s. Only then are the values meaningful, because mu and s stay 0 until a
 * fit runs.
 */
package prinovia.testTrypletowy;

import java.util.ArrayList;

public class FunkcjaPsychometryczna implements Funkcja {
	public static final double PRAWDOP_ZGADNIECIA = 0.1;
	protected final ArrayList<Double> x;
	protected final ArrayList<Double> y;
	protected final ArrayList<Double> waga;
	protected final double tolMu;
	protected final double tolS;
	protected double mu;
	protected double s;

	FunkcjaPsychometryczna(ArrayList<Double> x, ArrayList<Double> y, ArrayList<Double> waga) {
		tolMu = 0.01;
		tolS  = 0.01;
		this.x = x;
		this.y = y;
		this.waga = waga;
		x.trimToSize();
		y.trimToSize();
	}
	public double podajMu() {
		return mu;
	}
	public double podajS() {
		return s;
	}
	/**
	 * Scores a 10×10 grid over both ranges by weighted squared error and keeps the best pair. It
	 * then recurses on ±2 steps around that pair, so each round scales the steps by 0.4 (mu steps
	 * 4, 1.6, 0.64 and so on) until both steps are at most 0.01.
	 */
	protected void dopasuj(double min_mu, double max_mu, double min_s, double max_s) {
		if(x.size() < 2)	return;
		double	prc_mu = (max_mu - min_mu)/10,	prc_s = (max_s - min_s)/10,
				naj_suma = Double.MAX_VALUE;
		for(; min_mu < max_mu; min_mu += prc_mu)
		for(double s_t = min_s; s_t < max_s; s_t += prc_s) {
			double suma = 0;
			for(int i = 0; i < x.size(); ++i) 
				suma += waga.get(i)*Math.pow(y.get(i)-oblicz(x.get(i), min_mu, s_t), 2);
			if(suma < naj_suma)	{mu = min_mu; s = s_t; naj_suma = suma;}
		}
		if(tolMu < prc_mu  ||  tolS < prc_s)
			dopasuj(mu-2*prc_mu, mu+2*prc_mu, s-2*prc_s, s+2*prc_s);
	}
	public void dopasuj() {
		dopasuj(-30, 10, 0.05, 2);
	}
	/**
	 * At x = mu this returns 0.55, and the slope there is 0.9·s.
	 */
	public static double oblicz(double x, double mu, double s) {
		return  0.9/(Math.exp(4*s*(mu-x)) + 1) + PRAWDOP_ZGADNIECIA;
	}
	/**
	 * Inverse of the static oblicz; it is defined only for y strictly between 0.1 and 1.
	 */
	public static double fOdwrotnaOblicz(double y, double mu, double s) {
		return mu - Math.log((1-y)/(y-PRAWDOP_ZGADNIECIA))/(4*s);
	}
	@Override
	public double oblicz(double x) {
		return oblicz(x, mu, s);
	}
	public double fOdwrotnaOblicz(double y) {
		return fOdwrotnaOblicz(y, mu, s);
	}
	public double pochodna(double x) {
		return (oblicz(x+0.0001) - oblicz(x))/0.0001;
	}
}
