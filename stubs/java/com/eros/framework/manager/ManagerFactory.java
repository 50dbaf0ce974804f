// Stand-in for the Eros framework (not served): hands out one instance of each manager.
package com.eros.framework.manager;

import java.util.HashMap;
import java.util.Map;

public class ManagerFactory {
    private static final Map<Class<?>, Object> sManagers = new HashMap<>();

    public static synchronized <T> T getManagerService(Class<T> type) {
        Object manager = sManagers.get(type);
        if (manager == null) {
            try {
                manager = type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            sManagers.put(type, manager);
        }
        return type.cast(manager);
    }
}
