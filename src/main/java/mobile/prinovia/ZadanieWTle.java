package mobile.prinovia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

/**
 * Base for a background task of which only one may be registered at a time. Subclasses store and
 * return that task and the activity through the three abstract methods. Each instance runs its
 * work once, on its own single-thread executor.
 */
public abstract class ZadanieWTle {

    /**
     * Wykonawca zadań w nowym wątku.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Uchwyt służący do wywoływania zadań na wątku interfejsu użytkownika.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Obiekt służący do synchronizacji zadania z obiektem je uruchamiającym.
     */
    public final Object synchrObj = new Object();

    /**
     * Flaga ustawiana jako true w przypadku sukcesu zadania.
     */
    public boolean sukces = false;

    /**
     * Flaga ustawiana jako true, gdy po błędzie połączenia wykryto aktywne połączenie z internetem.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean jestInternet = false;

    /**
     * Flaga ustawiana jako true, gdy wykryto problem z połączeniem z serwerem.
     */
    public boolean bladPolaczenia = false;

    /**
     * Flaga ustawiana podczas anulowania zadania.
     */
    public boolean anuluj = false;

    /**
     * Flaga definiująca, czy zadanie można anulować, gdy UI już nie istnieje. Domyślnie true, czyli
     * nie trzeba czekać na jego zakończenie.
     */
    public boolean moznaAnulowac = true;

    /**
     * Flaga określająca, czy w trakcie wykonywania zadania ma być pokazywana ikona oczekiwania.
     */
    public boolean wyswietlanieIkonyPrzetwarzania = false;

    /**
     * Ustalenie, czy zadanie można anulować, gdy UI już nie istnieje. Domyślnie true, czyli
     * nie trzeba czekać na jego zakończenie.
     */
    @SuppressWarnings("UnusedReturnValue")
    public ZadanieWTle ustalMoznaAnulowac(boolean moznaAnulowac) {
        this.moznaAnulowac = moznaAnulowac;
        return this;
    }

