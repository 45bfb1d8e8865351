/*
 * Checks the forecast and wind dialogs from the map's menu against local weather servers that
 * serve slots registered per point. The forecast dialog groups slots by day into rows of time,
 * temperature in Celsius, humidity and description. The wind dialog words the direction and speed.
 * Offline, the forecast dialog still opens but stays on its loading view, while toasts report the
 * missing network.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import server.MapWebApis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather forecast and the wind at the map's centre, from the map's tools. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends CarteHarness {

    /**
     * Started before each test and stopped after it. The second test stops it early to cut the
     * weather source.
     */
    private MapWebApis apis;

    @Before
    public void startApis() throws Exception {
        apis = MapWebApis.start(new File("src/test/resources/outside-servers.p12"), "outside");
    }

    @After
    public void stopApis() {
        apis.stop();
    }

    /** One 3-hour slot of OpenWeatherMap's forecast. */
    private static Map<String, Object> slot(String time, double kelvin, int humidity, String description) {
        // Builds one slot in the shape the forecast parser reads: "dt_txt", a "main" map with temp
        // in kelvin and humidity, and a one-item "weather" list.
        Map<String, Object> main = new LinkedHashMap<String, Object>();
        main.put("temp", kelvin);
        main.put("humidity", humidity);
        Map<String, Object> weather = new LinkedHashMap<String, Object>();
        weather.put("description", description);
        weather.put("icon", "01d");
        Map<String, Object> slot = new LinkedHashMap<String, Object>();
        slot.put("dt_txt", time);
        slot.put("main", main);
        slot.put("weather", Collections.<Object>singletonList(weather));
        return slot;
    }

    private void giveWeather() {
        // The first two slots share a day and the third falls on the next. That gives two rows in
        // the first day and one in the second.
        List<Object> forecast = new ArrayList<Object>(Arrays.<Object>asList(
                slot("2026-03-14 09:00:00", 286.15, 82, "ciel dégagé"),
                slot("2026-03-14 12:00:00", 290.15, 60, "peu nuageux"),
                slot("2026-03-15 09:00:00", 283.15, 90, "pluie légère")));
        Map<String, Object> wind = new LinkedHashMap<String, Object>();
        wind.put("speed", 5.5);
        wind.put("deg", 45);
        // Wind of 5.5 at 45 degrees is served for the fix 45.76/4.83.
        apis.addWeather(45.76, 4.83, forecast, Collections.<String, Object>singletonMap("wind", wind));
        apis.addWeather(48.86, 2.35, new ArrayList<Object>(), Collections.<String, Object>emptyMap());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void forecastAndWindOfTheMapCentre() throws Exception {
        giveWeather();
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();

        tap(R.id.menu_button);
        tap(R.id.action_meteo);
        final Dialog meteo = shownDialog(MeteoDialog.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meteo.findViewById(R.id.ll_main_day1).getVisibility() == View.VISIBLE;
            }
        });
        // 286.15 K minus 273.15 gives 13, and the "09:00:00" time reads "9h00". Humidity 82 shows
        // with a percent sign.
        ViewGroup day1 = (ViewGroup) meteo.findViewById(R.id.ll_day1);
        assertEquals(2, day1.getChildCount());
        assertEquals("9h00", text(day1.getChildAt(0), R.id.time));
        assertEquals("13", text(day1.getChildAt(0), R.id.temp_number));
        assertEquals("82%", text(day1.getChildAt(0), R.id.temp_content));
        assertEquals("peu nuageux", text(day1.getChildAt(1), R.id.weather_content));
        ViewGroup day2 = (ViewGroup) meteo.findViewById(R.id.ll_day2);
        assertEquals(1, day2.getChildCount());
        // The next day's slot, 283.15 K, shows as 10.
        assertEquals("10", text(day2.getChildAt(0), R.id.temp_number));
        // The forecast dialog is closed before the wind tool is opened.
        meteo.findViewById(R.id.close).performClick();

        tap(R.id.menu_button);
        tap(R.id.action_vent);
        final Dialog vent = shownDialog(VentDialog.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 5.5 m/s times 3.6 is 19.8 km/h, shown as 20, and 45 degrees reads Nord-Est. The
                // text is polled until the request has answered.
                return "Vent Nord-Est à 20 km/h".equals(((TextView) vent.findViewById(R.id.content)).getText().toString());
            }
        });
    }

    @Test
    public void withoutNetworkTheDialogsSaySo() throws Exception {
        giveWeather();
        locateAt(45.76, 4.83);
        logInToMain();
        openMap();
        apis.stop();
        // The server is stopped and the network marked absent, so both the network check and the
        // request fail.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        tap(R.id.menu_button);
        tap(R.id.action_meteo);
        // The no_internet toast shows at once, and the network_error toast follows once the
        // request fails.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.no_internet)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Dialog meteo = shownDialog(MeteoDialog.class);
        // The dialog still shows, kept on its loading view with no day rows.
        assertEquals(View.VISIBLE, meteo.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, meteo.findViewById(R.id.ll_main_day1).getVisibility());
    }
}
