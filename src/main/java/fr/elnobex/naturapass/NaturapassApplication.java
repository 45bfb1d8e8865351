/*
 * Application subclass that holds process-wide state shared across screens: a static application
 * context, the current location, the publications being shown or edited, lounge data and two int
 * flags. At startup it creates media subfolders under Utils.ROOT_PATH when the root folder is
 * available, configures the global ImageLoader and starts Flurry analytics. On low-memory and trim
 * callbacks it empties the in-memory caches of ImageLoader and BitmapAjaxCallback.
 * attachBaseContext installs MultiDex before onCreate runs.
 */
package fr.elnobex.naturapass;

import android.content.Context;
import android.os.Parcel;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.androidquery.callback.BitmapAjaxCallback;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.CommonUtilities;
import fr.elnobex.naturapass.common.Utils;

import java.io.File;

public class NaturapassApplication extends MultiDexApplication {
    /**
     * Set in onCreate and read through getContext, so getContext returns null if called before
     * onCreate has run.
     */
    private static Context mContext;
    private LatLng currentLocation;
    private Publications mEditPublications;
    private Publications mPublications;
    /**
     * Plain holders with no checks; 100 and -1 are the values callers read before any setter is
     * called.
     */
    private int currentScreen = 100;
    private int showAlertExist = -1;
    MesLounges lounges = new MesLounges();

    public MesLounges getLounges() {
        return this.lounges;
    }

    public void setLounges(MesLounges lounges) {
        this.lounges = lounges;
    }

    /**
     * Any exception from clearing the caches is printed and swallowed, so this callback never
     * propagates it.
     */
    @Override // android.app.Application, android.content.ComponentCallbacks
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        System.out.println("NaturapassApplication >> onLowMemory");
        try {
            ImageLoader.getInstance().clearMemoryCache();
            BitmapAjaxCallback.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The level is only logged; every level asks for finalization and GC and then clears the same
     * caches as onLowMemory.
     */
    @Override // android.app.Application, android.content.ComponentCallbacks2
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        System.out.println("NaturapassApplication >> onTrimMemory " + level);
        try {
            System.runFinalization();
            System.gc();
            ImageLoader.getInstance().clearMemoryCache();
            BitmapAjaxCallback.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Subfolders are made only when createRootFolder reports success; the exists checks skip
        // folders left from earlier runs, and mkdir results are ignored.
        if (Utils.createRootFolder(mContext)) {
            File pdfsFolder = new File(Utils.ROOT_PATH, "pdfs");
            if (!pdfsFolder.exists()) {
                pdfsFolder.mkdir();
            }
            File imagesFolder = new File(Utils.ROOT_PATH, "images");
            if (!imagesFolder.exists()) {
                imagesFolder.mkdir();
            }
            File videosFolder = new File(Utils.ROOT_PATH, "videos");
            if (!videosFolder.exists()) {
                videosFolder.mkdir();
            }
            File profilesFolder = new File(Utils.ROOT_PATH, "profiles");
            if (!profilesFolder.exists()) {
                profilesFolder.mkdir();
            }
        }
        // ImageLoader is initialised here, before any screen loads images through
        // ImageLoader.getInstance().
        initImageLoader();
        new FlurryAgent.Builder().withListener(null).withLogEnabled(true).withLogLevel(4).withContinueSessionMillis(5000L).withCaptureUncaughtExceptions(false).withPulseEnabled(true).build(mContext, "YOUR_FLURRY_API_KEY");
    }

    public static Context getContext() {
        return mContext;
    }

    @Override // android.support.multidex.MultiDexApplication, android.content.ContextWrapper
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Must run in attachBaseContext, which comes before onCreate, so classes in secondary dex
        // files can load later.
        MultiDex.install(this);
    }

    /**
     * The memory cache is 10485760 bytes (10 MiB) and the disk cache 524288000 bytes (500 MiB),
     * with disk files named by an MD5 hash. LIFO loads the most recently requested image first,
     * and thread priority 3 is below Thread.NORM_PRIORITY (5). Only one size of each image is kept
     * in memory.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(mContext);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(524288000);
        builder.memoryCacheSize(10485760);
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        CommonUtilities.DEVELOPMENT.booleanValue();
        ImageLoader.getInstance().init(builder.build());
    }

    public Publications getPublications() {
        return this.mPublications;
    }

    public void setPublications(Publications publications) {
        this.mPublications = publications;
    }

    public int getCurrentScreen() {
        return this.currentScreen;
    }

    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    public int getShowAlertExist() {
        return this.showAlertExist;
    }

    public void setShowAlertExist(int showAlertExist) {
        this.showAlertExist = showAlertExist;
    }

    /**
     * Returns the copy stored by setmEditPublications, not the object that was passed in.
     */
    public Publications getmEditPublications() {
        return this.mEditPublications;
    }

    public LatLng getCurrentLocation() {
        return this.currentLocation;
    }

    public void setCurrentLocation(LatLng latLng) {
        this.currentLocation = latLng;
    }

    /** Stores a deep copy of the given publication, made by round-tripping it through a Parcel. */
    public void setmEditPublications(Publications publications) {
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start of what
        // was written. recycle then returns the Parcel to the pool. Passing null clears the field.
        if (publications != null) {
            Parcel parcel = Parcel.obtain();
            publications.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            this.mEditPublications = Publications.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return;
        }
        this.mEditPublications = null;
    }
}
