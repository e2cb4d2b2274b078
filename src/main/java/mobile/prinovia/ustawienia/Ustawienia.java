/*
 * Settings activity built from a preference XML. It fills summaries at start, opens sub-screens on
 * click, and handles checkbox changes for noise monitoring, sync and the printed logo. Sync and
 * logo changes start other activities, and onActivityResult passes their results to
 * ustalSynchronizacje or ustalLogo, which save to the default SharedPreferences and then refresh
 * the checkbox and summary. Runtime permission answers come back in onRequestPermissionsResult,
 * keyed by the DOSTEP_ codes. Nested preference screens open as dialogs, and setUpNestedScreen
 * adds a toolbar with a back action to each.
 */
package mobile.prinovia.ustawienia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

/**
 * Settings screen. Most changes are stored by hand here, because the change listener returns false
 * for the sync and logo checkboxes, and for the noise-monitor checkbox while the recording
 * permission is missing. Returning false stops the preference from saving the value itself.
 */
public class Ustawienia extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Request codes for runtime permissions, matched in onRequestPermissionsResult; they are a
	 * separate channel from the ZAPYTANIE_ activity request codes, so equal values do not clash.
	 */
	protected final static int DOSTEP_DO_KONT = 0;
	protected final static int DOSTEP_DO_NAGRYWANIA_DZWIEKU = 1;
	
	/**
	 * Extra key under which the sync screen returns its boolean result to onActivityResult.
	 */
	public final static String WYNIK_SYNCHRONIZACJA = "wynikSynchronizacja";
	/**
	 * Also used as the SharedPreferences key holding the file name of the copied logo; null there
	 * means no logo.
	 */
	public final static String WYNIK_WYBOR_LOGO = "wynikWyborLogo";
	
	public static final int ZAPYTANIE_SYNCHRONIZACJA = 0;
	public static final int ZAPYTANIE_WYBOR_LOGO = 1;

	/**
	 * Resolves a string resource holding a preference key into the preference on the loaded
	 * screen.
	 */
	public Preference podajWlasciwosc(int klucz) {
		return findPreference(getString(klucz));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		podajWlasciwosc(R.string.wlasciwosciCzestBadania).setOnPreferenceClickListener(this);
		podajWlasciwosc(R.string.wlasciwosciPrezentacjaBodzca).setOnPreferenceClickListener(this);
		podajWlasciwosc(R.string.wlasciwosciMonitorowanieSzumuTla).setOnPreferenceChangeListener(this);
		podajWlasciwosc(R.string.wlasciwosciSynchronizacja).setOnPreferenceChangeListener(this);
		// Summaries are built from stored values here, because the XML alone cannot show the
		// login, header text or logo file name.
		uaktualnijOpisWlasciwosciSynchronizacja();
		podajWlasciwosc(R.string.wlasciwosciOAplikacji).setOnPreferenceClickListener(this);
		podajWlasciwosc(R.string.wlasciwosciImportBadan).setOnPreferenceClickListener(this);
		podajWlasciwosc(R.string.wlasciwosciNaglowek).setOnPreferenceChangeListener(this);
		uaktualnijOpisWlasciwosciNaglowek();
		podajWlasciwosc(R.string.wlasciwosciLogo).setOnPreferenceChangeListener(this);
		uaktualnijOpisWlasciwosciLogo();
		
		// Outside the pro build the data-storage entry is removed from its parent screen, so it is
		// never shown.
		if (!BadanieSluchu.APLIKACJA_PRO)
			((PreferenceScreen)podajWlasciwosc(R.string.wlasciwosciDaneDrukowaniePrzechowywanie)).removePreference(podajWlasciwosc(R.string.wlasciwosciPrzechowywanieDanych));
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		if (preference instanceof PreferenceScreen) {
			setUpNestedScreen((PreferenceScreen) preference);
		}
		
		// Returning false leaves the click unconsumed, so the framework still opens the nested
		// screen as usual.
		return false;
	}
	
	/**
	 * A nested PreferenceScreen opens in its own Dialog with no action bar; this inserts a toolbar
	 * whose navigation button dismisses that dialog. Nothing happens if the screen has no dialog
	 * yet.
	 */
	public void setUpNestedScreen(PreferenceScreen screen) {
		final Dialog dialog = screen.getDialog();
		
		if (dialog != null) {
			final Toolbar bar;
			
			// On newer platforms the list can sit one to three levels below the LinearLayout, so
			// up to three parents are checked. If none matches, the toolbar is inflated but not
			// added, yet it still gets a title and listener below.
			if (Build.VERSION.SDK_INT >= 24) {
				final View listView = dialog.findViewById(android.R.id.list);
				final ViewParent listParent = listView.getParent();
				LinearLayout linearLayout = null;
				
				if (listParent instanceof LinearLayout)
					linearLayout = (LinearLayout)listParent;
				else if (listParent.getParent() instanceof LinearLayout)
					linearLayout = (LinearLayout)listParent.getParent();
				else if (listParent.getParent().getParent() instanceof LinearLayout)
					linearLayout = (LinearLayout)listParent.getParent().getParent();
				
				bar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.settings_toolbar, linearLayout, false);

				if (linearLayout != null)
					linearLayout.addView(bar, 0);
			} else if (Build.VERSION.SDK_INT >= 14) {
				final LinearLayout linearLayout = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
				bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, linearLayout, false);

				if (linearLayout != null)
					linearLayout.addView(bar, 0);
			} 
			
			else {
				// On the oldest platforms the list is taken out and added back with top padding,
				// then the toolbar is added last so it is drawn over that padded strip.
				final ViewGroup root = dialog.findViewById(android.R.id.content);
				final ListView listContent = (ListView)root.getChildAt(0);
				root.removeAllViews();
				
				bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
				int height;
				TypedValue tv = new TypedValue();
				// Padding uses the theme's action bar height; the fallback reads the toolbar's own
				// height, which is 0 for a view just inflated and not yet laid out.
				if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
					height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				else
					height = bar.getHeight();
				
				listContent.setPadding(0, height, 0, 0);
				root.addView(listContent);
				root.addView(bar);
			}
			
			bar.setTitle(screen.getTitle());
			bar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * True only when the stored flag is set and this is the pro build, so a free build always
	 * reports sync as off.
	 */
	public static boolean czySynchronizacja(Context kontekst) {
		return PreferenceManager.getDefaultSharedPreferences(kontekst).getBoolean(kontekst.getString(R.string.wlasciwosciSynchronizacja), false) &&
			   BadanieSluchu.APLIKACJA_PRO;
	}
	
	/**
	 * Account type and verified-flag key read when building the sync summary below.
	 */
	public static final String PRINOVIA_TYP_KONTA = "mobile.prinovia";
	public static final String KONTO_ZWERYFIKOWANE = "kontoZweryfikowane";
	
	/**
	 * Writes the flag by hand and then checks the box, because onPreferenceChange returns false
	 * for this checkbox and the preference never saves the value itself.
	 */
	public void ustalSynchronizacje(boolean synchronizacja) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.wlasciwosciSynchronizacja), synchronizacja).apply();
		((CheckBoxPreference)podajWlasciwosc(R.string.wlasciwosciSynchronizacja)).setChecked(synchronizacja);
		uaktualnijOpisWlasciwosciSynchronizacja();
	}
	
	public void uaktualnijOpisWlasciwosciSynchronizacja() {

		String opis = getString(czySynchronizacja(getBaseContext()) ? R.string.opisWlasciwosciSynchrWl : R.string.opisWlasciwosciSynchrWyl);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String login = preferences.getString(BazaDanychSerwer.SYNCHRONIZACJA_KONTO, ""), niezweryfikowany;
		
		// The unverified note appears only when the stored account type equals PRINOVIA_TYP_KONTA
		// and KONTO_ZWERYFIKOWANE is false; for any other account type it is an empty string.
		niezweryfikowany = (PRINOVIA_TYP_KONTA.equals(preferences.getString(BazaDanychSerwer.SYNCHRONIZACJA_TYP_KONTA, ""))) &&
						   (!preferences.getBoolean(KONTO_ZWERYFIKOWANE, false)) ? getString(R.string.opisKontoNieZweryfikowane) : "";
		
		// Every %%login in the template becomes the stored login, or nothing when none is stored;
		// %%niezweryfikowany becomes the note or nothing.
		opis = opis
				.replace("%%login", (login != null ? login : ""))
				.replace("%%niezweryfikowany", niezweryfikowany);
		
		podajWlasciwosc(R.string.wlasciwosciSynchronizacja).setSummary(opis);
	}

	public void uaktualnijOpisWlasciwosciNaglowek() {
		String naglowek = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.wlasciwosciNaglowek), null);
		// A null or empty header falls back to the generic description text.
		String opis = naglowek == null || "".equals(naglowek) ? getString(R.string.opisWlasciwosciNaglowek) : naglowek;
				
		podajWlasciwosc(R.string.wlasciwosciNaglowek).setSummary(opis);
	}
	
	/**
	 * Records the chosen logo file, or clears it when passed null. The copy under the new name is
	 * already written when this runs, so the old file is deleted only if its name differs;
	 * otherwise the fresh copy would be lost.
	 */
	public void ustalLogo(String wybranePlik) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String stareWybranePlik = preferences.getString(WYNIK_WYBOR_LOGO, null);
		
		if ((stareWybranePlik != null) && (!stareWybranePlik.equals(wybranePlik)))
			getApplicationContext().deleteFile(stareWybranePlik);

		final SharedPreferences.Editor edytor = preferences.edit();
		
		// The checkbox flag and the file name are written in one edit, so the flag is true exactly
		// when a name is stored.
		edytor.putBoolean(getString(R.string.wlasciwosciLogo), wybranePlik != null);
		edytor.putString(WYNIK_WYBOR_LOGO, wybranePlik);
		edytor.apply();
		
		uaktualnijOpisWlasciwosciLogo();
	}
	
	public void uaktualnijOpisWlasciwosciLogo() {
		String wybranePlik = PreferenceManager.getDefaultSharedPreferences(this).getString(WYNIK_WYBOR_LOGO, null);
		String opis;
		
		if (wybranePlik == null)
			opis = getString(R.string.opisWlasciwosciLogo);
		else {
			final File plik = getApplicationContext().getFileStreamPath(wybranePlik);
			// Three summaries: no logo chosen, logo file present in the app's files directory, or
			// name stored but file gone. Each %%logo is replaced by the file name.
			opis = getString(((plik != null) && (plik.exists())) ? R.string.opisWlasciwosciLogoWybrane : R.string.opisWlasciwosciLogoBrakPliku)
					.replace("%%logo", wybranePlik);

		}
		
		CheckBoxPreference logo = (CheckBoxPreference)podajWlasciwosc(R.string.wlasciwosciLogo);
		
		logo.setChecked(wybranePlik != null);
		logo.setSummary(opis);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// The change listener runs before the value is saved. Returning true lets the checkbox
		// save it; returning false keeps the old value.
		if ((preference == podajWlasciwosc(R.string.wlasciwosciMonitorowanieSzumuTla)) &&
			((newValue instanceof Boolean))) {
			// Turning monitoring off is always accepted.
			if (!(Boolean)newValue)
				return true;

			// Without the recording permission the box stays unchecked; if the user then grants
			// it, onRequestPermissionsResult checks the box.
			if ((ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, DOSTEP_DO_NAGRYWANIA_DZWIEKU);
				return false;
			}

			return true;
		} else if ((preference == podajWlasciwosc(R.string.wlasciwosciSynchronizacja)) &&
				   ((newValue instanceof Boolean))) {
			
			if ((Boolean)newValue) { 
				// From API 26 on the sync screen opens directly. Older platforms first need the
				// accounts permission at runtime, and onRequestPermissionsResult then opens the
				// screen.
				if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) 
					startActivityForResult(new Intent(this, UstawieniaSynchronizacja.class), ZAPYTANIE_SYNCHRONIZACJA);
				else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED))
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.GET_ACCOUNTS}, DOSTEP_DO_KONT);
				else 
					startActivityForResult(new Intent(this, UstawieniaSynchronizacja.class), ZAPYTANIE_SYNCHRONIZACJA);
				// The box stays as it was until the sync screen returns a result, which
				// ustalSynchronizacje then applies.
				return false; 
			} else
				ustalSynchronizacje(false);
		} else if (preference == podajWlasciwosc(R.string.wlasciwosciNaglowek)) {
			// The new text is saved before the summary refresh, because the refresh reads from
			// SharedPreferences and the preference itself saves only after true is returned.
			PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putString(getString(R.string.wlasciwosciNaglowek), (newValue != null ? newValue.toString() : null))
				.apply();
			uaktualnijOpisWlasciwosciNaglowek();
			return true;
		} else if ((preference == podajWlasciwosc(R.string.wlasciwosciLogo)) &&
			       ((newValue instanceof Boolean))) {
			// Checking the box only opens an image chooser; the box and summary change in
			// ustalLogo after a file has been copied. Unchecking clears the logo and deletes its
			// file.
			if ((Boolean)newValue) {
				final Intent wybierzPlikIntent = new Intent(Intent.ACTION_GET_CONTENT);
				wybierzPlikIntent.setType("image/*");
				startActivityForResult(Intent.createChooser(wybierzPlikIntent, getString(R.string.etykietaWybierzLogo)), ZAPYTANIE_WYBOR_LOGO);
			} else
				ustalLogo(null);
		}

		// Other changes, including a non-Boolean value for a checkbox, are refused here.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		if (requestCode == DOSTEP_DO_KONT) {
			// The sync screen opens once the request returns, whatever the user answered.
			startActivityForResult(new Intent(this, UstawieniaSynchronizacja.class), ZAPYTANIE_SYNCHRONIZACJA);
		} else if (requestCode == DOSTEP_DO_NAGRYWANIA_DZWIEKU) {
			// An empty grantResults array, such as for a cancelled request, leaves the box
			// unchecked.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				((CheckBoxPreference)podajWlasciwosc(R.string.wlasciwosciMonitorowanieSzumuTla)).setChecked(true);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int czynnosc, int wynik, Intent intent) {
		// The returned flag defaults to false if the extra is absent.
		if ((czynnosc == ZAPYTANIE_SYNCHRONIZACJA) && (wynik == Activity.RESULT_OK))
			ustalSynchronizacje(intent.getBooleanExtra(WYNIK_SYNCHRONIZACJA, false));
		else if ((czynnosc == ZAPYTANIE_WYBOR_LOGO) && (wynik == Activity.RESULT_OK)) {
			// The display name, orientation and local copy are taken in this order, and the copy
			// is saved under that name. Any exception along the way clears the logo instead of
			// keeping a half-made one.
			try {
				String plik = podajNazwePliku(intent.getData());	
				int orientacja = podajOrientacjeObrazu(intent.getData());
				wykonajKopieLokalna(intent.getData(), orientacja, plik);
				
				ustalLogo(plik);
			} catch (Exception e) {
				ustalLogo(null);
			}
		}
		
		super.onActivityResult(czynnosc, wynik, intent);
	}

	/**
	 * Reads the display name only when exactly one row is returned. Only the last path segment is
	 * kept, so the copy is always named inside the app's files directory.
	 */
	private String podajNazwePliku(Uri uri) {
		final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		String wynik = null;
		
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				wynik = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
			}
			
			cursor.close();
		}
		
		// For example, a display name "a/b/logo.png" gives "logo.png"; a null name stays null.
		return wynik != null ? new File(wynik).getName() : null;
	}
	
	/**
	 * Returns the rotation in degrees from MediaStore, queried only on API 29 and above. Older
	 * platforms, a null cursor, or a row count other than one all give 0, which means no rotation.
	 */
	public int podajOrientacjeObrazu(Uri uri) {
		Cursor cursor = null;
		
		if (android.os.Build.VERSION.SDK_INT >= 29)
			cursor = getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
		
		int wynik = 0;
		
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// Column 0 is the only projected column, ORIENTATION.
				wynik = cursor.getInt(0);
			}
			
			cursor.close();
		}
		
		return wynik;
	}
	
	/**
	 * Decodes the image in two passes: first bounds only, to pick a sample size, then the pixels.
	 * The result is rotated and written as PNG to the app's private files directory under the
	 * given name.
	 */
	private void wykonajKopieLokalna(Uri uri, int orientacja, String plik) throws IOException {
		final BitmapFactory.Options opcje = new BitmapFactory.Options();
		opcje.inJustDecodeBounds = true;

		final InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri);

		if (inputStream != null) {
			BitmapFactory.decodeStream(inputStream, null, opcje);
			inputStream.close();
		}
		
		// The target edge is a quarter of 750 dp in pixels; at a density of 2.0 that is 1500 px
		// and then 375 px.
		int rozmiarZnacznika = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 750, getResources().getDisplayMetrics());
		float rozmiarObrazu = rozmiarZnacznika / 4.0f;
		
		final BitmapFactory.Options opcje2 = new BitmapFactory.Options();
		
		// For a 4000 x 3000 image and a 375 px target, the ratios are 10.67 and 8, so the sample
		// size is 10. If the bounds pass read nothing, the sizes are 0 or negative and the max
		// with 1 keeps the full size.
		opcje2.inSampleSize = (int)Math.max(1.0f, Math.max(opcje.outHeight / rozmiarObrazu, opcje.outWidth / rozmiarObrazu)); 
		
		Bitmap grafika = null;
		
		final InputStream inputStream2 = getApplicationContext().getContentResolver().openInputStream(uri);
		
		if (inputStream2 != null) {
			grafika = BitmapFactory.decodeStream(inputStream2, null, opcje2);
			inputStream2.close();
		}
		
		final Matrix macierz = new Matrix();
		// A rotation of 0 leaves the bitmap unrotated; the filter flag smooths other angles.
		macierz.postRotate(orientacja);
		
		// If the image cannot be decoded no file is written, yet the caller still stores the name,
		// so the summary then reports the file as missing.
		if (grafika != null) {
			final Bitmap grafikaObrocona = Bitmap.createBitmap(grafika, 0, 0, grafika.getWidth(), grafika.getHeight(), macierz, true);
	
			final OutputStream outputStream = getApplicationContext().openFileOutput(plik, Context.MODE_PRIVATE);
			grafikaObrocona.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
			outputStream.flush();
			outputStream.close();
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == podajWlasciwosc(R.string.wlasciwosciCzestBadania))
			startActivity(new Intent(this, CzestBadania.class));
		else if (preference == podajWlasciwosc(R.string.wlasciwosciPrezentacjaBodzca))
			startActivity(new Intent(this, PrezentacjaBodzca.class));
		else if (preference == podajWlasciwosc(R.string.wlasciwosciImportBadan))
			startActivity(new Intent(this, UstawieniaImport.class));
		else if (preference == podajWlasciwosc(R.string.wlasciwosciOAplikacji))
			startActivity(new Intent(this, OAplikacji.class));

		// Returning false lets the framework go on with its normal click handling after the
		// sub-screen is started.
		return false;
	}
}
