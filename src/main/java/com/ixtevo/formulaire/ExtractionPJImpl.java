/*
 * Packs the attachments stored for a form into a zip under the private download path and returns
 * the zip's path. The source is the form's directory, named by its code under the forms default
 * path. If that directory is missing, is not a directory or is empty, an ErreurApplicative is
 * thrown instead. The extraction type is ignored, and the content type is always generic binary.
 */
package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.InfoBean;
import com.jaldavex.jtf.database.OMContext;
import com.jaldavex.jtf.exception.ErreurApplicative;
import com.ixtevo.formulaire.om.Formulaire;
import com.ixtevo.formulaire.util.FormulaireUtil;
import com.calrafen.core.webapp.WebAppUtil;
import com.calrafen.util.compress.Zip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtractionPJImpl implements ExtractionFormulaire {

	@Override
	public String extraireFormulaire(Formulaire formulaire, InfoBean formulaireBean, OMContext ctx) throws Exception {

		// The millisecond timestamp gives each call its own zip name.
		String zipFilename = WebAppUtil.getDownloadPrivatePath() + File.separator + "formulaire-" +System.currentTimeMillis() + ".zip";

		String pathFormulaire = FormulaireUtil.getFormsDefaultPath() + File.separator + formulaire.getCode() + File.separator;

		File form = new File(pathFormulaire);
		File zip = new File(zipFilename);
		if (form.exists() && form.isDirectory() && form.list().length > 0) {
			Zip.compress(form, zip, false);
			return zipFilename;
		} else {
			throw new ErreurApplicative("Aucune pièce jointe pour ce formulaire");
		}

	}

	@Override
	public void setTypeExtraction(String typeExtraction) throws Exception { }

	/**
	 * Today's date as a two-digit day, a two-digit month and a four-digit year separated by
	 * hyphens.
	 */
	public String getDay() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	@Override
	public String getContentType() throws Exception {
		return "application/octet-stream";
	}

}
