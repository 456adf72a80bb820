/*
 * Stand-in for the host's InfosRubriquesUtils: the site's sections, labels from the host's
 * settings (rubrique.<CODE>).
 */
package com.drarinor.objetspartages.util;

import com.calrafen.core.config.PropertyHelper;

import org.apache.commons.lang3.StringUtils;

public class InfosRubriquesUtils {

    public static InfosRubrique renvoyerItemRubrique(String code) {
        return new InfosRubrique(StringUtils.isEmpty(code) ? "" : StringUtils.defaultString(PropertyHelper.getCoreProperty("rubrique." + code), code));
    }

    /** One section. */
    public static class InfosRubrique {

        private final String intitule;

        InfosRubrique(String intitule) {
            this.intitule = intitule;
        }

        public String getIntitule() {
            return intitule;
        }
    }
}
