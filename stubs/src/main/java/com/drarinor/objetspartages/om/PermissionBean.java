/*
 * Stand-in for the host's PermissionBean: a permission type/object/action, such as TECH/for/M.
 */
package com.drarinor.objetspartages.om;

public class PermissionBean {

    private final String type;

    private final String objet;

    private final String action;

    public PermissionBean(String type, String objet, String action) {
        this.type = type;
        this.objet = objet;
        this.action = action;
    }

    public String getChaineSerialisee() {
        return "[" + type + "/" + objet + "/" + action + "]";
    }
}
