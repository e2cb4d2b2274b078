/*
 * Tone audiometry view that also draws a reference set of threshold curves in light colours
 * beneath its own curves.
 */
package prinovia.audiometriaBekesyego;

import prinovia.Grafika;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

/*
    Audiometria tonalna rysująca dodatkowo krzywe progowe z danych do korekty.
 */
public class KorektaKalibracjiAudiometria extends AudiometriaTonalna {

    public KorektaKalibracjiAudiometria() {
        super(null);
    }

    protected AudiogramTonalny.Dane daneDoKorekty;

    public AudiogramTonalny.Dane podajDaneDoKorekty(){ return daneDoKorekty; }
    @Override
    public int podajPoczInd(){
        // The start index is 0 whenever at least one frequency exists, otherwise -1.
        if(dane == null || dane.czestotliwosci == null || dane.czestotliwosci.length <= 0)
            return -1;
        return 0;
    }

    public void ustalPoprzednieDane(AudiogramTonalny.Dane daneDoKorekty){
        this.daneDoKorekty = daneDoKorekty;
        uaktualnij();
    }

    @Override
    public void rysujKrzyweProgowe(Grafika grafik){
        // Reference curves are drawn first, with none marked current (all-false array), then the
        // view's own curves over them; daneDoKorekty must be set beforehand.
        boolean[] aktKrzywaKorekty = new boolean[daneDoKorekty.krzywaProgowa.length];
        rysujKrzyweProgowe(grafik, daneDoKorekty, aktKrzywaKorekty, gruboscLinii, gruboscAktLinii, Grafika.JASNOZIELONY, Grafika.JASNOCZERWONY, Grafika.JASNONIEBIESKI, Grafika.JASNOSZARY);
        super.rysujKrzyweProgowe(grafik);
    }
}
