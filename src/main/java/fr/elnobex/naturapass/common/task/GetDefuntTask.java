/*
 * Fetches v2/user/defuntlist on a background thread. Each element of its "defunt" array goes into
 * DefuntDB through DataParseUtils.parseDefuntProfile. The listener then gets true if the HTTP
 * response was 200.
 */
package fr.elnobex.naturapass.common.task;

import android.os.AsyncTask;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDefuntTask extends AsyncTask<Void, Void, Void> {
    private WebResponse response;
    private GetListener listener;

    public GetDefuntTask(GetListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            getWebserviceDetails();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Success follows the HTTP code alone, so a 200 whose body fails to parse is still
        // reported as true.
        if (response.code == 200) {
            listener.finish(true);
        } else {
            listener.finish(false);
        }
    }

    public void getWebserviceDetails() {
        try {
            response = BaseWebService.getInstance().get("v2/user/defuntlist");
            if (response.code == 200) {
                DefuntDB defuntDB = DefuntDB.getInstance();
                JSONObject object = new JSONObject(response.content);
                // A 200 body without a "defunt" key adds nothing but still counts as success.
                if (object.has("defunt")) {
                    JSONArray defunt = object.getJSONArray("defunt");
                    int length = defunt.length();
                    // Rows are added one by one without clearing the table first.
                    for (int i = 0; i < length; i++) {
                        defuntDB.add(DataParseUtils.parseDefuntProfile(defunt.getJSONObject(i)));
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.getClass().getName(), "", e);
        }
    }

    public interface GetListener {
        public void finish(boolean isSucess);
    }
}
