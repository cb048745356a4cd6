package com.elravo.gobandroid;

import com.elravo.gobandroid.billing.Billing;

import java.lang.reflect.Field;

/**
 * The application of the Robolectric runs. Robolectric makes a new application for each test but
 * keeps static state in its process, so the billing service of the test before is dropped first,
 * as a new process would have none.
 */
public class TestGameApplication extends GameApplication {
    @Override
    public void onCreate() {
        try {
            Field service = Billing.class.getDeclaredField("service");
            service.setAccessible(true);
            service.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
