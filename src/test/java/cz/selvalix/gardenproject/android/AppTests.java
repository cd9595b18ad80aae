/*
 * Static helpers shared by the app's Robolectric tests. waitFor polls a condition while idling the
 * main looper, so that results posted by AsyncTask threads get delivered. The dialog helpers all
 * act on the dialog Robolectric saw shown last, so each call goes to whichever dialog is newest at
 * that moment. jpeg and savePhoto produce the image file and the saved-pictures preference entry
 * that an activity under test loads its photo from.
 */
package cz.selvalix.gardenproject.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the app's tests share: driving dialogs as a user, waiting for tasks, making photos. */
public class AppTests {

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static boolean waitFor(BooleanSupplier condition) {
        // At most 400 rounds of 25 ms sleep, so the wait gives up after about ten seconds plus
        // looper work; the condition is checked before each round.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        // A final idle delivers anything posted during the last sleep. The returned condition may
        // still be false if the rounds ran out.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** How many background tasks have ended so far. */
    public static long tasksEnded() {
        // Reads the completed task count of the shared executor; comparing two readings shows
        // whether a task finished in between.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
    }

    public static AlertDialog dialog() {
        // The cast assumes the latest dialog is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void choose(int item) {
        // Fails early with an assertion if the latest dialog is no longer showing.
        assertTrue(dialog().isShowing());
        // Clicks the list item at that position with a null view, then idles so the click's posted
        // work runs.
        dialog().getListView().performItemClick(null, item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void press(int button) {
        // The button constant is passed to getButton, and idling afterwards lets the click's
        // posted work run.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(String text) {
        // Fills the first EditText found by a depth-first search from the dialog's decor view.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    public static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, checking each view before its children. The first match wins, and
        // null is returned when nothing in the tree matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes a JPEG of the given size, left half red and right half green, with an EXIF orientation. */
    public static File jpeg(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        // Green fills the whole bitmap, then the clip limits the red fill to x from 0 to width /
        // 2. For a 400 by 300 image, red covers columns 0 to 199.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Only the EXIF tag carries the orientation, and it is written after compressing. The
        // stored pixels stay unturned: the red half is always on the left in the file.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Stores a saved photo entry as MainActivity does; trees is a JSON array text. */
    public static void savePhoto(String id, String title, File file, String trees) throws Exception {
        // Reads the current saved pictures and adds or replaces the entry under id. It then writes
        // the whole object back under "savedPictures"; commit writes synchronously, so an activity
        // started next reads the new entry.
        JSONObject saved = cz.selvalix.gardenproject.android.model.Photo
                .getSavedPicturesJSON(RuntimeEnvironment.getApplication());
        saved.put(id, new JSONObject().put("title", title).put("path", Uri.fromFile(file).toString())
                .put("trees", new JSONArray(trees)));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("savedPictures", saved.toString()).commit();
    }
}
