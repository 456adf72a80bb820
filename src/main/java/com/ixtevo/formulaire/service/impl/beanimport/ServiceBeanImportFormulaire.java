/*
 * Imports a form and its content elements from an export bundle by inserting each one through its
 * persistence object. The bundle is cast to FormulaireBeanExport. The form itself is added first,
 * and then each content element is added.
 */
package com.ixtevo.formulaire.service.impl.beanimport;

import com.ixtevo.formulaire.bean.ContenuformulaireBean;
import com.ixtevo.formulaire.bean.FormulaireBean;
import com.ixtevo.formulaire.bean.FormulaireBeanExport;
import com.ixtevo.formulaire.om.Contenuformulaire;
import com.ixtevo.formulaire.om.Formulaire;
import com.calrafen.extension.module.bean.AbstractBeanExport;
import com.calrafen.extension.module.service.ServiceBeanImport;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ServiceBeanImportFormulaire implements ServiceBeanImport<FormulaireBeanExport> {

	@Override
	public String importBeanExport(AbstractBeanExport<?> beanExport, String pathImport) {
		// Passing any other AbstractBeanExport subtype makes this cast throw ClassCastException.
		FormulaireBeanExport formulaireBeanExport = (FormulaireBeanExport) beanExport;

		// import du formulaire
		addFormulaire((FormulaireBean) formulaireBeanExport.getBean());

		// import des éléments de formulaire
		addContenusFormulaire(formulaireBeanExport.getContenusFormulaire());

		//pas d'erreur on retourne rien;
		return null;
	}

	private void addFormulaire(FormulaireBean formulaireBean) {
		Formulaire formulaire = new Formulaire();
		formulaire.init();
		formulaire.setPersistenceBean(formulaireBean);
		formulaire.add();
	}

	private void addContenusFormulaire(Map<Long, ContenuformulaireBean> contenusFormulaire) {
		Contenuformulaire currentContenuFormulaire;

		// A null map and an empty map both insert nothing. The map keys are ignored, and the
		// values are added in the map's iteration order.
		if (MapUtils.isNotEmpty(contenusFormulaire)) {
			for (ContenuformulaireBean currentContenuFormulaireBean : contenusFormulaire.values()) {
				// A fresh Contenuformulaire is created for each element, so each add() works on
				// its own bean.
				currentContenuFormulaire = new Contenuformulaire();
				currentContenuFormulaire.setPersistenceBean(currentContenuFormulaireBean);
				currentContenuFormulaire.add();
			}
		}
	}
}
