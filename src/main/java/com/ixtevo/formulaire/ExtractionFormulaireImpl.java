/*
 * Builds an export of a form's submitted entries, either as an HTML table or as a
 * semicolon-separated CSV file, and writes it under the private download path. setTypeExtraction
 * picks the format and the model and must be called before extraireFormulaire, whose output and
 * file extension depend on both flags. The simple model gives one row per entry, and the survey
 * model gives per-choice counts. Extraction reads field definitions from the InfoBean under keys
 * built from the field index, loads the form's stored entries, and parses each entry's instance
 * text as Properties. All output goes through the formater* methods into the shared StringWriter,
 * which is saved in UTF-8 at the end.
 */
package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.InfoBean;
import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.om.Contenuformulaire;
import com.ixtevo.formulaire.om.Formulaire;
import com.calrafen.core.webapp.WebAppUtil;
import com.drarinor.utils.sql.RequeteSQL;
import com.drarinor.utils.sql.clause.ClauseOrderBy;
import com.drarinor.utils.sql.clause.ClauseWhere;
import com.drarinor.utils.sql.criterespecifique.ConditionHelper;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ExtractionFormulaireImpl implements ExtractionFormulaire {

	public static final int FORMAT_HTML = 0;
	public static final int FORMAT_CSV = 1;

	public static final int MODELE_SIMPLE = 0;
	public static final int MODELE_SONDAGE = 1;

	/**
	 * Both start at HTML and the simple model; setTypeExtraction only ever switches them away from
	 * these defaults.
	 */
	protected int formatExtraction = FORMAT_HTML;
	protected int modeleExtraction = MODELE_SIMPLE;

	/**
	 * Buffer that every formater* method appends to; its whole content is written to the file at
	 * the end of extraireFormulaire.
	 */
	protected StringWriter writer = new StringWriter();

	@Override
	public void setTypeExtraction(String typeExtraction) throws Exception {
		// "CSV_SONDAGE" sets both flags, "CSV" sets only the format and "SONDAGE" only the model;
		// any other value changes nothing, and a null value throws NullPointerException from
		// equals.
		if (typeExtraction.equals("CSV") || typeExtraction.equals("CSV_SONDAGE")) {
			formatExtraction = FORMAT_CSV;
		}
		if (typeExtraction.equals("CSV_SONDAGE") || typeExtraction.equals("SONDAGE")) {
			modeleExtraction = MODELE_SONDAGE;
		}
	}

	@Override
	public String getContentType() throws Exception {
		String contentType;
		// The content type follows the format flag only; the model does not change it.
		if (formatExtraction == FORMAT_CSV) {
			contentType = "application/csv";
		} else {
			contentType = "text/html";
		}
		return contentType;
	}

	public String getFileName() {
		// The millisecond timestamp makes the name, e.g. formulaire-1000.csv at time 1000; the
		// extension follows the format flag.
		if (formatExtraction == FORMAT_CSV) {
			return "formulaire-" + System.currentTimeMillis() + ".csv";
		} else {
			return "formulaire-" + System.currentTimeMillis() + ".html";
		}
	}

	@Override
	public String extraireFormulaire(Formulaire formulaire, InfoBean formulaireBean, OMContext ctx) throws Exception {
		// getFileName is called once here, so the returned path is the same one the buffer is
		// saved to at the end.
		String fileName = WebAppUtil.getDownloadPrivatePath() + File.separator + getFileName();

		// Writes the byte order mark, plus the page header for HTML, before any table.
		formaterDebutExtraction();
		if (modeleExtraction == MODELE_SIMPLE) {
			Contenuformulaire contenuformulaire = new Contenuformulaire();
			contenuformulaire.init();
			RequeteSQL requeteContenus = new RequeteSQL();
			ClauseWhere whereCodeFormulaire = new ClauseWhere(ConditionHelper.egalVarchar("CODE_FORMULAIRE",formulaire.getCode()));
			// Entries are listed newest first, by descending ID_CONTENUFORMULAIRE.
			ClauseOrderBy orderByDesc = new ClauseOrderBy("ID_CONTENUFORMULAIRE", ClauseOrderBy.SensDeTri.DESC);
			requeteContenus.where(whereCodeFormulaire).orderBy(orderByDesc);
			contenuformulaire.select(requeteContenus.formaterRequete());

			formaterDebutTable();

			// Field definitions sit in the bean under indexed keys CHAMPn_TYPE, CHAMPn_CODE and
			// CHAMPn_LIBELLE; LISTE_NB_CHAMPS must hold an Integer or the cast fails.
			int nbChamp = ((Integer)formulaireBean.get("LISTE_NB_CHAMPS")).intValue();
			int numeroChamp;
			int numeroColonne;

			// Six fixed columns (code, date and four user columns) plus one per field whose type
			// is not EVENT; e.g. four fields with one EVENT give 9 columns.
			int    nbColonne = 6;
			String typeChamp;
			for (numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
				typeChamp = formulaireBean.getString("CHAMP"+numeroChamp+"_TYPE");
				if (!"EVENT".equals(typeChamp)) {
					nbColonne++;
				}
			}

			String[] ligne = new String[nbColonne];
			// numeroColonne is incremented before each write, so starting at 5 puts the first
			// field label at index 6, right after the fixed headers.
			numeroColonne = 5;
			ligne[0] = "Code";
			ligne[1] = "Date saisie";
			ligne[2] = "Code utilisateur";
			ligne[3] = "Nom utilisateur";
			ligne[4] = "Prénom utilisateur";
			ligne[5] = "Email utilisateur";
			for (numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
				typeChamp = formulaireBean.getString("CHAMP"+numeroChamp+"_TYPE");
				if (!"EVENT".equals(typeChamp)) {
					numeroColonne++;
					ligne[numeroColonne] = formulaireBean.getString("CHAMP"+numeroChamp+"_LIBELLE");
				}
			}
			formaterLigne(ligne);

			String instance;
			String codeChamp;
			String codeItem;
			String libelleItem;
			String valeurExtraction;
			Properties proprietes;

			while (contenuformulaire.nextItem()) {
				// The same array is reused for every entry, so the fixed columns are cleared here
				// and each field column is overwritten below, keeping the previous entry's values
				// out of this row.
				ligne[0] = "";
				ligne[1] = "";
				ligne[2] = "";
				ligne[3] = "";
				ligne[4] = "";
				ligne[5] = "";

				instance = contenuformulaire.getInstance();
				proprietes = new Properties();
				// The instance text is parsed in java.util.Properties format, keyed by field code
				// and by the SAISIE_* metadata keys.
				proprietes.load(new StringReader(instance));

				ligne[0] = contenuformulaire.getCodeUnique();
				if (proprietes.getProperty("SAISIE_DATE")!=null) {
					ligne[1] = proprietes.getProperty("SAISIE_DATE");
				}
				if (proprietes.getProperty("SAISIE_UTILISATEUR_CODE")!=null) {
					ligne[2] = proprietes.getProperty("SAISIE_UTILISATEUR_CODE");
				}
				if (proprietes.getProperty("SAISIE_UTILISATEUR_NOM")!=null) {
					ligne[3] = proprietes.getProperty("SAISIE_UTILISATEUR_NOM");
				}
				if (proprietes.getProperty("SAISIE_UTILISATEUR_PRENOM")!=null) {
					ligne[4] = proprietes.getProperty("SAISIE_UTILISATEUR_PRENOM");
				}
				if (proprietes.getProperty("SAISIE_UTILISATEUR_MAIL")!=null) {
					ligne[5] = proprietes.getProperty("SAISIE_UTILISATEUR_MAIL");
				}

				// Reset so the field values line up with the header built from the same field
				// order.
				numeroColonne = 5;
				for (numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
					codeChamp = formulaireBean.getString("CHAMP"+numeroChamp+"_CODE");
					typeChamp = formulaireBean.getString("CHAMP"+numeroChamp+"_TYPE");

					if (!"EVENT".equals(typeChamp)) {
						numeroColonne++;
						valeurExtraction = "";
						// INPUT, TEXTAREA and FILE values are copied as stored; a missing key
						// gives null, which formaterLigne writes as an empty cell. Other non-EVENT
						// types that are not SELECT keep an empty string.
						if ("INPUT".equals(typeChamp) || "TEXTAREA".equals(typeChamp) || "FILE".equals(typeChamp)) {

							valeurExtraction = proprietes.getProperty(codeChamp);
						} else if ("SELECT".equals(typeChamp)) {
							int nbItem = ((Integer)formulaireBean.get("CHAMP"+numeroChamp+"_NB_ITEM")).intValue();
							// The stored SELECT value is a comma list of item codes; labels are
							// appended in item definition order, one per line, e.g. stored "C,A"
							// with items A then C gives labelA, newline, labelC. The negative
							// split limit keeps trailing empty strings.
							for (int j = 0; j < nbItem; j++) {
								codeItem = formulaireBean.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_CODE");
								libelleItem = formulaireBean.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_LIBELLE");
								if (proprietes.getProperty(codeChamp)!=null) {
									String[] lstCodeSelectionne = proprietes.getProperty(codeChamp).split(",",-2);
									for (String element : lstCodeSelectionne) {
										if (element.equals(codeItem)) {
											if (valeurExtraction.length() == 0) {
												valeurExtraction = libelleItem;
											} else {
												valeurExtraction += "\n";
												valeurExtraction += libelleItem;
											}
										}
									}
								}
							}
						}
						ligne[numeroColonne] = valeurExtraction;
					}
				}
				formaterLigne(ligne);
			}
			formaterFinTable();
		} else if (modeleExtraction == MODELE_SONDAGE) {
			// Survey model: one table per SELECT field, with a header of "field label : item
			// label" columns and a single row of counts; other field types produce no output.
			int nbChamp = ((Integer) formulaireBean.get("LISTE_NB_CHAMPS")).intValue();
			int numeroChamp;
			String typeChamp;
			String codeChamp;

			for (numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
				codeChamp = formulaireBean.getString("CHAMP"+numeroChamp+"_CODE");
				typeChamp = formulaireBean.getString("CHAMP"+numeroChamp+"_TYPE");
				if ("SELECT".equals(typeChamp)) {
					formaterDebutTable();
					int nbItem = ((Integer) formulaireBean.get("CHAMP"+numeroChamp+"_NB_ITEM")).intValue();
					String[] ligne = new String[nbItem+1];
					Integer[] lstTotaux = new Integer[nbItem];
					String[] lstCode = new String[nbItem];
					String property;
					ligne[0] = "Total";
					for (int j = 0; j < nbItem; j++) {
						lstCode[j] = formulaireBean.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_CODE");
						ligne[j+1] = formulaireBean.getString("CHAMP"+numeroChamp+"_LIBELLE")+" : "+formulaireBean.getString("CHAMP"+numeroChamp+"_ITEM"+j+"_LIBELLE");
					}
					formaterLigne(ligne);
					// Totals start at zero, one per item code in lstCode.
					for (int j = 0; j < nbItem; j++) {
						lstTotaux[j] = 0;
					}

					Contenuformulaire contenuformulaire = new Contenuformulaire();
					contenuformulaire.init();
					RequeteSQL requete = new RequeteSQL();
					ClauseWhere whereCodeFormulaire = new ClauseWhere(ConditionHelper.egalVarchar("CODE_FORMULAIRE",formulaire.getCode()));
					ClauseOrderBy orderBy = new ClauseOrderBy("ID_CONTENUFORMULAIRE", ClauseOrderBy.SensDeTri.ASC);
					requete.where(whereCodeFormulaire).orderBy(orderBy);
					int nbSaisie = contenuformulaire.select(requete.formaterRequete());

					while (contenuformulaire.nextItem()) {
						String instance = contenuformulaire.getInstance();
						Properties proprietes = new Properties();
						proprietes.load(new StringReader(instance));
						// The break makes each entry add at most one to an item's total, even if
						// the code is repeated; e.g. stored "A,B" with items A, B and C adds one
						// to A and one to B.
						for (int j = 0; j < nbItem; j++) {
							property = StringUtils.defaultString(proprietes.getProperty(codeChamp));
							String[] lstCodeSaisis = property.split(",",-2);
							for (String codeSaisi : lstCodeSaisis) {
								if (codeSaisi.equals(lstCode[j])) {
									lstTotaux[j] = lstTotaux[j] + 1;
									break;
								}
							}
						}
					}
					// The Total column shows the count returned by select, next to the per-item
					// counts.
					ligne[0] = String.valueOf(nbSaisie);
					for (int j = 0; j < nbItem; j++) {
						ligne[j+1] = lstTotaux[j].toString();
					}
					formaterLigne(ligne);


					formaterFinTable();
				}
			}
		}
		// Closes the HTML page, then saves the buffer in UTF-8 to the path computed at the start
		// and returns that path.
		formaterFinExtraction();
		FileUtils.writeStringToFile(new File(fileName), writer.toString(), "UTF-8");
		return fileName;
	}

	/**
	 * Writes one row, either as CSV cells joined by ';' and ended by CRLF or as an HTML table row;
	 * null cells come out empty.
	 */
	protected void formaterLigne(String[] ligne) throws Exception {
		if (formatExtraction == FORMAT_CSV) {
			// formateur par défaut CSV
			for (int i = 0; i< ligne.length; i++) {
				if (i != 0) {
					writer.write(';');
				}
				String champ = ligne[i];
				if (champ != null) {
					// A cell holding ';', a quote or a line break is wrapped in quotes, with inner
					// quotes doubled and line breaks turned into spaces; e.g. a"b;c becomes
					// "a""b;c".
					if (champ.contains(";") || champ.contains("\"") || champ.contains("\n") || champ.contains("\r")) {
						writer.write("\"");
						champ = champ.replaceAll("\"", "\"\"").replaceAll("\r"," ").replaceAll("\n"," ");
						writer.write(champ);
						writer.write("\"");
					} else {
						writer.write(champ);
					}
				}
			}
			writer.write("\r\n");
		} else {
			writer.write("<tr>");
			for (String champ : ligne) {
				writer.write("<td>&nbsp;");
				if (champ != null) {
					// The text is HTML-escaped before newlines become <br/>, so the tags added
					// here are not escaped; each cell starts with a non-breaking space.
					writer.write(StringEscapeUtils.escapeHtml4(champ).replaceAll("\n","<br/>"));
				}
				writer.write("</td>\r\n");
			}
			writer.write("</tr>\r\n");
		}
	}

	protected void formaterDebutExtraction() throws Exception {
		// BOM UTF-8
		writer.write('\uFEFF');
		// The byte order mark is written for both formats; only HTML gets the XHTML header.
		if (formatExtraction == FORMAT_HTML) {
			writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"fr\"><head><title>Extraction</title><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head><body>");
		}
	}

	protected void formaterFinExtraction() throws Exception {
		if (formatExtraction == FORMAT_HTML) {
			writer.write("</body></html>  ");
		}
	}

	protected void formaterDebutTable() throws Exception {
		if (formatExtraction == FORMAT_HTML) {
			writer.write("<table width=\"90%\" border=\"1\">");
		}
	}

	protected void formaterFinTable() throws Exception {
		if (formatExtraction == FORMAT_HTML) {
			writer.write("</table>");
		} else {
			// In CSV, the end of a table is a blank line, which separates survey tables from one
			// another.
			writer.write("\n");
		}
	}
}
