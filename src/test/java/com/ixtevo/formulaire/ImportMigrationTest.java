/*
 * Tests two ways stored forms enter the module. The /import request reads a JSON export of a form
 * and its submissions, written here with Jackson. The /migration request rewrites forms stored
 * before fields and items had codes. Both are checked through the module's own outputs: the
 * back-office list, the rendered page and the CSV extraction.
 */
package com.ixtevo.formulaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrafen.core.webapp.WebAppUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldavex.jtf.core.SG;
import com.ixtevo.formulaire.bean.ContenuformulaireBean;
import com.ixtevo.formulaire.bean.FormulaireBean;
import com.ixtevo.formulaire.bean.FormulaireBeanExport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Importing an export, migrating forms stored without codes. */
public class ImportMigrationTest extends SGSupport {

    /**
     * Makes the same two requests as an extraction; the signed-in user must be allowed to extract,
     * and the CSV is read from the private download folder.
     */
    private static String extraireCsv(String code) throws Exception {
        sg("ACTION", "EXTRAIRE", "CODE", code);
        String sortie = sg("ECRAN_LOGIQUE", "DETAIL_EXTRACTION", "TYPE_EXTRACTION", "CSV");
        return FileUtils.readFileToString(new File(WebAppUtil.getDownloadPrivatePath(), valeur(sortie, "EXTRACTION_FILE")), "UTF-8");
    }

