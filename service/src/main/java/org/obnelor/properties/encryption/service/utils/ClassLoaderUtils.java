package org.obnelor.properties.encryption.service.utils;

import org.springframework.boot.SpringApplication;

public class ClassLoaderUtils {

    /**
     * Returns false only on ClassNotFoundException; other loading errors propagate. A null
     * application falls back to this class's own loader.
     */
    public static boolean classIsPresent(SpringApplication application, String clazz) {
        ClassLoader classLoader = application != null ? application.getClassLoader() : null;

        try {
            forName(clazz, classLoader);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static void forName(String clazz, ClassLoader classLoader) throws ClassNotFoundException {
        if (classLoader != null) {
            classLoader.loadClass(clazz);
        } else {
            Class.forName(clazz);
        }
    }
}
