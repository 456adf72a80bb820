/*
 * Turns one posted form into a stored submission and an optional mail. traiterSaisieFormulaire
 * walks the field descriptors carried by the InfoBean (CHAMPn_TYPE, _CODE, _LIBELLE and, for
 * lists, the item entries), building at the same time the Properties that get stored and a
 * readable text of "label : value" lines. It then picks the submission's key, copies the
 * attachments, and inserts or updates the row for that form and key. Last, it hands the text to
 * envoyerNotification when a recipient is given.
 */
package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.InfoBean;
import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.om.Contenuformulaire;
import com.ixtevo.formulaire.om.Formulaire;
import com.ixtevo.formulaire.util.FormulaireUtil;
import com.drarinor.objetspartages.bean.UtilisateurBean;
import com.drarinor.utils.sql.clause.ClauseWhere;
import com.drarinor.utils.sql.criterespecifique.ConditionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a visitor's submission as Properties text in INSTANCE: SAISIE_DATE, the signed-in
 * user's SAISIE_UTILISATEUR_*, and each field's value under its code (item codes joined by ","
 * for a list, the file's name for an attachment, copied into the form's folder). Then mails the
 * button's address.
 */
public class SaisieFormulaireImpl implements SaisieFormulaire {

	private static final Logger LOG = LoggerFactory.getLogger(SaisieFormulaireImpl.class);

