/*
 * Checks TreesConfig's loading from the app assets and the recursive parsing of config arrays into
 * categories and trees. TreesConfig keeps a static instance field that getInstance fills, and the
 * tests clear it through reflection to force a fresh load. AbstractConfig.parseConfigArray accepts
 * category in lower and upper case, and throws JSONException for a missing key and
 * IllegalArgumentException for an unknown type.
 */
package cz.selvalix.gardenproject.android.model.config;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TreesConfigTest {

    @Test
    public void configIsReadOnceFromAssets() {
        TreesConfig config = TreesConfig.getInstance(RuntimeEnvironment.getApplication());
        // The pro URL points at localhost, the host the local test server listens on.
        assertTrue(config.getProUrl().startsWith("http://localhost:"));
        assertTrue(config.showPartners());
        List<AbstractConfig> items = config.getItems();
        // Two top-level items; the second is a category whose second tree, yew, is marked pro and
        // whose first is not.
        assertEquals(2, items.size());
        TreesCategory conifers = (TreesCategory) items.get(1);
        TreeConfig yew = (TreeConfig) conifers.getItems().get(1);
        assertEquals("yew", yew.getID());
        assertTrue(yew.isPro());
        assertFalse(((TreeConfig) conifers.getItems().get(0)).isPro());
        // A second call returns the same object, so the assets are parsed once unless instance is
        // cleared.
        assertSame(config, TreesConfig.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void failedLoadLeavesNullAndNextCallTriesAgain() throws Exception {
        // Clears the cached instance so the next getInstance has to load again.
        ReflectionHelpers.setStaticField(TreesConfig.class, "instance", null);
        ContextWrapper noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return null;
            }
        };
        // With getAssets() returning null the load fails and getInstance returns null without
        // caching it, so the next call with a real context loads the config.
        assertNull(TreesConfig.getInstance(noAssets));
        assertNotNull(TreesConfig.getInstance(RuntimeEnvironment.getApplication()));
        // A file that lacks a key makes no configuration, so getInstance leaves it null
        try {
            // The constructor is called through reflection; ReflectionHelpers wraps the checked
            // JSONException it throws in a RuntimeException, hence the check on getCause.
            ReflectionHelpers.callConstructor(TreesConfig.class,
                    ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject("{partnersUrl: p}")));
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof JSONException);
        }
    }

    @Test
    public void categoriesNest() throws Exception {
        // org.json accepts the unquoted keys and values; the outer type is category and the inner
        // CATEGORY, so both spellings parse as categories.
        List<AbstractConfig> items = AbstractConfig.parseConfigArray(new JSONArray("[{type: category,"
                + " title: Outer, imageAssetsPath: o.png, items: [{type: CATEGORY, title: Inner,"
                + " imageAssetsPath: i.png, items: [{type: tree, id: t1, title: T, imageAssetsPath: t.png}]}]}]"));
        TreesCategory inner = (TreesCategory) ((TreesCategory) items.get(0)).getItems().get(0);
        assertEquals("Inner", inner.getTitle());
        assertEquals(AbstractConfig.ConfigType.TREE, inner.getItems().get(0).getType());
        assertEquals("t1", ((TreeConfig) inner.getItems().get(0)).getID());
    }

    @Test
    public void missingKeyOrUnknownTypeFails() throws Exception {
        // Each string lacks a required key: id on a tree, items on a category, and title and
        // imageAssetsPath on a nested tree.
        String[] bad = {"[{type: tree, title: T, imageAssetsPath: t.png}]",
                "[{type: category, title: C, imageAssetsPath: c.png}]",
                "[{type: category, title: C, imageAssetsPath: c.png, items: [{type: tree, id: t}]}]"};
        for (String json : bad) {
            try {
                AbstractConfig.parseConfigArray(new JSONArray(json));
                fail(json);
            } catch (JSONException expected) {
            }
        }
        try {
            // shrub is a well-formed entry with an unknown type, which fails with
            // IllegalArgumentException rather than JSONException.
            AbstractConfig.parseConfigArray(new JSONArray("[{type: shrub, title: S, imageAssetsPath: s.png}]"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
