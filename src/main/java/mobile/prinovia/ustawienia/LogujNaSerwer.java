/*
 * Logs in to a server account as a task built on UstawieniaSynchronizacja.ZadanieWTle. uruchomPom
 * posts the start to handler; wykonajWTleZKontrolaBledu then, for account types other than
 * PRINOVIA_TYP_KONTA, requests an OAuth2 token from AccountManager and waits on synchrObj until a
 * callback fills token and notifies. With a password or token it registers the account through
 * BazaDanychSerwer, makes it current, for the password type saves the login data and verification
 * state, and synchronises data. przyZakonczeniuZSukcesem shows a toast about a sent verification
 * link when needed and calls zakoncz(true) on the settings activity.
 */
package mobile.prinovia.ustawienia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.SynchronizacjaDanych;
import mobile.prinovia.pro.R;

/**
 * Loguje na serwer do danego konta.
 */
public class LogujNaSerwer extends UstawieniaSynchronizacja.ZadanieWTle {
    /**
     * haslo may be null for token-based account types.
     */
    protected final String nazwaKonta, typKonta, haslo;
    /**
     * Monitor shared by the waiting thread and the token callback; token is written before
     * notifyAll and read after wait() returns.
     */
    protected final Object synchrObj = new Object();
    protected String token;
    /**
     * Set by the background step and read by przyZakonczeniuZSukcesem to decide on the
     * verification toast.
     */
    protected boolean zweryfikowane;

    public LogujNaSerwer(String nazwaKonta, String typKonta, String haslo) {
        this.nazwaKonta = nazwaKonta;
        this.typKonta = typKonta;
        this.haslo = haslo;
    }

    /**
     * Posting super.uruchom() to handler makes the start run later on the handler's looper, after
     * the caller, such as the login dialog's click handler, has returned.
     */
    public void uruchomPom() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogujNaSerwer.super.uruchom();
            }
        });
    }

    @Override
    protected boolean wykonajWTleZKontrolaBledu(Context context) throws IOException {
        // The token request is posted while synchrObj is held and wait() releases it; the callback
        // needs the same lock to notify, so it cannot notify before this thread is waiting. With
        // ustawieniaSynchronizacja null no request is made and token stays unset, so false is
        // returned.
        if(!WyborKontaFragment.PRINOVIA_TYP_KONTA.equals(typKonta)) {
            if (UstawieniaSynchronizacja.ustawieniaSynchronizacja != null) {
                synchronized(synchrObj) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pobierajToken(true);
                        }
                    });
                    try {
                        synchrObj.wait();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            if (token == null)
                return false;
        }

        // For the password type, a null password means there is nothing to log in with.
        if(haslo == null && token == null)
            return false;

        BazaDanychSerwer bazaDanychSerwer = new BazaDanychSerwer(context);
        // A null id from dodajKonto fails the task without touching the preferences or starting
        // synchronisation.
        String idKonta = bazaDanychSerwer.dodajKonto(nazwaKonta, typKonta, haslo, token);
        if(idKonta != null) {
            bazaDanychSerwer.ustalKonto(nazwaKonta, typKonta, idKonta);
            // Only the password type stores its login and password and checks verification; an
            // unverified account makes the server send the e-mail with the verification link.
            if(WyborKontaFragment.PRINOVIA_TYP_KONTA.equals(typKonta)) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                pref.edit().putString(WyborKontaFragment.PRINOVIA_LOGIN, nazwaKonta).apply();
                pref.edit().putString(WyborKontaFragment.PRINOVIA_HASLO, haslo).apply();
                zweryfikowane = bazaDanychSerwer.sprawdzCzyKontoZweryfikowane();
                pref.edit().putBoolean(Ustawienia.KONTO_ZWERYFIKOWANE, zweryfikowane).apply();
                if(!zweryfikowane)
                    bazaDanychSerwer.wyslijEmailZLinkiemWeryfikacyjnym();
            }
            // Synchronisation runs for every account type once the account has been set.
            new SynchronizacjaDanych().synchronizuj(context);
        }
        return idKonta != null;
    }

    /**
     * Asks for a token with scope "oauth2:" plus WyborKontaFragment.podajTypTokena(typKonta),
     * passing the settings activity so AccountManager can show any prompt it needs. With
     * najpierwUniewaznijToken true, a received token is removed from the cache with
     * invalidateAuthToken and requested again with false, so a fresh token is fetched. A failure
     * leaves token null, and an IOException also sets bladPolaczenia.
     */
    protected void pobierajToken(final boolean najpierwUniewaznijToken) {
        Account account = new Account(nazwaKonta, typKonta);
        Bundle options = new Bundle();

        AccountManager.get(UstawieniaSynchronizacja.ustawieniaSynchronizacja).getAuthToken(
                account,
                "oauth2:" + WyborKontaFragment.podajTypTokena(typKonta),
                options,
                UstawieniaSynchronizacja.ustawieniaSynchronizacja,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        String nowyToken;
                        try {
                            nowyToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        }
                        catch (IOException e) {
                            bladPolaczenia = true;
                            e.printStackTrace();
                            nowyToken = null;
                        }
                        catch (AuthenticatorException e) {
                            e.printStackTrace();
                            nowyToken = null;
                        }
                        catch (OperationCanceledException e) {
                            e.printStackTrace();
                            nowyToken = null;
                        }

                        if(nowyToken != null) {
                            if(najpierwUniewaznijToken && UstawieniaSynchronizacja.ustawieniaSynchronizacja != null) {
                                AccountManager.get(UstawieniaSynchronizacja.ustawieniaSynchronizacja).invalidateAuthToken(typKonta, nowyToken);
                                pobierajToken(false);
                                return;
                            }
                            else
                                token = nowyToken;
                        }
                        else {
                            token = null;
                        }

                        // Reached after both success and failure; the retry path returns earlier,
                        // so only the final answer wakes the waiting thread.
                        synchronized(synchrObj) {
                            synchrObj.notifyAll();
                        }
                    }
                },
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        token = null;
                        synchronized(synchrObj) {
                            synchrObj.notify();
                        }
                        return false;
                    }
                })
        );
    }

    @Override
    protected void przyZakonczeniuZSukcesem() {
        // For the password type, when the server reported the account unverified, the toast text
        // gets the account name in place of "%%login".
        if(!zweryfikowane && WyborKontaFragment.PRINOVIA_TYP_KONTA.equals(typKonta)) {
            String tekst = podajAktywnosc().getString(R.string.informacjaOWyslaniuLinkaWeryfikujacego).replace("%%login", nazwaKonta);
            Toast.makeText(podajAktywnosc(), tekst, Toast.LENGTH_LONG).show();
        }
        UstawieniaSynchronizacja.ustawieniaSynchronizacja.zakoncz(true);
    }
}
