/*
 * A category item whose items key holds nested entries. The constructor parses them through
 * AbstractConfig.parseConfigArray, so categories may contain categories to any depth, and a bad
 * nested entry fails the whole category.
 */
package cz.selvalix.gardenproject.android.model.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreesCategory extends AbstractConfig {

    public final static String JSON_KEY_ITEMS = "items";

    private List<AbstractConfig> items = new ArrayList<>();

    public TreesCategory(JSONObject config) throws JSONException {
        super(config);

        // zpracovani konfigurace podpolozek
        JSONArray itemsArray = config.getJSONArray(JSON_KEY_ITEMS);
        items = AbstractConfig.parseConfigArray(itemsArray);
    }

    public List<AbstractConfig> getItems() {
        return items;
    }
}
