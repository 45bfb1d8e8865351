/*
 * Launch screen that waits three seconds on a background thread. It then opens the main screen if
 * a session ID is stored, or the welcome screen if not. When launched from a push notification, it
 * copies the notification extras into the main screen's intent, renaming some keys. In parallel,
 * updateAdDaily fetches an advertisement description at most once per 24 hours. It warms the image
 * loader's cache with the ad's picture, stores the JSON in the external cache directory and saves
 * the fetch time in preferences.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class Splash extends Activity {
    /**
     * Runs the 3-second delay and the routing; it is started near the end of onCreate.
     */
    private Thread mSplashThread;
    Activity activity;
    String postId, pushType;
    Context context;
    private final String CON_ADS_URL = "users/interstice";
    private final String cacheJsonFileName = "cachedAdJson.json";
    /**
     * Equals 86,400,000 ms; the int product fits in an int before it is widened to long.
     */
    private final long DAY_IN_MILSECOND = 24 * 60 * 60 * 1000;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Title bar supprimer
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Plein écran
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        context = this;
        activity = this;

        PreferenceManager.setDeviceName(getDeviceName(), context);

        // Only "type" is read here; whether it is non-empty later decides if the other push extras
        // are copied at all.
        if (getIntent().getExtras() != null)
            pushType = getIntent().getExtras().getString("type");

        mSplashThread = new Thread() {
            public void run() {
                try {
                    // wait() needs the monitor of the object it is called on, here the thread
                    // itself. Nothing notifies it, so it returns after 3000 ms or on interrupt.
                    synchronized (this) {
                        // Wait given period of time
                        wait(3000);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt only shortens the wait; routing still happens afterwards.
                    ex.printStackTrace();
                }

                // A non-null session ID is treated as logged in; otherwise the welcome screen
                // opens.
                if (PreferenceManager.getSessionID(getApplicationContext()) != null) {
                    Intent i = new Intent(activity, MainActivity.class);

                    if (!TextUtils.isEmpty(pushType)) {
                        Bundle extras = Splash.this.getIntent().getExtras();
                        System.out.println("type " + extras.get("type"));
                        System.out.println("message " + extras.get("message"));
                        System.out.println("object_id " + extras.get("object_id"));
                        System.out.println("publication_id " + extras.get("publication_id"));
                        System.out.println("notification_id " + extras.get("notification_id"));
                        System.out.println("content " + extras.get("content"));
                        System.out.println("user " + extras.get("user"));
                        System.out.println("live " + extras.get("live"));

                        i.putExtra("type", pushType);
                        if (extras.containsKey("object_id")) {
                            // object_id is the default target; for lounge and group publication
                            // pushes, a publication_id, when present, overrides it.
                            postId = extras.getString("object_id");
                        }
                        if (pushType.equalsIgnoreCase("lounge.publication.new") || pushType.equalsIgnoreCase("group.publication.new"))
                            if (extras.containsKey("publication_id"))
                                postId = extras.getString("publication_id");
                        if (!TextUtils.isEmpty(postId)) {
                            i.putExtra("postId", postId);
                        }
                        if (extras.containsKey("message")) {
                            i.putExtra("message", extras.getString("message"));
                        }
                        if (extras.containsKey("live")) {
                            i.putExtra("liveId", extras.getString("live"));
                        }
                        if (extras.containsKey("notification_id")) {
                            String intentString = extras.getString("notification_id");
                            // The notification ID is passed on as an int. A value that does not
                            // parse, e.g. "abc", is logged and the extra is left out.
                            int result = 0;
                            try {
                                result = Integer.valueOf(intentString);
                                i.putExtra("notificationID", result);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (extras.containsKey("content")) {
                            i.putExtra("content", extras.getString("content"));
                        }
                        if (extras.containsKey("user")) {
                            i.putExtra("userInfo", extras.getString("user"));
                        }
                        if (extras.containsKey("groupName")) {
                            i.putExtra("groupName", extras.getString("groupName"));
                        }
                        if (extras.containsKey("agendaName")) {
                            i.putExtra("agendaName", extras.getString("agendaName"));
                        }
                        if (extras.containsKey("defuntName")) {
                            i.putExtra("defuntName", extras.getString("defuntName"));
                        }
                        // firstName and lastName are joined with a space. X and Y give "X Y", a
                        // lastName Y alone gives " Y", and with neither the empty string is still
                        // put into the intent.
                        String senderName = "";
                        if (extras.containsKey("firstName")) {
                            senderName = extras.getString("firstName");
                        }
                        if (extras.containsKey("lastName")) {
                            senderName = senderName + " " + extras.getString("lastName");
                        }
                        i.putExtra("senderName", senderName);
                    }
                    startActivity(i);
                    // finish() removes the splash from the back stack, so pressing back on the
                    // next screen does not return here.
                    finish();
                } else {
                    Intent i = new Intent(activity, WelcomeActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        };

        mSplashThread.start();
        // Called right after the thread starts, so the ad check runs while the splash delay is
        // still counting.
        updateAdDaily();
    }

    /**
     * Avoids repeating the brand. Brand "acme" with model "acme x1" gives "Acme x1"; brand "acme"
     * with model "X1" gives "Acme X1". The startsWith check is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Null or empty input gives an empty string. Otherwise only the first character is uppercased,
     * e.g. "pixel" becomes "Pixel", and the rest is kept as is.
     */
    private String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        }
        return Character.toUpperCase(first) + str.substring(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Back is ignored, so the user cannot leave before the routing thread opens the next screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    private void updateAdDaily() {
        if (!InternetConnection.isConnected(Splash.this)) return;
        // Downloads only when more than 24 hours have passed since the stored AD_CACHE_DATE. With
        // no stored value the default 0 makes the check true, so the first connected launch always
        // downloads.
        if (PreferenceUtils.getLong("AD_CACHE_DATE", 0, Splash.this) + DAY_IN_MILSECOND < System.currentTimeMillis())
            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs off the main thread and uses only a 200 response. Any exception, such as a missing
     * "url" key or a failed write, is printed and skips saving the date, so the next launch tries
     * again.
     */
    private void downloadAndCacheJson() {
        try {
            WebResponse response = BaseWebService.getInstance().getWithoutSession(CON_ADS_URL);
            if (response.code == 200) {
                JSONObject adInfo = new JSONObject(response.content);
                // The JSON's "url" value is appended to the base image URL to form the full
                // address.
                String imageUrl = BaseWebService.getBaseImageUrl() + adInfo.getString("url");

                final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .resetViewBeforeLoading(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader imageLoader = ImageLoader.getInstance();
                // The loader must be initialised before use; this check keeps any configuration
                // already set and initialises defaults only on first use.
                if (!imageLoader.isInited()) {
                    imageLoader.init(ImageLoaderConfiguration.createDefault(Splash.this));
                }
                // The listener does nothing; the call only fetches the picture, so the memory and
                // disk cache options above keep it for later display.
                imageLoader.loadImage(imageUrl, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
                // The JSON and the fetch time are written right after the image load is started,
                // without waiting for that load to finish.
                FileUtils.writeStringToFile(new File(getExternalCacheDir(), cacheJsonFileName), adInfo.toString());
                PreferenceUtils.saveLong("AD_CACHE_DATE", System.currentTimeMillis(), Splash.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run on THREAD_POOL_EXECUTOR, so it does not queue behind other AsyncTasks on the default
     * serial executor.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            downloadAndCacheJson();
            return null;
        }
    }

    /**
     * Concatenates every line without line separators and closes the stream. On IOException it
     * returns whatever had been read up to that point.
     */
    private static String readIn(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is), 1000 /* buffer size */);
            for (String line; (line = br.readLine()) != null; ) {
                sb.append(line);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
