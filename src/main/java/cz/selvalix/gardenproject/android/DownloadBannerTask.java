/*
 * Fetches banner JSON in the background from the configured URL and builds a BannerData from it.
 * The query carries the device language and, when a location is known, its coordinates. Subclasses
 * get the result in onPostExecute, which receives null on any failure.
 */
package cz.selvalix.gardenproject.android;

import android.location.Location;
import android.os.AsyncTask;

import cz.selvalix.gardenproject.android.app.GardenApp;
import cz.selvalix.gardenproject.android.model.BannerData;
import cz.selvalix.gardenproject.android.model.config.TreesConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public abstract class DownloadBannerTask extends AsyncTask<Void, Void, BannerData> {
  @Override protected BannerData doInBackground(Void ... params) {
    InputStream is = null;
    try {
      // The language code is URL-encoded, while coordinates are appended as plain double strings,
      // for example lat=50.08&lon=14.42.
      String url = TreesConfig.getInstance(GardenApp.getInstance()).getBannerDataUrl() + "?lang="
          + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8");

      Location location = TreesConfig.getInstance(GardenApp.getInstance()).getLocation();
      if (location != null) {
        url += "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
      }

      URL u = new URL(url);

      URLConnection conn = u.openConnection();
      conn.setConnectTimeout(30 * 1000);
      // This works out to a 15-second read timeout, half the 30-second connect timeout.
      conn.setReadTimeout(30 * 1000 / 2);
      is = conn.getInputStream();

      JSONObject obj = new JSONObject(IOUtils.toString(is, "UTF-8"));
      return new BannerData(obj);
    } catch (Throwable e) {
      // Catching Throwable also covers JSON parse and runtime errors, so they all end in the null
      // return below.
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  @Override protected abstract void onPostExecute(BannerData data);
}
