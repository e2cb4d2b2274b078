/*
 * Runs a test against the free app by reading Robolectric's build properties (manifest and
 * resources) from a properties file under target/darmowa instead of the default configuration.
 * Nothing else about the runner changes.
 */
package mobile.prinovia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test on the free app's manifest, which src/build/aapt.sh writes to target/darmowa. */
public class DarmowaAplikacjaRunner extends RobolectricTestRunner {
    public DarmowaAplikacjaRunner(Class<?> klasa) throws InitializationError {
        super(klasa);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties wlasciwosci = new Properties();
        // The path is relative to the working directory, and a missing or unreadable file throws
        // UncheckedIOException instead of falling back to defaults.
        try (FileInputStream plik = new FileInputStream("target/darmowa/test_config.properties")) {
            wlasciwosci.load(plik);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return wlasciwosci;
    }
}
