/*
 * Shows and edits one saved garden photo. onCreate finds the photo named by the "photoID" extra in
 * the saved-pictures JSON and gives it to the BackgroundView. The floating button opens a tree
 * picker built from TreesConfig. onPause writes the view's trees back into that JSON in shared
 * preferences, but only when the view reports a change. A pro tree needs the pro preference, or a
 * code checked by RegisterProTask, before it is added. The menu locks, unlocks, clears or shares
 * the trees, and a BannerTask may fill the banner view when the config shows partners.
 */
package cz.selvalix.gardenproject.android.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixmevik.miscandroid.MiscMethods;

import cz.selvalix.garden.in.app.android.R;
import cz.selvalix.gardenproject.android.DownloadBannerTask;
import cz.selvalix.gardenproject.android.RegisterProTask;
import cz.selvalix.gardenproject.android.app.BackgroundView;
import cz.selvalix.gardenproject.android.model.BannerData;
import cz.selvalix.gardenproject.android.model.Photo;
import cz.selvalix.gardenproject.android.model.Tree;
import cz.selvalix.gardenproject.android.model.config.AbstractConfig;
import cz.selvalix.gardenproject.android.model.config.TreeConfig;
import cz.selvalix.gardenproject.android.model.config.TreesCategory;
import cz.selvalix.gardenproject.android.model.config.TreesConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The garden editor: the photo given by the extra "photoID" with its trees in a BackgroundView.
 */
public class GardenActivity extends AppCompatActivity {

