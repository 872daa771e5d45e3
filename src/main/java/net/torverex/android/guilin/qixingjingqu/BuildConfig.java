package net.torverex.android.guilin.qixingjingqu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
