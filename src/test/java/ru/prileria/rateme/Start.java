/*
 * Finds the launcher activity through the package manager's launch intent, starts it under
 * Robolectric, lets the main looper run for one second and prints the text the screen shows. Only
 * when Robolectric's graphics mode is NATIVE does it also draw the decor view into a bitmap and
 * write it as a PNG.
 */
package ru.prileria.rateme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the app as a launcher would (its host here is Robolectric) and prints what the first
 * screen shows. Run: mvn -B test -Dtest=Start
 * With -Drobolectric.graphicsMode=NATIVE (x86-64 Linux) it also saves the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name is read from the launch intent's component, so the test follows whichever
        // activity the manifest marks as the launcher; asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // idleFor moves the looper clock forward one second, so posts delayed by up to that long
        // also run, which a plain idle would leave queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getSimpleName() + ", the screen shows:\n" + ShadowView.innerText(screen));
        // Other graphics modes do not paint real pixels, so the test stops after printing.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 is ignored; the relative path resolves against
            // the working directory.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
