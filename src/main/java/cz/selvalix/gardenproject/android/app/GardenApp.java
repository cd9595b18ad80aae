package cz.selvalix.gardenproject.android.app;

import android.app.Application;

/**
 * The application. The background tasks use the running instance as their Context.
 */
public class GardenApp extends Application {

    private static GardenApp instance = null;

    public static GardenApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
