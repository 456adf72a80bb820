/*
 * Contract for form exports: callers set an extraction type first, then extract and get back a
 * path string, and read the content type to serve the result.
 */
package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.InfoBean;
import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.om.Formulaire;

public interface ExtractionFormulaire {
	
	public void setTypeExtraction(String typeExtraction) throws Exception;
	
	public String extraireFormulaire(Formulaire formulaire, InfoBean formulaireBean, OMContext ctx) throws Exception;
	
	public String getContentType() throws Exception;

}
