/*
 * Base fragment for a hearing examination screen that ties calibration coefficients, a tone
 * generator and a background-noise recorder to the fragment lifecycle. onCreate builds the
 * recorder and the generator from saved state or from arguments. onResume restarts the examination
 * and recording when badajPrzyWznowieniu is set, and onStop pauses recording while keeping that
 * flag, so the next resume picks up again. When the recorder reports high noise after a grace
 * period, or the user picks the menu item, the examination is paused and OknoMiernikaSzumu is
 * shown, after asking for microphone permission if it is missing. The dialog runs its own recorder
 * and, on OK or cancel, writes back whether automatic noise checks stay on and then restarts the
 * examination.
 */
package mobile.prinovia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import mobile.prinovia.kontrolki.WskaznikPostepu;
import mobile.prinovia.pro.R;

public class BadanieFragment extends Fragment implements RejestratorDzwieku.NasluchRejestratoraDzwieku {
    /**
     * Bundle keys shared by ustalArgumenty, onCreate and onSaveInstanceState, so arguments and
     * saved state use one format.
     */
    protected static final String WSP_KALIB = "wspKalib";
    protected static final String BADAJ_PRZY_WZNOWIENIU = "badajPrzyWznowieniu";
    protected static final String SPRAWDZAJ_POZIOM_SZUMU = "sprawdzajPoziomSzumu";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the microphone request.
     */
    protected static final int ZAPYTANIE_O_DOSTEP_DO_NAGRYWANIA_DZWIEKU = 0;

    /**
     * Default coefficients, replaced in onCreate whenever arguments or saved state exist.
     */
    protected WspKalibMobile wspKalib = new WspKalibMobile();
    /**
     * When true, onResume restarts the examination; rozpocznijBadanie sets it, onStop keeps it,
     * and the noise dialog clears it when it pauses the examination.
     */
    protected boolean badajPrzyWznowieniu = false;
    protected RejestratorSzumu rejestratorSzumu;
    /**
     * The noise dialog turns this off when the user dismisses it while noise is not in class 0,
     * which stops further automatic dialogs.
     */
    protected boolean sprawdzaniePoziomuSzumuTla = true;
    /**
     * Set after permission is granted, so the dialog opens in onResume once the permission screen
     * has gone, not from inside the permission callback.
     */
    protected boolean pokazOknoDialogoweMiernikaSzumuPrzyWznowieniu = false;
    protected GeneratorDzwieku generatorDzwieku;

    /**
     * Dodaj parametry przekazywane fragmentowi przy utworzeniu.
     * Metodę zaleca się używać zamiast przekazywania parametrów metodom tworzącym
     * obiekty. Dzięki temu parametry automatycznie zachowają się między zmianami
     * stanu fragmentu, np. przy obrocie ekranu.
     *
     * @param wspKalib współczynniki kalibracyjne.
     */
    public void ustalArgumenty(WspKalibMobile wspKalib) {
        // An existing Bundle is reused so other arguments already set are kept; the coefficients
        // are stored as a string and parsed back in onCreate.
        Bundle argumenty = getArguments();
        if (argumenty == null)
            argumenty = new Bundle();

        argumenty.putString(WSP_KALIB, wspKalib.doLancuchaZnakow());
        setArguments(argumenty);
    }

