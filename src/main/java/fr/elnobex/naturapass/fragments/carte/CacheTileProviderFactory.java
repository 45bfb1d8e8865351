/*
 * Supplies Google Maps tiles from IGN WMTS layers and keeps each tile's bytes in the default
 * SharedPreferences, so a tile goes over HTTP only when no stored copy can be read. getTile builds
 * the layer URL and cache key from the type and tile coordinates, tries readBytes, and on a miss
 * calls downloadData. downloadData fetches the body and then, by type, stores it as is, recolours
 * it before storing, or drops it. writeBytes and readBytes share one text form for the bytes, so
 * they must change together. The type string is fixed at construction and chooses both the layer
 * and the post-processing.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class CacheTileProviderFactory implements TileProvider {

    /**
     * Inserted as a path segment in every request URL that getTile builds.
     */
    public static final String IGN_KEY = "YOUR_IGN_API_KEY";

    private Context ctx;

    private SharedPreferences preferences;

    /**
     * Only "geo", "pc" and "parc" get a layer URL in getTile and a returned body in downloadData.
     */
    private String type = null;

    public CacheTileProviderFactory(String type, Context ctx) {
        this.ctx = ctx;
        this.type = type;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Returns the whole response body, or null when connecting or reading fails. For "pc" it
     * returns the recoloured PNG instead, and for any other type outside "geo" and "parc" it
     * returns null after the download. The key is used only to store the result.
     */
    public byte[] downloadData(URL url, int zoom, String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "Android");
            conn.connect();
            Log.d("response", conn.getRequestMethod());
            is = conn.getInputStream();

            // Chunks are appended to baos until read reports end of stream, so a body larger than
            // one buffer is still read whole.
            byte[] byteChunk = new byte[500000];
            int n;
            while ((n = is.read(byteChunk)) != -1) {
                baos.write(byteChunk, 0, n);
                Log.d("read", "ok");
            }
        } catch (IOException e) {
            System.err.printf("Failed while reading bytes from %s: %s", url.toExternalForm(), e.getMessage());
            e.printStackTrace();
            // Nothing is stored on failure, so the tile is fetched again on its next request.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // "geo" and "parc" bodies are stored and returned unchanged, while "pc" bodies go through
        // changeColor.
        if(!type.equals("geo") && !type.equals("parc")){
            if(type.equals("pc")){

                // decodeByteArray returns null when the body is not an image, and such a body is
                // neither recoloured nor cached.
                Bitmap b = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                if (b == null) return null;
                // As a signed ARGB int, -1 is opaque white, and toColor 0 is fully transparent.
                b = changeColor(b, -1, 0x00000000, zoom);
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, ba);

                try {
                    // A storage failure is only logged, so the processed tile is still returned.
                    writeBytes(key, ba.toByteArray());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return ba.toByteArray();
            }else return null;

        }else {
            try {
                // As above, a failed write still lets the downloaded bytes reach the caller.
                writeBytes(key, baos.toByteArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return baos.toByteArray();
        }
    }


    // Light pixels become toColor, the remaining non-dark pixels a semi-transparent grey
    private Bitmap changeColor(Bitmap src, int fromColor, int toColor, int zoom) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The light threshold depends on zoom: 17–18 use 170 grey, 14–15 use 190, and 13 or below
        // use 210. Zoom 16 and zooms above 18 keep the 170 default, so lower zooms need lighter
        // pixels to be cleared.
        int cutRed = Color.rgb(170,170,170);
        if(zoom <= 18 && zoom>16){
            cutRed = Color.rgb(170,170,170);
        }else if(zoom <= 15 && zoom>13){
            cutRed = Color.rgb(190,190,190);
        }else if(zoom <= 13){
            cutRed = Color.rgb(210,210,210);
        }
        // x walks rows and y walks columns, so pixels[x*width+y] is the row-major index that
        // getPixels filled with stride width.
        for(int x = 0; x < height; x++){
            for(int y = 0; y < width; y++){
                // Pixels compare as signed ints, where every opaque colour is negative, so
                // [cutRed, -1] spans opaque values from cutRed up to white. For example, at zoom
                // 14, 0xFFFFFFFF (-1) is at least 0xFFBEBEBE and becomes transparent.
                if(pixels[x*width+y] <= fromColor && pixels[x*width+y] >= cutRed) pixels[x*width+y] = toColor;
                else if(pixels[x*width+y] > -14777216){
                    // Pixels that fail the light test but are above the fixed threshold become
                    // 0x444444 at alpha 200; all others keep their value.
                    pixels[x*width+y] = Color.argb(200, Color.red(0XFF444444), Color.green(0XFF444444), Color.blue(0XFF444444));
                }
            }
        }

        bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmOut;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String url = null;
        if(type.equals("geo")) {
            // y goes into TILEROW and x into TILECOL of the PM tile matrix; a type other than
            // these three leaves url null.
            url = "http://wxs.ign.fr/" + IGN_KEY + "/geoportail/wmts?LAYER=GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD&FORMAT=image/jpeg&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX=" + zoom + "&TILEROW=" + y + "&TILECOL=" + x + "&";
        }else if(type.equals("pc") || type.equals("parc")) {
            url = "http://wxs.ign.fr/" + IGN_KEY + "/geoportail/wmts?LAYER=CADASTRALPARCELS.PARCELS&FORMAT=image/png&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX=" + zoom + "&TILEROW=" + y + "&TILECOL=" + x + "&";
        }
        Log.d("url",url);
        URL actualURL = null;
        byte[] data = null;
        try {
            actualURL = new URL(url);
            // Type, zoom, row and column are joined with separators, so distinct tiles never
            // share a key.
            String key = "tile"+type+"_"+zoom+"_"+y+"_"+x;

            Log.d("key :",key);

            try {
                // A read that throws falls back to a download. One case is a stored "[]", whose
                // single empty token fails Byte.parseByte.
                data = readBytes(key);
            }catch (Exception ex){
                ex.printStackTrace();
                data = downloadData(actualURL, zoom, key);
            }
            // Runs on a cache miss and also when the download in the catch returned null, so a
            // failed read gets a second download attempt.
            if(data == null)
                data = downloadData(actualURL, zoom, key);

            if(data!=null) {
                Log.d("data:", "ok");

                // The tile is declared 256 by 256 pixels whatever the image's own size.
                return new Tile(256, 256, data);
            }else {
                Log.d("data : ","null");
                return null;
            }
        } catch (MalformedURLException e) {
            // A malformed URL becomes an unchecked error rather than a missing tile.
            throw new AssertionError(e);
        }
    }

    /**
     * Stores the bytes as the text Arrays.toString produces, so {1, -2} becomes "[1, -2]". commit
     * writes synchronously before returning.
     */
    public void writeBytes(String key, byte[] data){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,Arrays.toString(data));
        editor.commit();
    }

    public byte[] readBytes(String key){

        String dataList = preferences.getString(key,null);
        if(dataList != null) {
            // Reverses writeBytes: it drops the brackets and splits on ", ", so "[1, -2]" yields
            // "1" and "-2", which are parsed back as signed bytes.
            String[] trimmed = dataList.substring(1, dataList.length() - 1).split(", ");
            byte[] dataTab = new byte[trimmed.length];
            for (int i = 0; i < trimmed.length; i++)
                dataTab[i] = Byte.parseByte(trimmed[i]);

            return dataTab;
        }

        // No stored value for the key means a cache miss.
        return null;
    }
}
