/*
 * Stand-in for the host's InfoImplementation: a code, its label and the class implementing it.
 */
package com.drarinor.objetspartages.processus;

public class InfoImplementation {

    private String code;

    private String libelle;

    private String nomClasse;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getNomClasse() {
        return nomClasse;
    }

    public void setNomClasse(String nomClasse) {
        this.nomClasse = nomClasse;
    }
}
