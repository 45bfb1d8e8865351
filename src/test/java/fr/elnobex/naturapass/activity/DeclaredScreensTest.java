package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import fr.elnobex.naturapass.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial and the partner advert, which nothing in the code starts, open by their intent. */
@RunWith(RobolectricTestRunner.class)
public class DeclaredScreensTest {

    private static <T extends Activity> T openDeclared(Class<T> type) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void tutorialShowsItsPages() {
        TutorialActivity tutorial = openDeclared(TutorialActivity.class);
        assertTrue(tutorial.findViewById(R.id.gif_image).isShown());
        assertTrue(tutorial.findViewById(R.id.btn_suivant).isShown());
    }

    @Test
    public void advertClosesItselfAfterItsAnimation() {
        GameFairActivity advert = openDeclared(GameFairActivity.class);
        assertTrue(advert.findViewById(R.id.rl_pic1).isShown());
        assertFalse(advert.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(advert.isFinishing());
    }
}
