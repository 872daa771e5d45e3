package net.torverex.android.library;

import android.app.ActivityGroup;

/**
 * 内嵌页面的容器基类。不设置内容视图。
 */
public class BaseActivityGroup extends ActivityGroup {
}
