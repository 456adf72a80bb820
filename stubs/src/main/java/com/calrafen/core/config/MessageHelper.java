/*
 * Stand-in for the host's MessageHelper: an extension's messages come from
 * <extension>-messages.properties on the classpath, the host's from hote-messages.properties
 * (stubs/). A missing key gives the key itself.
 */
package com.calrafen.core.config;

import java.util.Locale;

public class MessageHelper {

    public static String getMessage(String extension, String key) {
        return PropertyHelper.lire(extension + "-messages.properties").getProperty(key, key);
    }

    public static String getMessage(String extension, Locale locale, String key) {
        return getMessage(extension, key);
    }

    public static String getCoreMessage(String key) {
        return getMessage("hote", key);
    }

    public static String getCoreMessage(Locale locale, String key) {
        return getCoreMessage(key);
    }
}
