/*
 * Runs a repeat calibration to check a stored set of calibration coefficients and grades how well
 * the two sets agree. The fragment keeps the stored set as a serialized string in its arguments
 * and saved state, and gives its parent a calibration kind switched to biological. When results
 * are saved, it hands the stored set, the new set and the recorded background noise to a
 * background task that cannot be cancelled. That task saves the new set and the noise to the
 * server database and computes the mean and standard deviation of the per-frequency zeroRef
 * differences. It then opens a result dialog that colours one indicator green, yellow or red by
 * fixed thresholds, while a separate three-page information dialog explains the check and, once
 * closed, starts the test on its target fragment.
 */
package mobile.prinovia.audiometriaBekesyego;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.RejestratorSzumu;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.pro.R;

public class WeryfikacjaKalibracjiFragment extends KalibracjaBekesyegoFragment {



    /**
     * Bundle key for the coefficient set being verified, stored as the string from
     * doLancuchaZnakow in both the arguments and saved state.
     */
    public static final String WSP_KALIB_DO_WERYF = "wspKalibDoWeryf";




    /**
     * Good agreement needs the absolute mean difference below ROZNICA_WSP_KALIB_ZGODNOSC_DOBRA and
     * the deviation below this value. Both comparisons are strict, so a deviation of exactly 10 is
     * not good.
     */
    public static final int ODCHYL_WSP_KALIB_ZGODNOSC_DOBRA = 10;
    public static final int ROZNICA_WSP_KALIB_ZGODNOSC_DOBRA = 5;


    /**
     * Moderate band, used when the good band fails, needs a mean below 10 and a deviation below
     * 15, both strict. For example, mean 7 with deviation 8 misses the good band because 7 is not
     * below 5, so it lands here.
     */
    public static final int ODCHYL_WSP_KALIB_ZGODNOSC_UMIARKOWANA = 15;
    public static final int ROZNICA_WSP_KALIB_ZGODNOSC_UMIARKOWANA = 10;




    /**
     * Stays null when the fragment is created without arguments. zapiszWyniki parses it back with
     * the WspKalibMobile string constructor.
     */
    protected String wspKalibDoWeryf = null;




    @Override
    public void ustalArgumenty( final WspKalibMobile       wspKalib )
    {
        // The parent receives the coefficient kind with its calibration kind switched to
        // BIOLOGICZNA. This call comes first, so the Bundle read below already holds anything the
        // parent stored in it.
        super.ustalArgumenty( WspKalibMobile.zmienRodzajKalibracji( wspKalib.rodzajWsp, WspKalibMobile.RodzajKalib.BIOLOGICZNA ) );

        Bundle argumenty = getArguments();
        if ( argumenty == null ) argumenty = new Bundle();
        // The original set, not the converted one, is kept here for the later comparison.
        argumenty.putString( WSP_KALIB_DO_WERYF, wspKalib.doLancuchaZnakow() );
        setArguments( argumenty );
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Saved state wins over arguments, so the value written in onSaveInstanceState survives
        // recreation.
        Bundle argumenty = ( savedInstanceState != null ) ?
                savedInstanceState :
                getArguments();

        if ( argumenty == null ) return;

        wspKalibDoWeryf =
                argumenty.getString( WSP_KALIB_DO_WERYF );
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        outState.putString( WSP_KALIB_DO_WERYF, wspKalibDoWeryf );
        super.onSaveInstanceState( outState );
    }








    @Override
    public void zapiszWyniki()
    {
        // A null result means the measurement could not be turned into coefficients. In that case
        // only the invalid-calibration dialog is shown, and nothing is saved or compared.
        WspKalibMobile       wspKalib =
                konwertujWynikiNaWspKalib();

        if ( wspKalib != null )
        {
            Toast.makeText( getActivity(), getString( R.string.etykietaKalibracjaZakonczona ), Toast.LENGTH_SHORT ).show();

            // The stored set is rebuilt from its string here, and the background noise is read
            // from the recorder after the measurement.
            WeryfikujWspKalib   zadanieWTle =
                    new WeryfikujWspKalib( new WspKalibMobile( wspKalibDoWeryf ), wspKalib, rejestratorSzumu.podajSzumTla() );

            // The task is not cancellable, so the user cannot stop it after it has started.
            zadanieWTle
                    .ustalMoznaAnulowac( false )
                    .uruchom();
        }
        else
            new OknoNiepoprawnaKalibracja()
                    .show( requireFragmentManager(), null );
    }








