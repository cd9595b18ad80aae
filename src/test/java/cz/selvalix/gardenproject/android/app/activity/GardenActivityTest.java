/*
 * Drives GardenActivity end to end under Robolectric. Each test stores a generated photo and a
 * tree list through AppTests, starts the activity for photo id "g", and acts on it through
 * synthetic touches, dialog choices and menu items. Results are read from the BackgroundView's
 * tree list and from the pixels it draws, such as the share of red in its middle row or which
 * quarters show red. These pixel checks work because the generated image is red on its left half
 * and green on its right. The touch helpers share downTime, so each gesture must begin with
 * ACTION_DOWN.
 */
package cz.selvalix.gardenproject.android.app.activity;

import static cz.selvalix.gardenproject.android.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cz.selvalix.garden.in.app.android.R;
import cz.selvalix.gardenproject.android.app.BackgroundView;
import cz.selvalix.gardenproject.android.model.Photo;
import cz.selvalix.gardenproject.android.model.Tree;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GardenActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each ACTION_DOWN in touch and reused as the down time of the later events of the same
     * gesture.
     */
    private long downTime;

    private ActivityController<GardenActivity> open(String trees, int orientation) throws Exception {
        // A 400 by 300 JPEG with the given EXIF orientation is written to the cache directory and
        // saved as photo "g" with the trees JSON before the activity starts.
        savePhoto("g", "Garden", jpeg(new File(app.getCacheDir(), "garden.jpg"), 400, 300, orientation), trees);
        return open();
    }

    private ActivityController<GardenActivity> open() {
        ActivityController<GardenActivity> controller = Robolectric.buildActivity(GardenActivity.class,
                new Intent(app, GardenActivity.class).putExtra("photoID", "g")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static BackgroundView background(GardenActivity activity) {
        return (BackgroundView) activity.findViewById(R.id.background);
    }

    private static String tree(String id, float scale) {
        // Builds a tree in the lenient form org.json accepts, with unquoted keys and id. For
        // example, tree("oak", 2) gives {treeID: oak, x: 0, y: 0, scale: 2.0, locked: false}.
        return "{treeID: " + id + ", x: 0, y: 0, scale: " + scale + ", locked: false}";
    }

    /** Sends a touch event with one pointer per x, y pair. */
    private void touch(View view, int action, float... xy) {
        // One pointer is made per x, y pair, and an odd trailing value is ignored. For example,
        // touch(v, a, 10, 20) sends one pointer at (10, 20).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal the array index, so the second finger has id 1, matching the
            // pointer index that pinchOut shifts into the action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // The values after the coordinates are meta state, button state, x and y precision of 1,
        // then device id, edge flags, source and flags, all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void drag(View view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Four moves, each a further quarter of the way. A drag with dx of -150 advances 37.5
        // pixels per step.
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** A finger at x, y and one 200 pixels above it spread to 320 pixels apart. */
    private void pinchOut(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Index 1 shifted into the action marks the second pointer as the one going down or up.
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer, x, y, x, y - 200);
        // Each step moves the lower finger 15 pixels down and the upper finger 15 up, so the gap
        // grows by 30 per step, from 200 to 320 after four steps.
        for (int i = 1; i <= 4; i++) touch(view, MotionEvent.ACTION_MOVE, x, y + 15 * i, x, y - 200 - 15 * i);
        touch(view, MotionEvent.ACTION_POINTER_UP | pointer, x, y + 60, x, y - 260);
        touch(view, MotionEvent.ACTION_UP, x, y + 60);
    }

    private void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // One second of looper time passes between down and up, longer than the platform's default
        // long press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The share of red in the middle row of the view as drawn. */
    private static float redShare(View view) {
        Bitmap bitmap = drawn(view);
        int red = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // A pixel counts as red when its red channel exceeds 200.
            if (Color.red(bitmap.getPixel(x, bitmap.getHeight() / 2)) > 200) red++;
        }
        // Result is the red fraction of the row width, from 0 to 1.
        return (float) red / bitmap.getWidth();
    }

    @Test
    public void photoShowsWithItsTreesAndPansAndZooms() throws Exception {
        GardenActivity activity = open("[" + tree("oak", 1) + "," + tree("birch", 2) + "]", 1).get();
        BackgroundView view = background(activity);
        assertEquals(400, view.getBackgroundWidth());
        assertEquals(2, view.getTrees().size());
        assertEquals("birch", view.getTrees().get(1).getTreeID());
        // Trees loaded from the saved entry do not mark the view as changed.
        assertFalse(view.isChanged());

        // The trees are cleared so that only the photo's red and green halves decide the red
        // share.
        view.clearTrees();
        float before = redShare(view);
        assertTrue(before > 0.3 && before < 0.7);
        // A leftward drag of 150 pixels, starting near the right edge, is expected to leave less
        // of the red left half on screen.
        drag(view, view.getWidth() - 10, view.getHeight() / 2f, -150, 0);
        float panned = redShare(view);
        assertTrue(panned < before);
        // A pinch out at the left edge is expected to bring more red into view than after the pan.
        pinchOut(view, 10, view.getHeight() / 2f);
        assertTrue(redShare(view) > panned);
    }

    @Test
    public void treeFromTheCatalogIsAdded() throws Exception {
        GardenActivity activity = open("[]", 1).get();
        // The fab opens a list dialog. choose(0) and then choose(1) pick from it and from the
        // dialog it leads to, and the result is expected to be a birch.
        activity.findViewById(R.id.fab).performClick();
        choose(0);
        choose(1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Tree> trees = background(activity).getTrees();
        assertEquals(1, trees.size());
        assertEquals("birch", trees.get(0).getTreeID());
        assertTrue(background(activity).isChanged());
        // "spruce" yields a decodable image stream, while "palm" yields null.
        assertNotNull(BitmapFactory.decodeStream(GardenActivity.treeIDtoInputStream(app, "spruce")));
        assertNull(GardenActivity.treeIDtoInputStream(app, "palm"));
    }

    @Test
    public void treeIsDraggedScaledAndLocked() throws Exception {
        BackgroundView view = background(open("[" + tree("oak", 1) + "]", 1).get());
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // The loaded tree is replaced by one added through addTree, and idling lets that addition
        // complete.
        view.clearTrees();
        view.addTree("oak");
        shadowOf(Looper.getMainLooper()).idle();
        Tree tree = view.getTrees().get(0);
        int startX = tree.getX(), startY = tree.getY();
        Bitmap plain = drawn(view);
        // While a finger is down on the tree the view draws differently, and lifting it must
        // restore the plain drawing exactly.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertFalse(plain.sameAs(drawn(view)));
        touch(view, MotionEvent.ACTION_UP, x, y);
        assertTrue(plain.sameAs(drawn(view)));
        drag(view, x, y, 30, 20);
        assertTrue(tree.getX() > startX && tree.getY() > startY);

        pinchOut(view, x + 30, y + 20);
        assertTrue(tree.getScale() > 1);

        // The pinch centres the tree on its focus, half way between the fingers
        longPress(view, x + 30, y - 80);
        // The pinch ended with its fingers at y + 80 and y - 240, whose midpoint is y - 80, so the
        // long press lands on the tree at its new place. choose(0) on its menu is expected to
        // change the drawing and lock the tree.
        Bitmap selected = drawn(view);
        choose(0);
        assertFalse(selected.sameAs(drawn(view)));
        assertTrue(tree.isLocked());
        int lockedX = tree.getX();
        // A locked tree ignores the drag and keeps its x.
        drag(view, x + 30, y - 80, 40, 0);
        assertEquals(lockedX, tree.getX());
    }

    @Test
    public void treeMenuChangesTheStackOrder() throws Exception {
        // Scale 10 makes all three trees cover the centre; the long press there picks the last
        // tree in the list, which is spruce at first.
        BackgroundView view = background(open("[" + tree("oak", 10) + "," + tree("birch", 10) + ","
                + tree("spruce", 10) + "]", 1).get());
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Traced from "oak birch spruce", where the last tree is the one hit: 2 moves spruce below
        // birch, and 4 sends birch to the front. Then 1 and 3 leave spruce at the end, and 5
        // removes it.
        int[] options = {2, 4, 1, 3, 5};
        String[] orders = {"oak spruce birch", "birch oak spruce", "birch oak spruce", "birch oak spruce", "birch oak"};
        // lower the top, then to bottom, raise and to top (already on top), remove
        for (int i = 0; i < options.length; i++) {
            longPress(view, x, y);
            choose(options[i]);
            StringBuilder order = new StringBuilder();
            // The tree ids are joined with single spaces in list order for comparison.
            for (Tree t : view.getTrees()) order.append(order.length() > 0 ? " " : "").append(t.getTreeID());
            assertEquals(orders[i], order.toString());
        }
    }

    @Test
    public void menuLocksUnlocksRemovesAndShares() throws Exception {
        GardenActivity activity = open("[" + tree("oak", 1) + "," + tree("birch", 1) + "]", 1).get();
        List<Tree> trees = background(activity).getTrees();
        shadowOf(activity).clickMenuItem(R.id.lock_all);
        assertTrue(trees.get(0).isLocked() && trees.get(1).isLocked());
        shadowOf(activity).clickMenuItem(R.id.unlock_all);
        assertFalse(trees.get(0).isLocked() || trees.get(1).isLocked());

        shadowOf(activity).clickMenuItem(R.id.share);
        // Share is expected to start a wrapping intent whose EXTRA_INTENT is an ACTION_SEND
        // carrying the exported image as EXTRA_STREAM.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap shared = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(400, shared.getWidth());
        // The photo is pure red at (32, 32), so high green together with low blue there shows that
        // something was drawn over it in the export.
        int symbol = shared.getPixel(32, 32);
        assertTrue(Color.red(symbol) > 150 && Color.green(symbol) > 150 && Color.blue(symbol) < 120);

        shadowOf(activity).clickMenuItem(R.id.remove_all);
        // The list read before the menu clicks is expected to be emptied in place, and emptying it
        // must count as a change.
        assertTrue(trees.isEmpty());
        assertTrue(background(activity).isChanged());
    }

    @Test
    public void treesAreSavedOnLeavingAndShownAgain() throws Exception {
        ActivityController<GardenActivity> controller = open("[]", 1);
        BackgroundView view = background(controller.get());
        view.addTree("oak");
        shadowOf(Looper.getMainLooper()).idle();
        Tree tree = view.getTrees().get(0);
        tree.setScale(2.5f);
        // Pausing is expected to save the trees and reset the changed flag.
        controller.pause();
        assertFalse(view.isChanged());
        JSONArray saved = Photo.getSavedPicturesJSON(app).getJSONObject("g").getJSONArray("trees");
        assertEquals(1, saved.length());

        // A fresh activity for the same photo must restore the tree's id, position and scale.
        Tree again = background(open().get()).getTrees().get(0);
        assertEquals("oak", again.getTreeID());
        assertEquals(tree.getX(), again.getX());
        assertEquals(tree.getY(), again.getY());
        assertEquals(2.5f, again.getScale(), 0);
    }

    /** The quarters (top left, top right, bottom left, bottom right) where the stored image's red left half shows. */
    private static String redQuarters(Bitmap bitmap) {
        // Samples the centre of each quarter. For a 400 by 300 bitmap the points are (100, 75),
        // (300, 75), (100, 225) and (300, 225). Each point whose red channel exceeds 200 appends
        // its quarter's tag.
        String red = "";
        for (int i = 0; i < 4; i++) {
            int x = bitmap.getWidth() * (1 + 2 * (i % 2)) / 4, y = bitmap.getHeight() * (1 + 2 * (i / 2)) / 4;
            if (Color.red(bitmap.getPixel(x, y)) > 200) red += new String[] {"TL", "TR", "BL", "BR"}[i];
        }
        return red;
    }

    @Test
    public void quarterTurnsAreShownAndExportedUpright() throws Exception {
        int[] orientations = {ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
                ExifInterface.ORIENTATION_ROTATE_270};
        // Turning the red left half upright puts it on top for 90 degrees, on the right for 180,
        // and at the bottom for 270.
        String[] sides = {"TLTR", "TRBR", "BLBR"};
        for (int i = 0; i < 3; i++) {
            BackgroundView view = background(open("[]", orientations[i]).get());
            Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            assertEquals(sides[i], redQuarters(shown));
            Bitmap exported = view.exportBitmap();
            // The export keeps the background's own size and must show the same upright halves as
            // the screen.
            assertEquals(view.getBackgroundWidth(), exported.getWidth());
            assertEquals(view.getBackgroundHeight(), exported.getHeight());
            assertEquals(sides[i], redQuarters(exported));
        }
    }
}
