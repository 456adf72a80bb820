package com.ixtevo.formulaire;

import com.drarinor.utils.ContexteUniv;

public interface FormatageFormulaire {
	
	/**
	 * Returns HTML for the form with this code, laid out in this style; element names the part
	 * to write (DEBUT, FIN or a field's code).
	 */
	public String formaterHtml(ContexteUniv ctx, String codeFormulaire, String style, String element);
	
}
