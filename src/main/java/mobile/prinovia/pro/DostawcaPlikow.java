/*
 * Points the inherited CONTENT_URI at the pro package's file authority.
 */
package mobile.prinovia.pro;

import android.net.Uri;

public class DostawcaPlikow extends mobile.prinovia.DostawcaPlikow
{
    static
    {
        CONTENT_URI = Uri.parse("content://mobile.prinovia.pro.files/");
    }
}
