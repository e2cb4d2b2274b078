package mobile.prinovia.pro;

/**
 * Automatycznie wygenerowana klasa. Nie należy jej modyfikować.
 */
public final class BuildConfig
{
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mobile.prinovia.pro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "2.2.1";
}