    /**
     * Background task that first stores the new calibration with its noise reading, then compares
     * it with the stored set. Its results stay in the two fields below until the success callback
     * passes them to the dialog.
     */
    public static class WeryfikujWspKalib extends BadanieSluchu.ZadanieWTle {




        /**
         * Mean and population standard deviation of the per-frequency zeroRef differences, in
         * zeroRef units. Both are zero until obliczSredniaIOdchylenieStd runs.
         */
        protected double srRoznicaWartWspKalib         = 0,
                         odchylRoznicyWartWspKalib     = 0;




        protected final
        WspKalibMobile       wspKalibDoWeryf,
                             wspKalib;


        protected final
        RejestratorSzumu.SzumTla szumTla;




        public WeryfikujWspKalib(
                final WspKalibMobile             wspKalibDoWeryf,
                final WspKalibMobile             wspKalib,
                final RejestratorSzumu.SzumTla   szumTla )
        {
            this.wspKalibDoWeryf =
                    wspKalibDoWeryf;

            this.wspKalib =
                    wspKalib;

            this.szumTla =
                    szumTla;
        }




        /**
         * Differences are taken as verified minus reference over the shorter of the two zeroRef
         * arrays, and the variance divides by the count, not the count minus one. Example:
         * differences 3, 6 and 9 give a mean of 1+2+3 = 6, a variance of (9+0+9)/3 = 6 and a
         * deviation of about 2.45. With no common entries, both loops are skipped and both results
         * stay 0.
         */
        protected void obliczSredniaIOdchylenieStd(
                final WspKalibMobile     wspWeryfikowany,
                final WspKalibMobile     wspWzorcowy )
        {
            // Reset so that a second call does not add onto the earlier totals.
            srRoznicaWartWspKalib       = 0;
            odchylRoznicyWartWspKalib   = 0;

            int     liczbaPomiarow =
                    Math.min(
                            wspWeryfikowany.zeroRef.length,
                            wspWzorcowy.zeroRef.length );

            //  Obliczamy średnią...
            for ( int indeksCzestotliwosci = 0;
                  indeksCzestotliwosci < liczbaPomiarow;
                  indeksCzestotliwosci++ )
                srRoznicaWartWspKalib +=
                        ( wspWeryfikowany.zeroRef[indeksCzestotliwosci] - wspWzorcowy.zeroRef[indeksCzestotliwosci] ) /
                        liczbaPomiarow;

            //  Obliczamy wariancję...
            for ( int indeksCzestotliwosci = 0;
                  indeksCzestotliwosci < liczbaPomiarow;
                  indeksCzestotliwosci++ )
                odchylRoznicyWartWspKalib +=
                        Math.pow( srRoznicaWartWspKalib - ( wspWeryfikowany.zeroRef[indeksCzestotliwosci] - wspWzorcowy.zeroRef[indeksCzestotliwosci] ), 2 ) /
                        liczbaPomiarow;

            //  Wariancję zamieniamy na odchylenie...
            odchylRoznicyWartWspKalib =
                    Math.sqrt( odchylRoznicyWartWspKalib );
        }




        @Override
        public boolean wykonajWTleZKontrolaBledu(
                final Context       kontekst )
        {
            // Any exception from the database is swallowed, so the comparison and the result
            // dialog still follow. The noise is saved under the id of the new set.
            try
            {
                new BazaDanychSerwer( kontekst ).zapiszWspKalib( wspKalib );
                new BazaDanychSerwer( kontekst ).zapiszSzumTla( wspKalib.id, null, szumTla );
            }
            catch ( Exception e )
            {}

            // The stored set is passed as the verified one and the new measurement as the
            // reference, so a positive mean means the stored zeroRef values are higher.
            obliczSredniaIOdchylenieStd(
                    wspKalibDoWeryf,
                    wspKalib );

            // Always returns true, so the result dialog opens even if saving failed.
            return true;
        }

        @Override
        public void przyZakonczeniuZSukcesem()
        {
            // The dialog is shown through the fragment manager of the activity held by
            // BadanieSluchu.badanieSluchu.
            new OknoDialogoweWynikuWeryfikacjiKalibracjiFragment()
                    .ustalArgumenty(
                            srRoznicaWartWspKalib,
                            odchylRoznicyWartWspKalib )
                    .show( BadanieSluchu.badanieSluchu.get().getSupportFragmentManager(), null );
        }
    }




