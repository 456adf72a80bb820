/*
 * Lets the tests use the module only through SG.traiter, the host's request entry point, plus
 * direct SQL on the FORMULAIRE and CONTENUFORMULAIRE tables to check what was stored. SG is
 * initialised once per class. Before each test the user is signed out, both tables are emptied and
 * the forms file folder is deleted. Requests to the form process go through sg, which adds the
 * fixed PROC and EXT parameters. creerFormulaire and soumettre build on sg to walk the back-office
 * screens and post submissions, and valeur reads a KEY=value line from any output.
 */
package com.ixtevo.formulaire;

import com.jaldavex.jtf.core.SG;
import com.jaldavex.jtf.database.ContexteDao;
import com.ixtevo.formulaire.util.FormulaireUtil;

import java.io.File;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Drives the host's front servlet as a user would, line by line, on empty tables.
 */
public abstract class SGSupport {

    /** A form with every kind of field: TYPE|CODE|Libellé|extra parameters|ITEM:Libellé,... */
    protected static final String[] COMPLET = {
        "INPUT|NOM|Votre nom|OBLIGATOIRE=1|", "TEXTAREA|MESSAGE|Votre message||", "FILE|PJ|Pièce jointe||",
        "SELECT|AVIS|Satisfait ?|TYPE_LISTE=RD|OUI:Oui,NON:Non",
        "SELECT|SUJETS|Sujets|TYPE_LISTE=CB|PRIX:Prix,DELAI:Délai,QUALITE:Qualité",
        "SELECT|VILLE|Ville|TYPE_LISTE=S1|LYON:Lyon,NANTES:Nantes",
        "EVENT|ENVOYER|Envoyer|TYPE_ACTION=ENREGISTRER&MAIL=contact@localhost|", "EVENT|EFFACER|Effacer|TYPE_ACTION=ANNULER|"};

    @BeforeClass
    public static void initialiser() throws Exception {
        SG.initialiser();
    }

    @Before
    public void viderBase() throws Exception {
        // Signing out comes first so that a user left signed in by the previous test does not
        // carry over.
        SG.traiter("/logout");
        sql("delete from FORMULAIRE");
        sql("delete from CONTENUFORMULAIRE");
        FileUtils.deleteDirectory(new File(FormulaireUtil.getFormsDefaultPath()));
    }

    /** One request to the form process; parameters as name, value, name, value... */
    protected static String sg(String... parametres) throws Exception {
        StringBuilder ligne = new StringBuilder("/servlet/com.jaldavex.jtf.core.SG?PROC=SAISIE_FORMULAIRE&EXT=formulaire");
        // Parameters go in pairs, name then value; only the values are URL-encoded, and an odd
        // count throws because the last name has no value.
        for (int i = 0; i < parametres.length; i += 2) {
            ligne.append('&').append(parametres[i]).append('=').append(URLEncoder.encode(parametres[i + 1], "UTF-8"));
        }
        return SG.traiter(ligne.toString());
    }

