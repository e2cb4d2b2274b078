/*
 * Transparent-style host activity for account sync: it shows a progress indicator and, on first
 * creation, an account-choice dialog. Background tasks outlive any single instance, so they reach
 * the current activity and each other through two static fields. onResume sets the activity link
 * and wakes a waiting task, and onPause clears the link. zakoncz returns the boolean outcome to
 * the settings screen, which stores it.
 */
package mobile.prinovia.ustawienia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import mobile.prinovia.kontrolki.WskaznikPrzetwarzania;
import mobile.prinovia.pro.R;

public class UstawieniaSynchronizacja extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Set only while an instance is resumed; null while paused, so tasks must check it before
	 * touching the UI.
	 */
	public static UstawieniaSynchronizacja ustawieniaSynchronizacja = null;
	/**
	 * The running server task, stored and read through ustalZadanieWTle and podajZadanieWTle.
	 */
	public static ZadanieWTle zadanieNaSerwerze = null;
	
	protected WskaznikPrzetwarzania wskaznikPrzetwarzania = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.przetwarzanie);
		
		wskaznikPrzetwarzania = findViewById(R.id.przetwarzanie);
		wskaznikPrzetwarzania.setVisibility(View.INVISIBLE);
		
		utworzOknoDialogowe(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		ustawieniaSynchronizacja = this;
		
		// Wakes any thread waiting on the task's monitor, so a task paused while no activity was
		// showing can go on once one is resumed.
		if (zadanieNaSerwerze != null)
			synchronized (zadanieNaSerwerze.synchrObj) {
				zadanieNaSerwerze.synchrObj.notifyAll();
			}
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed with a hint, so the activity cannot be left while a task may still be
		// running.
		Toast.makeText(this, getString(R.string.etykietaOczekiwanieNaZakonczenieZadania), Toast.LENGTH_SHORT).show();				
	}
	
	@Override
	protected void onPause() {
		ustawieniaSynchronizacja = null;
		super.onPause();
	}
	
	protected void utworzOknoDialogowe(Bundle savedInstanceState) {
		// After recreation the fragment manager restores the existing dialog, so a second one is
		// shown only on first creation.
		if (savedInstanceState == null)
			new WyborKontaFragment().show(getSupportFragmentManager(), null);
	}
	
	protected void pokazIkonePrzetwarzania() {
		wskaznikPrzetwarzania.setVisibility(View.VISIBLE);
	}
	
	protected void ukryjIkonePrzetwarzania() {
		wskaznikPrzetwarzania.setVisibility(View.INVISIBLE);
	}	
	
	/**
	 * Reuses the launching intent as the result and sets RESULT_OK even when the outcome is false;
	 * the settings screen reads the flag.
	 */
	public void zakoncz(boolean wynik) {
		Intent wynikIntent = getIntent();
		wynikIntent.putExtra(Ustawienia.WYNIK_SYNCHRONIZACJA, wynik);
		setResult(RESULT_OK, wynikIntent);
		finish();
	}	
	
	public static class ZadanieWTle extends mobile.prinovia.ZadanieWTle {
		
		public ZadanieWTle() {
			wyswietlanieIkonyPrzetwarzania = true;
		}
		
		@Override
		public mobile.prinovia.ZadanieWTle podajZadanieWTle() {
			return zadanieNaSerwerze;
		}

		@Override
		public void ustalZadanieWTle(mobile.prinovia.ZadanieWTle aktualneZadanie) {
			zadanieNaSerwerze = (ZadanieWTle)aktualneZadanie;
		}
		
		@Override
		public FragmentActivity podajAktywnosc() {
			return ustawieniaSynchronizacja;
		}
		
		@Override
		public void pokazIkonePrzetwarzania() {
			if (ustawieniaSynchronizacja != null)
				ustawieniaSynchronizacja.pokazIkonePrzetwarzania();			
		}
		
		@Override
		public void ukryjIkonePrzetwarzania() {
			if (ustawieniaSynchronizacja != null)
				ustawieniaSynchronizacja.ukryjIkonePrzetwarzania();			
		}
		
		@Override
		protected void wyswietlKomunikatBledu() {
			final OknoKomunikatuFragment oknoKomunikatuFragment = new OknoKomunikatuFragment();
			int komunikat;
			
			// A connection failure shows either a server-down or an enable-internet message,
			// depending on jestInternet; any other failure is reported as a password mismatch.
			if (!bladPolaczenia)
				komunikat = R.string.etykietaNiezgodneHaslo;
			else
				komunikat = jestInternet ?  R.string.etykietaSerwerNiedostepny : R.string.etykietaWlaczInternet;

			oknoKomunikatuFragment.ustalArgumenty(podajAktywnosc().getString(komunikat));
			oknoKomunikatuFragment.show(podajAktywnosc().getSupportFragmentManager(), null);
		}
		
		public static class OknoKomunikatuFragment extends mobile.prinovia.ZadanieWTle.OknoKomunikatuFragment {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Closing the error dialog also finishes the activity, if one is showing, ending
				// the flow.
				if (ustawieniaSynchronizacja != null)
					ustawieniaSynchronizacja.finish();
				
				super.onDismiss(dialogInterface);
			}
		}
	}
}
