/*
 * Holds one banner read from a JSON object: the URL the banner links to and the URL of its image.
 * Both keys are required, and the target URL also serves as the string form.
 */
package cz.selvalix.gardenproject.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerData {

    public final static String JSON_KEY_TARGET_URL = "targetURL";

    public final static String JSON_KEY_IMAGE_URL = "imageURL";

    private String targetURL = null;

    private String imageURL = null;

    /**
     * Throws JSONException when either key is missing.
     */
    public BannerData(JSONObject json) throws JSONException {
        targetURL = json.getString(JSON_KEY_TARGET_URL);
        imageURL = json.getString(JSON_KEY_IMAGE_URL);
    }

    public String getTargetURL() {
        return targetURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    @Override
    public String toString() {
        return targetURL;
    }
}
