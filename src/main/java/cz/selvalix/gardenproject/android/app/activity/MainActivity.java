/*
 * Shows the saved garden photos in a grid and lets the user add, rename, copy and delete them.
 * Every photo record lives in one JSON object, stored as a string under
 * Photo.PREF_KEY_SAVED_PICTURES in the default shared preferences and keyed by a timestamp ID.
 * Each change reads that object through Photo.getSavedPicturesJSON, edits it, writes the whole
 * object back and calls refreshGrid to rebuild the adapter. Adding a photo spans several
 * callbacks: a start method launches a camera or picker activity, onActivityResult stores the
 * result and asks for a name, and onPictureResult saves the record once all four picture fields
 * are set, then clears them. Grid thumbnails are decoded off the UI thread by PhotoTask into a
 * static size-bounded bitmap cache.
 */
package cz.selvalix.gardenproject.android.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixmevik.miscandroid.sidebar.SideBarActivity;

import cz.selvalix.garden.in.app.android.R;
import cz.selvalix.gardenproject.android.model.Photo;
import cz.selvalix.gardenproject.android.model.Tree;
import cz.selvalix.gardenproject.android.model.config.TreesConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the grid's long-click listener; the per-item menu button in PhotoAdapter calls
 * the same onItemLongClick, so both gestures open one menu.
 */
