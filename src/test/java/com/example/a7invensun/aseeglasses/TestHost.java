/*
 * Resets static state between tests by nulling four classes' static instance fields through
 * reflection and clearing three global flags. Both record screen test classes call it first in
 * setUp.
 */
package com.example.a7invensun.aseeglasses;

import com.example.a7invensun.aseeglasses.utils.GlobalField;
import com.example.a7invensun.aseeglasses.utils.GreenDaoUtil;
import com.example.a7invensun.aseeglasses.utils.NetworkUtil;
import com.example.a7invensun.aseeglasses.utils.SetUtil;
import com.selreno.sdk.tools.UsbMonitorManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application but keeps static fields from test to test: this
 * drops the singletons that hold the previous application's context and clears the shared flags.
 */
final class TestHost {

    private TestHost() {
    }

    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{GreenDaoUtil.class, SetUtil.class, NetworkUtil.class, UsbMonitorManager.class}) {
            // Each class must declare a field named instance; if one is renamed, getDeclaredField
            // throws and every test that calls reset fails in setup.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null receiver works because the field is static.
            instance.set(null, null);
        }
        MyApplication.isFirstLauncher = false;
        GlobalField.isRemoteMode = false;
        GlobalField.userName = null;
    }
}
