/*
 * Stand-in for the host's Perimetre: where a permission applies (structure, section, profile,
 * group, space). The stand-in's permissions are limited to a structure at most, so it keeps only
 * the structure.
 */
package com.drarinor.objetspartages.om;

public class Perimetre {

    private final String codeStructure;

    public Perimetre(String codeStructure, String codeRubrique, String profil, String groupe, String espace) {
        this.codeStructure = codeStructure;
    }

    public String getCodeStructure() {
        return codeStructure;
    }
}
