/*
 * Brings the local cache database up to date with the server in one background request.
 * doInBackground builds a JSON body from the cache's stored version, per-section "updated"
 * timestamps, known ids and "reload" flags, then sends it with a PUT to v2/user/sqliteex. On HTTP
 * 200 it first applies any schema changes from "versions" and then, only if the last upgrade call
 * allowed it, writes each returned "sqlite" section into CommonCacheDB. The result sits in the
 * response field and the three count fields, which onPostExecute reads to call the optional
 * listener. CacheDataType chooses which sections are requested; ALL goes to getAllSqlite and every
 * other value goes to getCacheSqlite.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AsyncTask with no progress and no result value: the outcome is passed from doInBackground to
 * onPostExecute through the response, pubCount, defuntCount and graveCount fields, so each
 * instance serves one execution.
 */
public class GetCacheDataInBackground extends AsyncTask<Void, Void, Void> {
    public static final String GET_WITHOUT_PUBLIC = "v2/user/sqliteex2";
    /**
     * Marker text in the bundled JSON resource that importEmbeddedDb replaces with the current
     * user's id. It is passed to replaceAll as a regex, and it matches literally because it holds
     * only letters, digits and hyphens.
     */
    public static final String PLACE_HOLDER_USER_ID = "B74D8A3F-87E9-4CDF-81E7-42B501F67CFC";


    /**
     * Page size sent as "limit" for publication, shape and distributor requests in getCacheSqlite;
     * the graves request in MAP_DATA asks for five times this, 5000.
     */
    public static final int LIMIT_REQUEST = 1000;
    private Context context;
    /**
     * Set in onPreExecute to a 400 placeholder and replaced by the web call's result once the
     * request has been sent; onPostExecute decides between success and failure from its code
     * alone.
     */
    private WebResponse response;
    private GetDataListener listener;
    /**
     * Defaults to PUBLICATION_SHAPE, so an instance built with the context-only constructor
     * requests publications and shapes.
     */
    private CacheDataType cacheDataType = CacheDataType.PUBLICATION_SHAPE;
    /**
     * Totals read from the server's count_* keys; each stays 0 when the key is absent, the request
     * fails or the device is offline, and all three go to onCompleted.
     */
    private int pubCount = 0;
    private int defuntCount = 0;
    private int graveCount = 0;

    /**
     * Leaves the listener null, so the task still fetches and stores data, but onPostExecute
     * reports nothing.
     */
    public GetCacheDataInBackground(Context context) {
        this.context = context;

    }

    /**
     * The listener may be null; onPostExecute then skips reporting. cacheDataType picks the
     * sections to sync, and ALL switches to the full request in getAllSqlite.
     */
    public GetCacheDataInBackground(Context context, CacheDataType cacheDataType, GetDataListener listener) {
        this.context = context;
        this.listener = listener;
        this.cacheDataType = cacheDataType;

    }


