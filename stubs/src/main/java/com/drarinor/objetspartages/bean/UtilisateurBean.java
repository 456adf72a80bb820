/*
 * Stand-in for the host's UtilisateurBean: a user of the site.
 */
package com.drarinor.objetspartages.bean;

public class UtilisateurBean {

    private final String code;

    private final String nom;

    private final String prenom;

    private final String adresseMail;

    public UtilisateurBean(String code, String nom, String prenom, String adresseMail) {
        this.code = code;
        this.nom = nom;
        this.prenom = prenom;
        this.adresseMail = adresseMail;
    }

    public String getCode() {
        return code;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getAdresseMail() {
        return adresseMail;
    }
}
