/*
 * Reverse-geocodes a latitude and longitude with the Google Maps geocode JSON API and passes the
 * formatted_address of the first result to the listener. An empty string is passed on any failure.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAddressFromGeoTask extends AsyncTask<Void, Void, String> {
    private WebResponse response;
    private double LATITUDE, LONGITUDE;
    private GetListener listener;
    private Context mContext;
    private String api;

    public GetAddressFromGeoTask(Context mContext, double LATITUDE, double LONGITUDE, GetListener listener) {
        super();
        this.listener = listener;
        this.LATITUDE = LATITUDE;
        this.LONGITUDE = LONGITUDE;
        this.mContext = mContext;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;
        // One entry of the search_map_keys array is picked at random and added as the last query
        // parameter. An empty array makes nextInt(0) throw.
        String[] server = this.mContext.getResources().getStringArray(R.array.search_map_keys);
        final Random random = new Random();
        api = server[random.nextInt(server.length)];
    }

    @Override
    protected String doInBackground(Void... params) {
        String url = "https://maps.google.com/maps/api/geocode/json?latlng=" + LATITUDE + "," + LONGITUDE + "&sensor=false&"+api;
        String address = "";
        try {
            response = BaseWebService.getInstance().getOtherServer(url);
            if (response.code == 200) {
                if (!TextUtils.isEmpty(response.content)) {
                    JSONObject json = new JSONObject(response.content);
                    JSONArray results = json.getJSONArray("results");
                    // With an empty results array this throws, so doInBackground returns "" even
                    // though response.code stays 200.
                    JSONObject item = results.getJSONObject(0);
                    address = item.getString("formatted_address");
                }
            }
        } catch (Exception e) {
            return "";
        }
        return address;
    }

    @Override
    protected void onPostExecute(String address) {

        // Only a 200 passes the parsed address on; any other code gives "".
        if (response.code == 200) {
            listener.finish(address);
        } else {
            listener.finish("");
        }

    }

    public interface GetListener {
        public void finish(String mAddress);
    }
}
