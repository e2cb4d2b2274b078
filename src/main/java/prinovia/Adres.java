/*
 * Builds HTTPS addresses from a host, port and project path, both for the application's servlets
 * and for the digit sound files. Each builder falls back to localhost when the host is null or
 * empty, and leaves the port out when it is 80, 443 or -1. podajAdresyCyfr calls podajAdresCyfry,
 * which appends a folder and file name to the base from podajBazeAdresuCyfr.
 */
package prinovia;

public class Adres
{
	//statyczna klasa przechowujace stale
	public static final String PROTOKOL = "https://";
	public static final String SERWLET_PDF = "pdf";
	public static final String SERWLET_BAZADANYCH = "baza_danych";
	public static final String SERWLET_IMG_AUDIOMETRIATONALNA = "audiometria_tonalna";
	public static final String SERWLET_IMG_AUDIOMETRIABEKESYEGO = "audiometria_bekesyego";
	public static final String SERWLET_IMG_POZIOMDYSKOMFORTOWEGOSLYSZENIA = "poziom_dyskomfortowego_slyszenia";
	public static final String SERWLET_IMG_TESTWYROWNANIAGLOSNOSCI = "test_wyrownania_glosnosci";
	public static final String SERWLET_IMG_AUDIOMETRIAMOWY = "test_trypletowy";
	public static final String SERWLET_IMG_AUDIOMETRIAMOWYWSZUMIE = "audiometria_mowy_w_szumie";
	public static final String SERWLET_MASKER = "masker";
	
	public static  String podajAdresSerwleta(String adresIP,int port,String adresURLProjektu, String nazwaSerwleta)
	{
		//tworze adres domyslny do serwera localhost
		//server.xml -> Host -> appBase -> adresURLProjektu
		//web.xml -> serwlet -> url-pattern -> path(nazwa, ktora bedzie w adresie URL po nazwaSerwleta)
    	String adres="";
		//tworze adres domyslny do serwera localhost
		if(adresIP==null||adresIP.equals(""))
		{
            adresIP = "localhost";
			adresURLProjektu = "";
		}

		adres = 
				Adres.PROTOKOL + adresIP  //"https://" + "192.168.0.15" lub "https://" + "localhost"
		+ ((port!=80 && port!=443 && port!=-1)?(":" + port):"") //":8080"
		+ adresURLProjektu //"/audiologia"
		+ "/servlet";
				
		if(Adres.SERWLET_PDF.equals(nazwaSerwleta))
		{
			return adres += "/wynik.pdf";
		}
		else if(Adres.SERWLET_IMG_AUDIOMETRIATONALNA.equals(nazwaSerwleta)||
				Adres.SERWLET_IMG_AUDIOMETRIABEKESYEGO.equals(nazwaSerwleta)||
				Adres.SERWLET_IMG_POZIOMDYSKOMFORTOWEGOSLYSZENIA.equals(nazwaSerwleta)||
				Adres.SERWLET_IMG_TESTWYROWNANIAGLOSNOSCI.equals(nazwaSerwleta)||
				Adres.SERWLET_IMG_AUDIOMETRIAMOWY.equals(nazwaSerwleta)||
				Adres.SERWLET_IMG_AUDIOMETRIAMOWYWSZUMIE.equals(nazwaSerwleta))
		{
			// The fixed k parameter is passed as is.
			return adres += "/wynik.png?test=" + nazwaSerwleta + "&k=f0f5f9";
		}
		else if(Adres.SERWLET_BAZADANYCH.equals(nazwaSerwleta))
		{
			return adres += "/baza";
		}
		else if(Adres.SERWLET_MASKER.equals(nazwaSerwleta))
		{
			return adres += "/masker/";
		}
		
		// Any unknown name, including null, ends here, since equals is called on the constants
		// rather than on the argument.
		return null;
	}

	public static String podajBazeAdresuCyfr(String adresIP,int port,String adresURLProjektuAudiologia_bez_nazwy)
	{
		if(adresIP==null||adresIP.equals(""))
		{
            adresIP = "localhost";
            adresURLProjektuAudiologia_bez_nazwy = "/";
		}
		else
		{
			if(adresURLProjektuAudiologia_bez_nazwy==null||adresURLProjektuAudiologia_bez_nazwy.equals(""))
			{
				adresURLProjektuAudiologia_bez_nazwy = "/";
			}
		}
    	StringBuilder adres = null;
		adres = 
				new StringBuilder
				(
						Adres.PROTOKOL
						+ adresIP //"https://" + adresIP 
				)
		.append
				(
						((port!=80 && port!=443 && port!=-1)?(":" + port):"") //":8080"
						+ adresURLProjektuAudiologia_bez_nazwy
						+ "sound/digits/"
				);
		return adres.toString(); //np. "https://192.168.0.15:8080/audiologia/sound/digits/"
	}

	public static String podajAdresCyfry(String adresIP,int port,String adresURLProjektuAudiologia, String adresURLSound, String numerSciezkiDzwiekowej)
	{
		// Folder "pl" and track "3" give base + "pl/3.mp3"; a null or empty folder gives base +
		// "3.mp3".
		return podajBazeAdresuCyfr(adresIP,port,adresURLProjektuAudiologia) 
				+ ((adresURLSound!=null&&!adresURLSound.equals(""))?(adresURLSound + "/"):"") 
				+ numerSciezkiDzwiekowej + ".mp3";
	}

	public static String[][] podajAdresyCyfr(String adresIP,int port,String adresURLProjektuAudiologia,String nazwaKatalogu)
	{
		//utworz adres 'url' -> dzwieki
		String adressURLDzwiekow[][] = new String[][]{new String[11]};

		//adresy cyfr 0-9
		for (int i = 0;i < 10;i++)
		{
        	// The base address is rebuilt on each call, so all eleven entries share the same host,
        	// port and folder.
        	adressURLDzwiekow[0][i] = Adres.podajAdresCyfry(adresIP, port, adresURLProjektuAudiologia, nazwaKatalogu, Integer.valueOf(i).toString());
		}
        //adres szumu
		adressURLDzwiekow[0][10] = Adres.podajAdresCyfry(adresIP, port, adresURLProjektuAudiologia, nazwaKatalogu, "noise");
		return adressURLDzwiekow;
	}

}
