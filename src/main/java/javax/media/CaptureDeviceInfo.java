package javax.media;

import java.io.Serializable;

/**
 * Obiekty klasy <code>CaptureDeviceInfo</code> przechowuja informacje o zrodlach
 * sygnalu (np. zestaw sluchawkowy, mikrofon, kamera). 
 * <p>
 * Informacje dostarczone przez <code>CaptureDeviceInfo</code> dotycza:
 * <ul>
 * <li>Nazwy urzadzenia</li>
 * <li>Lokalizacji (wskaznik definiujacy dostep do urzadzenia)</li>
 * <li>Listy formatow, w ktorych urzadzenie dziala.</li>
 * </ul>
 */
public class CaptureDeviceInfo implements Serializable 
{
  /**
   * Fields stay null when the no-argument constructor is used.
   */
  protected MediaLocator locator = null;
  protected Format[] formats = null;
  protected String name;
  
  /**
   * Tworzy nowy obiekt <code>CaptureDeviceInfo</code>.
   */
  public CaptureDeviceInfo()
  {
  }
  
  /**
   * Tworzy nowe <code>CaptureDeviceInfo</code> dla urzadzenia o zadanej nazwie,
   * lokacji oraz formatach
   * @param name Nazwa dla <code>CaptureDeviceInfo</code>
   * @param locator Lokacja/adres urzadzenia.
   * @param formats Lista <code>Format</code> obslugiwanych przez urzadzenie.
   */
  public CaptureDeviceInfo(String name, MediaLocator locator, Format[] formats)
  {
    this.name = name;
    this.locator = locator;
    // The array reference is stored as passed, so later changes to that array show through here.
    this.formats = formats;
  }
  
  /**
   * Zwraca dostepne formaty dla tego urzadzenia.
   * @return  formaty dostepne dla tego urzadzenia w formie tablicy.
   */
  public Format[] getFormats()
  {
    // This returns the stored array itself, not a copy.
    return formats;
  }
  
  /**
   * Zwraca lokalizacje tego urzadzenia.
   * @return Lokalizacja tego urzadzenia
   */
  public MediaLocator getLocator()
  {
    return locator;
  }
  
  /**
   * Pobiera nazwe tego urzadzenia
   * @return Nazwe tego urzadzenia w formie zwyklego tekstu
   */
  public String getName()
  {
    return name;
  }
  
  /**
   * Sprawdza czy dwie instancje <code>CaptureDeviceInfo</code> sa sobie rowne
   * @param obj <code>CaptureDeviceInfo</code> do przetestowania
   * @return <code>true</code> jezeli <code>obj</code> jest instancja
   *         <code>CaptureDeviceInfo</code> i ma takie same nazwe, lokalizacje
   *         i formaty jak ten <code>CaptureDeviceInfo</code>,
   *         w przeciwnym wypadku <code>false</code>.
   */
  @Override
  public boolean equals(Object obj) 
  {
    if (obj == this)
      return true;
    // A null argument fails instanceof, so equals(null) is false.
    if (!(obj instanceof CaptureDeviceInfo))
      return false;
    
    CaptureDeviceInfo cdiComp = (CaptureDeviceInfo)obj;
    if (name == null || locator == null || formats == null)
      return false;
    
    if (name.equals(cdiComp.getName()) &&
        locator.equals(cdiComp.getLocator()) &&
        java.util.Arrays.equals(formats, cdiComp.getFormats()))
      return true;
    
    return false;
  }

  /**
   * Zwraca zwykly tekst, ktory opisuje <code>CaptureDeviceInfo</code>
   * @return Zwykly tekst opisujacy ten <code>CaptureDeviceInfo</code>
   */
  @Override
  public String toString() 
  {
    // A null name or locator prints as "null". Without formats, only this first line is returned.
    String captureInfo = name + " : " + locator + "\n";
    if (formats != null)
    {
      for (int i = 0; i < formats.length; i++)
      {
        // Each format goes on its own line.
        captureInfo += formats[i] + "\n";
      }
    }
    
    return captureInfo;
  }
}
