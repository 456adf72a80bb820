/*
 * Exercises the form back office end to end. The tests build a form's model field by field,
 * reorder and delete fields and items, duplicate, purge and delete forms, list them by mode, and
 * refuse writes outside a user's rights. Results are checked against the FORMULAIRE rows, the
 * stored submissions and the model read back as Properties. One test drives FormulaireDB directly
 * to check schema selection and statement closing. Tests that set system properties clear them in
 * finally blocks, so later tests see the defaults.
 */
package com.ixtevo.formulaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jaldavex.jtf.core.SG;
import com.jaldavex.jtf.database.ContexteDao;
import com.jaldavex.jtf.database.OMContext;
import com.ixtevo.formulaire.processus.TraitementFormulaire;
import com.ixtevo.formulaire.sgbd.FormulaireDB;
import com.ixtevo.formulaire.util.FormulaireUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The back office, through the host's front servlet, and the forms' persistence. */
public class BackOfficeTest extends SGSupport {

    /**
     * COMPLET yields eight fields. The checks sample the first field's required flag, the checkbox
     * list in field 4 with three items, and field 6 as a saving button.
     */
    @Test
    public void creerUnFormulaire() throws Exception {
        String code = creerFormulaire("Contact", "0", COMPLET);
        assertEquals(1, colonne("select CODE from FORMULAIRE where TITRE = 'Contact' and ENREGISTREMENT_UNIQUE = '0'").size());
        Properties modele = modele(code);
        assertEquals("8", modele.getProperty("LISTE_NB_CHAMPS"));
        assertEquals("NOM", modele.getProperty("CHAMP0_CODE"));
        assertEquals("1", modele.getProperty("CHAMP0_OBLIGATOIRE"));
        assertEquals("CB", modele.getProperty("CHAMP4_TYPE_LISTE"));
        assertEquals("3", modele.getProperty("CHAMP4_NB_ITEM"));
        assertEquals("Délai", modele.getProperty("CHAMP4_ITEM1_LIBELLE"));
        assertEquals("ENREGISTRER", modele.getProperty("CHAMP6_TYPE_ACTION"));
    }

