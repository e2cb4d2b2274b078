package prinovia;

/**
 * Callback interface with two methods, each given an untyped Object.
 */
public interface NasluchAudiogramu {
	void przyAktualizacji(Object o);
	void przyZakonczeniuBadania(Object o);
}
