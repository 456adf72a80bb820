/*
 * Stand-in for the host's UnivWebFmt: the address of a content page (fiche) of the site.
 */
package com.drarinor.utils;

import com.calrafen.core.config.PropertyHelper;
import com.jaldavex.jtf.database.OMContext;

public class UnivWebFmt {

    public static String determinerUrlFiche(OMContext ctx, String objet, String code, String langue, boolean ajax) {
        return PropertyHelper.getCoreProperty("url.base") + "/" + objet + "/" + code + "?LANGUE=" + langue;
    }
}