    @Override
    protected void onPreExecute() {
        // Gives onPostExecute a non-200 response to fall back on, so a run that never reaches the
        // web call, or fails before it, is reported through onFailed.
        response = new WebResponse();
        response.code = 400;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread. Both branches catch their own exceptions, so this
        // method always returns normally and the outcome comes only from the fields.
        if (cacheDataType != CacheDataType.ALL) {
            this.getCacheSqlite();
        } else {
            this.getAllSqlite();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (listener != null) {
            // Runs on the UI thread after doInBackground. Success depends only on the HTTP code:
            // if parsing or a database write throws after a 200 reply, the listener still gets
            // onCompleted with whatever counts were set before the exception.
            if (response.code == 200) {
                listener.onCompleted(pubCount, defuntCount, graveCount);
            } else {
                listener.onFailed(response.content);
            }
        }

    }


    /**
     * Requests every section in one body, with no switch on cacheDataType. It reads publications,
     * defunts, graves, groups, hunts, addresses, favorites, colors, breeds, types, brands and
     * calibres from the reply. It does not read distributors or agendas, and when offline it
     * leaves response as onPreExecute set it, with no message added.
     */
    public void getAllSqlite() {
        try {
            // Without a connection nothing is sent and response keeps its 400 placeholder.
            if (ConnectivityUtils.isConnected(context)) {

                CommonCacheDB mCommonCacheDB = CommonCacheDB.getInstance();
                JSONObject json = new JSONObject();
                // With no stored identifier the value is null, and org.json's put removes the key,
                // so the body then has no "identifier" at all.
                String identifier = PreferenceUtils.getString("update_identifier", null, context);
                json.put("identifier", identifier);
                JSONObject jsonVersion = new JSONObject();
                // The cache's current schema version; the server uses it to decide which
                // "versions" entries to return.
                String lastVersion = mCommonCacheDB.getLastVersion();
                jsonVersion.put("version", lastVersion);// get value database
                // version current
                json.put("version", jsonVersion);

                long publicationTime = mCommonCacheDB.getLastUpdatedTimePublication();
                int lastPostid = mCommonCacheDB.getLastPostId();
                JSONObject jsonPub = new JSONObject();

                // A full publication fetch is requested when either the last post id or the last
                // update time is 0. In that case "updated" is the string "0" and no ids are sent.
                // Otherwise the stored timestamp and the non-empty id list go together, so the
                // server can send only changes.
                if (lastPostid == 0 || publicationTime == 0) {

                    jsonPub.put("updated", "0");
                } else {

                    String idsPub = mCommonCacheDB.getAllPublicationId();
                    if (!TextUtils.isEmpty(idsPub))
                        jsonPub.put("ids", idsPub);

                    jsonPub.put("updated", publicationTime);

                }
                // Literal 1000, the same value as LIMIT_REQUEST.
                jsonPub.put("limit", 1000);
                json.put("publication", jsonPub);

                long shapeTime = mCommonCacheDB.getLastUpdatedTimeShape();

                JSONObject jsonShape = new JSONObject();
                // Shape uses the string "0" for a first sync, like publication; distributor, hunt
                // and favorite use an empty string instead.
                if (shapeTime == 0) {
                    jsonShape.put("updated", "0");
                } else {
                    jsonShape.put("updated", shapeTime);
                }
                jsonShape.put("limit", 1000);
                json.put("shape", jsonShape);

                long distributorTime = mCommonCacheDB.getLastUpdatedTimeDistributor();

                JSONObject jsonDistributor = new JSONObject();
                // Unlike getCacheSqlite's DISTRIBUTOR case, this request carries no "limit" for
                // distributors.
                if (distributorTime == 0) {
                    jsonDistributor.put("updated", "");
                } else {
                    jsonDistributor.put("updated", distributorTime);
                }

                json.put("distributor", jsonDistributor);

                JSONObject jsonColor = new JSONObject();
                // Colors are reloaded in full (1) only when the cache holds no color ids;
                // otherwise 0 asks for no reload.
                if (TextUtils.isEmpty(mCommonCacheDB.getAllColorId())) {
                    jsonColor.put("reload", 1);
                } else {
                    jsonColor.put("reload", 0);
                }
                json.put("color", jsonColor);
                JSONObject jsonGroup = new JSONObject();
                // Groups are always requested with an empty "updated", so every group sync is a
                // full one.
                jsonGroup.put("updated", "");

                json.put("group", jsonGroup);
                long huntTime = mCommonCacheDB.getLastUpdatedTimeHunt();
                JSONObject jsonHunt = new JSONObject();
                // Hunt ids are sent only when a hunt timestamp exists, so a first sync (time 0)
                // sends neither ids nor a time.
                if (huntTime == 0) {

                    jsonHunt.put("updated", "");
                } else {
                    String idsHunt = mCommonCacheDB.getAllHuntId();
                    if (!TextUtils.isEmpty(idsHunt))
                        jsonHunt.put("ids", idsHunt);
                    jsonHunt.put("updated", huntTime);
                }
                json.put("hunt", jsonHunt);
                JSONObject jsonAddress = new JSONObject();
                // Same rule as colors: a full reload only when no address ids are cached.
                if (TextUtils.isEmpty(mCommonCacheDB.getAllAddressId())) {
                    jsonAddress.put("reload", 1);
                } else {
                    jsonAddress.put("reload", 0);
                }
                json.put("address", jsonAddress);

                long favoriteTime = mCommonCacheDB.getLastUpdatedTimeFavorite();
                JSONObject jsonFavorite = new JSONObject();
                // Favorites follow the hunt pattern: a timestamp plus any cached ids, or an empty
                // "updated" on first sync.
                if (favoriteTime == 0) {

                    jsonFavorite.put("updated", "");
                } else {
                    String idsFavorite = mCommonCacheDB.getAllFavoriteId();
                    if (!TextUtils.isEmpty(idsFavorite))
                        jsonFavorite.put("ids", idsFavorite);
                    jsonFavorite.put("updated", favoriteTime);
                }
                json.put("favorite", jsonFavorite);

                // Breed, type, brand and calibre lists are always reloaded in full, with no
                // timestamp check.
                JSONObject jsonBreed = new JSONObject();
                jsonBreed.put("reload", 1);
                json.put("breed", jsonBreed);

                JSONObject jsonType = new JSONObject();
                jsonType.put("reload", 1);
                json.put("type", jsonType);

                JSONObject jsonBrand = new JSONObject();
                jsonBrand.put("reload", 1);
                json.put("brand", jsonBrand);

                JSONObject jsonCalibre = new JSONObject();
                jsonCalibre.put("reload", 1);
                json.put("calibre", jsonCalibre);


                // The synchronous call replaces response, so from here on the placeholder is gone
                // and the HTTP code returned decides what onPostExecute reports.
                response = BaseWebService.getInstance(120).put("v2/user/sqliteex",
                        json.toString());

                if (response.code == 200) {
                    JSONObject jsonObj = new JSONObject(response.content);
                    // Starts true so that a reply without "versions", or with no non-empty
                    // "sqlite" arrays in it, still lets the data sections be applied.
                    boolean bUpgrade = true;
                    if (jsonObj.has("versions")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("versions");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject element = jsonArray.getJSONObject(j);
                                if (element.has("sqlite")) {
                                    JSONArray jsonArraySqlite = element.getJSONArray("sqlite");
                                    if (jsonArraySqlite != null && jsonArraySqlite.length() > 0) {
                                        final String version = element.getString("version");
                                        // Each entry with a non-empty sqlite array is passed with
                                        // its version to upgradeDB in array order. bUpgrade ends
                                        // up holding only the result of the last such call.
                                        bUpgrade = mCommonCacheDB.upgradeDB(jsonArraySqlite, version);
                                    }
                                }
                            }

                        }
                    }

                    // Data is written only after the schema step above, and only when that step
                    // left bUpgrade true; otherwise the reply's data is ignored but the 200 is
                    // still reported as success.
                    if (jsonObj.has("sqlite") && bUpgrade) {
                        JSONObject jsonObject = jsonObj.getJSONObject("sqlite");
                        if (jsonObject.has("publications")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("publications");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllPublicationsOnMap(jsonArray, false);
                        }
                        if (jsonObject.has("count_publications")) {
                            // getInt throws if the value cannot be read as an int; the catch below
                            // then ends the sync, and sections not yet handled are skipped.
                            pubCount = jsonObject.getInt("count_publications");

                        }
                        if (jsonObject.has("defunts")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("defunts");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateDefuntOnMap(jsonArray);
                        }
                        if (jsonObject.has("count_defunts")) {
                            defuntCount = jsonObject.getInt("count_defunts");

                        }
                        if (jsonObject.has("graves")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("graves");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateGraveOnMap(jsonArray);
                        }
                        if (jsonObject.has("count_graves")) {
                            graveCount = jsonObject.getInt("count_graves");

                        }


                        // Every section is optional, and an empty array is skipped, so a missing
                        // key leaves that table's cached rows as they were.
                        if (jsonObject.has("groups")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllGroup(jsonArray, true);
                        }

                        if (jsonObject.has("hunts")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("hunts");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllHunt(jsonArray);
                        }
                        // The reply key is spelled "addresss", with three s, and must match it
                        // exactly.
                        if (jsonObject.has("addresss")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("addresss");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllAddress(jsonArray);
                        }
                        if (jsonObject.has("favorites")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("favorites");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllFavorite(jsonArray);
                        }

                        if (jsonObject.has("colors")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("colors");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllColor(jsonArray);
                        }
                        if (jsonObject.has("breeds")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("breeds");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllBreed(jsonArray);
                        }

                        if (jsonObject.has("types")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("types");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllDogType(jsonArray);
                        }

                        if (jsonObject.has("brands")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("brands");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllBrand(jsonArray);
                        }

                        if (jsonObject.has("calibres")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("calibres");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllCalibre(jsonArray);
                        }

                    }
                }
            }

        } catch (Exception e) {
            // Any JSON, network or database exception is printed and swallowed. Sections already
            // written stay written, and response keeps its last value.
            e.printStackTrace();
        }

    }

    /**
     * Same request and reply flow as getAllSqlite, but the body holds only the sections that
     * cacheDataType selects. The reply parser also handles "distributors" and "agendas", and when
     * offline it puts a localized no-internet message into response.content.
     */
    public void getCacheSqlite() {
        try {
            if (ConnectivityUtils.isConnected(context)) {

                CommonCacheDB mCommonCacheDB = CommonCacheDB.getInstance();
                JSONObject json = new JSONObject();
                String identifier = PreferenceUtils.getString("update_identifier", null, context);
                json.put("identifier", identifier);
                JSONObject jsonVersion = new JSONObject();
                String lastVersion = mCommonCacheDB.getLastVersion();
                jsonVersion.put("version", lastVersion);// get value database
                // version current
                json.put("version", jsonVersion);


                // Every body carries identifier and version. ALL and AGENDA have no case here: ALL
                // never reaches this method, and AGENDA sends a body with only those two keys.
                switch (cacheDataType) {

                    case PUBLICATION:
                        long publicationTime = mCommonCacheDB.getLastUpdatedTimePublication();
                        int lastPostid = mCommonCacheDB.getLastPostId();
                        JSONObject jsonPub = new JSONObject();

                        // Same first-sync rule as in getAllSqlite: a zero post id or a zero time
                        // gives "updated" as the string "0" and no ids.
                        if (lastPostid == 0 || publicationTime == 0) {

                            jsonPub.put("updated", "0");
                        } else {

                            String idsPub = mCommonCacheDB.getAllPublicationId();
                            if (!TextUtils.isEmpty(idsPub))
                                jsonPub.put("ids", idsPub);

                            jsonPub.put("updated", publicationTime);

                        }
                        // Unlike getAllSqlite, the limit here comes from LIMIT_REQUEST.
                        jsonPub.put("limit", LIMIT_REQUEST);
                        json.put("publication", jsonPub);
                        break;
                    case SHAPE:
                        long shapeTime = mCommonCacheDB.getLastUpdatedTimeShape();

                        JSONObject jsonShape = new JSONObject();
                        if (shapeTime == 0) {
                            jsonShape.put("updated", "0");
                        } else {
                            jsonShape.put("updated", shapeTime);
                        }
                        jsonShape.put("limit", LIMIT_REQUEST);
                        json.put("shape", jsonShape);
                        break;
                    case DISTRIBUTOR:
                        long distributorTime = mCommonCacheDB.getLastUpdatedTimeDistributor();

                        JSONObject jsonDistributor = new JSONObject();
                        // An empty string marks a first distributor sync, and a limit is sent here
                        // as well.
                        if (distributorTime == 0) {
                            jsonDistributor.put("updated", "");
                        } else {
                            jsonDistributor.put("updated", distributorTime);
                        }

                        jsonDistributor.put("limit", LIMIT_REQUEST);
                        json.put("distributor", jsonDistributor);
                        break;
                    case COLOR:

                        JSONObject jsonColor = new JSONObject();
                        // A full color reload (1) happens only when the cache has no color ids.
                        if (TextUtils.isEmpty(mCommonCacheDB.getAllColorId())) {
                            jsonColor.put("reload", 1);
                        } else {
                            jsonColor.put("reload", 0);
                        }
                        json.put("color", jsonColor);
                        break;
                    case GROUP:
                        JSONObject jsonGroup = new JSONObject();
                        // Groups always get an empty "updated", so every GROUP sync is full.
                        jsonGroup.put("updated", "");
                        json.put("group", jsonGroup);
                        break;
                    case HUNT:
                        long huntTime = mCommonCacheDB.getLastUpdatedTimeHunt();
                        JSONObject jsonHunt = new JSONObject();
                        if (huntTime == 0) {

                            jsonHunt.put("updated", "");
                        } else {
                            String idsHunt = mCommonCacheDB.getAllHuntId();
                            if (!TextUtils.isEmpty(idsHunt))
                                jsonHunt.put("ids", idsHunt);
                            jsonHunt.put("updated", huntTime);
                        }
                        json.put("hunt", jsonHunt);
                        break;
                    case FAVORITEADDRESS:
                        JSONObject jsonAddress = new JSONObject();
                        if (TextUtils.isEmpty(mCommonCacheDB.getAllAddressId())) {
                            jsonAddress.put("reload", 1);
                        } else {
                            jsonAddress.put("reload", 0);
                        }
                        json.put("address", jsonAddress);
                        break;
                    case FAVORITE:
                        long favoriteTime = mCommonCacheDB.getLastUpdatedTimeFavorite();
                        JSONObject jsonFavorite = new JSONObject();
                        if (favoriteTime == 0) {

                            jsonFavorite.put("updated", "");
                        } else {
                            String idsFavorite = mCommonCacheDB.getAllFavoriteId();
                            if (!TextUtils.isEmpty(idsFavorite))
                                jsonFavorite.put("ids", idsFavorite);
                            jsonFavorite.put("updated", favoriteTime);
                        }
                        json.put("favorite", jsonFavorite);
                        break;

                    // The publication and shape blocks repeat the PUBLICATION and SHAPE cases,
                    // with their "0" first-sync markers and limits, so both sections go in one
                    // request.
                    case PUBLICATION_SHAPE:
                        long publicationTimeShape = mCommonCacheDB.getLastUpdatedTimePublication();
                        int lastPostidShape = mCommonCacheDB.getLastPostId();
                        JSONObject jsonPubShape = new JSONObject();

                        if (lastPostidShape == 0 || publicationTimeShape == 0) {

                            jsonPubShape.put("updated", "0");
                        } else {

                            String idsPub = mCommonCacheDB.getAllPublicationId();
                            if (!TextUtils.isEmpty(idsPub))
                                jsonPubShape.put("ids", idsPub);

                            jsonPubShape.put("updated", publicationTimeShape);

                        }
                        jsonPubShape.put("limit", LIMIT_REQUEST);
                        json.put("publication", jsonPubShape);

                        long shapeTimeShape = mCommonCacheDB.getLastUpdatedTimeShape();

                        JSONObject jsonShapeShape = new JSONObject();
                        if (shapeTimeShape == 0) {
                            jsonShapeShape.put("updated", "0");
                        } else {
                            jsonShapeShape.put("updated", shapeTimeShape);
                        }
                        jsonShapeShape.put("limit", LIMIT_REQUEST);
                        json.put("shape", jsonShapeShape);
                        break;

                    // The group and hunt blocks together, as in the GROUP and HUNT cases.
                    case GROUP_HUNT:
                        JSONObject jsonGroupHunt = new JSONObject();
                        jsonGroupHunt.put("updated", "");
                        json.put("group", jsonGroupHunt);
                        long huntTimeGroupHunt = mCommonCacheDB.getLastUpdatedTimeHunt();
                        JSONObject jsonHuntGroupHunt = new JSONObject();
                        if (huntTimeGroupHunt == 0) {

                            jsonHuntGroupHunt.put("updated", "");
                        } else {
                            String idsHunt = mCommonCacheDB.getAllHuntId();
                            if (!TextUtils.isEmpty(idsHunt))
                                jsonHuntGroupHunt.put("ids", idsHunt);
                            jsonHuntGroupHunt.put("updated", huntTimeGroupHunt);
                        }
                        json.put("hunt", jsonHuntGroupHunt);
                        break;
                    case MAP_DATA:
                        long publicationTimeMap = mCommonCacheDB.getLastUpdatedTimePublication();
                        int lastPostidMap = mCommonCacheDB.getLastPostId();
                        JSONObject jsonPubMap = new JSONObject();

                        if (lastPostidMap == 0 || publicationTimeMap == 0) {

                            // For map data a first publication sync sends an empty string, not the
                            // "0" that the PUBLICATION case sends.
                            jsonPubMap.put("updated", "");
                        } else {

                            String idsPub = mCommonCacheDB.getAllPublicationId();
                            if (!TextUtils.isEmpty(idsPub))
                                jsonPubMap.put("ids", idsPub);

                            jsonPubMap.put("updated", publicationTimeMap);

                        }
                        jsonPubMap.put("limit", LIMIT_REQUEST);
                        json.put("publication", jsonPubMap);

                        // Defunts and graves each send their own stored timestamp, or an empty
                        // string when it is 0, and the reply fills defuntCount and graveCount.
                        long defuntTimeMap = mCommonCacheDB.getLastUpdatedTimeDefunt();

                        JSONObject jsonDefuntMap = new JSONObject();
                        if (defuntTimeMap == 0) {
                            jsonDefuntMap.put("updated", "");

                        } else {
                            jsonDefuntMap.put("updated", defuntTimeMap);

                        }
                        jsonDefuntMap.put("limit", LIMIT_REQUEST);
                        json.put("defunts", jsonDefuntMap);

                        long graveTimeMap = mCommonCacheDB.getLastUpdatedTimeGrave();

                        JSONObject jsonGraveMap = new JSONObject();
                        if (graveTimeMap == 0) {
                            jsonGraveMap.put("updated", "");

                        } else {
                            jsonGraveMap.put("updated", graveTimeMap);

                        }
                        // Graves are requested in pages five times larger than other sections:
                        // 1000 * 5 = 5000.
                        jsonGraveMap.put("limit", LIMIT_REQUEST * 5);
                        json.put("graves", jsonGraveMap);
                        break;
                    case SMALL_DATA:
                        JSONObject jsonGroupSmall = new JSONObject();
                        jsonGroupSmall.put("updated", "");
                        json.put("group", jsonGroupSmall);
                        long huntTimeSmall = mCommonCacheDB.getLastUpdatedTimeHunt();
                        JSONObject jsonHuntSmall = new JSONObject();
                        if (huntTimeSmall == 0) {

                            jsonHuntSmall.put("updated", "");
                        } else {
                            String idsHunt = mCommonCacheDB.getAllHuntId();
                            if (!TextUtils.isEmpty(idsHunt))
                                jsonHuntSmall.put("ids", idsHunt);
                            jsonHuntSmall.put("updated", huntTimeSmall);
                        }
                        json.put("hunt", jsonHuntSmall);
                        // A boolean flag rather than a nested object; the reply's "agendas" array
                        // is handled only in this method.
                        json.put("agenda", true);
                        JSONObject jsonColorSmall = new JSONObject();
                        if (TextUtils.isEmpty(mCommonCacheDB.getAllColorId())) {
                            jsonColorSmall.put("reload", 1);
                        } else {
                            jsonColorSmall.put("reload", 0);
                        }
                        json.put("color", jsonColorSmall);
                        JSONObject jsonAddressSmall = new JSONObject();
                        if (TextUtils.isEmpty(mCommonCacheDB.getAllAddressId())) {
                            jsonAddressSmall.put("reload", 1);
                        } else {
                            jsonAddressSmall.put("reload", 0);
                        }
                        json.put("address", jsonAddressSmall);
                        break;
                    // Profile lists have no timestamp check and are always reloaded in full.
                    case PROFILE_DATA:
                        JSONObject jsonBreed = new JSONObject();
                        jsonBreed.put("reload", 1);
                        json.put("breed", jsonBreed);

                        JSONObject jsonType = new JSONObject();
                        jsonType.put("reload", 1);
                        json.put("type", jsonType);

                        JSONObject jsonBrand = new JSONObject();
                        jsonBrand.put("reload", 1);
                        json.put("brand", jsonBrand);

                        JSONObject jsonCalibre = new JSONObject();
                        jsonCalibre.put("reload", 1);
                        json.put("calibre", jsonCalibre);

                        break;
                }

                // The synchronous call replaces the 400 placeholder, so from here on its HTTP code
                // decides whether onCompleted or onFailed runs.
                response = BaseWebService.getInstance(120).put("v2/user/sqliteex",
                        json.toString());

                if (response.code == 200) {
                    JSONObject jsonObj = new JSONObject(response.content);
                    boolean bUpgrade = true;
                    if (jsonObj.has("versions")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("versions");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject element = jsonArray.getJSONObject(j);
                                if (element.has("sqlite")) {
                                    JSONArray jsonArraySqlite = element.getJSONArray("sqlite");
                                    if (jsonArraySqlite != null && jsonArraySqlite.length() > 0) {
                                        final String version = element.getString("version");
                                        // bUpgrade keeps only the result of the last upgradeDB
                                        // call, and the data sections below depend on it.
                                        bUpgrade = mCommonCacheDB.upgradeDB(jsonArraySqlite, version);
                                    }
                                }
                            }

                        }
                    }

                    // Sections are written after the schema step, each only when present and
                    // non-empty, so a missing key leaves that table's cache untouched.
                    if (jsonObj.has("sqlite") && bUpgrade) {
                        JSONObject jsonObject = jsonObj.getJSONObject("sqlite");
                        if (jsonObject.has("publications")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("publications");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllPublicationsOnMap(jsonArray, false);
                        }
                        if (jsonObject.has("count_publications")) {
                            pubCount = jsonObject.getInt("count_publications");

                        }
                        if (jsonObject.has("defunts")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("defunts");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateDefuntOnMap(jsonArray);
                        }
                        if (jsonObject.has("count_defunts")) {
                            defuntCount = jsonObject.getInt("count_defunts");

                        }
                        if (jsonObject.has("graves")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("graves");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateGraveOnMap(jsonArray);
                        }
                        if (jsonObject.has("count_graves")) {
                            graveCount = jsonObject.getInt("count_graves");

                        }
                        // Distributors are read only in this method, passing false as the second
                        // argument, the same value used for publications.
                        if (jsonObject.has("distributors")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("distributors");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllDistributors(jsonArray, false);

                        }


                        if (jsonObject.has("groups")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllGroup(jsonArray, true);
                        }

                        if (jsonObject.has("hunts")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("hunts");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllHunt(jsonArray);
                        }
                        // Agendas are asked for only through the SMALL_DATA "agenda" flag and are
                        // stored here.
                        if (jsonObject.has("agendas")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("agendas");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllAgenda(jsonArray);
                        }
                        if (jsonObject.has("addresss")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("addresss");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllAddress(jsonArray);
                        }
                        if (jsonObject.has("favorites")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("favorites");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllFavorite(jsonArray);
                        }

                        if (jsonObject.has("colors")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("colors");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllColor(jsonArray);
                        }
                        if (jsonObject.has("breeds")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("breeds");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllBreed(jsonArray);
                        }

                        if (jsonObject.has("types")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("types");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllDogType(jsonArray);
                        }

                        if (jsonObject.has("brands")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("brands");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllBrand(jsonArray);
                        }

                        if (jsonObject.has("calibres")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("calibres");
                            if (jsonArray != null && jsonArray.length() > 0)
                                mCommonCacheDB.updateAllCalibre(jsonArray);
                        }

                    }
                }

            } else {

                // Only this branch sets a message when offline; the code stays at 400, so
                // onPostExecute passes this text to onFailed.
                response.content = context.getString(R.string.no_internet);

            }

        } catch (Exception e) {
            // Exceptions are printed and swallowed. A failure before the web call keeps the 400
            // placeholder, and one after it keeps the server's response.
            e.printStackTrace();
        }

    }


    /**
     * Loads the raw JSON resource, puts the current user id in place of the marker, and writes the
     * resulting array as publications. It returns true only when a non-empty array was stored; an
     * empty resource, an empty array or any exception gives false.
     */
    private boolean importEmbeddedDb(Context context, CommonCacheDB db) {

        boolean preloaded = false;
        try {
            System.out.println("importEmbeddedDb");

            String jsonData = Utils.loadJsonFromResource(context, R.raw.db);

            if (!TextUtils.isEmpty(jsonData)) {

                // The swap happens on the raw text before parsing, so every occurrence in the
                // resource is replaced, wherever it appears.
                jsonData = jsonData.replaceAll(PLACE_HOLDER_USER_ID, PreferenceManager.getUserId(context));
                JSONArray data = new JSONArray(jsonData);
                if (data != null && data.length() > 0) {
                    // Passes the same false flag that the network path uses when it writes
                    // publications.
                    db.updateAllPublicationsOnMap(data, false);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // preloaded is never changed, so reaching this line always returns false.
        return preloaded;
    }


    /**
     * The sync scope chosen at construction: ALL selects getAllSqlite and each other value selects
     * a switch case in getCacheSqlite, with AGENDA having no case there.
     */
    public enum CacheDataType {

        ALL,
        PUBLICATION, COLOR, GROUP, HUNT, AGENDA, GROUP_HUNT, DISTRIBUTOR,
        SHAPE, PUBLICATION_SHAPE, FAVORITE, FAVORITEADDRESS, MAP_DATA, SMALL_DATA,
        PROFILE_DATA
    }

    /**
     * Called on the UI thread from onPostExecute, and only when a listener was given to the
     * constructor.
     */
    public interface GetDataListener {

        /**
         * The three counts come from the reply's count_* keys and are 0 for any key the server did
         * not send.
         */
        void onCompleted(int pubCount, int defuntCount, int graveCount);

        /**
         * The message is response.content: the server's body for a non-200 reply, or the
         * no-internet text from getCacheSqlite.
         */
        void onFailed(String message);
    }

}
