/*
 * Tests the public side of a form built from COMPLET: how a page renders it whole or element by
 * element, prefilled or read-only, and how a submission is stored, mailed, redirected or refused.
 * GreenMail runs an SMTP server on a free port, and the port is handed over through a system
 * property. The form is created as ADMIN and the user is then signed out. From then on submissions
 * are anonymous and must pass the image check unless a test signs in again. Each call to
 * creerFormulaire signs ADMIN back in.
 */
package com.ixtevo.formulaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jaldavex.jtf.core.SG;
import com.ixtevo.formulaire.util.FormulaireUtil;

import java.io.File;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** A form shown in a page and submitted by visitors. */
public class FrontOfficeTest extends SGSupport {

    /**
     * The rule restarts the server for each test, so the received messages count only mail sent
     * during that test.
     */
    @Rule
    public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    private String code;

    @Before
    public void creer() throws Exception {
        // Set before the form is created so that mail sent by the form reaches this server's
        // dynamic port.
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        code = creerFormulaire("Contact", "0", COMPLET);
        SG.traiter("/logout");
    }

    /**
     * autres is appended as it stands, so when it is not empty it must start with '&'.
     */
    private String page(String style, String elements, String autres) {
        return SG.traiter("/page?CODE=" + code + "&STYLE=" + style + "&ELEMENTS=" + elements + autres);
    }

    @Test
    public void afficherEnBlocEtParElement() {
        String html = page("DISPOSITION1", "", "");
        assertTrue(html, html.contains("action=\"http://localhost:8080/servlet/com.jaldavex.jtf.core.SG\" class=\"formulaire_redacteur disposition1\" enctype=\"multipart/form-data\""));
        assertTrue(html.contains("<input type=\"hidden\" name=\"PROC\" value=\"SAISIE_FORMULAIRE\"/>"));
        assertTrue(html.contains("<label for=\"NOM\">Votre nom (*)</label><input type=\"text\" id=\"NOM\" name=\"NOM\" required=\"required\""));
        assertTrue(html.contains("<input type=\"radio\" id=\"AVIS_1\" name=\"AVIS\" value=\"1\"/><label for=\"AVIS_1\" class=\"radio\"> Non</label>"));
        assertTrue(html.contains("<input type=\"checkbox\" id=\"SUJETS_2\" name=\"SUJETS_2\" value=\"1\"/>"));
        assertTrue(html.contains("<option value=\"001\">Nantes</option>"));
        assertTrue(html.contains("<input type=\"file\" id=\"PJ\" name=\"PJ\"/>"));
        int captcha = html.indexOf("name=\"VALIDATION_ANONYME\"");
        // For an anonymous visitor, the image check field comes before the block holding button
        // number 6, which is the index of ENVOYER in COMPLET.
        assertTrue(captcha > 0 && captcha < html.indexOf("<p class=\"validation\"><input type=\"hidden\" name=\"NUMERO_ACTION\" value=\"6\"/>"));
        assertTrue(page("DISPOSITION2", "", "").contains("class=\"formulaire_redacteur disposition2\""));

        // With style E and an ELEMENTS list, each element is rendered on its own line in list
        // order: DEBUT opens the form, NOM gives the bare input without its label, AVIS the radio
        // group, ENVOYER the image check and submit button, and FIN closes the form.
        String[] morceaux = page("E", "DEBUT,NOM,AVIS,ENVOYER,FIN", "").split("\n");
        assertTrue(morceaux[0].contains("<form method=\"post\"") && !morceaux[0].contains("id=\"NOM\""));
        assertTrue(morceaux[1].startsWith("<input type=\"text\" id=\"NOM\""));
        assertTrue(morceaux[2].startsWith("<span class=\"radio\">"));
        assertTrue(String.join("\n", morceaux), morceaux[3].contains("VALIDATION_ANONYME") && morceaux[3].contains("type=\"submit\""));
        assertEquals("</form>", morceaux[4]);
    }

