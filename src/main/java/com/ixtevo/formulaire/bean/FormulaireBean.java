/*
 * Serializable value holder for one form row: seven fields, each with a getter and setter.
 * Formulaire copies such a bean into itself field by field through setPersistenceBean, and
 * FormulaireBeanExport is parameterised with it for export.
 */
package com.ixtevo.formulaire.bean;

import java.io.Serializable;

/**
 * A form: its code, title, whether it keeps one submission per user, its section, its structure
 * and its model (the fields, as Properties text).
 */
public class FormulaireBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long idFormulaire;

    private String code;

    private String titre;

    /**
     * SaisieFormulaireImpl compares it with "1". With that value, a signed-in user's submission is
     * keyed by the user's code, so each user keeps a single row. The tests create forms with "0".
     */
    private String enregistrementUnique;

    private String codeRubrique;

    private String codeRattachement;

    /**
     * The tests read it back as Properties: LISTE_NB_CHAMPS holds the field count, and CHAMPn_
     * keys hold each field's code, type, items and button action.
     */
    private String modele;

    public Long getIdFormulaire() {
        return idFormulaire;
    }

    public void setIdFormulaire(Long idFormulaire) {
        this.idFormulaire = idFormulaire;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getEnregistrementUnique() {
        return enregistrementUnique;
    }

    public void setEnregistrementUnique(String enregistrementUnique) {
        this.enregistrementUnique = enregistrementUnique;
    }

    public String getCodeRubrique() {
        return codeRubrique;
    }

    public void setCodeRubrique(String codeRubrique) {
        this.codeRubrique = codeRubrique;
    }

    public String getCodeRattachement() {
        return codeRattachement;
    }

    public void setCodeRattachement(String codeRattachement) {
        this.codeRattachement = codeRattachement;
    }

    public String getModele() {
        return modele;
    }

    public void setModele(String modele) {
        this.modele = modele;
    }
}
