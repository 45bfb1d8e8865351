/*
 * Fills TextViews with addresses looked up from latitude and longitude strings, trying a memory
 * cache, then a file cache, then a geocoding call on a five-thread pool. DisplayAddress ties each
 * view to the key Lat + Lng in a weak map, then either sets the text at once or queues an
 * AddressLoaderTask. The task checks that key before and after the slow lookup, so a view rebound
 * to other coordinates is not overwritten. BitmapDisplayer sets the final text on the UI thread
 * and calls the listener's completed or failed callback.
 */
package fr.elnobex.naturapass.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class AddressLoader {

    FileCache fileCache;
    AddressMemoryCache memoryCache = new AddressMemoryCache();
    /**
     * Weak keys let views drop out once nothing else holds them; the value is the key of the
     * latest coordinates asked for that view.
     */
    private Map<TextView, String> textViews = Collections
            .synchronizedMap(new WeakHashMap<TextView, String>());
    ExecutorService executorService;

    Activity activity;

    public AddressLoader(Context context) {
        fileCache = new FileCache(context);
        // The context must be an Activity, or this cast throws.
        activity = (Activity)context;
        executorService = Executors.newFixedThreadPool(5);
    }

    public interface AddressLoadingListener {
        void onLoadCompleted();

        void onLoadFailed();
    }

    public void DisplayAddress(String Lat, String Lng, TextView textView, AddressLoadingListener listener) {
        // Recorded before any lookup so a running task can tell its view was reused; keys are
        // plain concatenations, e.g. "10.5" and "20.5" give "10.520.5".
        textViews.put(textView, Lat + Lng);
        String Address_string = memoryCache.get(Lat + Lng);
        // An empty cached string counts as a miss, so a failed lookup is queued again.
        if (Address_string != null && Address_string.length() > 0) {
            textView.setText(Address_string);
            if (listener!= null) {
                listener.onLoadCompleted();
            }
        } else {
            queueAddress(Lat, Lng, textView, listener);
        }
    }

    private void queueAddress(String Lat, String Lng, TextView textView, AddressLoadingListener listener) {
        AddressToLoad p = new AddressToLoad(Lat, Lng, textView, listener);
        executorService.submit(new AddressLoaderTask(p));
    }

    private String getAddress(String Lat, String Lng) {
        try {
            File f = fileCache.getFile(Lat + Lng);

            // decodeFile gives null when the file can't be read, which lands in the geocoding
            // branch just like an empty file.
            String loadedAddress = decodeFile(f);
            if (loadedAddress != null && loadedAddress.length() > 0) {
                return loadedAddress;
            } else {
                // Coordinates that don't parse as doubles throw here and end in the empty-string
                // return.
                String address = CommonMethods.getCompleteAddressString(activity, Double.parseDouble(Lat), Double.parseDouble(Lng));
                if (address != null && address.length() > 0) {
                    FileUtils.writeStringToFile(f, address);
                    return address;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }

    // reads a cached address from file
    private String decodeFile(File f) {
        try {
            // file to string
            return FileUtils.readFileToString(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //Task for the queue
    private class AddressToLoad {
        public String Lat;
        public String Lng;
        public TextView textView;
        public AddressLoadingListener listener;

        public AddressToLoad(String Lat, String Lng, TextView i, AddressLoadingListener listener) {
            this.Lat = Lat;
            this.Lng = Lng;
            textView = i;
            this.listener = listener;
        }
    }

    class AddressLoaderTask implements Runnable {
        AddressToLoad addressToLoad;

        AddressLoaderTask(AddressToLoad addressToLoad) {
            this.addressToLoad = addressToLoad;
        }

        @Override
        public void run() {
            if (imageViewReused(addressToLoad)) {
                if (addressToLoad.listener != null ) {
                    addressToLoad.listener.onLoadCompleted();
                }
                return;
            }
            String Address_string = getAddress(addressToLoad.Lat, addressToLoad.Lng);
            // Cached even when empty, which DisplayAddress treats as a miss.
            memoryCache.put(addressToLoad.Lat + addressToLoad.Lng, Address_string);

            // The view may have been rebound while the lookup ran; the listener still gets
            // onLoadCompleted in that case, with no text change.
            if (imageViewReused(addressToLoad)) {
                if (addressToLoad.listener != null ) {
                    addressToLoad.listener.onLoadCompleted();
                }
                return;
            }
            BitmapDisplayer bd = new BitmapDisplayer(Address_string, addressToLoad);
            ((Activity) addressToLoad.textView.getContext()).runOnUiThread(bd);
        }
    }

    boolean imageViewReused(AddressToLoad addressToLoad) {
        String tag = textViews.get(addressToLoad.textView);
        // True when the view holds no key or a key for other coordinates than this load.
        if (tag == null || !tag.equals(addressToLoad.Lat + addressToLoad.Lng))
            return true;
        return false;
    }

    //Used to display the address in the UI thread
    class BitmapDisplayer implements Runnable {
        String address;
        AddressToLoad addressToLoad;

        public BitmapDisplayer(String b, AddressToLoad p) {
            address = b;
            addressToLoad = p;
        }

        public void run() {
            // An empty result from getAddress is reported through onLoadFailed and leaves the
            // view's text as it was.
            if (!TextUtils.isEmpty(address)) {
                addressToLoad.textView.setText(address);
                if (addressToLoad.listener != null) {
                    addressToLoad.listener.onLoadCompleted();
                }
            }
            else {
                if (addressToLoad.listener != null) {
                    addressToLoad.listener.onLoadFailed();
                }
            }

        }
    }
};
