/*
 * Stand-in for the host's Perimetre: where a permission applies (structure, section, profile,
 * group, space). The stand-in's permissions hold on every perimeter, so it keeps nothing.
 */
package com.drarinor.objetspartages.om;

public class Perimetre {

    public Perimetre(String codeStructure, String codeRubrique, String profil, String groupe, String espace) {
    }
}