    /**
     * Uruchomienie zadania w nowym wątku. Zadanie nie jest uruchamiane, jeśli inne zadanie
     * jest w toku lub aktywność nie istnieje.
     */
    public void uruchom() {
        // A call is ignored when another task is still registered or when there is no activity.
        // The context is read here, on the calling thread, before the work is handed over.
        if (podajZadanieWTle() == null && podajAktywnosc() != null) {
            final Context context = podajAktywnosc().getBaseContext();

            // The task is registered before the work starts, so a second call to uruchom() already
            // sees a task in progress.
            ustalZadanieWTle(this);

            przyRozpoczeciu();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    wykonajWTle(context);

                    // The completion steps touch the UI, so they are posted to the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            przyZakonczeniu();
                        }
                    });
                }
            });
            // The executor's thread ends once this work is done.
            executor.shutdown();
        }
    }

    /**
     * Czynności wykonywane przed wykonaniem zadania, na wątku interfejsu użytkownika.
     */
    protected void przyRozpoczeciu() {
        if (wyswietlanieIkonyPrzetwarzania) {
            pokazIkonePrzetwarzania();
        }
    }

    /**
     * Wykonanie zadania w tle. W razie błędu połączenia sprawdzane jest połączenie z internetem
     * i, jeśli jest aktywne, zadanie jest wykonywane ponownie.
     *
     * @param context Kontekst systemu operacyjnego.
     */
    @WorkerThread
    protected void wykonajWTle(Context context) {
        try {
            sprobujWykonacWTle(context);

            // There is at most one retry. It happens only when the first attempt threw IOException
            // and the internet check succeeds. The assignment also records the check's result for
            // the error message. Without a connection error, jestInternet keeps its previous
            // value.
            if (bladPolaczenia && (jestInternet = BazaDanychSerwer.czyJestPolaczenieZInternetem())) {
                sprobujWykonacWTle(context);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();

            // An interrupted wait counts as a failure.
            sukces = false;
        }
    }

    /**
     * Próba wykonania zadania w tle.
     */
    private void sprobujWykonacWTle(Context context) throws InterruptedException {
        try {
            sukces = wykonajWTleZKontrolaBledu(context);
            // Cleared after a successful call, so a retry that succeeds no longer counts as a
            // connection error.
            bladPolaczenia = false;

            // Oczekiwanie na powiadomienie, gdy aktywność nie istnieje, a zadanie jest ustalone
            if (podajAktywnosc() == null && podajZadanieWTle() != null) {
                // Blocks the worker while the activity is gone and a task is still registered.
                // This class never calls notify, so przyZakonczeniu() is not posted until
                // something notifies this object.
                synchronized (podajZadanieWTle().synchrObj) {
                    podajZadanieWTle().synchrObj.wait();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

            bladPolaczenia = true;
        }
    }

    /**
     * Wykonanie zadania w tle z kontrolą błędu. Jeśli zadanie zakończyło się błędem połączenia,
     * a połączenie z internetem jest aktywne, metoda zostanie wywołana ponownie.
     * @param context Context systemu operacyjnego.
     * @return true w razie sukcesu, inaczej false.
     * @throws IOException Wykryto problem z połączeniem.
     */
    protected boolean wykonajWTleZKontrolaBledu(Context context) throws IOException {
        // By default the task reports failure; subclasses override this with the real work.
        return false;
    }

    /**
     * Czynności wykonywane po wykonaniu zadania, na wątku interfejsu użytkownika.
     */
    @UiThread
    protected void przyZakonczeniu() {
        // After anuluj() the result is dropped, and the registration is not cleared here because
        // anuluj() already cleared it. Without an activity, the result is also dropped, but the
        // registration is still released.
        if (!anuluj) {
            if (podajAktywnosc() != null) {
                if (sukces) {
                    przyZakonczeniuZSukcesem();
                }
                else {
                    wyswietlKomunikatBledu();
                }

                ukryjIkonePrzetwarzania();
            }

            ustalZadanieWTle(null);
        }
    }

    /**
     * Anulowanie zadania, o ile jest to dozwolone.
     *
     * @return true, jeśli zadanie zostało anulowane, inaczej false.
     */
    public boolean anuluj() {
        // The work running in the background is not interrupted. Clearing the registration lets a
        // new task start at once, and the flag makes przyZakonczeniu() ignore the old result.
        if (moznaAnulowac) {
            ukryjIkonePrzetwarzania();

            anuluj = true;
            ustalZadanieWTle(null);

            return true;
        }
        else {
            // When cancelling is not allowed, the user is only informed and the task keeps
            // running.
            if (podajAktywnosc() != null) {
                Toast.makeText(
                        podajAktywnosc(),
                        podajAktywnosc().getString(R.string.etykietaOczekiwanieNaZakonczenieZadania),
                        Toast.LENGTH_SHORT
                ).show();
            }

            return false;
        }
    }

    /**
     * Czynności wykonywane po pomyślnym zakończeniu zadania.
     */
    @UiThread
    protected void przyZakonczeniuZSukcesem() {
    }

    /**
     * Wyświetlenie komunikatu błędu.
     */
    @UiThread
    protected void wyswietlKomunikatBledu() {
        OknoKomunikatuFragment oknoKomunikatuFragment = new OknoKomunikatuFragment();
        // The message depends only on jestInternet, including for failures that were not
        // connection errors.
        int etykietaKomunikatu = (jestInternet) ? R.string.etykietaSerwerNiedostepny : R.string.etykietaWlaczInternet;
        oknoKomunikatuFragment.ustalArgumenty(podajAktywnosc().getString(
                etykietaKomunikatu
        ));
        oknoKomunikatuFragment.show(podajAktywnosc().getSupportFragmentManager(), null);
    }

    @UiThread
    public void pokazIkonePrzetwarzania() {
    }

    @UiThread
    public void ukryjIkonePrzetwarzania() {
    }

    public abstract void ustalZadanieWTle(ZadanieWTle zadanieWTle);
    public abstract ZadanieWTle podajZadanieWTle();
    public abstract FragmentActivity podajAktywnosc();

    /**
     * Okno dialogowe z komunikatem o błędzie.
     */
    public static class OknoKomunikatuFragment extends DialogFragment {

        /**
         * Identyfikator parametru z komunikatem.
         */
        public static final String KOMUNIKAT = "komunikat";

        /**
         * Wyświetlany komunikat.
         */
        public static String komunikat;

        /**
         * Ustalenie komunikatu w argumentach okna.
         */
        public void ustalArgumenty(String komunikat) {
            // Existing arguments are kept, and only the message entry is replaced.
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putString(KOMUNIKAT, komunikat);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Saved state takes precedence over the arguments, so a recreated dialog shows the
            // message that was last saved.
            if (savedInstanceState == null) {
                savedInstanceState = getArguments();
            }

            if (savedInstanceState != null) {
                komunikat = savedInstanceState.getString(KOMUNIKAT);
            }

            AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
            builder.setMessage(komunikat);

            builder.setPositiveButton(
                    requireActivity().getString(R.string.przyciskOk),
                    null
            );

            final AlertDialog dialog = builder.create();
            dialog.setInverseBackgroundForced(true);
            // The dialog closes only through the OK button or back, not by touching outside it.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            outState.putString(KOMUNIKAT, komunikat);
            super.onSaveInstanceState(outState);
        }

    }
}
