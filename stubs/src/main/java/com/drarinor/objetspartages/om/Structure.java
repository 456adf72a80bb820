/*
 * Stand-in for the host's Structure: labels of the organisation's structures, from the host's
 * settings (structure.<CODE>).
 */
package com.drarinor.objetspartages.om;

import com.calrafen.core.config.PropertyHelper;

import org.apache.commons.lang3.StringUtils;

public class Structure {

    public static String getLibelleAffichable(String code, String langue) {
        return StringUtils.isEmpty(code) ? "" : StringUtils.defaultString(PropertyHelper.getCoreProperty("structure." + code), code);
    }
}
