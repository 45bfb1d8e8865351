package fr.elnobex.naturapass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric (not part of the tests):
 * {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}, optionally with
 * {@code -Dnaturapass.data=<JSON file of records for the server stand-in>}. Starts the server
 * stand-in, launches Splash through its launcher intent, follows the screens the app opens until
 * it rests, prints what that screen shows and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerHarness {

    @Test
    public void start() throws Exception {
        String data = System.getProperty("naturapass.data");
        if (data != null) {
            // Records are loaded before the launch so the first screens already see them.
            server.load(new File(data));
        }
        System.out.println("Server stand-in on http://127.0.0.1:" + server.getPort() + "/");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(launcherClass(intent), intent).setup().get();
        // Opens screen after screen until one starts nothing for about 5 s; screens that keep
        // opening others never end the loop.
        for (Intent next = follow(screen); next != null; next = follow(screen)) {
            screen = open(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        View root = screen.getWindow().getDecorView();
        // Takes the size from the layout pass done in setup; drawing real pixels depends on the
        // class's NATIVE graphics mode.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 is ignored.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> launcherClass(Intent intent) throws ClassNotFoundException {
        return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** The intent of the screen that the activity opens within a few seconds, or null. */
    private static Intent follow(Activity activity) throws InterruptedException {
        // Gives up after 50 rounds of 100 ms of looper time plus 100 ms of real sleep each.
        for (int i = 0; i < 50; i++) {
            // Moves the looper clock forward, so delayed posts such as a splash timer run without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void print(View view, String indent) {
        // isShown also checks the ancestors, so a hidden group skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent stays the same at every depth, so the texts print as a flat list.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
