/*
 * Describes a saved photo: an ID supplied by the caller, a path and title read from JSON, and the
 * trees placed on it, each built by Tree from one entry of the trees array. A static helper reads
 * the JSON object of saved pictures kept in the app's default shared preferences.
 */
package cz.selvalix.gardenproject.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {

    public final static String JSON_KEY_PATH = "path";

    public final static String JSON_KEY_TITLE = "title";

    public final static String JSON_KEY_TREES = "trees";

    public final static String PREF_KEY_SAVED_PICTURES = "savedPictures";

    private String path = null;

    private String name = null;

    private String id = null;

    private List<Tree> trees = new ArrayList<>();

    public Photo(String id, JSONObject json) throws JSONException {
            this.id = id;
            this.path = json.getString(JSON_KEY_PATH);
            this.name = json.getString(JSON_KEY_TITLE);

        // Trees are all-or-nothing: a missing trees array, or any entry Tree cannot parse, leaves
        // the list empty rather than partly filled. A missing path or title above still throws to
        // the caller.
        try {
            JSONArray treesJSONArr = json.getJSONArray(JSON_KEY_TREES);

            for(int i=0; i<treesJSONArr.length(); i++) {
                JSONObject treeJSON = treesJSONArr.getJSONObject(i);
                Tree tree = new Tree(treeJSON);
                trees.add(tree);
            }

        } catch(Exception e) {
            e.printStackTrace();
            trees = new ArrayList<>();
        }
    }

    public String getID() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public List<Tree> getTrees() {
        return trees;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static JSONObject getSavedPicturesJSON(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject savedPicturesJSON;
        try {
            // With nothing stored, the default is the text of an empty object, so the result is
            // {}; stored text that is not valid JSON also yields an empty object.
            savedPicturesJSON = new JSONObject(preferences.getString(PREF_KEY_SAVED_PICTURES, new JSONObject().toString()));
        } catch(JSONException e) {
            e.printStackTrace();
            savedPicturesJSON = new JSONObject();
        }

        return savedPicturesJSON;
    }


}
