/*
 * Shows a dialog with a three-day weather forecast for a latitude and longitude. onCreate binds
 * the views, tints them to match the calling screen and starts GetCurentMeteo on the thread pool.
 * The task's background step fetches the OpenWeatherMap forecast, or reads the last saved reply
 * when the request does not return 200, and parses each entry into a Weather. onPostExecute sorts
 * the entries, groups them by day into listData, and fills the first three days through addView,
 * which inflates one row per entry. The day sections stay hidden behind a loading text until at
 * least one group exists.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeteoDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout rlClose;
    private RelativeLayout annuler_layout;
    private TextView tvTitle;
    private Context context;
    private double lat, lon;
    /**
     * Maps a day key (the millisecond value built in doInBackground) to that day's entries;
     * LinkedHashMap keeps insertion order, which follows the sorted list, so iteration runs from
     * the earliest day.
     */
    private Map<Long, ArrayList> listData = new LinkedHashMap<>();
    private LinearLayout ll_day1;
    private LinearLayout ll_day2;
    private LinearLayout ll_day3;
    private TextView tvDay1;
    private TextView tvDay2;
    private TextView tvDay3;
    private TextView tvLoading;
    private LinearLayout ll_main_day1;
    private LinearLayout ll_main_day2;
    private LinearLayout ll_main_day3;
    private LinearLayout llRoot;
    private RelativeLayout ll_top;
    private DisplayImageOptions options;

    /**
     * Screen code compared with the NPConstants FROM_* values to pick the accent colour in
     * onCreate and addView; any other value takes the default colour.
     */
    private int from;

    /**
     * Filled in onCreate before the task starts, so doInBackground can read it; an empty array
     * makes nextInt throw, which the catch swallows, leaving no entries.
     */
    String[] keys;

    public MeteoDialog(Context context, double lat, double lon, int from) {
        super(context);
        this.lat = lat;
        this.lon = lon;
        this.context = context;
        this.from = from;
        // Image options shared by every row in addView: icons are cached in memory and on disk and
        // decoded as RGB_565.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meteo_dialog);


        llRoot = (LinearLayout) findViewById(R.id.root);
        tvTitle = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        ll_top = (RelativeLayout) findViewById(R.id.ll_top);
        ll_day1 = (LinearLayout) findViewById(R.id.ll_day1);
        ll_day2 = (LinearLayout) findViewById(R.id.ll_day2);
        ll_day3 = (LinearLayout) findViewById(R.id.ll_day3);
        ll_main_day1 = (LinearLayout) findViewById(R.id.ll_main_day1);
        ll_main_day2 = (LinearLayout) findViewById(R.id.ll_main_day2);
        ll_main_day3 = (LinearLayout) findViewById(R.id.ll_main_day3);

        tvDay1 = (TextView) findViewById(R.id.date_day1);
        tvDay2 = (TextView) findViewById(R.id.date_day2);
        tvDay3 = (TextView) findViewById(R.id.date_day3);
        tvLoading = (TextView) findViewById(R.id.loading);

        // Day sections stay hidden and the loading text stays shown until onPostExecute has at
        // least one day to display.
        ll_main_day1.setVisibility(View.GONE);
        ll_main_day2.setVisibility(View.GONE);
        ll_main_day3.setVisibility(View.GONE);
        tvLoading.setVisibility(View.VISIBLE);

        rlClose.setOnClickListener(MeteoDialog.this);
        annuler_layout.setOnClickListener(this);

        keys = context.getResources().getStringArray(R.array.weather_keys);

        // Tints the header and loading text with the calling screen's colour; addView applies the
        // same mapping to each row's time.
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            default:
                ll_top.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                tvLoading.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
        }

        // Applies the dialog font across the whole view tree first, so the bold typeface set next
        // on the title and loading text is not overwritten.
        overrideFonts(llRoot);

        tvTitle.setTypeface(helevita_bold);
        tvLoading.setTypeface(helevita_bold);

        // Only warns; the task still runs, and a failed request falls back to the saved forecast.
        if (!ConnectivityUtils.isConnected(mContext))
            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();

        GetCurentMeteo getCurentMeteo = new GetCurentMeteo();
        // Uses the shared thread pool rather than the serial executor, so the fetch does not wait
        // behind other AsyncTasks.
        getCurentMeteo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }


    @Override
    public void onClick(View view) {
        // Both the close button and the cancel area simply dismiss the dialog.
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.annuler_layout:
                dismiss();
                break;
        }
    }


    /**
     * One forecast entry: date is the day key used for grouping, time is the display label, and
     * temp keeps the API's raw value.
     */
    class Weather implements Comparable<Weather> {
        double temp;
        long date;
        String time;
        String description;
        String icon;
        double humidity;

        /**
         * Orders by day key only, so entries of the same day compare equal; Collections.sort is
         * stable, which keeps them in the order the API listed them.
         */
        @Override
        public int compareTo(Weather w) {
            if (date > w.date) {
                return 1;
            } else if (date < w.date) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    class GetCurentMeteo extends AsyncTask<Void, Void, Void> {
        private ArrayList<Weather> list;
        /**
         * Read by onPostExecute; reset in onPreExecute and then replaced by the server reply.
         */
        WebResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            response = new WebResponse();
            list = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Pick one of the configured API keys at random
                Random random = new Random();
                // nextInt returns 0 to keys.length - 1; with three keys the index is 0, 1 or 2.
                int index = random.nextInt(keys.length);
                String key = keys[index];
                // lat and lon are appended as Java doubles, and lang=fr asks for French
                // descriptions.
                String URL = "http://api.openweathermap.org/data/2.5/forecast?lat=" + lat + "&lon=" + lon + "&appid="
                        + key + "&lang=fr";
                Logger.d("url request", URL);
                // Blocking call on the worker thread; its code decides between parsing live data
                // and reading the cached file.
                response = BaseWebService.getInstance().getOtherServer(URL);
                if (response.code == 200) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("list")) {
                        JSONArray arr = jsonObject.getJSONArray("list");
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); i++) {
                                Weather weather = new Weather();
                                JSONObject object1 = arr.getJSONObject(i);

                                if (object1.has("weather")) {
                                    JSONArray weatherArray = object1.getJSONArray("weather");
                                    if (weatherArray.length() > 0) {
                                        // Only the first weather condition of each entry supplies
                                        // the icon and description.
                                        JSONObject weatherObject = weatherArray.getJSONObject(0);
                                        if (weatherObject.has("icon")) {
                                            weather.icon = weatherObject.getString("icon");
                                        }
                                        if (weatherObject.has("description")) {
                                            weather.description = weatherObject.getString("description");
                                        }
                                    }

                                }
                                if (object1.has("main")) {
                                    JSONObject mainObject = object1.getJSONObject("main");
                                    // Missing fields keep their defaults: temp 0, which addView
                                    // shows as -273, and humidity 0.
                                    if (mainObject.has("temp"))
                                        weather.temp = mainObject.getDouble("temp");
                                    if (mainObject.has("humidity"))
                                        weather.humidity = mainObject.getDouble("humidity");
                                }
                                if (object1.has("dt_txt")) {
                                    String dateTxt = object1.getString("dt_txt");
                                    if (!TextUtils.isEmpty(dateTxt)) {
                                        // dt_txt is parsed with this pattern; the Calendar then
                                        // yields both the label and the day key.
                                        Long millis = DateUtils.dateTimeStringToLong("yyyy-MM-dd HH:mm:ss", dateTxt);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(millis);
                                        int minute = calendar.get(Calendar.MINUTE);
                                        String m = String.valueOf(minute);
                                        // Pads minutes to two digits while hours stay unpadded:
                                        // hour 9, minute 5 gives "9h05".
                                        if (minute < 10) m = "0" + m;
                                        weather.time = calendar.get(Calendar.HOUR_OF_DAY) + "h" + m;
                                        // Zeroes hour and minute but keeps seconds and
                                        // milliseconds from the parsed value; the result is the
                                        // key onPostExecute groups by.
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.set(Calendar.MINUTE, 0);
                                        weather.date = calendar.getTimeInMillis();
                                    }
                                }
                                // An entry without a usable dt_txt keeps date 0 and a null time,
                                // so after sorting it comes first and forms its own group.
                                list.add(weather);
                            }
                        }
                        // Saves the raw reply whenever it has a list key, even an empty one, so
                        // the fallback below reads the same format.
                        Utils.writeCommonJsonfile(context, "weather_cache_file.json", response.content);
                    }
                } else {
                    // Fall back to the last cached forecast
                    String json = Utils.loadCommonJsonFile(context, "weather_cache_file.json");
                    // An empty or absent cache leaves the list empty, so the dialog stays on its
                    // loading text.
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("list")) {
                            JSONArray arr = jsonObject.getJSONArray("list");
                            if (arr.length() > 0) {
                                // Same parsing as the live branch, applied to the saved reply.
                                for (int i = 0; i < arr.length(); i++) {
                                    Weather weather = new Weather();

                                    JSONObject object1 = arr.getJSONObject(i);
                                    if (object1.has("weather")) {
                                        JSONArray weatherArray = object1.getJSONArray("weather");
                                        if (weatherArray.length() > 0) {
                                            JSONObject weatherObject = weatherArray.getJSONObject(0);
                                            if (weatherObject.has("icon")) {
                                                weather.icon = weatherObject.getString("icon");
                                            }
                                            if (weatherObject.has("description")) {
                                                weather.description = weatherObject.getString("description");
                                            }
                                        }

                                    }
                                    if (object1.has("main")) {
                                        JSONObject mainObject = object1.getJSONObject("main");
                                        if (mainObject.has("temp"))
                                            weather.temp = mainObject.getDouble("temp");
                                        if (mainObject.has("humidity"))
                                            weather.humidity = mainObject.getDouble("humidity");
                                    }
                                    if (object1.has("dt_txt")) {
                                        String dateTxt = object1.getString("dt_txt");
                                        if (!TextUtils.isEmpty(dateTxt)) {
                                            Long millis = DateUtils.dateTimeStringToLong("yyyy-MM-dd HH:mm:ss", dateTxt);
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeInMillis(millis);
                                            int minute = calendar.get(Calendar.MINUTE);
                                            String m = String.valueOf(minute);
                                            if (minute < 10) m = "0" + m;
                                            weather.time = calendar.get(Calendar.HOUR_OF_DAY) + "h" + m;
                                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                                            calendar.set(Calendar.MINUTE, 0);
                                            weather.date = calendar.getTimeInMillis();
                                        }
                                    }
                                    list.add(weather);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, JSON or network, is only printed; entries parsed before it stay in
                // the list and are still displayed.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Guards the UI work below, which needs the context for toasts and inflation.
            if (context == null) return;
            // Code 1000 shows the reply's content as a toast and skips the list entirely,
            // including entries read from the cache.
            if (response != null && response.code == 1000) {
                Toast.makeText(context, response.content, Toast.LENGTH_LONG).show();
            } else {
                // Sorting by day key first makes the LinkedHashMap insertion order chronological.
                Collections.sort(list);
                // Group the forecasts by day
                for (Weather w : list) {
                    // Appends to an existing day or starts a new one; putting the same list back
                    // again leaves the map order unchanged.
                    if (listData.containsKey(w.date)) {
                        ArrayList<Weather> weathers = listData.get(w.date);
                        weathers.add(w);
                        listData.put(w.date, weathers);
                    } else {
                        ArrayList<Weather> weathers = new ArrayList<>();
                        weathers.add(w);
                        listData.put(w.date, weathers);
                    }
                }
                // Index of the day section being filled, 0 to 2.
                int count = 0;
                Iterator it = listData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    // This local list shadows the task's list field and holds one day's entries.
                    ArrayList<Weather> list = (ArrayList<Weather>) pair.getValue();
                    long key = (long) pair.getKey();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(key);
                    // The day label is set before that day's rows are added.
                    String day = DateUtils.formatToFrenchDate(calendar.getTime());
                    if (count == 0) {
                        tvDay1.setText(day);
                    } else if (count == 1) {
                        tvDay2.setText(day);
                    } else if (count == 2) {
                        tvDay3.setText(day);
                    }
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            if (count == 0) {
                                addView(ll_day1, list.get(i));
                            } else if (count == 1) {
                                addView(ll_day2, list.get(i));
                            } else if (count == 2) {
                                addView(ll_day3, list.get(i));
                            }
                        }
                        // Stops after the third day: with five days, count goes 0, 1, 2 and the
                        // loop breaks before the fourth, so later days are ignored.
                        if (count > 1) break;
                        count++;
                    }
                }
                // All three sections become visible once any day exists, even when fewer than
                // three were filled.
                if (listData.size() > 0) {
                    ll_main_day1.setVisibility(View.VISIBLE);
                    ll_main_day2.setVisibility(View.VISIBLE);
                    ll_main_day3.setVisibility(View.VISIBLE);
                    tvLoading.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Builds one row for a forecast entry and appends it to the given day section; it touches
     * views, so it runs on the UI thread, as onPostExecute does.
     */
    public void addView(LinearLayout parrent, Weather weather) {
        View view = null;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.weather_item, null);
        TextView tvTime = (TextView) view.findViewById(R.id.time);
        TextView tvContent = (TextView) view.findViewById(R.id.weather_content);
        ImageView image = (ImageView) view.findViewById(R.id.weather_icon);
        TextView tvTempNumber = (TextView) view.findViewById(R.id.temp_number);
        TextView tvTempContent = (TextView) view.findViewById(R.id.temp_content);
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:
                tvTime.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE_MAP:
                tvTime.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_MAP_LIVE:
                tvTime.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
            default:
                tvTime.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
        }

        tvTime.setText(weather.time);
        tvContent.setText(weather.description);
        // The API's icon code forms the image URL; the shared loader fetches it asynchronously
        // with the cached options.
        imageLoader.displayImage("http://openweathermap.org/img/w/" + weather.icon + ".png", image, options);
        // Temperature comes in Kelvin
        tvTempNumber.setText("" + Math.round(weather.temp - 273.15));
        // Humidity is rounded to a whole percent: 81.6 shows "82%".
        tvTempContent.setText(Math.round(weather.humidity) + "%");
        parrent.addView(view);
    }
}
