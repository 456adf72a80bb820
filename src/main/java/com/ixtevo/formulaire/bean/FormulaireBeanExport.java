/*
 * Adds to the generic export bean for FormulaireBean one field: the form's submissions as
 * ContenuformulaireBean values. It stays null until setContenusFormulaire is called.
 */
package com.ixtevo.formulaire.bean;

import com.calrafen.extension.module.bean.AbstractBeanExport;

import java.util.Map;

/**
 * An exported form with its submissions, keyed by their ids.
 */
public class FormulaireBeanExport extends AbstractBeanExport<FormulaireBean> {

    private static final long serialVersionUID = 1L;

    private Map<Long, ContenuformulaireBean> contenusFormulaire;

    public Map<Long, ContenuformulaireBean> getContenusFormulaire() {
        return contenusFormulaire;
    }

    public void setContenusFormulaire(Map<Long, ContenuformulaireBean> contenusFormulaire) {
        this.contenusFormulaire = contenusFormulaire;
    }
}
