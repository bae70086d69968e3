/*
 * Keeps one NetworkSettingActivity in a static field that any code can read or replace through the
 * static getter and setter; it stays null until set. The constructor is private, so INSTANCE is
 * the only holder object.
 */
package com.galvetia.bizmob.core.view.networksetting;

import org.jetbrains.annotations.NotNull;

/**
 * NetworkSettingActivity 인스턴스를 보관하는 홀더 클래스
 */
public final class NetworkSettingActivityHolder {
    @NotNull
    public static final NetworkSettingActivityHolder INSTANCE = new NetworkSettingActivityHolder();
    public static NetworkSettingActivity networkSettingActivity;

    public static NetworkSettingActivity getNetworkSettingActivity() {
        return NetworkSettingActivityHolder.networkSettingActivity;
    }

    public static void setNetworkSettingActivity(NetworkSettingActivity networkSettingActivity) {
        NetworkSettingActivityHolder.networkSettingActivity = networkSettingActivity;
    }

    private NetworkSettingActivityHolder() {
    }
}
