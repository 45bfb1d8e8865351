package fr.elnobex.naturapass.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON response
 */

public class PlaceJSONParser {
    /**
     * Receives a single JSON object from GooglePlaces API,
     * parses it, and returns a List
     *
     * @param jObject
     */
    public List<HashMap<String, String>> parse(JSONObject jObject) {

        // If "predictions" is missing, jPlaces stays null and getPlaces returns an empty list.
        JSONArray jPlaces = null;
        try {
            /** Retrieves all the elements in the 'predictions' array */
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            // Errors are only logged, never rethrown, so callers always get a list back.
            e.printStackTrace();
        }
        /** Invoking getPlaces with the array of json object
         * where each json object represent a place
         */
        return getPlaces(jPlaces);
    }

    private List<HashMap<String, String>> getPlaces(JSONArray jPlaces) {
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
        // A null array gives an empty list, not null.
        if (jPlaces == null) {
            return placesList;
        }
        int placesCount = jPlaces.length();
        HashMap<String, String> place = null;

        /** Taking each place, parses and adds to list object, at most five places */
        for (int i = 0; i < placesCount; i++) {
            try {
                /** Call getPlace with place JSON object to parse the place */
                place = getPlace((JSONObject) jPlaces.get(i));
                placesList.add(place);
                // Stops after the fifth element (i == 4), so at most five places are returned.
                if (i == 4) {
                    return placesList;
                }

            } catch (JSONException e) {
				// A failed element is skipped, so the list may be shorter than the array.
				e.printStackTrace();
            }
        }
        return placesList;
    }

    /**
     * Parsing the Place JSON object
     */
    private HashMap<String, String> getPlace(JSONObject jPlace) {

        HashMap<String, String> place = new HashMap<String, String>();
        String description = "";
        String id = "";
        String reference = "";

        try {
            // Keys are read in order. If any one is missing, the keys that follow are not put, and
            // the map comes back partly filled or empty.
            description = jPlace.getString("description");
            id = jPlace.getString("id");
            reference = jPlace.getString("reference");
            place.put("description", description);
            // The id is stored under "_id", not "id".
            place.put("_id", id);
            place.put("reference", reference);

        } catch (JSONException e) {
			e.printStackTrace();
        }
        return place;
    }
}
