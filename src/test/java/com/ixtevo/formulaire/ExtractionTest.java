/*
 * Tests extracting a form's stored submissions as an HTML table, a CSV file, survey counts in HTML
 * and CSV, and a ZIP of attachments. Before each test, saisir builds a form of five fields and
 * posts three submissions to its button, field number 4, while ADMIN is still signed in from
 * creerFormulaire. Each extraction takes two requests: one opens the extraction screen for the
 * form and the next picks a type. The file name comes from the EXTRACTION_FILE line and is looked
 * up under the private download folder.
 */
package com.ixtevo.formulaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrafen.core.webapp.WebAppUtil;
import com.jaldavex.jtf.core.SG;

import java.io.File;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;

/** Extracting a form's submissions, through the host's front servlet. */
public class ExtractionTest extends SGSupport {

    private String code;

    private File piece;

    @Before
    public void saisir() throws Exception {
        code = creerFormulaire("Sondage", "0", "INPUT|NOM|Nom||", "TEXTAREA|MESSAGE|Message||",
            "SELECT|SUJETS|Sujets|TYPE_LISTE=CB|PRIX:Prix,DELAI:Délai,QUALITE:Qualité", "FILE|PJ|Pièce||",
            "EVENT|OK|Envoyer|TYPE_ACTION=ENREGISTRER&MAIL=|");
        // An empty temporary file, attached only to the second submission; the extractions are
        // expected to show its name and the ZIP to hold it.
        piece = File.createTempFile("rapport", ".pdf");
        // The values are chosen to test escaping: a semicolon and double quotes here, a line break
        // in the next, HTML markup in the last. SUJETS_0 and SUJETS_2 tick the first and third
        // items, Prix and Qualité.
        soumettre(code, "4", "NOM", "Dupont; Jean", "MESSAGE", "Il a dit \"bonjour\"", "SUJETS_0", "1", "SUJETS_2", "1");
        soumettre(code, "4", "NOM", "Durand", "MESSAGE", "ligne 1\nligne 2", "SUJETS_1", "1", "PJ", piece.getPath());
        soumettre(code, "4", "NOM", "Petit", "MESSAGE", "<b>gras</b>", "SUJETS_0", "1");
    }

    /**
     * The first request selects the form and the second asks for the extraction type; only the
     * second one's output is returned.
     */
    private String extraire(String formulaire, String type) throws Exception {
        sg("ACTION", "EXTRAIRE", "CODE", formulaire);
        return sg("ECRAN_LOGIQUE", "DETAIL_EXTRACTION", "TYPE_EXTRACTION", type);
    }

    private static File fichier(String sortie) {
        // The whole output is the assertion message, so a refusal shows its error text.
        assertTrue(sortie, sortie.startsWith("ECRAN: EXTRAIRE"));
        return new File(WebAppUtil.getDownloadPrivatePath(), valeur(sortie, "EXTRACTION_FILE"));
    }

    @Test
    public void extraireEnTableauHtml() throws Exception {
        String sortie = sg("ACTION", "EXTRAIRE", "CODE", code);
        assertTrue(sortie, sortie.startsWith("ECRAN: DETAIL_EXTRACTION") && sortie.contains("\nTITRE=Sondage\n"));
        for (String type : new String[] {"HTML=", "CSV=", "SONDAGE=", "CSV_SONDAGE=", "PJ="}) {
            assertTrue(valeur(sortie, "LISTE_TYPE_EXTRACTION").contains(type));
        }
        sortie = sg("ECRAN_LOGIQUE", "DETAIL_EXTRACTION", "TYPE_EXTRACTION", "HTML");
        assertEquals("text/html", valeur(sortie, "EXTRACTION_TYPE"));
        String html = FileUtils.readFileToString(fichier(sortie), "UTF-8");
        assertEquals(1, StringUtils.countMatches(html, "<table"));
        // Four rows, a header and the three submissions, each of ten cells: six submission columns
        // (code, date and four user ones) plus the form's four input fields, the same ten that the
        // CSV header lists.
        assertEquals(4, StringUtils.countMatches(html, "<tr>"));
        assertEquals(4 * 10, StringUtils.countMatches(html, "<td>"));
        // Rows are expected newest first: Petit, posted last, comes before Durand, and Durand
        // before Dupont.
        assertTrue(html.indexOf("Petit") < html.indexOf("Durand") && html.indexOf("Durand") < html.indexOf("Dupont"));
        // Line breaks become <br/>, markup is escaped, and each cell starts with a non-breaking
        // space.
        assertTrue(html.contains("<td>&nbsp;ligne 1<br/>ligne 2</td>") && html.contains("&lt;b&gt;gras&lt;/b&gt;"));
        assertTrue(html.contains("<td>&nbsp;Prix<br/>Qualit&eacute;</td>") && html.contains("<td>&nbsp;" + piece.getName() + "</td>"));
    }

