package mobile.prinovia.audiometriaBekesyego;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mobile.prinovia.GeneratorDzwieku;
import mobile.prinovia.pro.R;

//Okno informacyjne razem ze sprawdzeniem sluchawek
public class OknoInformacyjneZeSprSluchawek extends DialogFragment implements View.OnClickListener {

	protected TextView infoNrKrzywej;
	protected TextView informacja;
	protected Button przyciskPomin;
	protected Button przyciskNastepny;
	protected int nrKrzywej;
	protected ScheduledExecutorService sprawdzanieSluchawek;
	/**
	 * Runnables posted from the scheduler thread run on the looper of the thread that created this
	 * fragment.
	 */
	protected final Handler uchwyt = new Handler();


	//Sposob konstruowania interfejsu uzytkownika
	@Override
	public Dialog onCreateDialog(Bundle polozenie) {

		AlertDialog.Builder budowniczy = new AlertDialog.Builder(requireActivity());
		View widok = requireActivity().getLayoutInflater().inflate(R.layout.informacje, null);

		infoNrKrzywej = widok.findViewById(R.id.etykietaNrStrony);
		// The page counter is shown only for multi-page dialogs.
		infoNrKrzywej.setVisibility(podajLiczbeStron() > 1 ? View.VISIBLE : View.GONE);

		informacja = widok.findViewById(R.id.etykietaInformacja);
		informacja.setText(podajInformacje(0));

		budowniczy.setView(widok);
		budowniczy.setNegativeButton(R.string.przyciskPomin, null); //pole domyslnie ustawiono na brak akcji,
		//a potem przypisze ja wlasna (po to, aby okno nie bylo zamykane automatycznie po przycisnieciu
		//przycisku przez uzytkownika)
		budowniczy.setPositiveButton(R.string.przyciskOk, null);

		//Utworzenie okna
		AlertDialog okno = budowniczy.create();
		// The dialog's buttons exist only after it is shown, so their listeners are attached
		// there.
		okno.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				OknoInformacyjneZeSprSluchawek.this.onShow(dialog);
			}
		});
		okno.setInverseBackgroundForced(true);
		okno.setCanceledOnTouchOutside(false); //Uniemozliwiam zamkniecie okna przez dotkniecie poza nim

		return okno;
	}


	@Override
	public void onResume() {
		super.onResume();
		// onPause stops the polling, so it is restarted here.
		uaktualnij(); //Wznow sprawdzanie czy sluchawki sa dostepne
	}


	//Po wyswietleniu okna przypisuje obsluge przyciskow i uaktualnia interfejs
	public void onShow(DialogInterface dialog) {

		AlertDialog okno = (AlertDialog)dialog;

		//Przypisz procedury, ktore uruchamiane sa po przycisnieciu przycisków
		przyciskPomin = okno.getButton(Dialog.BUTTON_NEGATIVE);
		przyciskPomin.setOnClickListener(this);
		przyciskNastepny = okno.getButton(Dialog.BUTTON_POSITIVE);
		przyciskNastepny.setOnClickListener(this);

		infoNrKrzywej.setTextColor(przyciskNastepny.getCurrentTextColor());

		// uaktualnij needs the fragment's context to check the headphones.
		if (getContext() != null) { //Jesli juz wygenerowane zostal kontekst Fragmentu

			//Uaktualnij stan interfejsu w zaleznosci od dolaczonych sluchawek
			uaktualnij();
		}
	}


	@Override
	public void onPause() {
		super.onPause();

		if (sprawdzanieSluchawek != null) {
			// Cleared to null so that the next uaktualnij creates a new scheduler.
			sprawdzanieSluchawek.shutdown();
			sprawdzanieSluchawek = null;
		}
	}


	//Ustalenie liczby informacji o podlaczaniu sluchawek
	protected int podajLiczbeStron() {
		// Subclasses override the number of pages; nrKrzywej is kept below this value.
		return 1;
	}


	//Okresla, czy badac sluchawki dla krzywej o danym numerze
	protected boolean czySprawdzajSluchawki(int nrKrzywej) {
		return true;
	}


	//Okresla informacje o podlaczaniu sluchawek dla krzywej o danym numerze
	protected String podajInformacje(int nrKrzywej) {
		return "";
	}


	//Zamknij okno
	protected void zamknijOkno() {
		dismiss();
	}


	//Uaktualnia interfejs i co 100 ms sprawdza czy sluchawki sa dolaczone
	public void uaktualnij() {

		// Headphones are reported missing only on pages that check for them.
		boolean brakSluchawek = czySprawdzajSluchawki(nrKrzywej) && !GeneratorDzwieku.czyPodlaczoneSluchawki(getContext());

		//Uaktualnij etykiete ze strona informacji
		if (infoNrKrzywej != null) {
			infoNrKrzywej.setText((nrKrzywej + 1) + "/" + podajLiczbeStron());
		}

		//Uaktualnij etykiete z informacja
		if (informacja != null) {
			informacja.setText(podajInformacje(nrKrzywej) +
					(brakSluchawek ? "\n\n" + getString(R.string.etykietaOpisPodlaczSluchawki) : ""));
		}

		//Uaktualnij przycisk pominiecia sprawdzania sluchawek
		if (przyciskPomin != null) {
			przyciskPomin.setVisibility(brakSluchawek ? View.VISIBLE : View.GONE);
		}

		//Uaktualnij przycisk przejscia do następnej strony
		if (przyciskNastepny != null) {
			przyciskNastepny.setEnabled(!brakSluchawek);
		}

		//Jesli dla tej strony sprawdzane sa sluchawki, to rozpocznij cykliczne sprawdzanie
		if (czySprawdzajSluchawki(nrKrzywej) && sprawdzanieSluchawek == null) {

			sprawdzanieSluchawek = Executors.newScheduledThreadPool(1);
			sprawdzanieSluchawek.scheduleAtFixedRate(new Runnable() {

						@Override
						public void run() {

							//Procedura przekazywana do uchwytu jest wykonywana w wątku UI
							uchwyt.post(new Runnable() {

								@Override
								public void run() {

									// Ticks that arrive after the fragment is paused or
									// detached are ignored; onResume starts the polling again.
									if (getActivity() != null && isResumed()) {
										uaktualnij();
									}
								}
							});
						}
					}, 100, //Opoznienie przed wykonaniem pierwszego zadania
					100, //Odstep miedzy kolejnymi wykonywaniami zadania
					TimeUnit.MILLISECONDS);

		} else if (!czySprawdzajSluchawki(nrKrzywej) && sprawdzanieSluchawek != null) {
			// Pages that do not check headphones stop the polling.
			sprawdzanieSluchawek.shutdown();
			sprawdzanieSluchawek = null;
		}
	}


	//Interfejs onClick() - kliknieto przycisk
	@Override
	public void onClick(View v) {

		// Only Skip or OK move to the next page. With 2 pages, page 0 goes to page 1, and on page
		// 1 the window closes because 1 + 1 is not below 2.
		int przyrost = (przyciskPomin == v || przyciskNastepny == v) ? 1 : 0;

		//Przejdz do obslugi nastepnej krzywej lub zamknij okno
		if (nrKrzywej + przyrost < podajLiczbeStron()) {
			nrKrzywej += przyrost;
			uaktualnij();

		} else {
			zamknijOkno();
		}
	}


	//Jesli uzytkownik anuluje okno, to cofnij sie w stosie fragmentow
	@Override
	public void onCancel(DialogInterface dialog) {

		// Cancelling, for example with Back, also leaves the screen that opened the dialog.
		requireFragmentManager().popBackStack();
	}
}