    /** Creates a form through the back office as ADMIN, who stays signed in; returns its code. */
    protected static String creerFormulaire(String titre, String unique, String... champs) throws Exception {
        SG.traiter("/login?CODE=ADMIN");
        // The AJOUTER output's CODE line gives the new form's code, which every later step uses.
        String code = valeur(sg("ACTION", "AJOUTER"), "CODE");
        for (int n = 0; n < champs.length; n++) {
            // The limit -1 keeps trailing empty parts: "INPUT|NOM|Nom||" gives five parts with the
            // last two empty, so champ[3] and champ[4] exist.
            String[] champ = champs[n].split("\\|", -1);
            String numero = String.valueOf(n);
            sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "AFFICHER_CHAMP", "NUMERO_CHAMP", numero, "TYPE_CHAMP", champ[0]);
            // Items are CODE:Label pairs separated by commas, each opened and then validated in
            // turn, so a label containing a comma or a colon would be cut.
            String[] items = champ[4].isEmpty() ? new String[0] : champ[4].split(",");
            for (int j = 0; j < items.length; j++) {
                String item = "CHAMP" + n + "_ITEM" + j;
                sg("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "AFFICHER_ITEM", "NUMERO_CHAMP", numero, "NUMERO_ITEM", String.valueOf(j));
                sg("ECRAN_LOGIQUE", "DETAIL_ITEM", "ACTION", "VALIDER", "NUMERO_CHAMP", numero, "NUMERO_ITEM", String.valueOf(j),
                    item + "_CODE", items[j].split(":")[0], item + "_LIBELLE", items[j].split(":")[1]);
            }
            List<String> valider = new ArrayList<>();
            // Extra parameters become CHAMPn_ pairs: TYPE_ACTION=ENREGISTRER&MAIL= on field 4
            // gives CHAMP4_TYPE_ACTION=ENREGISTRER and CHAMP4_MAIL with an empty value, which the
            // -1 limit keeps.
            for (String extra : champ[3].isEmpty() ? new String[0] : champ[3].split("&")) {
                valider.add("CHAMP" + n + "_" + extra.split("=", -1)[0]);
                valider.add(extra.split("=", -1)[1]);
            }
            // The field is validated after its items, with its code, label and extras in one
            // request.
            valider.addAll(java.util.Arrays.asList("ECRAN_LOGIQUE", "DETAIL_CHAMP", "ACTION", "VALIDER", "NUMERO_CHAMP", numero,
                "CHAMP" + n + "_CODE", champ[1], "CHAMP" + n + "_LIBELLE", champ[2]));
            sg(valider.toArray(new String[0]));
        }
        // Validating the form screen saves the title and the once-per-user flag; ADMIN stays
        // signed in afterwards.
        sg("ECRAN_LOGIQUE", "DETAIL", "ACTION", "VALIDER", "TITRE", titre, "ENREGISTREMENT_UNIQUE", unique);
        return code;
    }

    /** A visitor's submission to the form's button numeroAction. */
    protected static String soumettre(String code, String numeroAction, String... valeurs) throws Exception {
        // The first eight entries are the four fixed pairs (action, screen, form code and button
        // number), and the caller's pairs follow them.
        String[] parametres = new String[valeurs.length + 8];
        System.arraycopy(new String[] {"ACTION", "SAISIE_ENREGISTRER", "ECRAN_LOGIQUE", "FIN_SAISIE", "CODE", code, "NUMERO_ACTION", numeroAction}, 0, parametres, 0, 8);
        System.arraycopy(valeurs, 0, parametres, 8, valeurs.length);
        return sg(parametres);
    }

    /** The value of an InfoBean entry in SG's output. */
    protected static String valeur(String sortie, String cle) {
        for (String ligne : sortie.split("\n")) {
            // The '=' in the prefix stops a key from matching a longer one, such as CODE against
            // CODE_UNIQUE; the first matching line wins, and null means there is no such line.
            if (ligne.startsWith(cle + "=")) {
                return ligne.substring(cle.length() + 1);
            }
        }
        return null;
    }

    /** The first column of a query's rows; parameters bound in order. */
    protected static List<String> colonne(String requete, Object... parametres) throws Exception {
        List<String> valeurs = new ArrayList<>();
        try (PreparedStatement stmt = ContexteDao.connexion().prepareStatement(requete)) {
            for (int i = 0; i < parametres.length; i++) {
                // JDBC parameters are numbered from 1.
                stmt.setObject(i + 1, parametres[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    valeurs.add(rs.getString(1));
                }
            }
        }
        return valeurs;
    }

    /**
     * Runs a single update statement, with parameters bound in order.
     */
    protected static void sql(String ordre, Object... parametres) throws Exception {
        try (PreparedStatement stmt = ContexteDao.connexion().prepareStatement(ordre)) {
            for (int i = 0; i < parametres.length; i++) {
                stmt.setObject(i + 1, parametres[i]);
            }
            stmt.executeUpdate();
        }
    }

    /** The stored submissions of a form, oldest first. */
    protected static List<Properties> saisies(String code) throws Exception {
        List<Properties> liste = new ArrayList<>();
        // Ordering by ID gives the oldest submission first, and each INSTANCE is parsed as
        // properties text.
        for (String instance : colonne("select INSTANCE from CONTENUFORMULAIRE where CODE_FORMULAIRE = ? order by ID_CONTENUFORMULAIRE", code)) {
            Properties proprietes = new Properties();
            proprietes.load(new StringReader(instance));
            liste.add(proprietes);
        }
        return liste;
    }

    protected static Properties modele(String code) throws Exception {
        Properties proprietes = new Properties();
        // get(0) throws when no form has that code.
        proprietes.load(new StringReader(colonne("select MODELE from FORMULAIRE where CODE = ?", code).get(0)));
        return proprietes;
    }
}
