/*
 * Runs the sync activity's progress screen for an import instead: it skips the account dialog and
 * at once starts a background task that imports tests from the device account. It then reports the
 * count or a known error in a toast and finishes with a true result.
 */
package mobile.prinovia.ustawienia;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.baza.SynchronizacjaDanych;
import mobile.prinovia.pro.R;

public class UstawieniaImport extends UstawieniaSynchronizacja {
	
	@Override
	protected void utworzOknoDialogowe(Bundle savedInstanceState) {
		// onResume has not run yet when onCreate calls this, so the static link is set here for
		// the task to find this activity when it starts.
		ustawieniaSynchronizacja = this;
		new ImportBadanZKontaUrzadzenia().uruchom();
	}
	
	public static class ImportBadanZKontaUrzadzenia extends UstawieniaSynchronizacja.ZadanieWTle {
		
		/**
		 * Count returned by the import; negative values are error codes, and only
		 * BLAD_BRAK_WERSJI_PODSTAWOWEJ gets a message.
		 */
		int liczbaZaimportowanychBadan = 0;

		@Override
		protected boolean wykonajWTleZKontrolaBledu(Context context) throws IOException {
			liczbaZaimportowanychBadan = new SynchronizacjaDanych().importujZKontaUrzadzenia(context);
			return true;
		}
		
		@Override
		protected void przyZakonczeniuZSukcesem() {
			final Context context = podajAktywnosc();
			
			if (liczbaZaimportowanychBadan >= 0)
				Toast.makeText(
					context, 
					context.getString(R.string.etykietaZaimportowanoBadania).replace("%%liczba", Integer.valueOf(liczbaZaimportowanychBadan).toString()), 
					Toast.LENGTH_LONG
				).show();
			else if (liczbaZaimportowanychBadan == SynchronizacjaDanych.BLAD_BRAK_WERSJI_PODSTAWOWEJ)
				Toast.makeText(context, context.getString(R.string.etykietaBrakWersjiDarmowej), Toast.LENGTH_LONG).show();
			
			ustawieniaSynchronizacja.zakoncz(true);
		}
	}

}
