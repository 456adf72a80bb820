package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.InfoBean;
import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.om.Formulaire;
import com.drarinor.objetspartages.bean.UtilisateurBean;

/**
 * What a form's button does with a visitor's submission; the class for each action is
 * registered as formulaire.actionN.
 */
public interface SaisieFormulaire {

	/**
	 * The InfoBean holds the form's model and the posted values; utilisateur is null for an
	 * anonymous visitor, mail the address to notify or empty.
	 */
	public void traiterSaisieFormulaire(Formulaire formulaire, InfoBean infoBean, OMContext ctx, UtilisateurBean utilisateur, String typeAction, String mail) throws Exception;

}