    @Test
    public void preRempliLectureSeuleEtApresRefus() throws Exception {
        SG.traiter("/login?CODE=ADMIN");
        // ADMIN is signed in, so no image check is needed; AVIS 1 is the second radio item, Non,
        // and CODE_UNIQUE names the submission so the page can reload it.
        soumettre(code, "6", "NOM", "Claire", "AVIS", "1", "CODE_UNIQUE", "S1");
        String html = page("DISPOSITION1", "", "&CODE_UNIQUE=S1");
        assertTrue(html, html.contains("value=\"Claire\""));
        assertTrue(html.contains("value=\"1\" checked=\"checked\"/><label for=\"AVIS_1\""));
        assertFalse(html.contains("VALIDATION_ANONYME"));
        // AFFICHAGE_FORMULAIRE=1 shows the stored values as text spans, with no submit button.
        html = page("DISPOSITION1", "", "&CODE_UNIQUE=S1&AFFICHAGE_FORMULAIRE=1");
        assertTrue(html, html.contains("<span class=\"valeur\" id=\"NOM\">Claire</span>"));
        assertFalse(html.contains("type=\"submit\""));

        // With ENREGISTREMENT_UNIQUE 1 the page needs no CODE_UNIQUE and prefills the signed-in
        // user's own submission; this form's button is field number 1.
        String unique = creerFormulaire("Inscription", "1", "INPUT|NOM|Nom||", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=|");
        soumettre(unique, "1", "NOM", "Martin");
        assertTrue(SG.traiter("/page?CODE=" + unique + "&STYLE=DISPOSITION1&ELEMENTS=").contains("value=\"Martin\""));

        SG.traiter("/logout");
        // Anonymous and without the image word, the submission is refused; the next page shows the
        // error first and keeps the typed value.
        soumettre(code, "6", "NOM", "Jean", "VILLE", "001");
        html = page("DISPOSITION1", "", "");
        assertTrue(html, html.startsWith("<p class=\"erreur\">Veuillez recopier le mot affiché dans l'image.</p>"));
        assertTrue(html.contains("value=\"Jean\""));
    }

    @Test
    public void enregistrerNotifierConfirmer() throws Exception {
        File piece = File.createTempFile("piece", ".txt");
        FileUtils.writeStringToFile(piece, "contenu joint", "UTF-8");
        SG.traiter("/login?CODE=ADMIN");
        // The values are posted as the page would send them: SUJETS_0 and SUJETS_2 tick Prix and
        // Qualité, AVIS 1 picks Non, and PJ is a file path.
        String sortie = soumettre(code, "6", "NOM", "Jean", "MESSAGE", "Bonjour\nà vous", "PJ", piece.getPath(),
            "AVIS", "1", "SUJETS_0", "1", "SUJETS_2", "1", "VILLE", "001");
        assertTrue(sortie, sortie.startsWith("ECRAN: CONFIRMATION"));

        Properties saisie = saisies(code).get(0);
        assertEquals("Jean", saisie.getProperty("NOM"));
        assertEquals("Bonjour\nà vous", saisie.getProperty("MESSAGE"));
        // Stored submissions hold item codes rather than labels or posted values, and ticked codes
        // are joined by commas in item order.
        assertEquals("NON", saisie.getProperty("AVIS"));
        assertEquals("PRIX,QUALITE", saisie.getProperty("SUJETS"));
        assertEquals("NANTES", saisie.getProperty("VILLE"));
        assertEquals(piece.getName(), saisie.getProperty("PJ"));
        assertEquals("ADMIN", saisie.getProperty("SAISIE_UTILISATEUR_CODE"));
        assertEquals("Martin", saisie.getProperty("SAISIE_UTILISATEUR_NOM"));
        assertTrue(saisie.getProperty("SAISIE_DATE").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The attachment is copied into a folder named after the form's code, under the forms
        // folder.
        assertEquals("contenu joint", FileUtils.readFileToString(new File(new File(FormulaireUtil.getFormsDefaultPath(), code), piece.getName()), "UTF-8"));

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        // The recipient is the MAIL parameter of ENVOYER and the subject is the form's title.
        assertEquals("contact@localhost", mails[0].getAllRecipients()[0].toString());
        assertEquals("Contact", mails[0].getSubject());
        String corps = GreenMailUtil.getBody(mails[0]);
        // The body is quoted-printable, so the é of Qualité appears as its encoded UTF-8 bytes.
        assertTrue(corps, corps.contains("Sujets : Prix, Qualit=C3=A9") && corps.contains("Votre nom : Jean"));
    }

    @Test
    public void boutonAvecDestinationRedirige() throws Exception {
        // This button has an empty MAIL and a DESTINATION; creerFormulaire left ADMIN signed in,
        // so the submission skips the image check.
        String autre = creerFormulaire("Rappel", "0", "INPUT|TEL|Téléphone||", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=&DESTINATION=MERCI|");
        String sortie = soumettre(autre, "1", "TEL", "0102030405");
        // The redirect goes to the free page named by DESTINATION, with LANGUE=0.
        assertTrue(sortie, sortie.startsWith("ECRAN: REDIRECTION\nREDIRECTION: http://localhost:8080/pagelibre/MERCI?LANGUE=0"));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void saisiesRefusees() throws Exception {
        String sortie = soumettre(code, "6", "NOM", "Jean");
        assertTrue(sortie, sortie.contains("ERREUR: Veuillez recopier le mot affiché dans l'image."));
        // Requesting the image sets the word to copy. The first wrong answer is reported as a
        // mismatch and a second one, with no new image, as expired, so each image serves a single
        // attempt.
        SG.traiter("/captcha?image");
        sortie = soumettre(code, "6", "NOM", "Jean", "VALIDATION_ANONYME", "faux");
        assertTrue(sortie, sortie.contains("ERREUR: Le mot recopié ne correspond pas à l'image."));
        sortie = soumettre(code, "6", "NOM", "Jean", "VALIDATION_ANONYME", "faux");
        assertTrue(sortie, sortie.contains("ERREUR: L'image de validation a expiré"));

        // creerFormulaire signs ADMIN in again, which is why a sign-out and a fresh image come
        // before the anonymous try.
        String unique = creerFormulaire("Inscription", "1", "INPUT|NOM|Nom||", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=|");
        SG.traiter("/logout");
        SG.traiter("/captcha?image");
        sortie = soumettre(unique, "1", "NOM", "Jean", "VALIDATION_ANONYME", "faux");
        assertTrue(sortie, sortie.contains("ERREUR: Le mot recopié"));

        // None of the refused attempts stored a submission or sent mail.
        assertTrue(saisies(code).isEmpty());
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void enregistrementUniqueMisAJourParUtilisateur() throws Exception {
        String unique = creerFormulaire("Inscription", "1", "INPUT|NOM|Nom||", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=|");
        // Both submissions come from ADMIN, so the second replaces the first instead of adding a
        // row, and the row's CODE_UNIQUE is that user's code.
        soumettre(unique, "1", "NOM", "Premier");
        soumettre(unique, "1", "NOM", "Second");
        assertEquals(1, saisies(unique).size());
        assertEquals("Second", saisies(unique).get(0).getProperty("NOM"));
        assertEquals("ADMIN", colonne("select CODE_UNIQUE from CONTENUFORMULAIRE").get(0));
        SG.traiter("/login?CODE=REDACTEUR");
        // Another user gets a row of their own.
        soumettre(unique, "1", "NOM", "Autre");
        assertEquals(2, saisies(unique).size());
        SG.traiter("/logout");
        // An anonymous submission to a form kept once per user is not stored: its output has no
        // SAISIE_DATE and the count stays at two.
        String sortie = soumettre(unique, "1", "NOM", "Anonyme");
        assertNull(valeur(sortie, "SAISIE_DATE"));
        assertEquals(2, saisies(unique).size());
    }
}
