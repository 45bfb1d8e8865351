/*
 * Geocodes an address string with the Google Maps geocode JSON API and passes the location of the
 * first result to the listener as a LatLng. Null is passed when the request fails, the code is not
 * 200 or no location can be read. As in reverse geocoding, a random entry of search_map_keys is
 * added to each request.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGeoFromAddressTask extends AsyncTask<Void, Void, LatLng> {
    private WebResponse response;
    private String key;
    private GetListener listener;
    private Context mContext;
    private String api;

    public GetGeoFromAddressTask(String key, Context mContext, GetListener listener) {
        super();
        this.listener = listener;
        this.key = key;
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;
        // An empty search_map_keys array makes nextInt(0) throw here on the UI thread.
        String[] server = this.mContext.getResources().getStringArray(R.array.search_map_keys);
        final Random random = new Random();
        api = server[random.nextInt(server.length)];
    }

    @Override
    protected LatLng doInBackground(Void... params) {
        // key is added to the query as given.
        String url = "https://maps.google.com/maps/api/geocode/json?address=" + key + "&sensor=false&"+api;
        LatLng address = null;
        try {
            response = BaseWebService.getInstance().getOtherServer(url);
            if (response.code == 200) {
                if (!TextUtils.isEmpty(response.content)) {
                    JSONObject json = new JSONObject(response.content);
                    address = getLatLng(json);
                }
            }
        } catch (Exception e) {
            // Any thrown error in the request or JSON parsing gives a null result.
            return null;
        }
        return address;
    }

    /**
     * Reads results[0].geometry.location lng and lat. An empty results array or a missing field
     * throws JSONException, and null is returned.
     */
    public LatLng getLatLng(JSONObject jsonObject) {
        Double lon = null;
        Double lat = null;
        try {
            lon = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");
            lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location").getDouble("lat");

        } catch (JSONException e) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    @Override
    protected void onPostExecute(LatLng address) {

        // A 200 with no usable result still passes null, so the listener must handle null in both
        // cases.
        if (response.code == 200) {
            listener.finish(address);
        } else {
            listener.finish(null);
        }

    }

    public interface GetListener {
        public void finish(LatLng mAddress);
    }
}
