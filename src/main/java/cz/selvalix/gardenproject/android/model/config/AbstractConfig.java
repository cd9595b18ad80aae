/*
 * Parses the configuration tree of tree items, where each JSON object is either a category holding
 * nested items or a single tree. parseConfigArray walks a JSON array and calls parseConfig for
 * each entry. parseConfig reads the type key and builds a TreesCategory or a TreeConfig, and a
 * TreesCategory in turn calls parseConfigArray on its own items array, so nesting is handled by
 * recursion. Every item must carry type, title and imageAssetsPath, while pro is optional and
 * defaults to false.
 */
package cz.selvalix.gardenproject.android.model.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Korenova trida polozek konfigurace.
 * Obsahuje obecne informace o polozce (jako je nazev, typ, obrazky). Tato trida
 * (abstract) ma podtridy TreeConfig a TreesCategory, ktere obsahuji
 * dalsi specifickejsi informace. Tato trida s temito tridami pracuje jakozto s
 * jednou tridou.
 *
 */
public abstract class AbstractConfig {

    public final static String JSON_KEY_TITLE = "title";

    public final static String JSON_KEY_TYPE = "type";

    public final static String JSON_KEY_IMAGE_ASSETS_PATH = "imageAssetsPath";

    public final static String JSON_KEY_PRO = "pro";

    private JSONObject json = null;

    private ConfigType type = null;

    private String title = null;

    private String imageAssetsPath = null;

    private boolean pro = false;

    protected AbstractConfig(JSONObject config) throws JSONException {
        this.json = config;
        // The type string is upper-cased before lookup, so "tree" and "Tree" both map to TREE; a
        // value naming no constant makes valueOf throw IllegalArgumentException rather than
        // JSONException.
        this.type = ConfigType.valueOf(config.getString(JSON_KEY_TYPE).toUpperCase(Locale.getDefault()));

        this.title = config.getString(JSON_KEY_TITLE);
        this.imageAssetsPath = config.getString(JSON_KEY_IMAGE_ASSETS_PATH);

        if(config.has(JSON_KEY_PRO))
            this.pro = config.getBoolean(JSON_KEY_PRO);
    }

    public JSONObject getJSON() {
        return json;
    }

    public ConfigType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImageAssetsPath() {
        return imageAssetsPath;
    }

    public boolean isPro() {
        return pro;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public static AbstractConfig parseConfig(JSONObject json) throws JSONException {

        // An empty anonymous subclass is built only to read the type; the chosen subclass then
        // parses the same object again through this constructor.
        AbstractConfig c = new AbstractConfig(json) {};

        AbstractConfig config;
        switch (c.getType()) {
            case CATEGORY:
                config = new TreesCategory(json);
                break;
            case TREE:
                config = new TreeConfig(json);
                break;
            default:
                config = null;
        }

        return config;
    }

    public static List<AbstractConfig> parseConfigArray(JSONArray itemsArray) throws JSONException {
        List<AbstractConfig> items = new ArrayList<>();
        for(int i=0; i<itemsArray.length(); i++) {
            JSONObject itemJSON = itemsArray.getJSONObject(i);
            AbstractConfig c = AbstractConfig.parseConfig(itemJSON);

            // pridani do seznamu (jen pro racionalni polozky)
            if(c != null)
                items.add(c);
        }
        return items;
    }

    public enum ConfigType {CATEGORY, TREE}
}
