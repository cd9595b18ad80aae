/*
 * Places one tree on a photo by position, scale and a locked flag, identified by a tree ID. It can
 * be read from a JSON object and written back with the same five keys, so the output of
 * getTreeJSON parses again through the JSON constructor.
 */
package cz.selvalix.gardenproject.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Tree {

    public final static String JSON_KEY_X = "x";
    public final static String JSON_KEY_Y = "y";
    public final static String JSON_KEY_SCALE = "scale";
    public final static String JSON_KEY_TREE_ID = "treeID";
    public final static String JSON_KEY_LOCKED = "locked";

    /**
     * Defaults are position 0,0, scale 1 and unlocked.
     */
    private int x = 0;
    private int y = 0;
    private float scale = 1;
    private boolean locked = false;
    
    private String treeID = null;

    /**
     * Trees made here start unlocked; only the JSON constructor reads the locked flag.
     */
    public Tree(String treeID, int x, int y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;

        this.treeID = treeID;
    }

    /**
     * All five keys are required, and scale is read as a double and narrowed to float.
     */
    public Tree(JSONObject json) throws JSONException {
        this.x = json.getInt(JSON_KEY_X);
        this.y = json.getInt(JSON_KEY_Y);
        this.scale = (float)json.getDouble(JSON_KEY_SCALE);
        this.treeID = json.getString(JSON_KEY_TREE_ID);
        this.locked = json.getBoolean(JSON_KEY_LOCKED);
    }

    public String getTreeID() {
        return treeID;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns null instead of a partial object if any put fails, so callers must check for null.
     */
    public JSONObject getTreeJSON() {
        JSONObject treeJSON = null;

        try {
            treeJSON = new JSONObject();
            treeJSON.put(Tree.JSON_KEY_TREE_ID, treeID);
            treeJSON.put(Tree.JSON_KEY_X, x);
            treeJSON.put(Tree.JSON_KEY_Y, y);
            treeJSON.put(Tree.JSON_KEY_SCALE, scale);
            treeJSON.put(Tree.JSON_KEY_LOCKED, locked);
        } catch (JSONException e) {
            e.printStackTrace();
            treeJSON = null;
        }

        return treeJSON;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
