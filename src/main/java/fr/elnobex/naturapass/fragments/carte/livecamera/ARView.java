package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Distributor;
import fr.elnobex.naturapass.bean.Sepulture;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.DistributorDB;
import fr.elnobex.naturapass.database.PublicationDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The camera view of the maps: the points of the local store inside the box that the map passes
 * ("southwest" and "northeast", 1500 m around the user) - graves, reports and waste sites - each
 * placed by its bearing and distance from "currentLocation". A compass drawing turned by the
 * rotation-vector sensor shows them around the user (north up when the device has no such
 * sensor), and the list under it gives each point's distance and direction, nearest first.
 */
public class ARView extends AppCompatActivity implements SensorEventListener {

    /**
     * Half the side of the box the maps pass, in metres; the compass edge stands for it.
     */
    private static final double RANGE = 1500;

    private LatLng southWest, northEast;
    private Location currentLocation;
    private float mDeclination;
    /**
     * Both getRotationMatrixFromVector and getOrientation accept a 16-element matrix as well as a
     * 9-element one.
     */
    private float[] mRotationMatrix = new float[16];
    private SensorManager mSensorManager;

    private CompassView compassView;
    private ListView lvPoints;
    private TextView tvNoPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar_view);

        Bundle bundle = getIntent().getExtras();
        southWest = bundle.getParcelable("southwest");
        northEast = bundle.getParcelable("northeast");
        currentLocation = bundle.getParcelable("currentLocation");

        // Added to the sensor azimuth so that bearings are measured from true north, as on the map.
        GeomagneticField geomagneticField = new GeomagneticField((float) currentLocation.getLatitude(),
                (float) currentLocation.getLongitude(), (float) currentLocation.getAltitude(), System.currentTimeMillis());
        // For example, a magnetic azimuth of -30 and a declination of 2 give a bearing of -28 from
        // true north.
        mDeclination = geomagneticField.getDeclination();

        compassView = new CompassView(this);
        ((FrameLayout) findViewById(R.id.ar_radar)).addView(compassView);
        lvPoints = (ListView) findViewById(R.id.ar_points);
        tvNoPoint = (TextView) findViewById(R.id.ar_no_point);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        new GetPointsLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a rotation-vector sensor the azimuth stays 0, so north stays at the top.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sensor updates while the screen is hidden.
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        float[] orientation = new float[3];
        SensorManager.getOrientation(mRotationMatrix, orientation);
        // orientation[0] is the azimuth in radians (-pi to pi), so it is converted to degrees
        // before the declination is added.
        compassView.setAzimuth((float) Math.toDegrees(orientation[0]) + mDeclination);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * "350 m" under a kilometre, "1,2 km" from there.
     */
    private String formatDistance(double meters) {
        // Rounding can still print "1000 m", for example for 999.6.
        if (meters < 1000) {
            return Math.round(meters) + " m";
        }
        // The French locale writes the decimal comma, for example 1234 becomes "1,2 km".
        return String.format(Locale.FRANCE, "%.1f km", meters / 1000);
    }

    /**
     * The same 45-degree sectors as the wind dialog, centred on each direction, for example 22.5
     * to 67.5 for NE; bearings run from -180 to 180, so they are brought to 0..360 first.
     */
    private String getDirection(double bearing) {
        // For example, -45 becomes 315, which is NW; adding 360 keeps every input from -180 upward
        // non-negative.
        double angle = (bearing + 360) % 360;
        if (angle >= 22.5 && angle < 67.5)
            return getString(R.string.map_ne);
        if (angle >= 67.5 && angle < 112.5)
            return getString(R.string.map_e);
        if (angle >= 112.5 && angle < 157.5)
            return getString(R.string.map_se);
        if (angle >= 157.5 && angle < 202.5)
            return getString(R.string.map_s);
        if (angle >= 202.5 && angle < 247.5)
            return getString(R.string.map_sw);
        if (angle >= 247.5 && angle < 292.5)
            return getString(R.string.map_w);
        if (angle >= 292.5 && angle < 337.5)
            return getString(R.string.map_nw);
        // Everything else falls here: 337.5 to 360 and 0 to 22.5.
        return getString(R.string.map_n);
    }

    /**
     * A point of the store seen from the user: its label, kind (its colour on the compass),
     * distance in metres and bearing in degrees from north.
     */
    static class ARPoint {
        String name;
        int color;
        double distance;
        double bearing;

        ARPoint(String name, int color, LatLng from, LatLng to) {
            this.name = name;
            this.color = color;
            // The distance is along the sphere in metres, and the heading is in degrees from
            // north, from -180 to 180.
            this.distance = SphericalUtil.computeDistanceBetween(from, to);
            this.bearing = SphericalUtil.computeHeading(from, to);
        }
    }

    /**
     * Reads the graves, the reports and the waste sites inside the box from the local store, the
     * same queries as the map screens, and sorts them by distance.
     */
    private class GetPointsLocal extends AsyncTask<Void, Void, List<ARPoint>> {

        @Override
        protected List<ARPoint> doInBackground(Void... voids) {
            List<ARPoint> points = new ArrayList<>();
            LatLng me = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            try {
                ArrayList<Sepulture> graves = DefuntDB.getInstance().getGraveOnMap(southWest.latitude, northEast.latitude,
                        southWest.longitude, northEast.longitude);
                for (Sepulture grave : graves) {
                    // A grave is named after the deceased laid there.
                    StringBuilder names = new StringBuilder();
                    for (DefuntProfil defunt : DefuntDB.getInstance().getByGraveId(grave.getId())) {
                        if (names.length() > 0) {
                            names.append(", ");
                        }
                        names.append(defunt.getFirstName()).append(" ").append(defunt.getLastName());
                    }
                    // A grave with no deceased recorded gets the generic label.
                    String name = names.length() > 0 ? names.toString() : getString(R.string.ar_grave);
                    points.add(new ARPoint(name, ContextCompat.getColor(ARView.this, R.color.map_actionbar), me,
                            new LatLng(grave.getLat(), grave.getLon())));
                }

                // A null session counts as logged out.
                boolean isLogin = PreferenceManager.getSessionID(ARView.this) != null;
                ArrayList<CarteLocal> reports = PublicationDB.getInstance().getAllSignalementsOnMap(southWest.latitude, northEast.latitude,
                        southWest.longitude, northEast.longitude, 0, isLogin);
                for (CarteLocal report : reports) {
                    String name = !TextUtils.isEmpty(report.legend) ? report.legend : getString(R.string.ar_publication);
                    points.add(new ARPoint(name, ContextCompat.getColor(ARView.this, R.color.map_live_actionbar), me,
                            new LatLng(report.lat, report.lon)));
                }

                ArrayList<Distributor> distributors = DistributorDB.getInstance().get(southWest.latitude, northEast.latitude,
                        southWest.longitude, northEast.longitude);
                for (Distributor distributor : distributors) {
                    // Distributor names may hold HTML, so tags and entities are turned into plain
                    // text.
                    String name = !TextUtils.isEmpty(distributor.getName()) ? Html.fromHtml(distributor.getName()).toString()
                            : getString(R.string.ar_distributor);
                    points.add(new ARPoint(name, ContextCompat.getColor(ARView.this, R.color.green_map), me,
                            new LatLng(Double.parseDouble(distributor.getLatitude()), Double.parseDouble(distributor.getLongitude()))));
                }
            } catch (Exception e) {
                Logger.e(ARView.class.getName(), "", e);
            }

            // Nearest first in the list; on the compass the farther points are drawn over the
            // nearer ones.
            Collections.sort(points, new Comparator<ARPoint>() {
                @Override
                public int compare(ARPoint p1, ARPoint p2) {
                    return Double.compare(p1.distance, p2.distance);
                }
            });
            return points;
        }

        @Override
        protected void onPostExecute(List<ARPoint> points) {
            // Skips touching the views once the activity is closing.
            if (isFinishing()) {
                return;
            }
            compassView.setPoints(points);

            List<String> rows = new ArrayList<>();
            for (ARPoint point : points) {
                rows.add(getString(R.string.ar_point_row, point.name, formatDistance(point.distance), getDirection(point.bearing)));
            }
            lvPoints.setAdapter(new ArrayAdapter<>(ARView.this, android.R.layout.simple_list_item_1, rows));
            tvNoPoint.setVisibility(points.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The user at the centre of a circle whose edge is RANGE metres away; each point is drawn at
     * its bearing, turned by the device azimuth so that the top of the view is where the device
     * points, and its north marked with an "N".
     */
    static class CompassView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private List<ARPoint> points = new ArrayList<>();
        private float azimuth;

        CompassView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
        }

        void setPoints(List<ARPoint> points) {
            // The list is kept as given; it is only set from onPostExecute on the main thread.
            this.points = points;
            invalidate();
        }

        void setAzimuth(float azimuth) {
            this.azimuth = azimuth;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The 16 dp margin leaves room for the "N", which is drawn 8 dp outside the circle.
            float radius = Math.min(cx, cy) - 16 * density;
            // Before layout, or in a very small view, there is no circle to draw.
            if (radius <= 0) {
                return;
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx, cy, radius, paint);
            // The inner circle marks half of RANGE, that is 750 m.
            canvas.drawCircle(cx, cy, radius / 2, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // When the device points east (azimuth 90), north is at -90, on the left of the view.
            double north = Math.toRadians(-azimuth);
            canvas.drawText("N", cx + (float) (Math.sin(north) * (radius + 8 * density)),
                    cy - (float) (Math.cos(north) * (radius + 8 * density)) + 5 * density, paint);
            canvas.drawCircle(cx, cy, 4 * density, paint);

            for (ARPoint point : points) {
                double angle = Math.toRadians(point.bearing - azimuth);
                // Points beyond RANGE, such as the corners of the box at about 2121 m, are pinned
                // to the edge; 750 m lands at half the radius.
                float r = (float) (Math.min(point.distance, RANGE) / RANGE * radius);
                paint.setColor(point.color);
                // Canvas y grows downward, so the cosine is subtracted to put bearing 0 at the
                // top.
                canvas.drawCircle(cx + (float) (Math.sin(angle) * r), cy - (float) (Math.cos(angle) * r), 5 * density, paint);
            }
        }
    }
}
