/*
 * Holds the app-wide configuration loaded from config.json in the assets: service URLs, two
 * display flags, and the tree catalogue both as the raw trees array and as parsed AbstractConfig
 * items. getInstance creates the single shared instance on its first successful call and returns
 * that same instance afterwards. The location field is mutable shared state that callers set and
 * read; nothing here fills it in.
 */
package cz.selvalix.gardenproject.android.model.config;

import android.content.Context;
import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreesConfig {

    private static TreesConfig instance = null;

    private String treesUrl = null;

    private String partnersUrl = null;

    private String proUrl = null;

    private String bannerDataUrl = null;

    private boolean showPartners = true;

    private boolean showBuy = true;

    private List<AbstractConfig> items = null;

    private JSONArray itemsArray = null;

    private Location location = null;

    /**
     * Keys are read in this order, and the first missing or mistyped key stops parsing and is
     * thrown on, so no half-read configuration is made.
     */
    private TreesConfig(JSONObject itemsConfig) throws JSONException {
        try {
            this.partnersUrl = itemsConfig.getString("partnersUrl");
            this.proUrl = itemsConfig.getString("proUrl");
            this.treesUrl = itemsConfig.getString("treesUrl");
            this.bannerDataUrl = itemsConfig.getString("bannerDataUrl");
            this.showPartners = itemsConfig.getBoolean("showPartners");
            this.showBuy = itemsConfig.getBoolean("showBuy");

            this.itemsArray = itemsConfig.getJSONArray("trees");
            // items and itemsArray describe the same trees array, one parsed and one raw.
            this.items = AbstractConfig.parseConfigArray(itemsArray);

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public List<AbstractConfig> getItems() {
        return items;
    }

    public JSONArray getItemsArray() {
        return itemsArray;
    }

    public String getTreesUrl() {
        return treesUrl;
    }

    public String getPartnersUrl() {
        return partnersUrl;
    }

    public String getProUrl() {
        return proUrl;
    }

    public String getBannerDataUrl() {
        return bannerDataUrl;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public boolean showPartners() {
        return showPartners;
    }

    public boolean showBuy() {
        return showBuy;
    }

    /**
     * Metoda nacte konfiguraci aplikace vycteno ze souboru v assets slozce projektu.
     */
    public static TreesConfig getInstance(Context context) {
        // If loading failed, instance stays null, so this call returns null and the next call
        // tries the file again.
        if(instance == null) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open("config.json");

                StringWriter stringWriter = new StringWriter();
                // The asset bytes are decoded as UTF-8 into one string before JSON parsing.
                IOUtils.copy(inputStream, stringWriter, "UTF-8");

                JSONObject mainJson = new JSONObject(stringWriter.toString());
                instance = new TreesConfig(mainJson);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether or not parsing succeeded, and a close error is
                // ignored.
                if(inputStream != null)
                    try { inputStream.close(); } catch (IOException e) {}
            }
        }
        return instance;
    }
}