public class MainActivity extends SideBarActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Cache budget in bytes: 2 * 1024 * 1024 = 2,097,152, compared against the sum of the sizeOf
     * values of the entries.
     */
    private static final int BITMAP_CACHE_SIZE = 2 * 1024 * 1024;
    /**
     * Static, so decoded thumbnails outlive activity recreation and are shared by every
     * PhotoAdapter; keys are the absolute file paths built in getView.
     */
    private static LruCache<String, Bitmap> photosCache =
            new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Weighs entries by pixel bytes rather than counting them, e.g. a 300x300
                    // thumbnail decoded as RGB_565 weighs 300*300*2 = 180,000 bytes, so eleven
                    // such bitmaps fit before the least recently used ones are evicted.
                    return value.getByteCount();
                }
            };
    /**
     * Bundle keys for the pending picture fields, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String TAG_SAVED_PICTURE_URI = "pictureUri";
    private static final String TAG_SAVED_PICTURE_ID = "pictureID";
    private static final String TAG_SAVED_PICTURE_NAME = "pictureName";
    /**
     * Request codes that onActivityResult uses to tell the camera result from the picker result;
     * any other code is passed to the superclass.
     */
    private static final int REQUEST_CODE_TAKE_PICTURE = 321;
    private static final int REQUEST_CODE_PICK_PICTURE = 312;
    private static final String IMAGE_FILE_EXTENSION = ".jpg";

    /**
     * Pending state of the photo being added, shared by the start methods, onActivityResult, the
     * naming dialog and onPictureResult; onPictureResult runs only when all four fields are
     * non-null and resets all four afterwards.
     */
    private Uri pictureUri = null;
    /**
     * Only tested for null as a sign that a result arrived; the Intent's contents are not read
     * from this field.
     */
    private Intent pictureResult = null;
    private String pictureName = null;
    private String pictureID = null;

    private GridView grid = null;

    /**
     * Non-null only while a location request is registered; read and cleared under the activity's
     * monitor by the listener and by onDestroy.
     */
    private LocationListener locationListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("ONCREATE");
        // The saved bundle is not handed to the superclass here; the pending picture fields come
        // back through onRestoreInstanceState instead.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // The grid is looked up in the content view of the sidebar pager adapter, not directly in
        // the activity layout.
        grid = (GridView) getSidebarActivityPagerAdapter().getContentView().findViewById(R.id.grid);
        ViewCompat.setNestedScrollingEnabled(grid, true);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Items are Photo objects supplied by PhotoAdapter; GardenActivity receives only
                // the record ID, under the extra "photoID".
                Photo photo = (Photo) parent.getItemAtPosition(position);
                Intent intent = new Intent(MainActivity.this, GardenActivity.class);
                intent.putExtra("photoID", photo.getID());
                startActivity(intent);
            }
        });
        grid.setOnItemLongClickListener(this);
        refreshGrid();

        FloatingActionButton addButton = (FloatingActionButton)
                getSidebarActivityPagerAdapter().getContentView().findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle(R.string.new_photo_title);
                dialog.setItems(R.array.options_new_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean result;
                        // Index 0 of the options array picks an existing image; any other index
                        // takes a new one with the camera.
                        switch (which) {
                            case 0:
                                result = startPickPhotoIntent();
                                break;
                            default:
                                result = startTakePhotoIntent();
                                break;
                        }
                        // Both start methods return false when the activity could not be launched;
                        // only then is the generic error shown.
                        if (!result) {
                            AlertDialog.Builder error = new AlertDialog.Builder(MainActivity.this);
                            error.setTitle(R.string.err_title);
                            error.setMessage(R.string.err_common_msg);
                            error.setPositiveButton(R.string.btn_ok_txt, null);
                            error.create().show();
                        }
                    }
                });
                dialog.setNegativeButton(R.string.btn_cancel_txt, null);
                dialog.create().show();
            }
        });

        // Location is requested only when the configuration enables partners, so a position is
        // available to TreesConfig.
        if (TreesConfig.getInstance(this).showPartners()) {
            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
            locationCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With enabledOnly set to true, a null provider means no enabled provider fits the
            // criteria, and no updates are requested at all.
            String locationProvider = locationManager.getBestProvider(locationCriteria, true);
            if (locationProvider != null) {
                locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onProviderDisabled(String provider) {}

                    @Override
                    public void onLocationChanged(Location location) {
                        // Holds the activity's monitor, which onDestroy also takes, so the
                        // listener is never removed twice while being cleared here.
                        synchronized (MainActivity.this) {
                            TreesConfig.getInstance(MainActivity.this).setLocation(location);

                            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            // Unregisters after the first delivered location, so only one position
                            // is stored per activity instance.
                            locationManager.removeUpdates(locationListener);
                            locationListener = null;
                        }
                    }
                };

                // A minimum time and distance of 0 ask for updates as soon as the provider has
                // them; the listener stops after the first.
                locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Photo photo = (Photo) parent.getItemAtPosition(position);
        // Only the ID is captured; the record is read again from preferences when an option is
        // chosen.
        final String photoID = photo.getID();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(photo.getName());
        dialog.setPositiveButton(R.string.btn_cancel_txt, null);
        dialog.setItems(R.array.options_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Reading the stored JSON at click time means edits apply to the current
                    // state; an ID missing from it throws JSONException, caught below, and the
                    // action is dropped.
                    final JSONObject savedPictures = Photo.getSavedPicturesJSON(MainActivity.this);
                    final Photo photo = new Photo(photoID, savedPictures.getJSONObject(photoID));
                    // The file is derived from the stored URI string and is used only by the
                    // delete option.
                    final File file = new File(Uri.parse(photo.getPath()).getPath());
                    final JSONObject newPhotoJSON = new JSONObject();
                    final JSONArray newPhotoTreesArray = new JSONArray();
                    // Option indices: 0 renames, 1 copies with the trees, 2 copies without trees,
                    // 3 deletes, and any other index does nothing.
                    switch (which) {
                        case 0:
                            // Renaming changes only the title of the existing record in place and
                            // writes the whole JSON object back.
                            newPhotoName(R.string.option_rename, R.string.new_photo_name_hint, photo.getName(),
                                    new PictureNameSetListener() {
                                        @Override
                                        public void onPictureNameSet(String photoName) {
                                            try {
                                                savedPictures.getJSONObject(photo.getID()).put(Photo.JSON_KEY_TITLE, photoName);
                                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                        .edit().putString(Photo.PREF_KEY_SAVED_PICTURES, savedPictures.toString()).commit();
                                                refreshGrid();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            // Returning here skips the copy step that follows the switch.
                            return;
                        case 1:
                            try {
                                // Each tree is serialized into the new array; a failure keeps the
                                // trees added so far and still lets the copy go ahead.
                                for (Tree tree : photo.getTrees()) newPhotoTreesArray.put(tree.getTreeJSON());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 2:
                            // Leaves the trees array empty, so the copy starts with no trees.
                            break;
                        case 3: {
                            // Removed first so the loop below counts only the other records, e.g.
                            // deleting a copy whose original is still saved gives a count of 1, so
                            // the image file stays.
                            savedPictures.remove(photo.getID());
                            // The image file is deleted only when no other saved photo refers to it
                            int count = 0;
                            Iterator<String> photoIDs = savedPictures.keys();
                            while (photoIDs.hasNext()) {
                                String otherPhotoID = photoIDs.next();
                                try {
                                    Photo otherPhoto = new Photo(otherPhotoID, savedPictures.getJSONObject(otherPhotoID));
                                    if (otherPhoto.getPath().equals(photo.getPath())) count++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The record is removed from preferences whether or not the file is
                            // deleted.
                            if (count == 0) file.delete();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .edit().putString(Photo.PREF_KEY_SAVED_PICTURES, savedPictures.toString()).commit();
                            refreshGrid();
                            return;
                        }
                        default:
                            return;
                    }
                    // Copy the photo under a new name, with or without its trees
                    newPhotoName(R.string.new_photo_title, R.string.new_photo_name_hint, photo.getName(),
                            new PictureNameSetListener() {
                                @Override
                                public void onPictureNameSet(String photoName) {
                                    try {
                                        newPhotoJSON.put(Photo.JSON_KEY_TITLE, photoName);
                                        // The copy shares the original's path instead of
                                        // duplicating the image file, which is why deletion counts
                                        // the records that refer to a path.
                                        newPhotoJSON.put(Photo.JSON_KEY_PATH, photo.getPath());
                                        newPhotoJSON.put(Photo.JSON_KEY_TREES, newPhotoTreesArray);
                                        // The copy is keyed by the current timestamp, the same
                                        // scheme used for new photos.
                                        savedPictures.put(getFileName(), newPhotoJSON);
                                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                .edit().putString(Photo.PREF_KEY_SAVED_PICTURES, savedPictures.toString()).commit();
                                        refreshGrid();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.create().show();

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the three fields that a bundle can carry are saved; pictureResult is not.
        if (pictureUri != null) outState.putParcelable(TAG_SAVED_PICTURE_URI, pictureUri);
        if (pictureID != null) outState.putString(TAG_SAVED_PICTURE_ID, pictureID);
        if (pictureName != null) outState.putString(TAG_SAVED_PICTURE_NAME, pictureName);
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            if (locationListener != null) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        System.out.println("RESTORE STATE");
        Uri savedUri = savedInstanceState.getParcelable(TAG_SAVED_PICTURE_URI);
        if (savedUri != null) pictureUri = savedUri;

        String savedID = savedInstanceState.getString(TAG_SAVED_PICTURE_ID);
        if (savedID != null) pictureID = savedID;

        String savedName = savedInstanceState.getString(TAG_SAVED_PICTURE_NAME);
        if (savedName != null) pictureName = savedName;

        // Saves the photo here only if a result and a name are both already in place.
        if (pictureResult != null && pictureName != null && pictureUri != null && pictureID != null)
            onPictureResult();
    }

    @Override
    protected Set<Integer> getHorizontalScrollableIds() {
        return new HashSet<>();
    }

    @Override
    protected View onCreateSideBarView() {
        return null;
    }

    /**
     * Called by newPhotoName only with a non-empty name, after the user confirms the dialog.
     */
    private interface PictureNameSetListener {
        void onPictureNameSet(String photoName);
    }

    /**
     * Formats the current time as year, month, day, underscore, hours, minutes and seconds (15
     * characters), in the default locale and time zone, so two calls in the same second return the
     * same string; used both as record IDs and as image file names.
     */
    private String getFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Start an intent for taking photo.
     * @return True if no error occurred, false otherwise.
     */
    private boolean startTakePhotoIntent() {
        boolean started = false;
        try {
            String timeStamp = getFileName();
            // App-specific external pictures directory; mkdirs creates it if missing, and an
            // existing directory is left as it is.
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            storageDir.mkdirs();
            // createTempFile adds random digits between the timestamp prefix and ".jpg", so the
            // camera file name differs from the record key stored in pictureID.
            File image = File.createTempFile(timeStamp, IMAGE_FILE_EXTENSION, storageDir);
            image.createNewFile();
            Uri imageUri = Uri.fromFile(image);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A null result means no app handles image capture; the method then returns false and
            // leaves the pending fields unchanged.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // The camera writes the full image to this file URI instead of returning it in the
                // result Intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PICTURE);

                // The pending fields are set only once the camera activity has been launched.
                pictureUri = imageUri;
                pictureID = timeStamp;
                started = true;
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return started;
    }

    /**
     * Start an intent for choosing photo.
     * @return True if no error occurred, false otherwise.
     */
    private boolean startPickPhotoIntent() {
        boolean started;
        try {
            // Nothing is copied yet; pictureUri is set only in onActivityResult, after the chosen
            // content has been copied into app storage.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_PICTURE);
            // This ID is replaced in onActivityResult when the picked image is copied.
            pictureID = getFileName();
            started = true;
        } catch(Exception e) {
            e.printStackTrace();
            started = false;
        }
        return started;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_PICTURE:
            case REQUEST_CODE_TAKE_PICTURE:
                // A cancelled or failed result does nothing, leaving the pending fields as the
                // start method set them.
                if (resultCode == RESULT_OK) {
                    // A null result Intent, which the camera may return when writing to
                    // EXTRA_OUTPUT, is replaced so that pictureResult can serve as the non-null
                    // marker.
                    if (data == null) data = new Intent();
                    pictureResult = data;
                    if (requestCode == REQUEST_CODE_PICK_PICTURE) {
                        try {
                            // A null URI makes toString throw; the outer catch handles it, resets
                            // the pending fields and shows the error.
                            Uri pickedUri = data.getData();
                            System.out.println("PICKED URI " + pickedUri.toString());
                            String pickedPath = null;
                            // The query only decides the route: with no cursor the URI path is
                            // used directly as a file path, otherwise the content is streamed into
                            // a temp file in the default temporary directory.
                            Cursor cursor = getContentResolver().query(pickedUri, null, null, null, null);
                            if (cursor == null) pickedPath = pickedUri.getPath();
                            else {
                                InputStream is = null;
                                FileOutputStream fos = null;
                                try {
                                    is = getContentResolver().openInputStream(pickedUri);
                                    File temp = File.createTempFile("giapp", "");
                                    fos = new FileOutputStream(temp);
                                    IOUtils.copy(is, fos);
                                    fos.close();
                                    is.close();
                                    // Set only once the whole content is copied.
                                    pickedPath = temp.getAbsolutePath();
                                    System.out.println("Copy size: " + temp.length());
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    IOUtils.closeQuietly(fos);
                                    IOUtils.closeQuietly(is);
                                }
                                cursor.close();
                            }
                            System.out.println("PICKED PATH " + pickedPath);
                            File pickedFile = new File(pickedPath);

                            // A fresh ID is taken at copy time, and the image is stored as ID plus
                            // ".jpg" in the app pictures directory, so the saved path is in app
                            // storage whatever the source was.
                            pictureID = getFileName();
                            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            storageDir.mkdirs();
                            File targetImage = new File(storageDir, pictureID + IMAGE_FILE_EXTENSION);
                            FileUtils.copyFile(pickedFile, targetImage);
                            pictureUri = Uri.fromFile(targetImage);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Any failure clears all pending fields and shows the generic error;
                            // break skips the naming dialog.
                            pictureName = null;
                            pictureResult = null;
                            pictureUri = null;
                            pictureID = null;

                            AlertDialog.Builder error = new AlertDialog.Builder(MainActivity.this);
                            error.setTitle(R.string.err_title);
                            error.setMessage(R.string.err_common_msg);
                            error.setPositiveButton(R.string.btn_ok_txt, null);
                            error.create().show();
                            break;
                        }
                    }
                    // Both the camera and the picker results reach this naming dialog, with an
                    // empty default name.
                    newPhotoName(R.string.new_photo_title, R.string.new_photo_name_hint, "", new PictureNameSetListener() {
                        @Override
                        public void onPictureNameSet(String photoName) {
                            MainActivity.this.pictureName = photoName;
                            if (pictureResult != null && pictureName != null && pictureUri != null && pictureID != null)
                                onPictureResult();
                        }
                    });
                }
                break;
            default:
                // Requests this activity did not start are handed to the superclass unchanged.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onPictureResult() {
        try {
            // pictureUri is a file URI, so its path is the image's file system path.
            File file = new File(pictureUri.getPath());
            String imagePath = file.getAbsolutePath();
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bitmapOptions);
            int bWidth = bitmapOptions.outWidth;
            int bHeight = bitmapOptions.outHeight;
            int max = Math.max(bWidth, bHeight);
            // Longest side in pixels above which the stored image is rewritten; images at or below
            // it keep their original bytes and EXIF data.
            int goodMax = 1500;
            // Large images are downscaled, rotated by their EXIF orientation and written back
            if (max > goodMax) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Integer division gives a coarse subsample, e.g. a 4000x3000 image: 4000/1500 =
                // 2, decoded as 2000x1500, then scaled by 1500/2000 = 0.75 to 1500x1125.
                int scaleFactor = max / goodMax;
                bmOptions.inJustDecodeBounds = false;
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, which a
                // JPEG does not need.
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
                max = Math.max(bitmap.getWidth(), bitmap.getHeight());
                // The second pass scales the longest side to exactly 1500, since the sample size
                // alone only divides by whole numbers.
                float scale = (float) goodMax / max;
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                FileOutputStream out = null;
                try {
                    // The orientation is read from the original file before the next step
                    // overwrites it, so the rotation is baked into the pixels.
                    ExifInterface exif = new ExifInterface(imagePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    bitmap = rotateImage(bitmap, orientation);

                    out = new FileOutputStream(file);
                    // JPEG at quality 100, written over the original file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            JSONObject newPhotoJSON = new JSONObject();
            newPhotoJSON.put(Photo.JSON_KEY_TITLE, pictureName);
            // The path is stored as a URI string; readers turn it back into a file with
            // Uri.parse(...).getPath().
            newPhotoJSON.put(Photo.JSON_KEY_PATH, pictureUri.toString());
            newPhotoJSON.put(Photo.JSON_KEY_TREES, new JSONArray());
            JSONObject savedPictures = Photo.getSavedPicturesJSON(this);
            // The record goes under pictureID, which the camera path set at launch and the picker
            // path set when copying.
            savedPictures.put(pictureID, newPhotoJSON);
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString(Photo.PREF_KEY_SAVED_PICTURES, savedPictures.toString()).commit();
            refreshGrid();
        } catch(JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block clears the pending fields on every exit, so the next add starts
            // from an empty state.
            pictureName = null;
            pictureResult = null;
            pictureUri = null;
            pictureID = null;
        }
    }

    /**
     * Shows a single-line text dialog and calls setListener with the entered name on OK; Cancel
     * closes it without a callback.
     */
    private void newPhotoName(final int title, final int hint, final String defaultName, final PictureNameSetListener setListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle(title);
        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setGravity(Gravity.CENTER);
        input.setHint(hint);
        input.setText(defaultName);
        // Puts the caret after the default text, so the user can append to it or delete it right
        // away.
        input.setSelection(defaultName.length());
        dialog.setView(input);
        dialog.setPositiveButton(R.string.btn_ok_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String photoName = input.getText().toString();
                // Only a zero-length name is refused, so a name of spaces is accepted; the error's
                // OK opens a new dialog with the original default, not the text that was typed.
                if (photoName.isEmpty()) {
                    AlertDialog.Builder error = new AlertDialog.Builder(MainActivity.this);
                    error.setTitle(R.string.err_title);
                    error.setMessage(R.string.new_photo_name_empty_msg);
                    error.setPositiveButton(R.string.btn_ok_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            newPhotoName(title, hint, defaultName, setListener);
                        }
                    });
                    error.create().show();
                }
                else setListener.onPictureNameSet(photoName);
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel_txt, null);
        dialog.create().show();
        // Posted so that the keyboard request runs after the dialog is shown and the input is
        // attached to a window.
        input.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void refreshGrid() {
        // Rebuilds the list from preferences on every call, so the grid order follows the key
        // iteration of the stored JSON object.
        final JSONObject savedPictures = Photo.getSavedPicturesJSON(this);
        List<Photo> photos = new ArrayList<>();
        final Iterator<String> iDs = savedPictures.keys();
        while (iDs.hasNext()) {
            try {
                String id = iDs.next();
                JSONObject photoJSON = savedPictures.getJSONObject(id);
                Photo photo = new Photo(id, photoJSON);
                photos.add(photo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PhotoAdapter adapter = new PhotoAdapter(photos);
        // A new adapter replaces the old one instead of updating it.
        grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private class PhotoAdapter extends ArrayAdapter<Photo> {
        public PhotoAdapter(List<Photo> objects) {
            // The base class fills android.R.id.text1 of grid_item_photo with each Photo's
            // toString().
            super(MainActivity.this, R.layout.grid_item_photo, android.R.id.text1, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            Photo photo = getItem(position);
            // The absolute path is both the file to decode and the cache key.
            final String photoPath = new File(Uri.parse(photo.getPath()).getPath()).getAbsolutePath();

            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // Clears the image of a recycled view so that a previous item's thumbnail is not shown
            // while the new one loads.
            imageView.setImageBitmap(null);
            // Posted so the view has its laid-out size before decoding; a task still pending on a
            // recycled view is cancelled and the tag holds the current one.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    if (imageView.getTag() != null)
                        ((PhotoTask) imageView.getTag()).cancel(true);
                    PhotoTask photoTask = new PhotoTask(imageView, photoPath);
                    imageView.setTag(photoTask);
                    photoTask.execute();
                }
            });

            ImageButton menuButton = (ImageButton) view.findViewById(R.id.menuButton);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu button opens the same menu as a long press on the item.
                    onItemLongClick(grid, view, position, grid.getAdapter().getItemId(position));
                }
            });

            return view;
        }

        /**
         * Decodes one thumbnail sized to its ImageView, reusing the shared cache when the path is
         * already there.
         */
        private class PhotoTask extends AsyncTask<Object, Object, Bitmap> {
            private ImageView imageView = null;
            private String photoPath = null;

            public PhotoTask(ImageView imageView, String photoPath) {
                this.imageView = imageView;
                this.photoPath = photoPath;
            }

            @Override
            protected Bitmap doInBackground(Object... params) {
                // Every decode holds the activity's monitor, so only one runs at a time, and a
                // cache miss is filled before the next task checks the cache.
                synchronized (MainActivity.this) {
                    if (isCancelled()) return null;

                    Bitmap b = MainActivity.photosCache.get(photoPath);
                    if (b == null) {
                        int targetW = imageView.getWidth();
                        int targetH = imageView.getHeight();

                        // A zero width or height means the view has no size yet; nothing is
                        // decoded, and the division below never sees a zero.
                        if (targetH * targetW == 0) return null;

                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inJustDecodeBounds = true;
                        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        BitmapFactory.decodeFile(photoPath, bmOptions);
                        int photoW = bmOptions.outWidth;
                        int photoH = bmOptions.outHeight;

                        // Sample size from the tighter dimension, e.g. a 3000x2000 photo in a
                        // 300x300 view: min(10, 6) = 6, which the decoder rounds down to 4, giving
                        // 750x500; values of 0 or 1 decode at full size.
                        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);
                        bmOptions.inJustDecodeBounds = false;
                        bmOptions.inSampleSize = scaleFactor;
                        bmOptions.inPurgeable = true;

                        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
                        try {
                            ExifInterface exif = new ExifInterface(photoPath);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            bitmap = rotateImage(bitmap,  orientation);
                        } catch (IOException e) {
                            e.printStackTrace();
                            bitmap = null;
                        }
                        // A task cancelled during the decode or the EXIF read returns before
                        // caching: cancelling interrupts the task, and an interrupted EXIF read
                        // gives no orientation.
                        if (isCancelled()) return null;
                        // Null results are not cached, so a later getView tries again; the cache
                        // key has no view size, so the first size decoded is reused for every view
                        // showing that path.
                        if (bitmap != null) MainActivity.photosCache.put(photoPath, bitmap);
                        b = bitmap;
                    }

                    return b;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result leaves the view blank, as getView cleared it.
                if (result != null) imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * Only the 90, 180 and 270 degree rotations are applied; any other orientation value,
     * including mirrored ones and undefined, returns the bitmap unchanged.
     */
    private Bitmap rotateImage(Bitmap bitmap, int orientation) {
        Matrix matrix = null;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix = new Matrix();
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix = new Matrix();
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix = new Matrix();
                matrix.postRotate(270);
                break;
        }
        // For 90 and 270 degrees the result has width and height swapped.
        if (matrix != null) return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }
}
