/*
 * Exposes the cache provider's bulk synchronisation calls through one shared instance. These cover
 * publications, shapes, distributors, groups, hunts, addresses, favorites, colors, profile lists,
 * agenda entries, and deceased and grave data. Every method except upgradeDB passes its arguments
 * to a CacheDatabaseProvider method and returns that method's result unchanged. The provider
 * therefore defines what each update flag, timestamp and id list means.
 */
package fr.elnobex.naturapass.database;

import android.net.Uri;

import fr.jaldalia.semprita.providers.CacheDatabaseProvider;

import org.json.JSONArray;

public class CommonCacheDB {

    private static CommonCacheDB commonDB;

    private Uri uri;
    private CacheDatabaseProvider provider;

    private CommonCacheDB() {
        uri = Uri.parse("content://fr.jaldalia.semprita.cache.database/tb_shape");
        provider = new CacheDatabaseProvider();
    }

    /**
     * Creates the instance on first use and returns it from then on, so all callers go through the
     * single provider built in the constructor.
     */
    public static CommonCacheDB getInstance() {
        if (commonDB == null) {
            commonDB = new CommonCacheDB();
        }

        return commonDB;
    }

    public boolean updateAllPublicationsOnMap(JSONArray jsonArray, boolean isClearAllData) {
        // The clear flag is forwarded untouched for the provider to interpret, and its boolean
        // result is returned as the success indicator.
        return provider.updateAllPublicationsOnMap(jsonArray, isClearAllData);
    }

    public void deleteAllPublicationOnMap() {
        provider.deleteAllPublicationOnMap();
    }

    public int getLastPostId() {
        return provider.getLastPostId();
    }

    public long getLastUpdatedTimePublication() {
        return provider.getLastUpdatedTimePublication();
    }

    public String getAllPublicationId() {
        return provider.getAllPublicationId();
    }

    public boolean updateAllShapeOnMap(JSONArray jsonArray, boolean isClearAllData) {
        return provider.updateAllShapeOnMap(jsonArray, isClearAllData);
    }

    public long getLastUpdatedTimeShape() {
        return provider.getLastUpdatedTimeShape();
    }

    public String getAllShapeId() {
        return provider.getAllShapeId();
    }

    public boolean upgradeDB(JSONArray jsonArray, String apiVersion) {
        // These versions are reported as upgraded without touching the database
        if (apiVersion.equalsIgnoreCase("20160526140100") || apiVersion.equalsIgnoreCase("20160523170400")
                || apiVersion.equalsIgnoreCase("20160519091200") || apiVersion.equalsIgnoreCase("20160608155200")) {
            return true;
        }
        // Any other version string is handed, together with its array, to the provider, and the
        // provider's boolean result is returned. The version check ignores case, and a null
        // apiVersion throws before the provider is reached.
        return provider.upgradeDB(jsonArray, apiVersion);
    }

    public String getLastVersion() {
        return provider.getLastVersion();
    }

    public boolean updateAllDistributors(JSONArray jsonArray, boolean clearAllData) {
        return provider.updateAllDistributors(jsonArray, clearAllData);
    }

    public long getLastUpdatedTimeDistributor() {
        return provider.getLastUpdatedTimeDistributor();
    }

    public void deleteAllDistributors() {
        provider.deleteAllDistributors();
    }

    public long getLastUpdatedTimeGroup() {
        return provider.getLastUpdatedTimeGroup();
    }

    public String getAllGroupId() {
        return provider.getAllGroupId();
    }

    public boolean updateAllGroup(JSONArray jsonArray, boolean isUpdatedFrom0) {
        return provider.updateAllGroup(jsonArray, isUpdatedFrom0);
    }

    public long getLastUpdatedTimeHunt() {
        return provider.getLastUpdatedTimeHunt();
    }

    public String getAllHuntId() {
        return provider.getAllHuntId();
    }

    public boolean updateAllHunt(JSONArray jsonArray) {
        return provider.updateAllHunt(jsonArray);
    }

    public String getAllAddressId() {
        return provider.getAllAddressId();
    }

    public boolean updateAllAddress(JSONArray jsonArray) {
        return provider.updateAllAddress(jsonArray);
    }

    public long getLastUpdatedTimeFavorite() {
        return provider.getLastUpdatedTimeFavorite();
    }

    public String getAllFavoriteId() {
        return provider.getAllFavoriteId();
    }

    public boolean updateAllFavorite(JSONArray jsonArray) {
        return provider.updateAllFavorite(jsonArray);
    }

    public String getAllColorId() {
        return provider.getAllColorId();
    }

    public boolean updateAllColor(JSONArray jsonArray) {
        return provider.updateAllColor(jsonArray);
    }

    public boolean updateAllBreed(JSONArray jsonArray) {
        // Breeds, dog types, brands and calibres all end in the same provider call with only the
        // array as argument. These four methods therefore behave identically, and whatever
        // separates the lists has to be carried inside the array itself.
        return provider.updateAllProfileData(jsonArray);
    }

    public boolean updateAllDogType(JSONArray jsonArray) {
        return provider.updateAllProfileData(jsonArray);
    }

    public boolean updateAllBrand(JSONArray jsonArray) {
        return provider.updateAllProfileData(jsonArray);
    }

    public boolean updateAllCalibre(JSONArray jsonArray) {
        return provider.updateAllProfileData(jsonArray);
    }

    public boolean updateAllAgenda(JSONArray jsonArray) {
        return provider.updateAllAgenda(jsonArray);
    }


    //    ====  DEFUNT - GRAVE ====
    public boolean updateDefuntOnMap(JSONArray arrJsDefunt) {
        // Deceased and grave updates both pass their array to the same generic provider call.
        // Which rows change depends only on the array contents, not on which of the two methods is
        // used.
        return provider.runSqlCommands(arrJsDefunt);
    }

    public long getLastUpdatedTimeDefunt() {
        // The table name given here selects which table's latest update time the shared provider
        // method reports. getLastUpdatedTimeGrave does the same with tb_grave.
        return provider.getLastUpdatedTimeDefuntGrave("tb_defunt");
    }

    public boolean updateGraveOnMap(JSONArray arrJsGrave) {
        return provider.runSqlCommands(arrJsGrave);
    }

    public long getLastUpdatedTimeGrave() {
        return provider.getLastUpdatedTimeDefuntGrave("tb_grave");
    }

}
