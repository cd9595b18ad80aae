/*
 * Checks a code, passed as the first parameter, against the configured pro URL in the background.
 * On HTTP 200, the response's result flag, its optional validity and the code are committed
 * together to default shared preferences under the three keys, and the validity is returned. Any
 * other status or error returns null without writing preferences.
 */
package cz.selvalix.gardenproject.android;

import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import cz.selvalix.gardenproject.android.app.GardenApp;
import cz.selvalix.gardenproject.android.model.config.TreesConfig;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class RegisterProTask extends AsyncTask<String, Object, Long> {

  public static final String PREFERENCE_KEY_PRO = "pro_user";
  public static final String PREFERENCE_KEY_CODE = "pro_code";
  public static final String PREFERENCE_KEY_VALIDITY = "pro_validity";

  @Override protected Long doInBackground(String ... params) {
    HttpURLConnection urlConnection = null;
    try {
      // With no parameters this throws, and the catch below turns that into a null result.
      String code = params[0];
      // appendQueryParameter encodes the code, so reserved characters stay inside one query value.
      String url = Uri.parse(TreesConfig.getInstance(GardenApp.getInstance()).getProUrl())
          .buildUpon().appendQueryParameter("code", code).build().toString();
      URL u = new URL(url);
      urlConnection = (HttpURLConnection) u.openConnection();
      urlConnection.setConnectTimeout(30 * 1000);
      urlConnection.setReadTimeout(10 * 1000);
      if (urlConnection.getResponseCode() == 200) {
        InputStream is = new BufferedInputStream(urlConnection.getInputStream());
        JSONObject obj = new JSONObject(IOUtils.toString(is, "UTF-8"));
        is.close();
        System.out.println("RESPONSE: " + obj.toString());
        boolean result = obj.getBoolean("result");
        // A missing validity is stored and returned as 0. A missing result makes getBoolean throw,
        // which skips the save.
        long validity = 0;
        if (obj.has("validity")) {
          validity = obj.getLong("validity");
        }
        PreferenceManager.getDefaultSharedPreferences(GardenApp.getInstance()).edit()
            .putBoolean(PREFERENCE_KEY_PRO, result)
            .putLong(PREFERENCE_KEY_VALIDITY, validity)
            .putString(PREFERENCE_KEY_CODE, code)
            .commit();
        return validity;
      } else {
        // A non-200 status becomes an exception, so it takes the same catch and null path as other
        // errors.
        throw new Exception("Status code " + urlConnection.getResponseCode());
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return null;
  }
}
