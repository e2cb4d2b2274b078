package mobile.prinovia.audiometriaBekesyego;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import prinovia.GeneratorDzwieku;
import prinovia.audiometriaBekesyego.AudiogramBekesyego;
import prinovia.audiometriaBekesyego.AudiometriaBekesyego;

import java.util.ArrayList;
import java.util.Collections;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.audiometriaTonalna.AudiometriaTonalnaFragment;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;
import mobile.prinovia.wybor.WyborSluchawekFragment;

//Przeprowadzenie kalibracji metoda von Bekesy'ego
public class KalibracjaBekesyegoFragment extends AudiometriaBekesyegoFragment {

	/**
	 * Stays -1 only until onCreate runs with arguments; Bundle.getInt gives 0 when the key is
	 * missing.
	 */
	protected int rodzajWspKalib = -1; //Rodzaj wspolczynnikow kalibracji

	protected static final String BYLA_INFORMACJA_O_SYGNALE_TESTOWYM = "bylaInformacjaOSygnaleTestowym";
	protected boolean bylaInformacjaOSygnaleTestowym = false;

	protected static final String RODZAJ_WSP_KALIB = "rodzajWspKalib";


	public void ustalArgumenty(int rodzajWspKalib) {

		Bundle argumenty = getArguments();
		if (argumenty == null) {
			argumenty = new Bundle();
		}

		argumenty.putInt(RODZAJ_WSP_KALIB, rodzajWspKalib);
		setArguments(argumenty);
	}

	@Override
	public void ustalArgumenty(WspKalibMobile wspKalib) {
		ustalArgumenty(wspKalib.rodzajWsp);
	}


	@Override
	public void onCreate(Bundle polozenie) {

		super.onCreate(polozenie);

		// These are assigned through the class, not through this instance, so they also apply to
		// AudiometriaBekesyego objects created later.
		AudiometriaBekesyego.NAT_POCZ = 10;
		AudiometriaBekesyego.CZEST_POCZ = 125;
		AudiometriaBekesyego.CZEST_KON = 16000;

		audiometria.ustalSkaleY(false);
		audiometria.ustalTytul(getString(R.string.etykietaKalibracja));
		audiometria.ustalOpis(null, null);
		audiometria.ustalSzumMaskujacy(false);

		generatorDzwieku.ustalTypRetspl(GeneratorDzwieku.TypRetspl.ZERO);

		AudiogramBekesyego.Dane dane = null;
		// A restored state takes priority over the arguments set by ustalArgumenty, so values
		// changed during the session survive recreation.
		Bundle argumenty = (polozenie != null) ? polozenie : getArguments();
		if (argumenty != null) {

			rodzajWspKalib = argumenty.getInt(RODZAJ_WSP_KALIB);
			bylaInformacjaOSygnaleTestowym = argumenty.getBoolean(BYLA_INFORMACJA_O_SYGNALE_TESTOWYM, false);

			dane = AudiogramBekesyego.Dane.Parsuj(argumenty.getString(AUDIOMETRIA_DANE));
		}

		//Jesli nie ma danych, to utworz je
		if (dane == null) {
			// One curve is enough: calibration reads only index 0 of czestotliwosci and krzywa.
			dane = new AudiogramBekesyego.Dane(1);
		}

		audiometria.ustalDane(dane);
	}


