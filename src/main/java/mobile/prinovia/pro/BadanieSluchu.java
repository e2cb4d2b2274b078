/*
 * Turns on APLIKACJA_PRO and sets the store link for the pro package.
 */
package mobile.prinovia.pro;

public class BadanieSluchu extends mobile.prinovia.BadanieSluchu
{
    static
    {
        APLIKACJA_PRO       = true;
        LINK_GOOGLE_PLAY    = "market://details?id=mobile.prinovia.pro";
    }
}