    /**
     * Shows the mean and deviation, colours one of three indicators by the agreement bands, and
     * pops the back stack when dismissed.
     */
    public static class OknoDialogoweWynikuWeryfikacjiKalibracjiFragment extends DialogFragment {




        public static final String
                SR_ROZNICA_WART_WSP_KALIB          = "srRoznicaWartWspKalib",
                ODCHYL_ROZNICY_WART_WSP_KALIB      = "odchylRoznicyWartWspKalib";




        public double       srRoznicaWartWspKalib,
                            odchylRoznicyWartWspKalib;




        /**
         * Returns this so that creation, arguments and show can be chained, as WeryfikujWspKalib
         * does.
         */
        public OknoDialogoweWynikuWeryfikacjiKalibracjiFragment ustalArgumenty(
                final double srRoznica,
                final double odchylRoznicy )
        {
            Bundle argumenty = getArguments();
            if ( argumenty == null ) argumenty = new Bundle();
            argumenty.putDouble(SR_ROZNICA_WART_WSP_KALIB,          srRoznica );
            argumenty.putDouble(ODCHYL_ROZNICY_WART_WSP_KALIB,      odchylRoznicy );
            setArguments( argumenty );
            return this;
        }

        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState)
        {
            // Saved state takes precedence. With neither saved state nor arguments, both values
            // become NaN, which fails every band check below and shows the weak result.
            Bundle argumenty = ( savedInstanceState != null ) ?
                    savedInstanceState :
                    getArguments();

            srRoznicaWartWspKalib =
                    ( argumenty != null ) ?
                            argumenty.getDouble(SR_ROZNICA_WART_WSP_KALIB ) :
                            Double.NaN;
            odchylRoznicyWartWspKalib =
                    ( argumenty != null ) ?
                            argumenty.getDouble(ODCHYL_ROZNICY_WART_WSP_KALIB) :
                            Double.NaN;

            AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder( getActivity() );
            LayoutInflater inflater =
                    requireActivity().getLayoutInflater();

            View view =
                    inflater.inflate(R.layout.wynik_weryfikacji,     null );

            TextView    etykietaRoznicaWspKalib =
                    view.findViewById( R.id.etykietaRoznicaWspKalib );

            // Formats with at most one decimal place, so 2.449 becomes 2.4 and 6.0 becomes 6.
            // Separators follow the default locale.
            DecimalFormat df =
                    new DecimalFormat( "#.#" );

            // The resource text holds the literal markers %%sr and %%odchyl, which are replaced by
            // plain text substitution rather than format specifiers.
            etykietaRoznicaWspKalib.setText(
                    getString(R.string.etykietaRoznicaWspKalib)
                            .replace("%%sr",    df.format(srRoznicaWartWspKalib))
                            .replace("%%odchyl",df.format(odchylRoznicyWartWspKalib)) );

            View        kontrolka3 =
                    view.findViewById( R.id.kontrolkaPoziomSzumu3 );
            View        kontrolka2 =
                    view.findViewById( R.id.kontrolkaPoziomSzumu2 );
            View        kontrolkaOK =
                    view.findViewById( R.id.kontrolkaPoziomSzumuOK );
            TextView    etykietaZgodnosc =
                    view.findViewById( R.id.etykietaZgodnosc );

            // Bands are checked from best to worst, and only the first match sets its colour, so
            // exactly one of the three views is coloured.
            if (    ( Math.abs( srRoznicaWartWspKalib )         <     ROZNICA_WSP_KALIB_ZGODNOSC_DOBRA )  &&
                    ( Math.abs( odchylRoznicyWartWspKalib )     <     ODCHYL_WSP_KALIB_ZGODNOSC_DOBRA ) ) {
                kontrolka3.setBackgroundColor(
                        Color.GREEN );

                etykietaZgodnosc.setText(
                        getString(R.string.etykietaZgodnoscDobra) );
            }
            else
                if (    ( Math.abs( srRoznicaWartWspKalib )         <     ROZNICA_WSP_KALIB_ZGODNOSC_UMIARKOWANA )  &&
                        ( Math.abs( odchylRoznicyWartWspKalib )     <     ODCHYL_WSP_KALIB_ZGODNOSC_UMIARKOWANA ) ) {
                    kontrolka2.setBackgroundColor(
                            Color.YELLOW );

                    etykietaZgodnosc.setText(
                            getString(R.string.etykietaZgodnoscUmiarkowana) );
                }
                else {
                    kontrolkaOK.setBackgroundColor(
                            Color.RED );

                    etykietaZgodnosc.setText(
                            getString(R.string.etykietaZgodnoscSlaba) );
                }



            dialogBuilder.setView( view );


            // Confirming pops the top back-stack entry, the same as cancelling does.
            dialogBuilder.setPositiveButton(
                    getString(R.string.przyciskOk),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            requireFragmentManager().popBackStack();
                        }
                    }
            );

            dialogBuilder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            requireFragmentManager().popBackStack();
                        }
                    }
            );


            AlertDialog dialog =
                    dialogBuilder.create();
            dialog.setInverseBackgroundForced( true );
            // A touch outside does not close the dialog. Back still cancels it and reaches
            // onCancel.
            dialog.setCanceledOnTouchOutside( false );

            return dialog;
        }

        @Override
        public void onCancel (DialogInterface dialog)
        {
            // The dialog fragment takes the dialog's cancel listener, so back is handled here.
            requireFragmentManager().popBackStack();
        }

        @Override
        public void onSaveInstanceState (Bundle outState)
        {
            outState.putDouble( SR_ROZNICA_WART_WSP_KALIB,        srRoznicaWartWspKalib );
            outState.putDouble( ODCHYL_ROZNICY_WART_WSP_KALIB,    odchylRoznicyWartWspKalib );

            super.onSaveInstanceState( outState );
        }
    }




    /**
     * Three-page explanation shown before verification. The page-1 text depends on the headphone
     * type derived from the coefficient kind, and closing the dialog starts the test on the target
     * fragment.
     */
    public static class OknoInformacyjneOWeryfikacjiKalibracji extends OknoInformacyjneZeSprSluchawek {




        public static final String
                RODZAJ_WSP_KALIB_DO_WERYF       = "rodzajWspKalibDoWeryf";




        /**
         * Coefficient kind used to choose the page-1 text. It is -1 when no arguments were given.
         */
        protected int       rodzajWsp;




        public void ustalArgumenty( final int rodzajWsp )
        {
            Bundle argumenty = getArguments();
            if ( argumenty == null ) argumenty = new Bundle();
            argumenty.putInt( RODZAJ_WSP_KALIB_DO_WERYF,    rodzajWsp );
            setArguments( argumenty );
        }

        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState)
        {
            Bundle argumenty = ( savedInstanceState != null ) ?
                    savedInstanceState :
                    getArguments();

            rodzajWsp =
                    ( argumenty != null ) ?
                            argumenty.getInt(RODZAJ_WSP_KALIB_DO_WERYF) :
                            -1;

            return super.onCreateDialog( savedInstanceState );
        }

        @Override
        public void onSaveInstanceState (Bundle outState)
        {
            outState.putInt( RODZAJ_WSP_KALIB_DO_WERYF,    rodzajWsp );

            super.onSaveInstanceState( outState );
        }




        @Override
        protected String podajInformacje( final int strona )
        {
            if ( strona == 0 )
                return getString( R.string.etykietaOpisWeryfikacjiKalibracji1 );
            else
                if ( strona == 1 ) {
                    String  opis = "";

                    // Only INNE and Z_ZESTAWU have text here; any other headphone type leaves page
                    // 1 empty.
                    switch ( WspKalibMobile.podajRodzajSluchawek(rodzajWsp) ) {

                        case INNE:
                            opis =
                                    getString( R.string.etykietaOpisWeryfikacjiKalibracji2InneSluchawki );
                            break;

                        case Z_ZESTAWU:
                            opis =
                                    getString( R.string.etykietaOpisWeryfikacjiKalibracji2SluchawkiZZestawu );
                            break;
                    }

                    return opis;
                }
                else
                    if ( strona == 2 )
                        return getString( R.string.etykietaOpisWykonaniaKalibracji2 );
                    else
                        return "";
        }

        @Override
        protected void zamknijOkno()
        {
            super.zamknijOkno();

            // The target fragment, when set, must be a WeryfikacjaKalibracjiFragment, because it
            // is cast before rozpocznijBadanie is called.
            if ( getTargetFragment() != null )
                ( (WeryfikacjaKalibracjiFragment) getTargetFragment() ).rozpocznijBadanie();
        }




        @Override
        protected boolean czySprawdzajSluchawki( final int strona )
        {
            // Headphones are checked only on the last page, index 2.
            return ( strona ==  2 );
        }

        @Override
        protected int podajLiczbeStron()
        {
            // Pages are indexed 0 to 2, matching podajInformacje, which returns an empty string
            // for any other index.
            return 3;
        }
    }

}