    /**
     * The same key loads the photo in onCreate, saves its trees in onPause and names the shared
     * JPEG file.
     */
    private String photoID = null;
    private BackgroundView backgroundView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garden);

        // If the extra is missing, photoID is null, getJSONObject throws below, and the activity
        // finishes.
        photoID = getIntent().getStringExtra("photoID");
        backgroundView = (BackgroundView) findViewById(R.id.background);
        // Any failure while reading the saved pictures ends the activity, including a photo entry
        // that is not there. The return keeps the rest of onCreate from wiring up a view that has
        // no photo.
        try {
            JSONObject savedPictures = Photo.getSavedPicturesJSON(this);
            backgroundView.setGardenPhoto(new Photo(photoID, savedPictures.getJSONObject(photoID)));
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.fab);
        backgroundView.setActionButton(addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always starts at the top level of the config, and categories open
                // nested dialogs from there.
                showTreesDialog(TreesConfig.getInstance(GardenActivity.this).getItems());
            }
        });

        // The banner download starts only when the tree config asks for partners, so most configs
        // cost no network call.
        if (TreesConfig.getInstance(this).showPartners()) MiscMethods.startTask(new BannerTask());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A photo that was only opened and left writes nothing to preferences.
        if (backgroundView.isChanged()) {
            try {
                // The full list is rebuilt and replaces the photo's trees key, so removed trees
                // also disappear from the saved data.
                JSONArray treesArray = new JSONArray();
                for (Tree tree : backgroundView.getTrees()) treesArray.put(tree.getTreeJSON());
                // The saved JSON is read again, so the other photos' entries are written back as
                // stored and only this photo's trees change.
                JSONObject savedPictures = Photo.getSavedPicturesJSON(this);
                savedPictures.getJSONObject(photoID).put(Photo.JSON_KEY_TREES, treesArray);
                // commit writes synchronously, so the data is stored before onPause returns.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(Photo.PREF_KEY_SAVED_PICTURES, savedPictures.toString()).commit();
                // The flag is cleared only after a successful write. On an exception it stays set,
                // and the next pause tries again.
                backgroundView.setChanged(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.garden, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.lock_all:
                backgroundView.setTreesLocked(true);
                return true;
            case R.id.unlock_all:
                backgroundView.setTreesLocked(false);
                return true;
            case R.id.remove_all:
                backgroundView.clearTrees();
                return true;
            case R.id.share:
                sharePicture();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the tree symbol of treeID: the imageAssetsPath of its config, found through the nested
     * categories, from assets. Null when the tree or its image cannot be had.
     */
    public static InputStream treeIDtoInputStream(Context context, String treeID) {
        try {
            // When no tree matches, findTree returns null and getImageAssetsPath throws. The catch
            // turns that into a null result, the same as a missing asset.
            TreeConfig tree = findTree(TreesConfig.getInstance(context).getItems(), treeID);
            return context.getAssets().open(tree.getImageAssetsPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Depth-first search through nested categories that returns the first tree whose ID matches,
     * or null. For example, with items [category C{a, b}, tree c] and treeID "b", the recursion
     * into C returns b before c is looked at. A category with no match yields null, and the loop
     * goes on to its siblings.
     */
    private static TreeConfig findTree(List<AbstractConfig> items, String treeID) {
        for (AbstractConfig item : items) {
            TreeConfig tree = item instanceof TreesCategory
                    ? findTree(((TreesCategory) item).getItems(), treeID) : (TreeConfig) item;
            if (tree != null && tree.getID().equals(treeID)) return tree;
        }
        return null;
    }

    /**
     * Offers the items by title. A category opens a dialog of its own items, a tree is added.
     */
    private void showTreesDialog(final List<AbstractConfig> items) {
        // Titles keep the same index as items, so the clicked position "which" maps back to the
        // same config entry.
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.get(i).getTitle();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.add_tree_title);
        dialog.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AbstractConfig item = items.get(which);
                // Picking a category opens a new dialog one level down, and there is no way back
                // up except cancelling.
                if (item instanceof TreesCategory) showTreesDialog(((TreesCategory) item).getItems());
                else addTree((TreeConfig) item);
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel_txt, null);
        dialog.create().show();
    }

    /**
     * A pro tree is added only for a registered pro user. Others are asked for a code first.
     */
    private void addTree(final TreeConfig tree) {
        // A non-pro tree, or any tree once the stored pro flag is true, is added at once without a
        // dialog.
        if (!tree.isPro() || PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(RegisterProTask.PREFERENCE_KEY_PRO, false)) {
            backgroundView.addTree(tree.getID());
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.pro_title);
        final EditText input = new EditText(this);
        input.setHint(R.string.pro_code_hint);
        dialog.setView(input);
        dialog.setPositiveButton(R.string.btn_ok_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = input.getText().toString();
                // An empty code only shows an error, and the code dialog is not shown again, so
                // the user must pick the tree again.
                if (code.isEmpty()) {
                    showMessage(R.string.err_title, R.string.pro_code_empty_msg);
                    return;
                }
                // The returned validity is ignored. onPostExecute reads the pro preference again,
                // so whether the tree is added depends only on that preference after the task
                // ends.
                MiscMethods.startTask(new RegisterProTask() {
                    @Override
                    protected void onPostExecute(Long validity) {
                        boolean pro = PreferenceManager.getDefaultSharedPreferences(GardenActivity.this)
                                .getBoolean(RegisterProTask.PREFERENCE_KEY_PRO, false);
                        showMessage(R.string.pro_title, pro ? R.string.pro_accepted_msg : R.string.pro_refused_msg);
                        // The tree chosen before the code dialog is kept through the final
                        // parameter and added only on acceptance.
                        if (pro) backgroundView.addTree(tree.getID());
                    }
                }, code);
            }
        });
        dialog.setNegativeButton(R.string.btn_cancel_txt, null);
        dialog.create().show();
    }

    private void showMessage(int title, int message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.btn_ok_txt, null);
        dialog.create().show();
    }

    /**
     * Writes the garden with its trees as a JPEG file beside the photos and offers it to other
     * apps.
     */
    private void sharePicture() {
        try {
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            storageDir.mkdirs();
            // The name comes from photoID, so sharing the same photo again overwrites the last
            // export: photo "p1" always gives "share_p1.jpg".
            File file = new File(storageDir, "share_" + photoID + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // The garden with its trees is rendered by the view and written as JPEG at quality 90
            // on the 0–100 scale.
            backgroundView.exportBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(intent, getString(R.string.option_share)));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(R.string.err_title, R.string.err_common_msg);
        }
    }

    /**
     * Downloads the banner and its image. The banner view shows only when both arrived, and a tap
     * opens the banner's target.
     */
    private class BannerTask extends DownloadBannerTask {
        /**
         * Set in doInBackground on the worker thread and read in onPostExecute on the main thread.
         * AsyncTask runs these two in that order.
         */
        private Bitmap image = null;

        @Override
        protected BannerData doInBackground(Void... params) {
            // The parent class downloads the banner data, and null means there is no banner to
            // show.
            BannerData data = super.doInBackground(params);
            if (data != null) {
                try {
                    InputStream is = new URL(data.getImageURL()).openStream();
                    image = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(final BannerData data) {
            if (data == null || image == null) return;
            ImageView banner = (ImageView) findViewById(R.id.banner);
            banner.setImageBitmap(image);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MiscMethods.viewWeb(GardenActivity.this, data.getTargetURL());
                }
            });
        }
    }
}
