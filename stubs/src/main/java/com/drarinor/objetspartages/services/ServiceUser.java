/*
 * Stand-in for the host's user service: the users listed in the host's settings
 * (utilisateur.<CODE>.nom, .prenom, .mail).
 */
package com.drarinor.objetspartages.services;

import com.calrafen.core.config.PropertyHelper;
import com.drarinor.objetspartages.bean.UtilisateurBean;

public class ServiceUser {

    /** null when the settings hold no such user. */
    public UtilisateurBean getByCode(String code) {
        String prefixe = "utilisateur." + code + ".";
        if (PropertyHelper.getCoreProperty(prefixe + "nom") == null) {
            return null;
        }
        return new UtilisateurBean(code, PropertyHelper.getCoreProperty(prefixe + "nom"),
            PropertyHelper.getCoreProperty(prefixe + "prenom"), PropertyHelper.getCoreProperty(prefixe + "mail"));
    }
}