    @Test
    public void csvGuillemetsLibellesMultiplesBomEtCrlf() throws Exception {
        // The file is expected to start with a UTF-8 byte order mark and to end each row with
        // CRLF.
        String csv = FileUtils.readFileToString(fichier(extraire(code, "CSV")), "UTF-8");
        assertTrue(csv.startsWith("\uFEFFCode;Date saisie;Code utilisateur;Nom utilisateur;Prénom utilisateur;Email utilisateur;Nom;Message;Sujets;Pièce\r\n"));
        String[] lignes = csv.split("\r\n", -1);
        // With limit -1 the trailing part is kept: header, three rows, then a lone line feed after
        // the last CRLF, five parts in all.
        assertEquals(5, lignes.length);
        assertEquals("\n", lignes[4]);
        // Submissions carry the signed-in ADMIN user's code, names and email, and with no
        // attachment the row ends on an empty column.
        assertTrue(lignes[1], lignes[1].endsWith(";ADMIN;Martin;Claire;claire.martin@localhost;Petit;<b>gras</b>;Prix;"));
        assertTrue(lignes[2], lignes[2].endsWith(";Durand;\"ligne 1 ligne 2\";Délai;" + piece.getName()));
        // A value with a semicolon or a double quote is quoted and its inner quotes doubled, and
        // several ticked labels are joined by a space.
        assertTrue(lignes[3], lignes[3].endsWith(";\"Dupont; Jean\";\"Il a dit \"\"bonjour\"\"\";\"Prix Qualité\";"));
    }

    @Test
    public void sondagesComptentLesSaisiesParItem() throws Exception {
        String html = FileUtils.readFileToString(fichier(extraire(code, "SONDAGE")), "UTF-8");
        // Counts traced from saisir: 3 submissions in total, Prix ticked twice (first and third),
        // Délai once, Qualité once.
        assertTrue(html, html.contains("<td>&nbsp;Sujets : D&eacute;lai</td>") && html.contains("<tr><td>&nbsp;3</td>\r\n<td>&nbsp;2</td>\r\n<td>&nbsp;1</td>\r\n<td>&nbsp;1</td>"));
        assertEquals("\uFEFFTotal;Sujets : Prix;Sujets : Délai;Sujets : Qualité\r\n3;2;1;1\r\n\n",
            FileUtils.readFileToString(fichier(extraire(code, "CSV_SONDAGE")), "UTF-8"));
    }

    @Test
    public void piecesJointesEnZipOuAucune() throws Exception {
        try (ZipFile zip = new ZipFile(fichier(extraire(code, "PJ")))) {
            // Only the second submission had an attachment, so the archive holds that single file
            // under its own name.
            assertEquals(1, zip.size());
            assertEquals(piece.getName(), zip.entries().nextElement().getName());
        }
        // A form without a FILE field is expected to give an error instead of an archive.
        String sans = creerFormulaire("Sans pièce", "0", "INPUT|NOM|Nom||");
        assertTrue(extraire(sans, "PJ").contains("ERREUR: Aucune pièce jointe pour ce formulaire"));
    }

    @Test
    public void extractionsRefusees() throws Exception {
        // An empty type is refused; then signing in as REDACTEUR replaces ADMIN, and that user is
        // expected to be refused the extraction.
        assertTrue(extraire(code, "").contains("ERREUR: Veuillez choisir un type d'extraction"));
        SG.traiter("/login?CODE=REDACTEUR");
        assertTrue(extraire(code, "CSV").contains("ERREUR: Opération interdite : vous n'avez pas le droit d'extraire"));
    }
}
