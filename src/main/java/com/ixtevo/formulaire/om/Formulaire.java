/*
 * Gives FormulaireDB a default database context on construction, a reset, a field-by-field copy
 * from FormulaireBean, and an add whose failures surface as an unchecked IllegalStateException
 * that keeps the original message and cause.
 */
package com.ixtevo.formulaire.om;

import com.jaldavex.jtf.database.ContexteDao;
import com.ixtevo.formulaire.bean.FormulaireBean;
import com.ixtevo.formulaire.sgbd.FormulaireDB;

/**
 * A form, persisted through the host's database context.
 */
public class Formulaire extends FormulaireDB {

    private static final long serialVersionUID = 1L;

    public Formulaire() {
        setCtx(new ContexteDao());
    }

    /**
     * Copying the empty bean first nulls the id; the six text fields then become empty strings
     * rather than null.
     */
    public void init() {
        setPersistenceBean(new FormulaireBean());
        setCode("");
        setTitre("");
        setEnregistrementUnique("");
        setCodeRubrique("");
        setCodeRattachement("");
        setModele("");
    }

    public void setPersistenceBean(FormulaireBean bean) {
        setIdFormulaire(bean.getIdFormulaire());
        setCode(bean.getCode());
        setTitre(bean.getTitre());
        setEnregistrementUnique(bean.getEnregistrementUnique());
        setCodeRubrique(bean.getCodeRubrique());
        setCodeRattachement(bean.getCodeRattachement());
        setModele(bean.getModele());
    }

    @Override
    public void add() {
        try {
            super.add();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