    @Override
    public void onCreate(Bundle stanZapisany) {
        super.onCreate(stanZapisany);
        setHasOptionsMenu(true);

        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        rejestratorSzumu = new RejestratorSzumu(audioManager);
        // Registering this fragment as listener sends each noise result to przyWyznaczeniuSzumTla.
        rejestratorSzumu.dodajPodsluchRejestratoraDzwieku(this);
        rejestratorSzumu.wczytajProgiSzumu(getContext());

        // Saved state takes precedence over arguments, so values changed at run time, such as
        // badajPrzyWznowieniu, survive recreation; with neither present the field defaults stay.
        Bundle parametry = stanZapisany != null ? stanZapisany : getArguments();
        if (parametry != null) {
            wspKalib = new WspKalibMobile(parametry.getString(WSP_KALIB));

            badajPrzyWznowieniu = parametry.getBoolean(BADAJ_PRZY_WZNOWIENIU, false);
            sprawdzaniePoziomuSzumuTla = parametry.getBoolean(SPRAWDZAJ_POZIOM_SZUMU, true);
            rejestratorSzumu.wczytajRozkladySzumu(parametry);
        }

        generatorDzwieku = new GeneratorDzwieku(audioManager);
        generatorDzwieku.ustalTypRetspl(GeneratorDzwieku.TypRetspl.TABLICA);
        generatorDzwieku.ustalPoziomRef(wspKalib.podajRodzajPoziomuRef() == WspKalibMobile.RodzajPoziomuRef.MAX ?
                GeneratorDzwieku.PoziomRef.MAX : GeneratorDzwieku.PoziomRef.MIN);
        // Row 0 holds frequencies and row 1 reference zero levels; cloning keeps later changes to
        // wspKalib arrays out of the generator's table.
        generatorDzwieku.ustalTabliceRetspl(new double[][]{wspKalib.czest.clone(), wspKalib.zeroRef.clone()});

        // Thresholds are loaded from the database only on first creation; after recreation the
        // values from wczytajProgiSzumu and the restored distributions are used.
        if (stanZapisany == null)
            rejestratorSzumu.wczytajProgiSzumuAsynchronicznieZBazyDanych(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(R.menu.menu_akcji_badanie, menu);
        // The meter item is visible while microphone access is missing, so the user can grant it,
        // or when background noise monitoring is on in preferences; it is hidden only when
        // permission is granted and monitoring is off.
        menu.findItem(R.id.menuMiernikSzumu).setVisible(
                ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.wlasciwosciMonitorowanieSzumuTla), false));
        menu.findItem(R.id.menuUstawienia).setVisible(false);
    }

    public GeneratorDzwieku podajGeneratorDzwieku() {
        return generatorDzwieku;
    }

    protected boolean czyMoznaPokazacOknoDialogoweMiernikaSzumu() {
        // A pending background task must be cancelled first; if anuluj returns false, the dialog
        // is not shown and the examination keeps running.
        return BadanieSluchu.zadanieWTle == null || BadanieSluchu.zadanieWTle.anuluj();
    }

    protected void pokazOknoDialogoweMiernikaSzumu() {
        if (!czyMoznaPokazacOknoDialogoweMiernikaSzumu())
            return;

        // Pauses with no restart on resume and passes true to zakoncz, so the host recorder is
        // stopped before the dialog starts its own recorder.
        wstrzymajBadanie(false, true);

        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is shown yet; onRequestPermissionsResult decides what follows.
            ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, ZAPYTANIE_O_DOSTEP_DO_NAGRYWANIA_DZWIEKU);
        } else {
            OknoMiernikaSzumu oknoMiernikaSzumu = new OknoMiernikaSzumu();
            // The target fragment lets the dialog's OK and cancel handlers reach this fragment's
            // fields.
            oknoMiernikaSzumu.setTargetFragment(BadanieFragment.this, 0);
            oknoMiernikaSzumu.show(requireFragmentManager(), null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denial, a cancelled request with empty results, or another request code all take the
        // else branch.
        if (requestCode == ZAPYTANIE_O_DOSTEP_DO_NAGRYWANIA_DZWIEKU && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Granting access also turns on background noise monitoring, so czyRejestracjaSzumuTla
            // returns true from then on.
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean(getString(R.string.wlasciwosciMonitorowanieSzumuTla), true)
                    .apply();
            pokazOknoDialogoweMiernikaSzumuPrzyWznowieniu = true;
        } else {
            // The examination was paused before the request, so it restarts without the meter;
            // recording stays off because czyRejestracjaSzumuTla requires the permission.
            rozpocznijBadanie();

            // The toast appears when the platform reports that no rationale should be shown, which
            // includes the case where the user chose not to be asked again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO))
                Toast.makeText(getContext(), getString(R.string.etykietaBrakZezwolenia), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuMiernikSzumu) {
            pokazOknoDialogoweMiernikaSzumu();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public static boolean czySaPodlaczoneSluchawki(Context kontekst) {
        // Without a context no headset can be checked, so the method reports none.
        if (kontekst == null)
            return false;

        AudioManager audioManager =
                (AudioManager) kontekst.getSystemService(Context.AUDIO_SERVICE);
        //noinspection deprecation
        return audioManager.isWiredHeadsetOn();
    }

    @Override
    public void przyWyznaczeniuSzumTla() {
        if (!czySaPodlaczoneSluchawki(getContext()))
            return; // sprawdź czy można monitorować szum tła także w przypadku słuchawek zewnętrznych i bluetooth.

        // Only readings taken with a wired headset reach the distribution update and the noise
        // check below.
        rejestratorSzumu.uaktualnijRozkladySzumu();

        // Only class 2, the highest of the three classes the dialog shows, triggers the automatic
        // dialog; classes 0 and 1 do not.
        boolean pokazOknoDialogoweJesliPrzekroczonoProgSzumu = 2 == rejestratorSzumu.podajKlaseSzumu();
        // All three conditions must hold: checks not turned off by the dialog, class 2, and a
        // recording time above the grace constant of 5. For example, a class-2 reading at
        // recording time 3 is ignored.
        if (sprawdzaniePoziomuSzumuTla && pokazOknoDialogoweJesliPrzekroczonoProgSzumu && KARENCJA_DLA_POWIADOMIENIA_O_SZUMIE_TLA < rejestratorSzumu.podajCzasRejestracji())
            pokazOknoDialogoweMiernikaSzumu();
    }

    public boolean czyRejestracjaSzumuTla() {
        // A detached fragment has no preferences to read.
        if (getActivity() == null)
            return false;

        // Both the preference and the runtime permission are required; either one alone leaves
        // recording off.
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.wlasciwosciMonitorowanieSzumuTla), false) &&
                ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        // The restart comes before the pending dialog, which then pauses the examination again
        // with no restart on resume.
        if (badajPrzyWznowieniu)
            rozpocznijBadanie();

        if (pokazOknoDialogoweMiernikaSzumuPrzyWznowieniu) {
            pokazOknoDialogoweMiernikaSzumu();
            // Cleared after the call so the dialog opens only once per grant.
            pokazOknoDialogoweMiernikaSzumuPrzyWznowieniu = false;
        }

        super.onResume();
    }

    protected void rozpocznijBadanie() {
        // Marking the examination as active lets onStop keep it and onResume restart it.
        badajPrzyWznowieniu = true;
        if (czyRejestracjaSzumuTla())
            rejestratorSzumu.rozpocznij();
    }

    @Override
    public void onStop() {
        // Passing the current flag leaves it unchanged, so an examination running at stop restarts
        // on the next resume.
        wstrzymajBadanie(badajPrzyWznowieniu, false);
        super.onStop();
    }

    /**
     * Zatrzymaj badanie.
     *
     * @param zakończ parametr przekazywany przy zakończeniu rejestracji szumu.
     * @param wznawiaj czy wznawiać badanie przy wznowieniu.
     */
    protected void wstrzymajBadanie(boolean wznawiaj, boolean zakończ) {
        // The flag is overwritten, not combined, so wznawiaj false cancels any pending restart.
        badajPrzyWznowieniu = wznawiaj;
        rejestratorSzumu.zakoncz(zakończ);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle stanZapisany) {
        // Mirrors the keys read in onCreate; the noise distributions go into the same Bundle.
        stanZapisany.putString(WSP_KALIB, wspKalib.doLancuchaZnakow());
        stanZapisany.putBoolean(BADAJ_PRZY_WZNOWIENIU, badajPrzyWznowieniu);
        stanZapisany.putBoolean(SPRAWDZAJ_POZIOM_SZUMU, sprawdzaniePoziomuSzumuTla);
        rejestratorSzumu.zapiszRozkladySzumu(stanZapisany);

        super.onSaveInstanceState(stanZapisany);
    }

    /**
     * Grace threshold that przyWyznaczeniuSzumTla compares with podajCzasRejestracji.
     */
    protected static final double KARENCJA_DLA_POWIADOMIENIA_O_SZUMIE_TLA = 5;

    protected void pokazIkonePrzetwarzania() {
        // Casts the host activity to BadanieSluchu, so this fragment must live in that activity; a
        // detached fragment skips the call.
        if (getActivity() != null)
            ((BadanieSluchu) getActivity()).pokazIkonePrzetwarzania();
    }

    protected void ukryjIkonePrzetwarzania() {
        if (getActivity() != null)
            ((BadanieSluchu) getActivity()).ukryjIkonePrzetwarzania();
    }

    /**
     * Przechwytuje wciśnięcia klawiszy.
     *
     * @param nrKlawisza kod klawisza.
     * @param zdarzenie  informacje o zdarzeniu.
     * @return true, jeśli wciśnięcie klawisza zostało obsłużone i nie ma potrzeby poprzekazywać go do kolejnych fragmentów.
     */
    public boolean onKeyDown(int nrKlawisza, KeyEvent zdarzenie) {
        // Returns false, so the key is passed on unless a subclass overrides this.
        return false;
    }

    /**
     * Dialog with a live noise meter. Its own recorder, started in onStart and stopped in onStop,
     * updates four indicators, three coloured class fields and a text label on each result. OK or
     * cancel hands the final class back to the target BadanieFragment.
     */
    public static class OknoMiernikaSzumu extends DialogFragment implements RejestratorDzwieku.NasluchRejestratoraDzwieku {
        protected RejestratorSzumu rejestratorSzumu;
        protected WskaznikPostepu wskaznikChwilowegoSzumuTla;
        protected WskaznikPostepu wskaznikSredniejKroczacejSzumuTla;
        protected WskaznikPostepu wskaznikChwilowejRoznicySzumow;
        protected WskaznikPostepu wskaznikSredniejKroczacejRoznicySzumow;
        protected TextView etykietaInformacjeOPoziomieSzumu;
        protected TextView etykietaWartosciSzumuDebug;
        protected View kontrolkaPoziomSzumuOK;
        protected View kontrolkaPoziomSzumu2;
        protected View kontrolkaPoziomSzumu3;
        protected Button przycisk;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle stanZapisany) {
            AlertDialog.Builder budowniczyDialoguAlarmowego = new AlertDialog.Builder(requireActivity());
            LayoutInflater wypychaczWidoku = requireActivity().getLayoutInflater();
            @SuppressLint("InflateParams")
            View widok = wypychaczWidoku.inflate(R.layout.miernik_szumu, null);

            AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

            // This recorder is separate from the host fragment's one, which
            // pokazOknoDialogoweMiernikaSzumu has already stopped.
            rejestratorSzumu = new RejestratorSzumu(audioManager);
            rejestratorSzumu.dodajPodsluchRejestratoraDzwieku(this);
            rejestratorSzumu.wczytajProgiSzumu(getContext());

            wskaznikChwilowegoSzumuTla = widok.findViewById(R.id.wskaznikChwilowegoSzumuTla);
            // Each indicator's maximum is the index range of its distribution, which matches the
            // podajInd values set on each update.
            wskaznikChwilowegoSzumuTla.ustalMax(rejestratorSzumu.rozkladSzumuTla.podajZakresInd());

            wskaznikSredniejKroczacejSzumuTla = widok.findViewById(R.id.wskaznikSredniejKroczacejSzumuTla);
            wskaznikSredniejKroczacejSzumuTla.ustalMax(rejestratorSzumu.rozkladSzumuTla.podajZakresInd());

            wskaznikChwilowejRoznicySzumow = widok.findViewById(R.id.wskaznikChwilowejRoznicySzumow);
            wskaznikChwilowejRoznicySzumow.ustalMax(rejestratorSzumu.rozkladRoznicySzumu.podajZakresInd());

            wskaznikSredniejKroczacejRoznicySzumow = widok.findViewById(R.id.wskaznikSredniejKroczacejRoznicySzumow);
            wskaznikSredniejKroczacejRoznicySzumow.ustalMax(rejestratorSzumu.rozkladRoznicySzumu.podajZakresInd());

            kontrolkaPoziomSzumuOK = widok.findViewById(R.id.kontrolkaPoziomSzumuOK);
            kontrolkaPoziomSzumu2 = widok.findViewById(R.id.kontrolkaPoziomSzumu2);
            kontrolkaPoziomSzumu3 = widok.findViewById(R.id.kontrolkaPoziomSzumu3);
            etykietaInformacjeOPoziomieSzumu = widok.findViewById(R.id.etykietaInformacjeOPoziomieSzumu);

            etykietaWartosciSzumuDebug = widok.findViewById(R.id.etykietaWartosciSzumuDebug);
            // The debug label stays hidden but is still filled on each update.
            etykietaWartosciSzumuDebug.setVisibility(View.GONE);

            budowniczyDialoguAlarmowego.setView(widok);

            budowniczyDialoguAlarmowego.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // OK and cancel do the same thing: automatic checks stay on only if the last
                    // class was 0, then the examination restarts.
                    BadanieFragment fragment = (BadanieFragment) getTargetFragment();
                    if (fragment != null && fragment.getActivity() != null) {
                        fragment.sprawdzaniePoziomuSzumuTla = rejestratorSzumu.podajKlaseSzumu() == 0;
                        fragment.rozpocznijBadanie();
                    }
                }
            });

            AlertDialog dialog = budowniczyDialoguAlarmowego.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // Posting waits until the dialog is shown, so the positive button exists and
                    // the panel displays current values at once.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            przycisk = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            przyWyznaczeniuSzumTla();
                        }
                    });
                }
            });

            dialog.setInverseBackgroundForced(true);
            // Touches outside the dialog are ignored, so it ends only through OK or cancel, and
            // both restart the examination.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onStart() {
            // Recording lasts only while the dialog is started; onStop ends each session.
            rejestratorSzumu.rozpocznij();
            super.onStart();
        }

        @Override
        public void onStop() {
            rejestratorSzumu.zakoncz(false);
            super.onStop();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            BadanieFragment fragment = (BadanieFragment) getTargetFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.sprawdzaniePoziomuSzumuTla = rejestratorSzumu.podajKlaseSzumu() == 0;
                fragment.rozpocznijBadanie();
            }

            super.onCancel(dialog);
        }

        @Override
        public void przyWyznaczeniuSzumTla() {
            if (!isResumed() || !rejestratorSzumu.czyWTrakcieRejestracji())
                return; // ominięte wywołania Looper.getMainLooper wywołania onResume() i przygotowania okna dialogowego

            double chwilowySzumTla = rejestratorSzumu.podajChwilowySzumTla();
            double chwilowyEstymSzumWlasny = rejestratorSzumu.podajChwilowyEstymSzumWlasny();
            double srKroczacaSzumuTla = rejestratorSzumu.podajSredniaKroczacaSzumuTla();
            double srKroczacaEstymSzumuWlasnego = rejestratorSzumu.podajSredniaKroczacaEstymSzumuWlasnego();
            // The difference of the moving averages; for example, background 50 and own-noise
            // estimate 35 give 15, which is then indexed in the difference distribution in the
            // same way as the instant difference below.
            double srKroczacaRoznicySzumow = srKroczacaSzumuTla - srKroczacaEstymSzumuWlasnego;
            wskaznikChwilowegoSzumuTla.ustalPostep(rejestratorSzumu.rozkladSzumuTla.podajInd(chwilowySzumTla));
            wskaznikSredniejKroczacejSzumuTla.ustalPostep(rejestratorSzumu.rozkladSzumuTla.podajInd(srKroczacaSzumuTla));
            wskaznikChwilowejRoznicySzumow.ustalPostep(rejestratorSzumu.rozkladRoznicySzumu.podajInd(chwilowySzumTla - chwilowyEstymSzumWlasny));
            wskaznikSredniejKroczacejRoznicySzumow.ustalPostep(rejestratorSzumu.rozkladRoznicySzumu.podajInd(srKroczacaRoznicySzumow));

            int klasaSzumu = rejestratorSzumu.podajKlaseSzumu();
            // Class 0, class 1 and any other value map to the three messages, so any value other
            // than 0 or 1 is shown as class 3.
            etykietaInformacjeOPoziomieSzumu.setText(getString(klasaSzumu == 0 ? R.string.informacjePoziomSzumuOk : (klasaSzumu == 1 ? R.string.informacjePoziomSzumu2 : R.string.informacjePoziomSzumu3)));

            // The minimum size only grows to the largest size seen, so the label does not shrink
            // and make the dialog jump when a shorter message replaces a longer one.
            etykietaInformacjeOPoziomieSzumu.setMinimumWidth(Math.max(etykietaInformacjeOPoziomieSzumu.getWidth(), etykietaInformacjeOPoziomieSzumu.getLayoutParams().width));
            etykietaInformacjeOPoziomieSzumu.setMinimumHeight(Math.max(etykietaInformacjeOPoziomieSzumu.getHeight(), etykietaInformacjeOPoziomieSzumu.getLayoutParams().height));

            String wartosciSzumuDebug;
            // Order of values: instant own-noise estimate, instant background, moving own-noise
            // estimate, moving background, moving difference, each truncated to an int.
            wartosciSzumuDebug = Integer.valueOf((int) chwilowyEstymSzumWlasny).toString();
            wartosciSzumuDebug += ' ';
            wartosciSzumuDebug += Integer.valueOf((int) chwilowySzumTla).toString();
            wartosciSzumuDebug += ' ';
            wartosciSzumuDebug += Integer.valueOf((int) srKroczacaEstymSzumuWlasnego).toString();
            wartosciSzumuDebug += ' ';
            wartosciSzumuDebug += Integer.valueOf((int) srKroczacaSzumuTla).toString();
            wartosciSzumuDebug += ' ';
            wartosciSzumuDebug += Integer.valueOf((int) srKroczacaRoznicySzumow).toString();
            etykietaWartosciSzumuDebug.setText(wartosciSzumuDebug);

            // The field of the current class gets a bright colour and the other fields get muted
            // tones.
            kontrolkaPoziomSzumuOK.setBackgroundColor(klasaSzumu == 0 ? Color.GREEN : Color.parseColor("#bbaaaa"));
            kontrolkaPoziomSzumu2.setBackgroundColor(klasaSzumu == 1 ? Color.YELLOW : Color.parseColor("#ccccaa"));
            kontrolkaPoziomSzumu3.setBackgroundColor(klasaSzumu == 2 ? Color.RED : Color.parseColor("#aabbaa"));

            // The button is null until the onShow post runs; when noise is not in class 0, its
            // text becomes a continue-anyway label.
            if (przycisk != null)
                przycisk.setText(getString(klasaSzumu == 0 ? R.string.przyciskOk : R.string.przyciskKontynuujPomimoTego));
        }
    }
}
