/*
 * Shows a dialog with the wind direction and speed at a given latitude and longitude. The
 * constructor stores the coordinates and a caller code. onCreate builds the view, colours it by
 * that code, then starts GetCurentVent on the thread pool. The task queries the OpenWeatherMap
 * current-weather endpoint with one randomly picked key and caches a body that has a wind object.
 * It reads the cached copy when the reply code is not 200. onPostExecute turns the speed into km/h
 * and writes it, with a compass label from getDirection, into the content text.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONObject;

public class VentDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout rlClose, annuler_layout, rl_top;
    private TextView tvContent, tvTitle;
    private double lat = 0.0, lon = 0.0;
    private LinearLayout llRoot;
    /**
     * Filled in onCreate and read by the background task, so it must be loaded before the task
     * starts.
     */
    String[] keys;
    private Context context;
    /**
     * Caller code compared against NPConstants values to choose the header and text colour.
     */
    private int from;

    public VentDialog(Context context, double latitude, double longitude, int from) {
        super(context);
        this.lat = latitude;
        this.lon = longitude;
        this.context = context;
        this.from = from;


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vent_dialog);
        llRoot = (LinearLayout) findViewById(R.id.root);

        tvContent = (TextView) findViewById(R.id.content);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);


        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);


        // An empty array makes nextInt in doInBackground throw; the exception is caught there, and
        // the dialog then shows zero speed and north.
        keys = context.getResources().getStringArray(R.array.weather_keys);


        // Header and text colour follow the screen the dialog was opened from
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:

                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;

            case NPConstants.FROM_CHASSE_MAP:

                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;

            case NPConstants.FROM_MAP_LIVE:

                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

                break;

            default:

                rl_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                tvContent.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;

        }


        overrideFonts(llRoot);

        tvContent.setTypeface(helevita_bold);
        tvTitle.setTypeface(helevita_bold);


        // Only warns; the task still runs and can fall back to the cached response.
        if (!ConnectivityUtils.isConnected(mContext)) {
            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();

        }

        new GetCurentVent().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onClick(View v) {
        // Both the close and cancel views dismiss the dialog; clicks from other ids do nothing.
        switch (v.getId()) {
            case R.id.annuler_layout:
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
        }

    }


    class GetCurentVent extends AsyncTask<Void, Void, Void> {
        WebResponse response;
        /**
         * Speed and deg start at zero, so a failed fetch, an exception or a missing field ends up
         * displayed as 0 km/h and north.
         */
        private double speed = 0d;
        private double deg = 0d;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Gives response a non-null value before the background work, so onPostExecute can
            // read its code even if the request throws before reassigning it.
            response = new WebResponse();
            tvContent.setText(mContext.getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                Random rand = new Random();
                // nextInt(length) returns 0 to length - 1; with three keys any of indices 0, 1 or
                // 2 may be used on each opening.
                int n = rand.nextInt(keys.length);
                String key_api = keys[n];
                String url = "http://api.openweathermap.org/data/2.5/weather?lat=" + lat + "&lon=" + lon + "&appid=" + key_api;
                response = BaseWebService.getInstance().getOtherServer(url);
                // Only a 200 reply is parsed live. Speed and deg are read independently, so a body
                // lacking one keeps that value at zero. The cache is rewritten only when a wind
                // object is present.
                if (response.code == 200) {

                    JSONObject object = new JSONObject(response.content);
                    if (object.has("wind")) {
                        JSONObject data = object.getJSONObject("wind");
                        if (data.has("speed")) {
                            speed = data.getDouble("speed");
                        }
                        if (data.has("deg")) {
                            deg = data.getDouble("deg");
                        }
                        Utils.writeCommonJsonfile(context, "wind_speed_cache.json", response.content);

                    }

                } else {

                    // Fall back to the last cached weather response
                    String weatherData = Utils.loadCommonJsonFile(context, "wind_speed_cache.json");

                    // A missing or empty cache leaves speed and deg at their zero defaults.
                    if (!TextUtils.isEmpty(weatherData)) {

                        JSONObject object = new JSONObject(weatherData);
                        if (object.has("wind")) {
                            JSONObject data = object.getJSONObject("wind");
                            if (data.has("speed")) {
                                speed = data.getDouble("speed");
                            }

                            if (data.has("deg")) {
                                deg = data.getDouble("deg");
                            }

                        }
                    }


                }


            } catch (Exception e) {
                // Network and JSON errors are swallowed here. The result keeps whatever speed and
                // deg were set before the failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all UI updates when no context is held.
            if (context == null)
                return;


            // A reply code of 1000 shows the reply content as a toast instead of wind data, and
            // the content text keeps its loading message.
            if (response != null && response.code == 1000) {
                Toast.makeText(context, response.content, Toast.LENGTH_LONG).show();
            } else {


                // m/s to km/h
                double kmph = speed * 3.6f;
                // The direction label fills the first format argument and the rounded speed the
                // second. For example, speed 5 m/s becomes about 18.0 km/h and is shown as "18".
                // With deg 90, the label is east.
                tvContent.setText(context.getString(R.string.carte_vent_conent, getDirection(deg), String.valueOf(Math.round(kmph))));
            }


        }
    }

    /**
     * Splits the compass into 45-degree sectors centred on each direction, for example 22.5 to
     * 67.5 for NE. Anything outside the seven listed ranges, including angles of 337.5 and
     * above, below 22.5, negative, or 360 and above, maps to north.
     */
    public String getDirection(double angle) {
        if (angle >= 22.5 && angle < 67.5)
            return mContext.getString(R.string.map_ne);
        if (angle >= 67.5 && angle < 112.5)
            return mContext.getString(R.string.map_e);
        if (angle >= 112.5 && angle < 157.5)
            return mContext.getString(R.string.map_se);
        if (angle >= 157.5 && angle < 202.5)
            return mContext.getString(R.string.map_s);
        if (angle >= 202.5 && angle < 247.5)
            return mContext.getString(R.string.map_sw);
        if (angle >= 247.5 && angle < 292.5)
            return mContext.getString(R.string.map_w);
        if (angle >= 292.5 && angle < 337.5)
            return mContext.getString(R.string.map_nw);
        return mContext.getString(R.string.map_n);
    }

}
