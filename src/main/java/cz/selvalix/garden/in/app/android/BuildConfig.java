package cz.selvalix.garden.in.app.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
