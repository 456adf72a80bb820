/*
 * Stand-in for the host's PropertyHelper: the host's settings come from hote.properties (stubs/),
 * an extension's from <extension>.properties on the classpath; a -D system property of the same
 * key overrides either.
 */
package com.calrafen.core.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyHelper {

    private static final Map<String, Properties> FICHIERS = new HashMap<>();

    public static String getProperty(String extension, String key) {
        return System.getProperty(key, lire(extension + ".properties").getProperty(key));
    }

    public static String getCoreProperty(String key) {
        return getProperty("hote", key);
    }

    static synchronized Properties lire(String ressource) {
        return FICHIERS.computeIfAbsent(ressource, nom -> {
            Properties proprietes = new Properties();
            try (InputStream in = PropertyHelper.class.getResourceAsStream("/" + nom)) {
                if (in != null) {
                    proprietes.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return proprietes;
        });
    }
}
