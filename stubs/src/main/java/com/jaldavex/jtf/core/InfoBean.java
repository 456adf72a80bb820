/*
 * Stand-in for the host's InfoBean: the map of values a process and its screens share, with the
 * screen's state, title and messages.
 */
package com.jaldavex.jtf.core;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

public class InfoBean extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private String etatObjet;

    private String titreEcran;

    private String ecranRedirection;

    private String messageErreur = "";

    private String messageConfirmation = "";

    private transient HttpSession sessionHttp;

    public void set(String key, Object value) {
        put(key, value);
    }

    /** null for a missing key, the value's toString() otherwise. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getEcranLogique() {
        return getString("ECRAN_LOGIQUE");
    }

    public void setEcranLogique(String ecranLogique) {
        put("ECRAN_LOGIQUE", ecranLogique);
    }

    /** "" when the request names no action. */
    public String getActionUtilisateur() {
        return containsKey("ACTION") ? getString("ACTION") : "";
    }

    public String getNomExtension() {
        return getString("EXT");
    }

    public String getEtatObjet() {
        return etatObjet;
    }

    public void setEtatObjet(String etatObjet) {
        this.etatObjet = etatObjet;
    }

    public String getTitreEcran() {
        return titreEcran;
    }

    public void setTitreEcran(String titreEcran) {
        this.titreEcran = titreEcran;
    }

    public String getEcranRedirection() {
        return ecranRedirection;
    }

    public void setEcranRedirection(String ecranRedirection) {
        this.ecranRedirection = ecranRedirection;
    }

    public String getMessageErreur() {
        return messageErreur;
    }

    public void addMessageErreur(String message) {
        messageErreur = messageErreur.isEmpty() ? message : messageErreur + "\n" + message;
    }

    public String getMessageConfirmation() {
        return messageConfirmation;
    }

    public void addMessageConfirmation(String message) {
        messageConfirmation = messageConfirmation.isEmpty() ? message : messageConfirmation + "\n" + message;
    }

    /** Each request starts with no title, message or redirection. */
    public void debuterRequete() {
        titreEcran = null;
        messageErreur = "";
        messageConfirmation = "";
        ecranRedirection = null;
    }

    public HttpSession getSessionHttp() {
        return sessionHttp;
    }

    public void setSessionHttp(HttpSession sessionHttp) {
        this.sessionHttp = sessionHttp;
    }
}
