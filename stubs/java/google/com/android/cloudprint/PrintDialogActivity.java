package google.com.android.cloudprint;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Google Cloud Print dialog, a print service that no longer exists. It is started
 * below API 19 with the image's URI and "title" extra; it prints nothing and closes at once.
 */
public class PrintDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
