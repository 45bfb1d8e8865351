/*
 * Draws deceased-person and grave points from the local DefuntDB as bitmap markers on a Google
 * map, and can snapshot the map for printing. GetDefuntAndGraveLocal queries points inside the
 * bounds held in sw_Lat, ne_Lat, sw_Lng and ne_Lng on a background thread. It records new or
 * re-zoomed points in graveMapList and publishes each id. On the UI thread, onProgressUpdate
 * passes each id to setUpDefuntGraveMarker, which sizes an inflated layout by the point's zoom
 * bucket, renders it with createDrawableFromView and adds or updates a marker in graveMarkerList.
 * In print mode the finished task snapshots the map, stamps a logo and scale bar on it, prints it
 * and then calls loadMapData(true).
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.print.PrintHelper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Sepulture;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.jaldalia.widget.ScaleBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseMapFragment extends BaseFragment {
    public static final long DELAY_UPDATE = 3000;
    protected GoogleMap map;
    protected ProgressBar progressBar;
    /**
     * Points already handled, keyed by point id; each stores the zoom bucket it was last drawn at,
     * which decides whether a later load redraws it.
     */
    protected HashMap<String, BaseMapPoint> graveMapList = new HashMap<String, BaseMapPoint>();
    protected HashMap<String, Publications> mediaMapList = new HashMap<String, Publications>();
    protected TileOverlay mTileOverlay, mTileOverlayParc, mTileOverlayPC;
    /**
     * Publication markers keyed by post id, filled by generateMarkerOnMap so a redraw swaps the
     * icon instead of adding a second marker.
     */
    protected HashMap<String, Marker> markerList = new HashMap<String, Marker>();
    protected HashMap<Integer, Shape> shapes = new HashMap<>();
    protected HashMap<String, Marker> shapeMarkerList = new HashMap<>();
    /**
     * Grave and deceased markers keyed by point id; getWebserviceDetails clears it on a non-print
     * reset, and a print reset empties it after removing each marker from the map.
     */
    protected HashMap<String, Marker> graveMarkerList = new HashMap<>();

    /**
     * Marker type prefixes written into each snippet as "type|id", e.g. "grave|42".
     */
    protected final String SHAPE_MARKER = "shape";
    protected final String AGENDA_MARKER = "agenda";
    protected final String DEFUNT_MARKER = "defunt";
    protected final String GRAVE_MARKER = "grave";

    protected double userLat, userLon;
    protected double changedLat, changedLon;
    protected double currentlatitude, currentlongitude;

    /**
     * Visible-region bounds kept as strings; getWebserviceDetails parses them with
     * Double.parseDouble, so they must hold numbers before the task runs or the parse throws and
     * the load is silently abandoned.
     */
    protected String sw_Lat, sw_Lng, ne_Lat, ne_Lng;
    protected boolean isLoading = false, isShowLegend = true, isNeedLoadingIndicator = true;
    // draw Tiling
    protected boolean tiling = false, parceling = false, tilingParc = false;
    /**
     * Current camera zoom; getZoomLevel and getRadiusBaseZoomLevel both bucket this value.
     */
    protected float zoomLevel = 18, zoomLevelCompass = 18;
    protected boolean mMapIsTouched = false, mMapIsMoving = false, isForceLoadData = true, isFirstTime = true, isLocationChanged = false;
    protected LinearLayout ll_scale_bar;
    protected ScaleBarView scaleBarView;

    protected boolean isFirstLoadButton = true, drawCircle = true;

    protected PublicationDB db;
    protected int filterCount = 0;

    protected boolean isFilterQui;
    protected boolean isFilterQuoi;
    protected boolean isFilterQuand;

    protected boolean isShowDialogFragment = false;

    protected float deltaX = 0, deltaY = 0, startX, startY;

    protected int viewMode = 0;

    /**
     * The point whose id equals defuntId, ignoring case, gets the red map pin.
     */
    protected String currentUserId = "", defuntId = "";

    /**
     * Builds the marker view for one point and hands it to generateDefuntMarkerOnMap. A null point
     * or a detached fragment returns at once. Any exception is printed and dropped. An
     * OutOfMemoryError also calls freeMemory(true).
     */
    protected void setUpDefuntGraveMarker(BaseMapPoint defuntItem, boolean isPrint) {
        if (!isAdded() || defuntItem == null) {
            System.out.println("Mediapost null");
            return;
        }
        try {
            System.out.println("setUpDefuntGraveMarker post Id " + defuntItem.getId());
            View viewMediaMarker;
            // Print mode inflates a separate layout and skips the zoom-based sizing below, keeping
            // that layout's own dimensions.
            if (isPrint) {
                viewMediaMarker = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.custom_marker_layout_print, null);
            } else {
                viewMediaMarker = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.custom_marker_layout1, null);
            }
            ImageView image = (ImageView) viewMediaMarker.findViewById(R.id.image);
            TextView tvLegende = (TextView) viewMediaMarker.findViewById(R.id.tv_legende);
            tvLegende.setVisibility(isShowLegend ? View.VISIBLE : View.GONE);

            // Wrap-content params applied to the root view in createDrawableFromView before it is
            // measured.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LatLng latLng = new LatLng(defuntItem.getLat(), defuntItem.getLon());
            if (!isPrint) {
                Resources res = mActivity.getResources();
                RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                int imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                // The bucket comes from getZoomLevel(true), so it is 20, 18, 16, 14, 12 or 0, and
                // 0 falls to the default 12dp size with text size 6. For example, a camera zoom of
                // 17.3 gives bucket 16, a 24dp image and text size 9.
                switch ((int) defuntItem.getZoomlevel()) {
                    case 20:
                        imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh);
                        tvLegende.setTextSize(11);
                        tvLegende.setPadding(imageWidthHeight / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        // The legend is padded left by half the image width and offset by three
                        // fifths of it. With a 70px image that is 35px of padding and a 42px
                        // margin, so the text starts over the image's right half.
                        imgParam.setMargins(imageWidthHeight * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 18:
                        imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_28dp);
                        tvLegende.setTextSize(10);
                        tvLegende.setPadding(imageWidthHeight / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        imgParam.setMargins(imageWidthHeight * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 16:
                        imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_24dp);
                        tvLegende.setTextSize(9);
                        tvLegende.setPadding(imageWidthHeight / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        imgParam.setMargins(imageWidthHeight * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 14:
                        imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_20dp);
                        tvLegende.setTextSize(8);
                        tvLegende.setPadding(imageWidthHeight / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        imgParam.setMargins(imageWidthHeight * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    case 12:
                        imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_16dp);
                        tvLegende.setTextSize(7);
                        tvLegende.setPadding(imageWidthHeight / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        imgParam.setMargins(imageWidthHeight * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                    default:
                        imageWidthHeight = res.getDimensionPixelOffset(R.dimen.marker_width_heigh_12dp);
                        tvLegende.setTextSize(6);
                        tvLegende.setPadding(imageWidthHeight / 2, 0, res.getDimensionPixelOffset(R.dimen.dimen_five), 0);
                        imgParam.setMargins(imageWidthHeight * 3 / 5, res.getDimensionPixelOffset(R.dimen.line), 0, 0);
                        break;
                }
                image.setLayoutParams(new RelativeLayout.LayoutParams(imageWidthHeight, imageWidthHeight));
                tvLegende.setLayoutParams(imgParam);
            }
            tvLegende.setVisibility(View.GONE);

            // Red pin for the selected point and the plain pin for all others, compared
            // case-insensitively.
            if (defuntItem.getId().equalsIgnoreCase(defuntId)) {
                image.setImageResource(R.drawable.ic_map_point_red);
            } else {
                image.setImageResource(R.drawable.ic_map_point);
            }

            // Points of any other type get no marker.
            if (defuntItem.getType() == BaseMapPoint.TYPE_DEFUNT) {
                generateDefuntMarkerOnMap(defuntItem, DEFUNT_MARKER, viewMediaMarker, latLng, params, image);
            } else if (defuntItem.getType() == BaseMapPoint.TYPE_GRAVE) {
                generateDefuntMarkerOnMap(defuntItem, GRAVE_MARKER, viewMediaMarker, latLng, params, image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
        }
    }

    /**
     * Renders the prepared view to a bitmap and adds or updates the marker for this point. If
     * rendering returns null, nothing changes on the map. The anchor puts the map position under
     * the horizontal centre of the pin image.
     */
    protected void generateDefuntMarkerOnMap(BaseMapPoint defuntItem, String markerType, View viewMediaMarker, LatLng latLng, ViewGroup.LayoutParams params, ImageView image) {
        Bitmap mediaMarker = createDrawableFromView(mActivity, viewMediaMarker, params);
        if (mediaMarker != null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(mediaMarker);

            // Fallback anchors, used only when the rendered view measured zero width or height.
            float anchorX = 0.2f, anchorY = 1.2f;
            if (viewMediaMarker.getMeasuredWidth() > 0) {
                // Half the image width over the whole view width. A 40px image in a 200px view
                // gives 20/200 = 0.1.
                anchorX = ((float) image.getMeasuredWidth() / 2) / (float) viewMediaMarker.getMeasuredWidth();
            }
            if (viewMediaMarker.getMeasuredHeight() > 0) {
                // Image height over view height, so a 40px image in a 60px view gives about 0.67.
                anchorY = (float) image.getMeasuredHeight() / (float) viewMediaMarker.getMeasuredHeight();
            }

            // An existing marker only has its icon and anchor replaced, keeping its position and
            // snippet.
            final Marker marker = graveMarkerList.get(defuntItem.getId());
            if (marker != null) {
                marker.setIcon(markerIcon);
                marker.setAnchor(anchorX, anchorY);
            } else {
                MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                        .snippet(markerType + "|" + defuntItem.getId()).icon(markerIcon);
                markerOptions.anchor(anchorX, anchorY);
                Marker mediaMarker1 = map.addMarker(markerOptions);
                graveMarkerList.put(defuntItem.getId(), mediaMarker1);
            }
        }
    }

    /**
     * Measures and lays out the view against the display's pixel size, then draws it into an
     * ARGB_8888 bitmap of its measured size. Callers read the measured sizes afterwards for
     * anchors, so this must run first. The context argument is not read. An OutOfMemoryError frees
     * memory and returns null.
     */
    public Bitmap createDrawableFromView(Context context, View view, ViewGroup.LayoutParams params) {
        Bitmap bitmap;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(params);
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

            view.buildDrawingCache();
            // A zero measured width or height makes createBitmap throw IllegalArgumentException,
            // which is not caught here and reaches the caller.
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            freeMemory(true);
            return null;
        }
    }

    /**
     * Same flow as generateDefuntMarkerOnMap but for publications, keyed by post id in markerList,
     * with the vertical anchor fixed at the bitmap's bottom edge.
     */
    public void generateMarkerOnMap(Publications cs, String markerType, View viewMediaMarker, LatLng latLng, ViewGroup.LayoutParams params, ImageView image) {
        Bitmap mediaMarker = createDrawableFromView(mActivity, viewMediaMarker, params);
        if (mediaMarker != null) {
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(mediaMarker);

            float anchorX = 0.2f;
            if (viewMediaMarker.getMeasuredWidth() > 0) {
                anchorX = ((float) image.getMeasuredWidth() / 2) / (float) viewMediaMarker.getMeasuredWidth();
            }

            final Marker marker = markerList.get(cs.getPostId());
            if (marker != null) {
                marker.setIcon(markerIcon);
                marker.setAnchor(anchorX, 1.0f);
            } else {
                MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                        .snippet(markerType + "|" + cs.getPostId()).icon(markerIcon);
                markerOptions.anchor(anchorX, 1.0f);
                Marker mediaMarker1 = map.addMarker(markerOptions);
                markerList.put(cs.getPostId(), mediaMarker1);
            }
        }
    }

    /**
     * Maps zoomLevel to a bucket by taking the highest threshold it reaches. The extended range
     * uses 20, 18, 16, 14 and 12, and the short range uses 18 and 14. Below the lowest threshold
     * it returns 0. For example, 15.9 gives 14 either way, while 13 gives 12 extended and 0
     * otherwise.
     */
    protected float getZoomLevel(boolean needExtendedRange) {
        float distance = 0;
        if (needExtendedRange) {
            if (zoomLevel >= 20) {
                distance = 20;
            } else if (zoomLevel >= 18) {
                distance = 18;
            } else if (zoomLevel >= 16) {
                distance = 16;
            } else if (zoomLevel >= 14) {
                distance = 14;
            } else if (zoomLevel >= 12) {
                distance = 12;
            }
        } else {
            if (zoomLevel >= 18) {
                distance = 18;
            } else if (zoomLevel >= 14) {
                distance = 14;
            }
        }
        return distance;
    }

    /**
     * Step table that shrinks as zoom grows: 17.5 gives 0.009 and 20 or more gives 0.001. Anything
     * under 9 keeps the 0.05 default.
     */
    protected double getRadiusBaseZoomLevel() {
        double radius = 0.05;
        if (zoomLevel >= 20) {
            radius = 0.001;
        } else if (zoomLevel >= 19) {
            radius = 0.003;
        } else if (zoomLevel >= 18) {
            radius = 0.006;
        } else if (zoomLevel >= 17) {
            radius = 0.009;
        } else if (zoomLevel >= 16) {
            radius = 0.012;
        } else if (zoomLevel >= 15) {
            radius = 0.015;
        } else if (zoomLevel >= 14) {
            radius = 0.018;
        } else if (zoomLevel >= 13) {
            radius = 0.021;
        } else if (zoomLevel >= 12) {
            radius = 0.024;
        } else if (zoomLevel >= 11) {
            radius = 0.027;
        } else if (zoomLevel >= 10) {
            radius = 0.035;
        } else if (zoomLevel >= 9) {
            radius = 0.04;
        }
        return radius;
    }

    /**
     * Loads the points in the current bounds off the UI thread and streams their ids to the UI
     * thread one by one. Each id is turned into a marker on arrival, instead of all of them being
     * built at the end.
     */
    public class GetDefuntAndGraveLocal extends AsyncTask<Void, String, Void> {
        /**
         * Published as the string "-1" to tell onProgressUpdate to reset the map rather than draw
         * a point.
         */
        private final int RESET_MAP = -1;
        private boolean isSelectedFilter = true, isResetMap = false, isPrint = false;

        public GetDefuntAndGraveLocal(boolean isResetMap, boolean isPrint) {
            this.isResetMap = isResetMap;
            this.isPrint = isPrint;
        }

        @Override
        protected void onPreExecute() {
            // Legends are shown only while Utils.getRadius(map) is at most 550, and
            // freeMemory(false) runs only when it is under 200000.
            super.onPreExecute();
            isLoading = true;
            long radius = Utils.getRadius(map);
            isShowLegend = radius <= 550;
            if (radius < 200000.0F) {
                freeMemory(false);
            }
            if (isNeedLoadingIndicator) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                if (isAdded()) {
                    getWebserviceDetails();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            isLoading = false;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // A detached fragment or a cancelled task returns here without clearing isLoading or
            // hiding the spinner.
            if (!isAdded() || isCancelled()) {
                return;
            }
            isLoading = false;
            isFirstLoadButton = false;
            progressBar.setVisibility(View.GONE);

            // Print mode blocks the UI thread for 300 ms before requesting the snapshot, after all
            // progress updates have been delivered.
            if (isPrint) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        System.out.println("snapshot");
                        Canvas canvas = new Canvas(bitmap);
                        // The logo goes in the top-right corner with a 10px margin.
                        Bitmap logo = imageLoader.loadImageSync("drawable://" + R.drawable.map_print_logo);
                        Paint paint = new Paint(2);
                        canvas.drawBitmap(logo, bitmap.getWidth() - logo.getWidth() - 10, 10, paint);

                        long rangeMeter = Utils.getRadius(map);
                        // The scale bar view is created and added to ll_scale_bar once, then only
                        // refreshed with the current range. Its rendered bitmap is drawn on the
                        // bottom edge, starting 200px left of the snapshot's centre.
                        if (scaleBarView == null) {
                            scaleBarView = new ScaleBarView(mActivity, rangeMeter, map);
                            ll_scale_bar.addView(scaleBarView);
                        } else {
                            scaleBarView.refresh(rangeMeter, map);
                        }
                        if (scaleBarView != null) {
                            Bitmap scaleBar = Utils.loadBitmapFromView(scaleBarView);
                            if (scaleBar != null) {
                                canvas.drawBitmap(scaleBar, bitmap.getWidth() / 2 - 200, bitmap.getHeight() - scaleBar.getHeight(), paint);
                            }
                        }
                        if (bitmap != null) {
                            PrintHelper photoPrinter = new PrintHelper(mActivity);
                            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                            // The print job name carries the current short local date-time from
                            // DateUtils.
                            photoPrinter.printBitmap("Map_snapshot_" + DateUtils.getCurrentLocalDateTimeShort(), bitmap);
                        } else {
                            Logger.d(getClass().getName(), "cannot get bitmap");
                        }
                        drawCircle = true;

                        // After printing, if the range is under 200000, it waits 500 ms on the UI
                        // thread and reloads with a reset; loadMapData has an empty body in this
                        // class.
                        if (rangeMeter < 200000.0F) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loadMapData(true);
                        }
                    }
                });
            }
        }

        @Override
        protected void onProgressUpdate(String... key) {
            super.onProgressUpdate(key);
            if (isCancelled()) {
                return;
            }
            // A non-print reset wipes the whole map and re-adds each enabled tile overlay. The geo
            // and parc layers get z-index -1 and the pc layer keeps the default. A print reset
            // removes only the grave markers and leaves the overlays in place.
            if (key[0].equalsIgnoreCase(String.valueOf(RESET_MAP))) {
                if (!isPrint) {
                    map.clear();
                    if (tiling) {
                        mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
                        mTileOverlay.setZIndex(-1);
                    }
                    if (tilingParc) {
                        mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
                        mTileOverlayParc.setZIndex(-1);
                    }
                    if (parceling) {
                        mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
                    }
                } else {
                    for (Map.Entry<String, Marker> entry : graveMarkerList.entrySet()) {
                        Marker marker = entry.getValue();
                        marker.remove();
                    }
                    graveMarkerList.clear();
                }

                // The legend flag is recomputed after a reset because the camera may have moved
                // since onPreExecute.
                long radius = Utils.getRadius(map);
                isShowLegend = radius <= 550;
                return;
            }
            // An id missing from graveMapList yields null, which setUpDefuntGraveMarker ignores.
            BaseMapPoint defuntItem = graveMapList.get(key[0]);
            setUpDefuntGraveMarker(defuntItem, isPrint);
            try {
                // Each drawn marker blocks the UI thread for 60 ms.
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads points from the local DefuntDB; this body makes no network call. New ids are
         * always published. Known ids are republished only when their zoom bucket has changed.
         */
        public void getWebserviceDetails() {
            try {
                // Outside print mode the marker map is emptied here, and the markers disappear
                // when the reset update calls map.clear. In print mode the entries are kept so the
                // reset update can remove each marker from the map.
                if (isResetMap) {
                    if (!isPrint) {
                        graveMarkerList.clear();
                    }
                    graveMapList.clear();
                    publishProgress(String.valueOf(RESET_MAP));
                }

                // Filter preferences are reloaded into the fragment's fields on every run.
                isFilterOn = PreferenceUtils.getBoolean("filter_value", false, mActivity);
                isFilterQuand = PreferenceUtils.getBoolean("filter_quand", false, mActivity);

                ArrayList<Sepulture> itemArrayList = DefuntDB.getInstance().getGraveOnMap(Double.parseDouble(sw_Lat),
                        Double.parseDouble(ne_Lat),
                        Double.parseDouble(sw_Lng),
                        Double.parseDouble(ne_Lng));

                // A null or empty query ends the run; after a reset this leaves the map without
                // markers.
                if (itemArrayList == null || itemArrayList.size() <= 0) {
                    return;
                }
                // This local value shadows the zoomLevel field and is the extended bucket,
                // computed once for the whole run.
                float zoomLevel = getZoomLevel(true);
                for (BaseMapPoint item : itemArrayList) {
                    if (isCancelled()) {
                        return;
                    }
                    if (item != null) {
                        // Only unseen ids are stored and drawn, so a point returned twice is drawn
                        // once.
                        if (!graveMapList.containsKey(item.getId())) {
                            item.setZoomlevel(zoomLevel);
                            graveMapList.put(item.getId(), item);
                            System.out.println("publishProgress graveItem Id " + item.getId());
                            publishProgress(item.getId());
                            try {
                                // Pauses of 80 ms per new point and 60 ms per redraw space out the
                                // progress updates reaching the UI thread.
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            BaseMapPoint item1 = graveMapList.get(item.getId());
                            // A point drawn at bucket 18 and now seen at 16 has its bucket updated
                            // and is redrawn, so generateDefuntMarkerOnMap swaps its icon for the
                            // smaller 24dp one.
                            if (item1.getZoomlevel() != zoomLevel) {
                                item1.setZoomlevel(zoomLevel);
                                System.out.println("publishProgress graveItem Id " + item1.getId());
                                publishProgress(item1.getId());
                                try {
                                    Thread.sleep(60);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty in this class; the print callback calls it with true after a snapshot.
     */
    protected void loadMapData(boolean isResetMapData) {
    }
}