    /**
     * The model is built step by step and never saved. A refused field type and a duplicate code
     * therefore leave one field and no FORMULAIRE row.
     */
    @Test
    public void erreursDuModeleRefusees() throws Exception {
        SG.traiter("/login?CODE=ADMIN");
        sg("ACTION", "AJOUTER");
        // A TYPE_CHAMP of 0000 is answered with the missing-type message.
        String sortie = sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "AFFICHER_CHAMP", "NUMERO_CHAMP", "0", "TYPE_CHAMP", "0000");
        assertTrue(sortie, sortie.contains("ERREUR: Vous devez spécifier le type de champ !"));
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "AFFICHER_CHAMP", "NUMERO_CHAMP", "0", "TYPE_CHAMP", "INPUT");
        sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "VALIDER", "NUMERO_CHAMP", "0", "CHAMP0_CODE", "NOM", "CHAMP0_LIBELLE", "Nom");
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "AFFICHER_CHAMP", "NUMERO_CHAMP", "1", "TYPE_CHAMP", "INPUT");
        sortie = sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "VALIDER", "NUMERO_CHAMP", "1", "CHAMP1_CODE", "NOM", "CHAMP1_LIBELLE", "Autre");
        assertTrue(sortie, sortie.contains("ERREUR: Le code NOM existe déjà"));
        assertEquals("1", valeur(sortie, "LISTE_NB_CHAMPS"));
        assertTrue(colonne("select CODE from FORMULAIRE").isEmpty());
    }

    @Test
    public void modifierDeplacerEtSupprimerChampsEtItems() throws Exception {
        // Field specs are split by "|" into type, code, label, parameters such as TYPE_LISTE=RD,
        // and items given as code:label pairs.
        String code = creerFormulaire("Enquête", "0", "INPUT|A|Champ A||", "INPUT|B|Champ B||", "INPUT|C|Champ C||",
            "SELECT|L|Liste|TYPE_LISTE=RD|X:Item X,Y:Item Y,Z:Item Z");
        sg("ACTION", "MODIFIER", "CODE", code);
        // Fields start as A, B, C, L. Raising field 1 gives B, A, C, L; lowering field 1 gives B,
        // C, A, L; deleting field 0 leaves C, A, L, so field 2 is the list. Its items X, Y, Z
        // become X, Z, Y, then Z, X, Y, and finally Z, X once item 2 is dropped.
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "MONTER_CHAMP", "NUMERO_CHAMP", "1");
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "DESCENDRE_CHAMP", "NUMERO_CHAMP", "1");
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "SUPPRIMER_CHAMP", "NUMERO_CHAMP", "0");
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "MODIFIER_CHAMP", "NUMERO_CHAMP", "2");
        sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "MONTER_ITEM", "NUMERO_CHAMP", "2", "NUMERO_ITEM", "2");
        sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "DESCENDRE_ITEM", "NUMERO_CHAMP", "2", "NUMERO_ITEM", "0");
        sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "SUPPRIMER_ITEM", "NUMERO_CHAMP", "2", "NUMERO_ITEM", "2");
        sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "VALIDER", "NUMERO_CHAMP", "2");
        String sortie = sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "VALIDER", "TITRE", "Enquête modifiée");
        assertTrue(sortie, sortie.contains("CONFIRMATION: Le formulaire « Enquête modifiée » a été enregistré."));
        Properties modele = modele(code);
        assertEquals("3", modele.getProperty("LISTE_NB_CHAMPS"));
        assertEquals("C", modele.getProperty("CHAMP0_CODE"));
        assertEquals("A", modele.getProperty("CHAMP1_CODE"));
        assertEquals("2", modele.getProperty("CHAMP2_NB_ITEM"));
        assertEquals("Z", modele.getProperty("CHAMP2_ITEM0_CODE"));
        assertEquals("Item X", modele.getProperty("CHAMP2_ITEM1_LIBELLE"));
    }

    @Test
    public void modificationRefuseeSansDroitM() throws Exception {
        String code = creerFormulaire("Contact", "0", "INPUT|NOM|Nom||");
        SG.traiter("/logout");
        SG.traiter("/login?CODE=CONSULTANT");
        // A consultant can open the form, but saving it is refused and the stored title stays
        // Contact.
        sg("ACTION", "MODIFIER", "CODE", code);
        String sortie = sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "VALIDER", "TITRE", "Piraté");
        assertTrue(sortie, sortie.contains("ERREUR: Opération interdite : enregistrement hors de votre périmètre"));
        assertEquals("Contact", colonne("select TITRE from FORMULAIRE where CODE = ?", code).get(0));
    }

    @Test
    public void refusesHorsPerimetreDuFormulaireEnregistre() throws Exception {
        // The button with TYPE_ACTION=ENREGISTRER lets a submission be stored later in this test.
        String code = creerFormulaire("Contact", "0", "INPUT|NOM|Nom||", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=|");
        // Set only for this block and cleared in finally, so the consultant steps below and other
        // tests run without it.
        System.setProperty("utilisateur.REDACTEUR.permissions", "TECH/for/M/DIRCOM");
        try {
            SG.traiter("/login?CODE=REDACTEUR");
            sg("ACTION", "MODIFIER", "CODE", code);
            // Attaching the form under DIRCOM is still refused with this permission in place.
            String sortie = sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "VALIDER", "TITRE", "Pris", "CODE_RATTACHEMENT", "DIRCOM");
            assertTrue(sortie, sortie.contains("ERREUR: Opération interdite : enregistrement hors de votre périmètre"));
        } finally {
            System.clearProperty("utilisateur.REDACTEUR.permissions");
        }
        soumettre(code, "1", "NOM", "Jean");
        SG.traiter("/login?CODE=CONSULTANT");
        // The consultant can neither purge (VIDER) nor delete (SUPPRIMER): the title and the
        // single submission remain.
        for (String action : new String[] {"VIDER", "SUPPRIMER"}) {
            String sortie = sg("ACTION", action, "CODE", code);
            assertTrue(sortie, sortie.contains("ERREUR: Opération interdite : enregistrement hors de votre périmètre"));
        }
        assertEquals("Contact", colonne("select TITRE from FORMULAIRE where CODE = ?", code).get(0));
        assertEquals(1, saisies(code).size());
    }

    @Test
    public void requetesSurLeSchemaDonneEtToutesFermees() throws Exception {
        sql("create database if not exists formulaire_schema");
        sql("create table if not exists formulaire_schema.FORMULAIRE like FORMULAIRE");
        // The side schema persists between runs, so its table is emptied first.
        sql("delete from formulaire_schema.FORMULAIRE");
        Connection connexion = ContexteDao.connexion();
        List<Statement> requetes = new ArrayList<>();
        // Records every Statement the proxied connection creates, so the last loop can check that
        // each one was closed. Each getConnection call wraps the same real connection.
        OMContext ctx = () -> (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, methode, arguments) -> {
                Object resultat = methode.invoke(connexion, arguments);
                if (resultat instanceof Statement) {
                    requetes.add((Statement) resultat);
                }
                return resultat;
            });
        FormulaireDB formulaire = new FormulaireDB();
        // With formulaire_schema named here, the add, update and select below are expected to
        // reach that schema, which leaves the FORMULAIRE table itself empty.
        formulaire.setParam(ctx, "formulaire_schema");
        formulaire.setCode("Q1");
        formulaire.add();
        formulaire.setTitre("Qualifié");
        formulaire.update();
        assertEquals(1, formulaire.select("where T1.CODE = 'Q1'"));
        // nextItem is called until it returns false; only after that is every recorded statement
        // required to be closed.
        while (formulaire.nextItem()) {
            assertEquals("Qualifié", formulaire.getTitre());
        }
        assertTrue(colonne("select CODE from FORMULAIRE").isEmpty());
        for (Statement requete : requetes) {
            assertTrue(requete.isClosed());
        }
    }

    /**
     * The static lstTypeAction cache is reset to null by reflection before the login, so the value
     * read back reflects formulaire.action3 rather than a list cached earlier. The timeout fails
     * the test instead of letting it hang.
     */
    @Test(timeout = 20000)
    public void actionMalParametreeIgnoree() throws Exception {
        System.setProperty("formulaire.action3", "INCOMPLETE;Incomplète");
        try {
            Field lstTypeAction = TraitementFormulaire.class.getDeclaredField("lstTypeAction");
            lstTypeAction.setAccessible(true);
            lstTypeAction.set(null, null);
            SG.traiter("/login?CODE=ADMIN");
            // The entry set in formulaire.action3 must be left out, keeping only the two actions.
            assertEquals("{ANNULER=Annuler, ENREGISTRER=Enregistrer}", valeur(sg("ACTION", "AJOUTER"), "LISTE_TYPE_ACTION"));
        } finally {
            System.clearProperty("formulaire.action3");
        }
    }

    @Test
    public void dupliquer() throws Exception {
        String code = creerFormulaire("Contact", "0", "INPUT|NOM|Nom||");
        // The duplicate answers with a new CODE. After saving it under a new title, its model text
        // must still equal the source's.
        String copie = valeur(sg("ACTION", "DUPLIQUER", "CODE", code), "CODE");
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "VALIDER", "TITRE", "Contact (copie)");
        assertNotEquals(code, copie);
        assertEquals(colonne("select MODELE from FORMULAIRE where CODE = ?", code), colonne("select MODELE from FORMULAIRE where CODE = ?", copie));
    }

    @Test
    public void purgerPuisSupprimer() throws Exception {
        String code = creerFormulaire("Contact", "0", "INPUT|NOM|Nom||", "EVENT|OK|OK|TYPE_ACTION=ENREGISTRER&MAIL=|");
        soumettre(code, "1", "NOM", "Jean");
        File dossier = new File(FormulaireUtil.getFormsDefaultPath(), code);
        // Writing this file creates the form's folder, so purging must remove both the submissions
        // and the folder.
        FileUtils.writeStringToFile(new File(dossier, "pj.txt"), "pièce", "UTF-8");
        String sortie = sg("ACTION", "VIDER", "CODE", code);
        assertTrue(sortie, sortie.contains("CONFIRMATION: Les saisies du formulaire « Contact » ont été supprimées."));
        assertTrue(saisies(code).isEmpty());
        assertFalse(dossier.exists());

        // The folder is recreated so the test shows that deletion removes it as well as the
        // FORMULAIRE row.
        FileUtils.writeStringToFile(new File(dossier, "pj.txt"), "pièce", "UTF-8");
        sortie = sg("ACTION", "SUPPRIMER", "CODE", code);
        assertTrue(sortie, sortie.contains("CONFIRMATION: Le formulaire « Contact » a été supprimé."));
        assertTrue(colonne("select CODE from FORMULAIRE").isEmpty());
        assertFalse(dossier.exists());
    }

    @Test
    public void listeSelonLesDroitsParTitre() throws Exception {
        creerFormulaire("Beta", "0", "INPUT|NOM|Nom||");
        creerFormulaire("Alpha", "0", "INPUT|NOM|Nom||");
        // Beta is created first, yet Alpha is listed first, so the list is expected in title
        // order.
        String sortie = sg("ACTION", "AFFICHER_LISTE", "MODE_FORMULAIRE", "MODIFICATION");
        assertEquals("2", valeur(sortie, "LISTE_NB_ITEMS"));
        assertEquals("Alpha", valeur(sortie, "LIBELLE0"));
        assertEquals("Beta", valeur(sortie, "LIBELLE1"));
        SG.traiter("/login?CODE=CONSULTANT");
        // For a consultant, the deletion and insertion lists are empty while the extraction list
        // still shows both forms.
        assertEquals("0", valeur(sg("ACTION", "AFFICHER_LISTE", "MODE_FORMULAIRE", "SUPPRESSION"), "LISTE_NB_ITEMS"));
        assertEquals("0", valeur(sg("ACTION", "AFFICHER_LISTE", "MODE_FORMULAIRE", "INSERTION"), "LISTE_NB_ITEMS"));
        assertEquals("2", valeur(sg("ACTION", "AFFICHER_LISTE", "MODE_FORMULAIRE", "EXTRACTION"), "LISTE_NB_ITEMS"));
    }

    @Test
    public void preparerInsertion() throws Exception {
        String code = creerFormulaire("Contact", "0", "INPUT|NOM|Nom||");
        sg("ACTION", "AFFICHER_LISTE", "MODE_FORMULAIRE", "INSERTION");
        // Picking a form from the insertion list opens DETAIL_INSERTION with the form's fields and
        // its list of layouts.
        String sortie = sg("ECRAN_LOGIQUE", "LISTE", "ACTION", "INSERTION", "CODE", code);
        assertTrue(sortie, sortie.startsWith("ECRAN: DETAIL_INSERTION"));
        assertEquals("NOM", valeur(sortie, "CHAMP0_CODE"));
        assertTrue(valeur(sortie, "LISTE_DISPOSITION"), valeur(sortie, "LISTE_DISPOSITION").contains("DISPOSITION1=Formulaire complet"));
    }

    @Test
    public void sansUtilisateurLeBackOfficeMeneAuLogin() throws Exception {
        // Without a login, the back office answers with the LOGIN screen.
        assertTrue(sg("ACTION", "AFFICHER_LISTE").startsWith("ECRAN: LOGIN"));
    }
}
