package net.torverex.android.guangzhou.baomoyuan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
