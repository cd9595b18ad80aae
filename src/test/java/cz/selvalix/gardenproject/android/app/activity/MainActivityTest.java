/*
 * Drives MainActivity under Robolectric through adding, naming, menu, thumbnail and location
 * paths, and checks both the grid adapter and the saved-pictures JSON read back through
 * Photo.getSavedPicturesJSON. Each test builds a fresh activity with start() and then acts through
 * the shared static helpers (choose, type, press, message, jpeg, savePhoto, waitFor) in the order
 * the dialogs appear: the add button's option list, then the picker or camera result, then the
 * name dialog. Tests that hold one entry read it with saved(), and tests that hold several find it
 * by title with entryTitled.
 */
package cz.selvalix.gardenproject.android.app.activity;

import static cz.selvalix.gardenproject.android.AppTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import cz.selvalix.garden.in.app.android.R;
import cz.selvalix.gardenproject.android.model.Photo;
import cz.selvalix.gardenproject.android.model.config.TreesConfig;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context shared by the activity and the assertions, so the files and saved
     * pictures the activity writes are read back from the same storage.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so the grid and its adapter
        // exist before a test looks them up.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.grid);
    }

    /**
     * Opens the add-photo option list from the floating button and picks by index; the tests use 0
     * for the content picker (ACTION_GET_CONTENT) and 1 for the camera.
     */
    private void addPhoto(MainActivity activity, int option) {
        activity.findViewById(R.id.fab).performClick();
        choose(option);
    }

    /**
     * Fills the name dialog and confirms it; with an empty string the activity shows an error
     * instead of saving, as emptyNameShowsErrorAndAsksAgain checks.
     */
    private void name(String name) {
        type(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns the entry under the first key only, so it suits tests that saved one picture; with
     * no entries keys().next() throws.
     */
    private JSONObject saved() throws Exception {
        JSONObject saved = Photo.getSavedPicturesJSON(app);
        return saved.getJSONObject(saved.keys().next());
    }

    @Test
    public void startShowsEmptyGridAndAddButton() {
        MainActivity activity = start();
        assertEquals(0, grid(activity).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.fab).isShown());
    }

    @Test
    public void pickedImageIsCopiedAndNamed() throws Exception {
        MainActivity activity = start();
        addPhoto(activity, 0);
        // The picker request is taken from the shadow before its result is delivered, since
        // receiveResult answers this very intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // A 40x30 JPEG with orientation 1 (normal), so no turning is applied and the copy can be
        // compared by length alone.
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), 40, 30, 1);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        name("Garden");

        assertEquals(1, grid(activity).getAdapter().getCount());
        assertEquals("Garden", ((Photo) grid(activity).getAdapter().getItem(0)).getName());
        // The saved path is a URI string, so it is parsed back to a file path; the same length in
        // the app's external pictures directory shows the picked file was copied there.
        File copy = new File(Uri.parse(saved().getString("path")).getPath());
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), copy.getParentFile());
        assertEquals(picked.length(), copy.length());
    }

    @Test
    public void pickedContentIsCopiedThroughTheResolver() throws Exception {
        Robolectric.setupContentProvider(com.ixmevik.miscandroid.MediaProvider.class, "gallery");
        MainActivity activity = start();
        addPhoto(activity, 0);
        File picked = jpeg(new File(app.getCacheDir(), "content.jpg"), 40, 30, 1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/content.jpg")));
        name("From the gallery");
        File copy = new File(Uri.parse(saved().getString("path")).getPath());
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), copy.getParentFile());
        assertEquals(picked.length(), copy.length());
    }

    @Test
    public void emptyNameShowsErrorAndAsksAgain() throws Exception {
        MainActivity activity = start();
        addPhoto(activity, 0);
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), 40, 30, 1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        name("");
        assertEquals(app.getString(R.string.new_photo_name_empty_msg), message());
        assertEquals(0, grid(activity).getAdapter().getCount());
        // Confirming the error message brings the name dialog back, so the second name() answers
        // it for the same picked file.
        press(DialogInterface.BUTTON_POSITIVE);
        name("Second try");
        assertEquals("Second try", saved().getString("title"));
    }

    @Test
    public void failedPickShowsErrorAndSavesNothing() {
        MainActivity activity = start();
        addPhoto(activity, 0);
        // gone.jpg is never written, so reading the returned URI fails; the activity must show the
        // common error and leave the saved-pictures JSON empty.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
        assertEquals(app.getString(R.string.err_common_msg), message());
        assertEquals(0, Photo.getSavedPicturesJSON(app).length());
    }

    @Test
    public void cameraPhotoIsScaledAndTurned() throws Exception {
        // Registers a provider under MediaStore's authority and a fake capture activity with a
        // DEFAULT-category filter, so ACTION_IMAGE_CAPTURE resolves; noCameraAppShowsError covers
        // the case where nothing resolves.
        Robolectric.setupContentProvider(com.ixmevik.miscandroid.MediaProvider.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        MainActivity activity = start();
        addPhoto(activity, 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result carries no data, so the test writes the photo itself to the URI the
        // activity put in EXTRA_OUTPUT: 2000x1000 with a 90-degree EXIF turn.
        jpeg(new File(output.getPath()), 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        name("Camera");

        // The entry keeps the output URI itself, and the file there is rewritten: the long side
        // 2000 shrinks to 1500 (a factor of 0.75), giving 1500x750, and the turn makes it 750 wide
        // and 1500 tall.
        assertEquals(output.toString(), saved().getString("path"));
        Bitmap stored = BitmapFactory.decodeFile(output.getPath());
        assertEquals(750, stored.getWidth());
        assertEquals(1500, stored.getHeight());
        // Turned clockwise: the left (red) half of the image is now on top
        assertTrue(Color.red(stored.getPixel(375, 100)) > 200);
        // After a clockwise turn the former right half ends at the bottom, which the test expects
        // to be green.
        assertTrue(Color.green(stored.getPixel(375, 1400)) > 200);
    }

    @Test
    public void noCameraAppShowsError() {
        MainActivity activity = start();
        addPhoto(activity, 1);
        // No activity resolves ACTION_IMAGE_CAPTURE here, so no request is started and the common
        // error message is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.err_common_msg), message());
    }

    /**
     * Scans every entry in key order and returns the first with a matching title, or null when
     * none matches.
     */
    private JSONObject entryTitled(String title) throws Exception {
        JSONObject saved = Photo.getSavedPicturesJSON(app);
        for (java.util.Iterator<String> ids = saved.keys(); ids.hasNext(); ) {
            JSONObject entry = saved.getJSONObject(ids.next());
            if (entry.getString("title").equals(title)) return entry;
        }
        return null;
    }

    private void longPress(MainActivity activity, int position) {
        // Calls the grid's long-click listener directly with a null view and id 0, so only the
        // position reaches the listener.
        grid(activity).getOnItemLongClickListener().onItemLongClick(grid(activity), null, position, 0);
    }

    @Test
    public void photoMenuRenamesAndCopies() throws Exception {
        File file = jpeg(new File(app.getCacheDir(), "menu.jpg"), 40, 30, 1);
        // One entry holding a single tree; the menu is then used by index: 0 renames, 1 copies
        // with trees, 2 copies without.
        savePhoto("a", "Garden A", file, "[{treeID: oak, x: 5, y: 6, scale: 1.5, locked: true}]");
        MainActivity activity = start();
        longPress(activity, 0);
        choose(0);
        name("Renamed");
        assertEquals("Renamed", entryTitled("Renamed").getString("title"));
        assertEquals("Renamed", ((Photo) grid(activity).getAdapter().getItem(0)).getName());

        longPress(activity, 0);
        choose(1);
        name("With trees");
        JSONObject copy = entryTitled("With trees");
        // The copy reuses the original file's URI rather than a new image file, and keeps each
        // tree's fields such as treeID and scale.
        assertEquals(Uri.fromFile(file).toString(), copy.getString("path"));
        assertEquals("oak", copy.getJSONArray("trees").getJSONObject(0).getString("treeID"));
        assertEquals(1.5, copy.getJSONArray("trees").getJSONObject(0).getDouble("scale"), 0);

        longPress(activity, 0);
        choose(2);
        name("Without trees");
        // Option 2 still writes a trees array, only an empty one.
        assertEquals(0, entryTitled("Without trees").getJSONArray("trees").length());
    }

    @Test
    public void deleteRemovesFileOnlyWhenNoOtherEntryUsesIt() throws Exception {
        File file = jpeg(new File(app.getCacheDir(), "shared.jpg"), 40, 30, 1);
        // Two entries point at the same file, which decides whether a delete removes it from disk.
        savePhoto("a", "A", file, "[]");
        savePhoto("b", "B", file, "[]");
        MainActivity activity = start();
        // The first delete is opened through the item's menu button and the second through a long
        // press, so both ways reach option 3.
        grid(activity).getChildAt(0).findViewById(R.id.menuButton).performClick();
        choose(3);
        assertEquals(1, grid(activity).getAdapter().getCount());
        // The file stays while entry B still uses it; deleting the last entry that uses it removes
        // it from disk.
        assertTrue(file.exists());
        longPress(activity, 0);
        choose(3);
        assertEquals(0, Photo.getSavedPicturesJSON(app).length());
        assertFalse(file.exists());
    }

    @Test
    public void thumbnailsAreDecodedSmallTurnedAndCached() throws Exception {
        // 800x600 with a 90-degree EXIF turn, so a correctly turned thumbnail is taller than wide.
        File file = jpeg(new File(app.getCacheDir(), "thumb.jpg"), 800, 600, ExifInterface.ORIENTATION_ROTATE_90);
        savePhoto("a", "A", file, "[]");
        savePhoto("b", "B", file, "[]");
        MainActivity activity = start();
        final ImageView first = (ImageView) grid(activity).getChildAt(0).findViewById(R.id.image);
        final ImageView second = (ImageView) grid(activity).getChildAt(1).findViewById(R.id.image);
        // Thumbnails arrive asynchronously, so the test polls with waitFor instead of reading the
        // views at once.
        assertTrue(waitFor(() -> bitmap(first) != null && bitmap(second) != null));
        Bitmap thumbnail = bitmap(first);
        // Both sides below the turned source size (600 wide, 800 tall) show a smaller decode, and
        // height above width shows the turn was applied.
        assertTrue(thumbnail.getWidth() < 600 && thumbnail.getHeight() < 800);
        assertTrue(thumbnail.getHeight() > thumbnail.getWidth());
        // The same bitmap instance in both views shows the two entries of one file share a cached
        // bitmap rather than being decoded twice.
        assertSame(thumbnail, bitmap(second));
    }

    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void firstLocationFixIsStoredAndUpdatesStop() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before start() so the activity can register for it while it is set up.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(50.08);
        first.setLongitude(14.42);
        shadowOf(locationManager).simulateLocation(first);
        // Idling the main looper delivers the simulated fix to the listener before the next one is
        // sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Location second = new Location(LocationManager.GPS_PROVIDER);
        second.setLatitude(1);
        shadowOf(locationManager).simulateLocation(second);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The stored latitude is still the first fix, 50.08, and not 1, which shows updates
        // stopped after one fix.
        assertEquals(50.08, TreesConfig.getInstance(app).getLocation().getLatitude(), 0);
    }
}
