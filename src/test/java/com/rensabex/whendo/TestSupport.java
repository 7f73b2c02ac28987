package com.rensabex.whendo;

import com.rensabex.whendo.data.DataProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** Test helper: the app keeps process-wide singletons that outlive one Robolectric test. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the data provider and its cached database helpers, as a process restart would. */
    public static void restartProcess() throws Exception {
        setStatic(DataProvider.class, "sInstance", null);
        for (String name : new String[]{"sDbHelpers", "sGTaskHelpers"}) {
            Field f = DataProvider.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