	//Sposob konstruowania interfejsu uzytkownika
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup viewGroup, Bundle polozenie) {

		widok = super.onCreateView(li, viewGroup, polozenie);
		przyciskNastKrzywa.setVisibility(View.GONE);
		badanaStrona.setVisibility(View.GONE); //Nie jest wykonywane badanie par uszu

		return widok;
	}



	//Zapisanie stanu fragmentu
	@Override
	public void onSaveInstanceState(Bundle polozenie) {

		polozenie.putInt(RODZAJ_WSP_KALIB, rodzajWspKalib);
		polozenie.putBoolean(BYLA_INFORMACJA_O_SYGNALE_TESTOWYM, bylaInformacjaOSygnaleTestowym);

		super.onSaveInstanceState(polozenie);
	}


	//Ustalenie aktywnosci przyciskow
	@Override
	protected void uaktualnijPrzyciski() {

		super.uaktualnijPrzyciski();
		if (przyciskStartStop != null) {
			// Start/stop stays usable whatever the base class decided.
			przyciskStartStop.setEnabled(true);
		}
	}


	//Interfejs onClick() - kliknieto przycisk
	@Override
	public void onClick(View v) {

		super.onClick(v);

		// The dialog may then appear again when the restarted curve falls below -20 dB.
		if (przyciskRestartKrzywej == v) {
			//Po restarcie krzywej ponownie zapytaj o slyszalnosc sygnalu modulowanego
			bylaInformacjaOSygnaleTestowym = false;
		}
	}


	@Override
	public void przyAktualizacji(Object o) {
		super.przyAktualizacji(o);
		sprawdzCzyJestSlyszalnySynalModulowany();
	}


	//Gdy natezenie spadnie ponizej -20 dB, pyta osobe badana,
	//czy slyszy sygnal modulowany czy szum
	public void sprawdzCzyJestSlyszalnySynalModulowany() {
		// The question is asked at most once per curve; the flag is cleared only by a curve
		// restart.
		if (!bylaInformacjaOSygnaleTestowym && audiometria.podajAktIntensywnosc() < -20.0) {

			// Set before posting, so updates that arrive before the UI thread runs the task do not
			// queue further dialogs.
			bylaInformacjaOSygnaleTestowym = true; //Juz bylo sprawdzanie czy jest slyszalny sygnal modulowany
			//(chodzi o to, aby nie sprawdzac tego zbyt czesto)

			uchwytUI.post(new Runnable() { //Musi zostac wykonane w watku interfejsu uzytkownika

				@Override
				public void run() {
					podniesPrzyciskSlysze();

					OknoSprawdzCzyJestSlyszalnySygnalModulowany okno = new OknoSprawdzCzyJestSlyszalnySygnalModulowany();
					// The dialog reaches this fragment only through its target; its buttons do
					// nothing once the target is gone.
					okno.setTargetFragment(KalibracjaBekesyegoFragment.this, 0);
					okno.show(requireFragmentManager(), null);
				}
			});
		}
	}


	//Okno z zapytaniem czy osoba badana slyszy sygnal modulowany lub szum
	public static class OknoSprawdzCzyJestSlyszalnySygnalModulowany extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle polozenie) {

			AlertDialog.Builder budowniczy = new AlertDialog.Builder(getActivity());

			budowniczy.setMessage(R.string.sygnalModulowanyZapytanie);

			//Wybor slyszenia, ze sygnalu modulowanego
			budowniczy.setPositiveButton(R.string.przyciskSlyszeSygnalModulowany,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "Modulated signal heard" lets the measurement continue.
							if (getTargetFragment() != null) {
								((KalibracjaBekesyegoFragment)getTargetFragment()).audiometria.start();
							}
						}
					}
			);

			//Wybor slyszenia, ze szumu
			budowniczy.setNegativeButton(R.string.przyciskSlyszeSzum,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "Noise heard" restarts the measurement.
							if (getTargetFragment() != null) {
								((KalibracjaBekesyegoFragment)getTargetFragment()).audiometria.restart();
							}
						}
					}
			);


			AlertDialog okno = budowniczy.create();
			okno.setInverseBackgroundForced(true);
			okno.setCanceledOnTouchOutside(false); //Uniemozliwiam zamkniecie okna przez dotkniecie poza nim

			return okno;
		}
	}


	//Okno informacyjne o kalibracji tonalnej i sprawdzaniu poprawnosci polaczenia sluchawek
	public static class OknoInformacyjneOKalibracji extends OknoInformacyjneZeSprSluchawek {

		@Override
		protected int podajLiczbeStron() {
			// Page 0 describes the calibration; page 1 also requires headphones.
			return 2;
		}

		@Override
		protected String podajInformacje(int nrKrzywej) {
			return nrKrzywej == 0 ? getString(R.string.etykietaOpisWykonaniaKalibracji1) :
					getString(R.string.etykietaOpisWykonaniaKalibracji2);
		}
		
		@Override
		protected boolean czySprawdzajSluchawki(int nrKrzywej) {
			return nrKrzywej == 1;
		}

		@Override
		protected void zamknijOkno() {
			// The test starts only once the dialog is closed, not when it is skipped part way.
			super.zamknijOkno();

			//Zacznij badanie
			if (getTargetFragment() != null) {
				((KalibracjaBekesyegoFragment)getTargetFragment()).rozpocznijBadanie();
			}
		}
	}


	//Obliczenie mediany
	public static Double podajMediane(ArrayList<Double> wartosci) {

		// Sorts the caller's list in place. Empty gives NaN. For example, [4, 1, 3, 2] gives (2 +
		// 3) / 2 = 2.5, and [5, 1, 3] gives 3.
		Collections.sort(wartosci);
		if (wartosci.size() == 0) {
			return Double.NaN;
		}
		if (wartosci.size() % 2 == 0) {
			return (wartosci.get(wartosci.size() / 2 - 1) + wartosci.get(wartosci.size() / 2)) / 2d;

		} else {
			return wartosci.get((wartosci.size() - 1) / 2);
		}
	}


	//Uzyskanie wspolczynnikow kalibracji z wynikow badania
	public WspKalibMobile konwertujWynikiNaWspKalib() {

		WspKalibMobile wspKalib = new WspKalibMobile();
		boolean poprawna = true; //Zmienna przyjmuje wartosc false, gdy dla ktorejs
		//czestotliwosci brak pomiarow

		wspKalib.id = 0; //Identyfikator nieustalony

		wspKalib.rodzajWsp = rodzajWspKalib;

		//Czestotliwosci testowe
		wspKalib.czest = WspKalibMobile.CZEST_KALIB_WIELOCZESTOTLIWOSCIOWEJ.clone();

		//Wartosci odniesienia - mediany pomiarow w pasmie oktawowym wokol kazdej czestotliwosci
		wspKalib.zeroRef = new double[wspKalib.czest.length];
		AudiogramBekesyego.Dane dane = audiometria.podajDane();
		// Only curve 0 is read.
		if (dane != null && dane.czestotliwosci != null && dane.czestotliwosci[0] != null) {

			for (int nrCzestotliwosci = 0; nrCzestotliwosci < wspKalib.czest.length; nrCzestotliwosci++) {

				ArrayList<Double> pomiarNatPl = new ArrayList<>();

				for (int nrPomiaru = 0; nrPomiaru < dane.czestotliwosci[0].length; nrPomiaru++) {

					// The band runs half an octave either side, (f / sqrt 2, f * sqrt 2]. For f =
					// 1000 Hz that is 707.1 to 1414.2 Hz. A point exactly on a boundary counts
					// only for the band whose upper edge it is.
					double warDolnaPasmo = Math.pow(2, Math.log(wspKalib.czest[nrCzestotliwosci]) / Math.log(2) - 0.5);
					double warGornaPasmo = Math.pow(2, 0.5 + Math.log(wspKalib.czest[nrCzestotliwosci]) / Math.log(2));

					if (warDolnaPasmo < dane.czestotliwosci[0][nrPomiaru] &&
							dane.czestotliwosci[0][nrPomiaru] <= warGornaPasmo) {
						pomiarNatPl.add(dane.krzywa[0][nrPomiaru]);
					}
				}
				wspKalib.zeroRef[nrCzestotliwosci] = podajMediane(pomiarNatPl);
				// One frequency band with no points is enough to reject the whole calibration.
				poprawna = poprawna && !Double.isNaN(wspKalib.zeroRef[nrCzestotliwosci]);
			}

			// The raw curve is kept alongside the medians.
			wspKalib.daneSurowe = dane.doLancuchaZnakow(); //Zachowuje pomiar surowy
		}

		if (poprawna) {
			return wspKalib;

		} else {
			return null; //Brak pomiarow dla ktorejs czestotliwosci - uniewaznij pomiar
		}
	}


	//Zapisanie wynikow badania
	@Override
	public void zapiszWyniki() {

		WspKalibMobile wspKalib = konwertujWynikiNaWspKalib();
		if (wspKalib != null) {
			// The toast appears before the background save has run.
			Toast.makeText(getActivity(), getString(R.string.etykietaKalibracjaZakonczona), Toast.LENGTH_SHORT).show();
			new KalibracjaBekesyegoFragment.ZapisWspKalib(wspKalib, rejestratorSzumu.podajSzumTla()).
					ustalMoznaAnulowac(false).uruchom();

		} else { //Kalibracja niepoprawna - uniewaznij pomiar
			// Nothing is saved for a rejected calibration.
			new OknoNiepoprawnaKalibracja().show(requireFragmentManager(), null);
		}
	}


	//Zadanie klasy ZapisWspKalib to zapisanie wspolczynnikow kalibracji do pamieci oraz serwera
	public static class ZapisWspKalib extends BadanieSluchu.ZadanieWTle {

		protected final WspKalibMobile wspKalib;
		protected final RejestratorSzumu.SzumTla szumTla;

		public ZapisWspKalib(WspKalibMobile wspKalib, RejestratorSzumu.SzumTla szumTla) {

			super();
			this.wspKalib = wspKalib;
			this.szumTla = szumTla;
		}

		//W tle zapisz wspolczynniki kalibracji
		@Override
		public boolean wykonajWTleZKontrolaBledu(Context kontekst) {

			// Both server writes share one try block, so a failure in the first also skips the
			// background noise record.
			try {
				new BazaDanychSerwer(kontekst).zapiszWspKalib(wspKalib);
				new BazaDanychSerwer(kontekst).zapiszSzumTla(wspKalib.id, null, szumTla);
			}
			catch (Exception e) {
				//Bledy zapisu na serwerze sa ignorowane
			}

			//Wyniki badania mobilnego zapamietaj lokalnie
			wspKalib.zapisz(kontekst);

			// Reports success even if the server writes failed, because the local copy has already
			// been stored.
			return true;
		}


		@Override
		public void przyZakonczeniuZSukcesem() {

			//Wyswietl interfejs wyboru sluchawek
			BadanieSluchu.badanieSluchu.get().zamienFragment(new WyborSluchawekFragment(), true);

			//Wyswietl interfejs audiometrii tonalnej
			AudiometriaTonalnaFragment audiometria = new AudiometriaTonalnaFragment();
			audiometria.ustalArgumenty(wspKalib);
			BadanieSluchu.badanieSluchu.get().zamienFragment(audiometria, false);

			//Okno informacyjne o audiometrii tonalnej
			AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej okno =
					new AudiometriaTonalnaFragment.OknoInformacyjneOAudiometriiTonalnej();

			// The information dialog targets the new tonal audiometry fragment, so closing it
			// reaches that fragment.
			okno.setTargetFragment(audiometria, 0);
			okno.show(BadanieSluchu.badanieSluchu.get().getSupportFragmentManager(), null);
		}
	}


	//Informacja o niepoprawnym badaniu
	public static class OknoNiepoprawnaKalibracja extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle polozenie) {

			AlertDialog.Builder budowniczy = new AlertDialog.Builder(getActivity());
			budowniczy.setMessage(R.string.etykietaNiepoprawnaKalibracja);
			budowniczy.setPositiveButton(R.string.przyciskOk, null);

			//Utworzenie okna
			AlertDialog okno = budowniczy.create();
			okno.setInverseBackgroundForced(true);
			okno.setCanceledOnTouchOutside(false); //Uniemozliwiam zamkniecie okna przez dotkniecie poza nim

			return okno;
		}
	}
}
