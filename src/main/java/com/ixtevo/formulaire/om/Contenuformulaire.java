/*
 * Gives ContenuformulaireDB a default database context, a reset, a field-by-field copy from a
 * plain bean, and an add that throws unchecked. SaisieFormulaireImpl calls setCtx and then init
 * before selecting, so its own context replaces the default.
 */
package com.ixtevo.formulaire.om;

import com.jaldavex.jtf.database.ContexteDao;
import com.ixtevo.formulaire.bean.ContenuformulaireBean;
import com.ixtevo.formulaire.sgbd.ContenuformulaireDB;

/**
 * A submission of a form, persisted through the host's database context.
 */
public class Contenuformulaire extends ContenuformulaireDB {

    private static final long serialVersionUID = 1L;

    public Contenuformulaire() {
        setCtx(new ContexteDao());
    }

    public void init() {
        setPersistenceBean(new ContenuformulaireBean());
        setCodeFormulaire("");
        setCodeUnique("");
        setInstance("");
    }

    public void setPersistenceBean(ContenuformulaireBean bean) {
        setIdContenuformulaire(bean.getIdContenuformulaire());
        setCodeFormulaire(bean.getCodeFormulaire());
        setCodeUnique(bean.getCodeUnique());
        setInstance(bean.getInstance());
    }

    /**
     * Any failure, including the METHOD_AFFCTD and ERROR_IN_METHOD messages, is rethrown as
     * IllegalStateException with the same message and cause; update and delete still throw checked
     * Exception.
     */
    @Override
    public void add() {
        try {
            super.add();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