	/**
	 * LISTE_NB_CHAMPS must be an Integer in the InfoBean; a missing entry or one of another type
	 * fails before anything is written. Errors from copying, selecting or saving propagate to the
	 * caller; only mail errors are absorbed.
	 */
	@Override
	public void traiterSaisieFormulaire(Formulaire formulaire, InfoBean infoBean, OMContext ctx, UtilisateurBean utilisateur, String typeAction, String mail) throws Exception {
		Properties proprietes = new Properties();
		List<File> fichiers = new ArrayList<File>();
		// The mail text opens with the form's title and a blank line, and each stored field then
		// adds one line.
		StringBuilder notification = new StringBuilder(formulaire.getTitre()).append("\n\n");

		int nbChamp = ((Integer) infoBean.get("LISTE_NB_CHAMPS")).intValue();
		for (int numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
			String typeChamp = infoBean.getString("CHAMP" + numeroChamp + "_TYPE");
			// Buttons carry no value, so EVENT fields are neither stored nor mailed.
			if ("EVENT".equals(typeChamp)) {
				continue;
			}
			String codeChamp = infoBean.getString("CHAMP" + numeroChamp + "_CODE");
			String libelleChamp = infoBean.getString("CHAMP" + numeroChamp + "_LIBELLE");
			// A field absent from the post becomes an empty string, since Properties refuses null
			// values.
			String valeur = StringUtils.defaultString(infoBean.getString(codeChamp));
			String valeurLisible = valeur;
			if ("SELECT".equals(typeChamp)) {
				List<String> codes = new ArrayList<String>();
				List<String> libelles = new ArrayList<String>();
				// For lists, valeur and valeurLisible are rebuilt from the chosen items. With item
				// codes X, Y, Z, a radio posting 1 stores "Y". Ticked boxes 0 and 2 store "X,Z",
				// and the mail shows their labels joined by comma and space.
				int nbItem = ((Integer) infoBean.get("CHAMP" + numeroChamp + "_NB_ITEM")).intValue();
				for (int j = 0; j < nbItem; j++) {
					// Une case cochée poste CODE_j=1 ; un bouton radio ou une liste déroulante poste l'indice de l'item.
					boolean choisi = "CB".equals(infoBean.getString("CHAMP" + numeroChamp + "_TYPE_LISTE"))
						? "1".equals(infoBean.getString(codeChamp + "_" + j))
						: StringUtils.isNumeric(valeur) && Integer.parseInt(valeur) == j;
					if (choisi) {
						codes.add(infoBean.getString("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE"));
						libelles.add(infoBean.getString("CHAMP" + numeroChamp + "_ITEM" + j + "_LIBELLE"));
					}
				}
				// When nothing is chosen, including an empty or non-numeric index, both joins
				// yield an empty string; a digit string beyond the int range makes parseInt throw
				// inside the loop instead.
				valeur = StringUtils.join(codes, ",");
				valeurLisible = StringUtils.join(libelles, ", ");
			} else if ("FILE".equals(typeChamp) && valeur.length() > 0) {
				// The posted value is a path. Only the file's name is stored and mailed, and the
				// file itself is copied after the loop. Two attachments with the same name go to
				// the same target, so the later copy replaces the earlier one.
				File fichier = new File(valeur);
				fichiers.add(fichier);
				valeur = fichier.getName();
				valeurLisible = valeur;
			}
			proprietes.setProperty(codeChamp, valeur);
			notification.append(libelleChamp).append(" : ").append(valeurLisible).append("\n");
		}

		// Stamped in the server's local time, day first, on a 24-hour clock.
		proprietes.setProperty("SAISIE_DATE", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		// Picks the row key. A posted CODE_UNIQUE reuses that submission's row, and for a
		// signed-in user on a one-per-user form the user's code replaces it. A key still blank
		// gets a random UUID, so each anonymous submission makes a new row.
		String codeUnique = infoBean.getString("CODE_UNIQUE");
		if (utilisateur != null) {
			// Properties refuses null, so a signed-in user needs a code, last name, first name and
			// mail address here.
			proprietes.setProperty("SAISIE_UTILISATEUR_CODE", utilisateur.getCode());
			proprietes.setProperty("SAISIE_UTILISATEUR_NOM", utilisateur.getNom());
			proprietes.setProperty("SAISIE_UTILISATEUR_PRENOM", utilisateur.getPrenom());
			proprietes.setProperty("SAISIE_UTILISATEUR_MAIL", utilisateur.getAdresseMail());
			// Un formulaire à enregistrement unique garde une seule saisie par utilisateur.
			if ("1".equals(formulaire.getEnregistrementUnique())) {
				codeUnique = utilisateur.getCode();
			}
		}
		if (StringUtils.isBlank(codeUnique)) {
			codeUnique = UUID.randomUUID().toString();
		}

		// Attachments are copied before the row is written, so a failed copy leaves no new or
		// changed row.
		File repertoire = new File(FormulaireUtil.getFormsDefaultPath(), formulaire.getCode());
		for (File fichier : fichiers) {
			FileUtils.copyFile(fichier, new File(repertoire, fichier.getName()));
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// store escapes characters outside Latin-1 and starts with a date comment line, so
		// INSTANCE can be read back with Properties.load.
		proprietes.store(baos, null);
		Contenuformulaire contenu = new Contenuformulaire();
		contenu.setCtx(ctx);
		// init nulls the id and blanks the text fields, so without a match add inserts and takes
		// the generated id.
		contenu.init();
		ClauseWhere where = new ClauseWhere(ConditionHelper.egalVarchar("CODE_FORMULAIRE", formulaire.getCode()));
		where.and(ConditionHelper.egalVarchar("CODE_UNIQUE", codeUnique));
		contenu.select(where.formaterSQL());
		// On a match, nextItem loads that row, id included; the setters below then replace the
		// other fields, and update writes by that id.
		boolean existe = contenu.nextItem();
		contenu.setCodeFormulaire(formulaire.getCode());
		contenu.setCodeUnique(codeUnique);
		contenu.setInstance(baos.toString());
		if (existe) {
			contenu.update();
		} else {
			contenu.add();
		}

		// Runs only after the row is saved; InternetAddress.parse also accepts several
		// comma-separated addresses.
		if (StringUtils.isNotBlank(mail)) {
			envoyerNotification(mail, formulaire.getTitre(), notification.toString());
		}
	}

	/**
	 * Host, port and sender address are read from FormulaireUtil properties on each call; subject
	 * and body go out as UTF-8 plain text.
	 */
	private void envoyerNotification(String mail, String titre, String texte) {
		Properties proprietes = new Properties();
		proprietes.setProperty("mail.smtp.host", FormulaireUtil.getProperty("mail.smtp.host"));
		proprietes.setProperty("mail.smtp.port", FormulaireUtil.getProperty("mail.smtp.port"));
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(proprietes));
			message.setFrom(new InternetAddress(FormulaireUtil.getProperty("mail.webmaster")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail));
			message.setSubject(titre, "UTF-8");
			message.setText(texte, "UTF-8");
			Transport.send(message);
		} catch (MessagingException e) {
			// La saisie est enregistrée : un échec d'envoi est seulement journalisé.
			LOG.error("Notification du formulaire " + titre + " non envoyée à " + mail, e);
		}
	}
}
