/*
 * Stand-in for the host's AutorisationBean: what a signed-in user may do. Permissions are read
 * from the host's settings (utilisateur.<CODE>.permissions, such as TECH/for/C,TECH/for/M) and
 * hold on every perimeter.
 */
package com.drarinor.objetspartages.om;

import java.util.Hashtable;

public class AutorisationBean {

    private final String code;

    private final boolean webMaster;

    private final Hashtable<String, PermissionBean> listePermissions = new Hashtable<>();

    public AutorisationBean(String code, String permissions, boolean webMaster) {
        this.code = code;
        this.webMaster = webMaster;
        for (String permission : String.valueOf(permissions).split(",")) {
            String[] parties = permission.trim().split("/");
            if (parties.length == 3) {
                PermissionBean bean = new PermissionBean(parties[0], parties[1], parties[2]);
                listePermissions.put(bean.getChaineSerialisee(), bean);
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
        return listePermissions.containsKey(permission.getChaineSerialisee());
    }
}
