/*
 * A leaf tree item that adds a required id key to the common fields parsed by AbstractConfig.
 */
package cz.selvalix.gardenproject.android.model.config;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeConfig extends AbstractConfig {

    private String id = null;

    public TreeConfig(JSONObject config) throws JSONException {
        super(config);

        this.id = config.getString("id");
    }

    public String getID() {
        return id;
    }
}
