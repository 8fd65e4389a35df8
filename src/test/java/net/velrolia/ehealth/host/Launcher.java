/*
 * Launches the app through AppHost, then in an unbounded loop logs each screen's texts and saves
 * its screenshot, opening each next intent AppHost returns until it returns null.
 */
package net.velrolia.ehealth.host;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs the app from its launcher icon, printing and saving each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    @Test
    public void run() throws Exception {
        Activity screen = AppHost.launch();
        // n numbers the screens; the loop has no bound and ends only on a null intent.
        for (int n = 1; ; n++) {
            Intent next = AppHost.nextStarted(15000);
            // The condition is always false, so this call serves only as a wait before the last
            // screen is captured.
            if (next == null) AppHost.waitUntil(2000, () -> false);
            // For example, n = 3 gives "03-" plus the activity's simple class name, so the files
            // sort in visiting order.
            String name = String.format("%02d-%s", n, screen.getClass().getSimpleName());
            System.out.println("== " + name + ": " + AppHost.texts(screen.getWindow().getDecorView()));
            // The path is relative, so the file lands under the directory the test runs in.
            AppHost.screenshot(screen, new File("target/screens/" + name + ".png"));
            // Checked after the capture, so the last screen is still logged and saved.
            if (next == null) break;
            // The opened activity becomes the screen captured on the next pass.
            screen = AppHost.open(next);
        }
    }
}
