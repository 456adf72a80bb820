/*
 * Stand-in for the host's AutorisationBean: what a signed-in user may do. Permissions are read
 * from the host's settings (utilisateur.<CODE>.permissions, such as TECH/for/C,TECH/for/M) and
 * hold on every perimeter, unless a fourth part names a structure: TECH/for/M/DIRCOM holds only
 * on the structure DIRCOM.
 */
package com.drarinor.objetspartages.om;

import java.util.Hashtable;

public class AutorisationBean {

    private final String code;

    private final boolean webMaster;

    private final Hashtable<String, PermissionBean> listePermissions = new Hashtable<>();

    private final Hashtable<String, String> structures = new Hashtable<>();

    public AutorisationBean(String code, String permissions, boolean webMaster) {
        this.code = code;
        this.webMaster = webMaster;
        for (String permission : String.valueOf(permissions).split(",")) {
            String[] parties = permission.trim().split("/");
            if (parties.length == 3 || parties.length == 4) {
                PermissionBean bean = new PermissionBean(parties[0], parties[1], parties[2]);
                listePermissions.put(bean.getChaineSerialisee(), bean);
                if (parties.length == 4) {
                    structures.put(bean.getChaineSerialisee(), parties[3]);
                }
            }
        }
    }

    public String getCode() {
        return code;
    }

    public boolean isWebMaster() {
        return webMaster;
    }

    /** Keyed by PermissionBean.getChaineSerialisee(). */
    public Hashtable<String, PermissionBean> getListePermissions() {
        return listePermissions;
    }

    public boolean possedePermission(PermissionBean permission, Perimetre perimetre) {
        String structure = structures.get(permission.getChaineSerialisee());
        return listePermissions.containsKey(permission.getChaineSerialisee())
            && (structure == null || structure.equals(perimetre.getCodeStructure()));
    }
}
