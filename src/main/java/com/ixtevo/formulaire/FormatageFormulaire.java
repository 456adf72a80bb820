package com.ixtevo.formulaire;

import com.drarinor.utils.ContexteUniv;

public interface FormatageFormulaire {
	
	/**
	 * Returns HTML for the form with this code, shaped by the extraction type.
	 */
	public String formaterHtml(ContexteUniv ctx, String codeFormulaire, String codeFiche, String typeExtraction);
	
}