    @Test
    public void importerUnFormulaireEtSesSaisies() throws Exception {
        // Reuses the MODELE text of a form built through the back office, so the imported form
        // gets a model in the stored format; its SPORT radio list has the items VELO and NAGE.
        String modele = colonne("select MODELE from FORMULAIRE where CODE = ?",
            creerFormulaire("Modèle", "0", "INPUT|NOM|Nom||", "INPUT|AGE|Âge||", "SELECT|SPORT|Sport|TYPE_LISTE=RD|VELO:Vélo,NAGE:Natation", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=|")).get(0);
        // Only the created form is removed; it had no submissions, so the tables hold nothing but
        // what the imports add.
        sql("delete from FORMULAIRE");
        FormulaireBean bean = new FormulaireBean();
        bean.setCode("IMPORT1");
        bean.setTitre("Club sportif");
        bean.setEnregistrementUnique("0");
        bean.setModele(modele);
        Map<Long, ContenuformulaireBean> contenus = new HashMap<>();
        for (String saisie : new String[] {"NOM=Alice\nAGE=31\nSPORT=VELO\n", "NOM=Zoé\nAGE=45\nSPORT=NAGE\n"}) {
            ContenuformulaireBean contenu = new ContenuformulaireBean();
            contenu.setCodeFormulaire("IMPORT1");
            // The map's size before each put gives both the key and the code: S0 for the first
            // submission, S1 for the second.
            contenu.setCodeUnique("S" + contenus.size());
            // Each INSTANCE is properties text keyed by field code.
            contenu.setInstance(saisie);
            contenus.put((long) contenus.size(), contenu);
        }
        FormulaireBeanExport export = new FormulaireBeanExport();
        export.setBean(bean);
        export.setContenusFormulaire(contenus);
        File fichier = File.createTempFile("export", ".json");
        new ObjectMapper().writeValue(fichier, export);

        assertEquals("Formulaire importé : IMPORT1", SG.traiter("/import?FICHIER=" + fichier.getPath()));
        // ADMIN, still signed in from creerFormulaire, sees the imported title as the first list
        // entry.
        assertEquals("Club sportif", valeur(sg("ACTION", "AFFICHER_LISTE", "MODE_FORMULAIRE", "MODIFICATION"), "LIBELLE0"));
        assertTrue(SG.traiter("/page?CODE=IMPORT1&STYLE=DISPOSITION1&ELEMENTS=").contains("<label for=\"AGE\">Âge</label>"));
        String csv = extraireCsv("IMPORT1");
        // Rows come newest first, S1 then S0. The five date and user columns are empty because the
        // import holds no date or user, and the stored VELO and NAGE show as their labels.
        assertTrue(csv, csv.contains("\r\nS1;;;;;;Zoé;45;Natation\r\nS0;;;;;;Alice;31;Vélo\r\n"));

        bean.setCode("IMPORT2");
        // Imports the same bean under a new code with no submissions: a second form is added and
        // the two submission rows stay as they were.
        export.setContenusFormulaire(null);
        new ObjectMapper().writeValue(fichier, export);
        assertEquals("Formulaire importé : IMPORT2", SG.traiter("/import?FICHIER=" + fichier.getPath()));
        assertEquals(2, colonne("select CODE from FORMULAIRE").size());
        assertEquals(2, colonne("select CODE_UNIQUE from CONTENUFORMULAIRE").size());
    }

    @Test
    public void migrerLesFormulairesSansCodes() throws Exception {
        // A model in the older shape: fields and items have labels but no CHAMPn_CODE, and only
        // the second item of Couleurs has a code, V.
        String modele = "LISTE_NB_CHAMPS=2\n"
            + "CHAMP0_TYPE=INPUT\nCHAMP0_LIBELLE=Ville\nCHAMP0_OBLIGATOIRE=0\nCHAMP0_NB_ITEM=0\nCHAMP0_TYPE_LISTE=\nCHAMP0_NBCARMAX=32\n"
            + "CHAMP1_TYPE=SELECT\nCHAMP1_LIBELLE=Couleurs\nCHAMP1_OBLIGATOIRE=0\nCHAMP1_NB_ITEM=3\nCHAMP1_TYPE_LISTE=CB\n"
            + "CHAMP1_ITEM0_LIBELLE=Rouge\nCHAMP1_ITEM0_SELECTION=\nCHAMP1_ITEM1_CODE=V\nCHAMP1_ITEM1_LIBELLE=Vert\nCHAMP1_ITEM1_SELECTION=\nCHAMP1_ITEM2_LIBELLE=Bleu\nCHAMP1_ITEM2_SELECTION=\n";
        sql("insert into FORMULAIRE (CODE, TITRE, ENREGISTREMENT_UNIQUE, MODELE) values ('ANCIEN', 'Ancien', '0', ?)", modele);
        // Older submissions key input values by CHAMPn_INSTANCE and list choices by one 0 or 1
        // flag per item.
        sql("insert into CONTENUFORMULAIRE (CODE_FORMULAIRE, CODE_UNIQUE, INSTANCE) values ('ANCIEN', 'S1', ?)", "CHAMP0_INSTANCE=Lyon\nCHAMP1_ITEM0=1\nCHAMP1_ITEM1=0\nCHAMP1_ITEM2=1\n");
        sql("insert into CONTENUFORMULAIRE (CODE_FORMULAIRE, CODE_UNIQUE, INSTANCE) values ('ANCIEN', 'S2', ?)", "CHAMP0_INSTANCE=Nantes\nCHAMP1_ITEM0=0\nCHAMP1_ITEM1=1\nCHAMP1_ITEM2=0\n");

        assertEquals("Migration : OK", SG.traiter("/migration"));
        Properties migre = modele("ANCIEN");
        // After migration, a field without a code takes its label as code, an item without a code
        // takes its label too, and an existing code is kept.
        assertEquals("Ville", migre.getProperty("CHAMP0_CODE"));
        assertEquals("Rouge", migre.getProperty("CHAMP1_ITEM0_CODE"));
        assertEquals("V", migre.getProperty("CHAMP1_ITEM1_CODE"));
        assertEquals("Lyon", saisies("ANCIEN").get(0).getProperty("Ville"));
        // Submissions are rekeyed by the new codes, and ticked items are joined by commas in item
        // order: S1's flags 1, 0, 1 give Rouge,Bleu and S2's give V.
        assertEquals("Rouge,Bleu", saisies("ANCIEN").get(0).getProperty("Couleurs"));
        assertEquals("V", saisies("ANCIEN").get(1).getProperty("Couleurs"));
        // The rewritten S1 renders with its third checkbox, Bleu, ticked.
        assertTrue(SG.traiter("/page?CODE=ANCIEN&STYLE=DISPOSITION1&ELEMENTS=&CODE_UNIQUE=S1").contains("id=\"Couleurs_2\" name=\"Couleurs_2\" value=\"1\" checked=\"checked\""));
        // viderBase signed everyone out, and an extraction needs a signed-in user who has the
        // right.
        SG.traiter("/login?CODE=ADMIN");
        assertTrue(extraireCsv("ANCIEN").endsWith("S1;;;;;;Lyon;\"Rouge Bleu\"\r\n\n"));
    }
}
