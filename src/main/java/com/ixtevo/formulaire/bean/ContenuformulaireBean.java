/*
 * Serializable holder for one submission row: a database id, the code of the form it belongs to,
 * the key under which a resubmission replaces the row, and the stored values. ContenuformulaireDB
 * extends it, so its SQL reads and writes these same fields.
 */
package com.ixtevo.formulaire.bean;

import java.io.Serializable;

/**
 * One submission of a form: the form's code, the submission's code and its values (Properties
 * text).
 */
public class ContenuformulaireBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the row is inserted; ContenuformulaireDB.add then sets it from the generated key.
     */
    private Long idContenuformulaire;

    private String codeFormulaire;

    private String codeUnique;

    private String instance;

    public Long getIdContenuformulaire() {
        return idContenuformulaire;
    }

    public void setIdContenuformulaire(Long idContenuformulaire) {
        this.idContenuformulaire = idContenuformulaire;
    }

    public String getCodeFormulaire() {
        return codeFormulaire;
    }

    public void setCodeFormulaire(String codeFormulaire) {
        this.codeFormulaire = codeFormulaire;
    }

    public String getCodeUnique() {
        return codeUnique;
    }

    public void setCodeUnique(String codeUnique) {
        this.codeUnique = codeUnique;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }
}
