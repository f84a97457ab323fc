/*
 * Reports whether a named class can be loaded, asking the Spring application's class loader when
 * one is available and Class.forName otherwise. Only ClassNotFoundException becomes false; other
 * loading errors propagate.
 */
package org.obnelor.properties.encryption.service.utils;

import org.springframework.boot.SpringApplication;

public class ClassLoaderUtils {

    public static boolean classIsPresent(SpringApplication application, String className) {
        ClassLoader classLoader = application != null ? application.getClassLoader() : null;

        try {
            forName(className, classLoader);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static void forName(String className, ClassLoader classLoader) throws ClassNotFoundException {
        if (classLoader != null) {
            classLoader.loadClass(className);
        } else {
            Class.forName(className);
        }
    }
}
