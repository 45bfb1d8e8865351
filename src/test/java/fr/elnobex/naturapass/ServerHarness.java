package fr.elnobex.naturapass;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import fr.elnobex.naturapass.database.CacheDatabaseHelper;
import fr.elnobex.naturapass.database.DatabaseHelper;
import server.NaturapassServer;
import server.OutsideServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in on a free port for each test and points the app's server settings
 * at it; helpers to wait for the app's background work and to follow the screens it opens.
 */
public abstract class ServerHarness {
    /**
     * A new server for every test, started on a free port.
     */
    protected NaturapassServer server;

    static {
        // The https clients the app makes must trust the outside servers' stand-in (OutsideServer).
        OutsideServer.trust(new File("src/test/resources/outside-servers.p12"), "outside");
    }

    /**
     * The properties can only be set once the server has started, because the port is known only
     * then.
     */
    @Before
    public void startServer() throws Exception {
        // The database helpers are process-wide singletons: each test starts with new databases.
        DatabaseHelper.instance = null;
        CacheDatabaseHelper.instance = null;
        server = NaturapassServer.start(0, passwordKey());
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("naturapass.base_url", base + "/");
        System.setProperty("naturapass.base_image_url", base);
        // Chat is served on a separate port of the same server.
        System.setProperty("naturapass.base_chat_url", "http://127.0.0.1:" + server.getChatPort());
    }

    @After
    public void stopServer() {
        server.stop();
        // Some tests set a Facebook identity or log in with Facebook, and both would carry into
        // the next test in the same JVM.
        System.clearProperty("facebook.identity");
        AccessToken.setCurrentAccessToken(null);
    }

    protected static String passwordKey() {
        return RuntimeEnvironment.getApplication().getString(R.string.password_key);
    }

    /** Adds an account as sign-up would have stored it. */
    protected Object addUser(String email, String password, String firstName) throws Exception {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("email", email);
        // Stored the way sign-up stores it: the SHA-1 of the key string followed directly by the
        // password.
        user.put("password", sha1(passwordKey() + password));
        user.put("firstname", firstName);
        user.put("lastname", "Martin");
        return server.addUser(user);
    }

    protected static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            // A negative byte still prints as two digits (-1 gives "ff"), so a digest is always 40
            // lowercase hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the time limit, so one that already holds costs a single
        // idle; otherwise the test fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs what is already posted to the main thread, and the sleep gives the real
            // background threads time to advance.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Also runs the main-thread steps posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the tasks run on AsyncTask's pool are done (seen idle a few times in a row, as a
     * task just handed to a new thread is not counted at once).
     */
    protected static void waitForBackgroundWork() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] idle = {0};
        waitFor(() -> {
            // Any busy reading resets the count, so five idle readings in a row are needed, about
            // 100 ms of quiet.
            idle[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle[0] + 1 : 0;
            return idle[0] >= 5;
        });
    }

    /**
     * As on a busy phone: the tasks on AsyncTask's pool end before the main thread handles the
     * steps they post (a loader's progress and its result), then it handles them.
     */
    protected static void waitForBackgroundWorkBeforeTheMainThread() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives tasks that were just started time to reach the pool before it is checked.
        Thread.sleep(100);
        // The main looper is not run here, so the posted steps pile up; after 5 s this goes on
        // without failing.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); ) {
            Thread.sleep(20);
        }
        waitForBackgroundWork();
    }

    /** What a pull-down gesture does: the layout's refresh listener runs. */
    protected static void refresh(SwipeRefreshLayout layout) throws Exception {
        // Reads a private field of the support library, so a renamed field throws
        // NoSuchFieldException, and no listener gives a NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // A condition that always holds runs the main looper only once.
        waitFor(() -> true);
    }

    /** Waits for the activity to start another one and returns the intent it started. */
    protected static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so it is kept here.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name an explicit component, and the caller's T must match that class.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
