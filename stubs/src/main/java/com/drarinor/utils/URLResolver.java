/*
 * Stand-in for the host's URLResolver: an address on the site, from the host's url.base setting.
 */
package com.drarinor.utils;

import com.calrafen.core.config.PropertyHelper;

public class URLResolver {

    public static String getAbsoluteUrl(String chemin, ContexteUniv ctx) {
        return PropertyHelper.getCoreProperty("url.base") + chemin;
    }
}
