/*
 * Contract for a real function of one real argument, implemented by FunkcjaPsychometryczna.
 */
package prinovia.testTrypletowy;

interface Funkcja {
	double oblicz(double x);
}
