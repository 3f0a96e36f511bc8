/*
 * Starts the app from the launcher on a fresh folder, which shows the choice of work field;
 * choosing Infrastruktur leads to a sign-in screen with an Email field.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start from the launcher, as a person sees it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class MainActivityTest {
    @Test
    public void firstScreenLeadsToSignIn() throws Exception {
        AppDriver app = new AppDriver();
        // launch starts from the launcher with no owner signed in, unlike AppDriver.owner in the
        // other tests, and returns the first screen.
        String screen = app.launch("target/tests/start");
        assertTrue(screen, screen.contains("Pilih bidang pekerjaan"));
        assertTrue(screen, screen.contains("Infrastruktur"));
        screen = app.perform("tap Infrastruktur");
        assertTrue(screen, screen.contains("Masuk Contoso"));
        // "[field] " marks an input field in the screen text, just as "[button] " marks buttons in
        // the other tests.
        assertTrue(screen, screen.contains("[field] Email"));
    }
}
