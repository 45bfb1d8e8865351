package fr.elnobex.naturapass.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.Observation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers: the app's storage folder, JSON cache files, map distances and small bitmap work.
 */
public class Utils {

    /**
     * The app's folder on external storage (pdfs, images, videos, profiles), set by
     * createRootFolder.
     */
    public static String ROOT_PATH;

    /**
     * Points ROOT_PATH at the app's external files folder and makes it. Returns false when external
     * storage is not available.
     */
    public static boolean createRootFolder(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not mounted.
        if (root == null) {
            return false;
        }
        // Set before the folder is made, so ROOT_PATH holds the path even when mkdirs fails and
        // false is returned.
        ROOT_PATH = root.getAbsolutePath();
        return root.exists() || root.mkdirs();
    }

    /** Text of a raw resource, or null when it cannot be read. */
    public static String loadJsonFromResource(Context context, int resId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            return IOUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            Logger.e("Utils.loadJsonFromResource", "", e);
            return null;
        } finally {
            // closeQuietly accepts null, so a failed open needs no extra check.
            IOUtils.closeQuietly(in);
        }
    }

    /** Cache file shared by every user of the device, or null when it was never written. */
    public static String loadCommonJsonFile(Context context, String fileName) {
        return readFile(new File(context.getFilesDir(), fileName));
    }

    public static void writeCommonJsonfile(Context context, String fileName, String data) {
        writeFile(new File(context.getFilesDir(), fileName), data);
    }

    /**
     * Cache file of the logged-in user: the name is prefixed with the user id, so another account
     * on the device never reads it. Null when it was never written.
     */
    public static String loadJsonFile(Context context, String fileName) {
        return readFile(new File(context.getFilesDir(), userFileName(context, fileName)));
    }

    public static void writeJsonfile(Context context, String fileName, String data) {
        writeFile(new File(context.getFilesDir(), userFileName(context, fileName)), data);
    }

    /** Removes a cache file written by writeCommonJsonfile. */
    public static void deleteFile(Context context, String fileName) {
        // The name is used as given, without the user id prefix that writeJsonfile adds.
        context.deleteFile(fileName);
    }

    private static String userFileName(Context context, String fileName) {
        // For example, user id 42 and "groups.json" give "42_groups.json".
        return PreferenceManager.getUserId(context) + "_" + fileName;
    }

    private static String readFile(File file) {
        // Null tells "never written" apart from an empty file, which reads as "".
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            Logger.e("Utils.readFile", "", e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static void writeFile(File file, String data) {
        FileOutputStream out = null;
        try {
            // An existing file is overwritten, not appended to.
            out = new FileOutputStream(file);
            // Null data is written as an empty file, so a later read gives "" rather than null.
            out.write((data == null ? "" : data).getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.e("Utils.writeFile", "", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Removes, in place, the observations restricted to groups none of which the user belongs to,
     * and returns the same list. Observations without groups are kept.
     */
    public static ArrayList<Observation> getCheckedObservation(ArrayList<Observation> values) {
        if (values != null && values.size() > 0) {
            ArrayList<Integer> ids = DataParseUtils.getIdofMyGroup();
            // j only moves on when the item is kept, because remove shifts the next item into slot
            // j.
            for (int j = 0; j < values.size(); ) {
                ArrayList<Group> groups = values.get(j).listGroups;
                boolean hasOtherGroup = false;
                if (groups != null && groups.size() > 0) {
                    hasOtherGroup = true;
                    for (int k = 0; k < groups.size(); k++) {
                        // One shared group keeps the observation. Example: my groups [7]; groups
                        // [3, 7] is kept, groups [3] is removed.
                        if (ids.contains(groups.get(k).id)) {
                            hasOtherGroup = false;
                            break;
                        }
                    }
                }
                if (hasOtherGroup) {
                    values.remove(j);
                } else {
                    j++;
                }
            }
        }
        return values;
    }

    /** True when the touch falls outside the view's area on screen. */
    public static boolean outSite(MotionEvent event, View view) {
        // Only ACTION_DOWN is checked, so later events of a gesture never report outside.
        if (view == null || event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        // Raw coordinates are screen coordinates, like those from getLocationOnScreen.
        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** The most recent last-known location among the enabled providers, or null. */
    public static Location getCurrentLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix wins, whatever its accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Logger.e("Utils.getCurrentLocation", "", e);
        }
        return best;
    }

    /**
     * Radius in metres of the circle drawn around the user: a share of half the ground width
     * across the bottom of the map, 40% above 10 km, 50% above 1 km, else 65%. ScaleBarView sizes
     * its bar with the same shares, so the bar is as long as this radius.
     */
    public static long getRadius(GoogleMap map) {
        VisibleRegion region = map.getProjection().getVisibleRegion();
        // nearLeft and nearRight are the bottom corners of the visible map. Example: a 30 km wide
        // bottom edge gives half 15000, radius 6000 m; 4 km gives 2000, radius 1000 m; 1 km gives
        // 500, radius 325 m.
        double halfWidth = SphericalUtil.computeDistanceBetween(region.nearLeft, region.nearRight) / 2;
        if (halfWidth > 10000) {
            return Math.round(halfWidth * 40 / 100);
        } else if (halfWidth > 1000) {
            return Math.round(halfWidth * 50 / 100);
        }
        return Math.round(halfWidth * 65 / 100);
    }

    /**
     * The point reached from (lat, lng) going distance metres towards bearing degrees (0 north,
     * 90 east).
     */
    public static LatLng destinationPoint(double bearing, double distance, double lat, double lng) {
        // computeOffset takes distance before heading, the reverse of this method's order.
        return SphericalUtil.computeOffset(new LatLng(lat, lng), distance, bearing);
    }

    /** The text drawn white with a black outline, 14 dp high, as the distance labels of the map. */
    public static Bitmap makeBitmap(String text, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setTextSize(14 * density);
        fill.setColor(Color.WHITE);
        fill.setStyle(Paint.Style.FILL);
        Paint outline = new Paint(fill);
        outline.setColor(Color.BLACK);
        outline.setStyle(Paint.Style.STROKE);
        // Stroke width is 4 px, not scaled by density. Half of it lies outside the glyphs, hence
        // the 2 px offsets and the +4 on each size.
        outline.setStrokeWidth(4f);

        Paint.FontMetrics metrics = outline.getFontMetrics();
        int width = (int) Math.ceil(outline.measureText(text) + 4);
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + 4);
        // createBitmap rejects zero sizes, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // ascent is negative, so the tops of the glyphs sit 2 px below the top edge.
        float baseline = 2 - metrics.ascent;
        // The outline is drawn first and the fill over it, so the fill covers the inner half of
        // the stroke.
        canvas.drawText(text, 2, baseline, outline);
        canvas.drawText(text, 2, baseline, fill);
        return bitmap;
    }

    /** What the view shows, as a bitmap of its size; null while it has no size yet. */
    public static Bitmap loadBitmapFromView(View view) {
        // Before layout the size is 0, and createBitmap would throw.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap scaled so that its longer side is at most maxImageSize, keeping its ratio. */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // Example: 2000x1000 with max 500 gives ratio min(0.25, 0.5) = 0.25, so 500x250.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if (ratio >= 1) {
            // Images already small enough come back as the same instance.
            return realImage;
        }
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    /** Saves the bitmap as a JPEG file at path. */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.e("Utils.saveBitmapToFile", "", e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Example: 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null counts as not valid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
