/*
 * Checks two screens that can only be reached through the manifest. Each is resolved by its
 * explicit class name, built through Robolectric's lifecycle, and then driven by its buttons or
 * its timers. The tutorial test moves forward and back through the pages and identifies each page
 * by the resource id its drawable was created from. The advert test advances the main looper's
 * clock to see the screen finish by itself.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import fr.elnobex.naturapass.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial and the partner advert, which nothing in the code starts, open by their intent. */
@RunWith(RobolectricTestRunner.class)
public class DeclaredScreensTest {

    /**
     * Asserts first that the package manager resolves the explicit intent, so a screen missing
     * from the manifest fails at this assertion.
     */
    private static <T extends Activity> T openDeclared(Class<T> type) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void tutorialShowsItsPages() {
        TutorialActivity tutorial = openDeclared(TutorialActivity.class);
        ImageView picture = (ImageView) tutorial.findViewById(R.id.gif_image);
        assertTrue(picture.isShown());
        // The drawable's source resource is read from its shadow, because ImageView gives no
        // public way to get the resource id back.
        assertEquals(R.drawable.tutorial_mur, shadowOf(picture.getDrawable()).getCreatedFromResId());
        tutorial.findViewById(R.id.btn_suivant).performClick();
        // After the first step btn_suivant is hidden, so later steps use btn_next. Three more
        // clicks reach the last forward page, where btn_next is hidden as well and the agenda
        // picture shows.
        assertFalse(tutorial.findViewById(R.id.btn_suivant).isShown());
        assertEquals(R.drawable.tutorial_carte, shadowOf(picture.getDrawable()).getCreatedFromResId());
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_next).performClick();
        assertFalse(tutorial.findViewById(R.id.btn_next).isShown());
        assertEquals(R.drawable.tutorial_agenda, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // btn_prev_2 steps back one page, from agenda to groupe. One btn_next then returns forward
        // before btn_close finishes the activity.
        tutorial.findViewById(R.id.btn_prev_2).performClick();
        assertEquals(R.drawable.tutorial_groupe, shadowOf(picture.getDrawable()).getCreatedFromResId());
        tutorial.findViewById(R.id.btn_next).performClick();
        tutorial.findViewById(R.id.btn_close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void advertClosesItselfAfterItsAnimation() {
        GameFairActivity advert = openDeclared(GameFairActivity.class);
        assertTrue(advert.findViewById(R.id.rl_pic1).isShown());
        assertFalse(advert.isFinishing());
        // Running the main looper for 30 simulated seconds fires the delayed steps of the
        // animation. The advert must be finishing only after that, not at creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(advert.isFinishing());
    }
}
