/*
 * Manages configurable forms. Each form definition (its fields, list items, action buttons and
 * extraction types) is kept as Properties text in the form's model column and edited screen by
 * screen through keyed InfoBean entries such as CHAMPn_* and CHAMPn_ITEMj_*. traiterAction is the
 * entry point: it reads the incoming screen and action, picks a handler, writes the resulting
 * logical screen back, and returns true when etat reaches 2. Submission, extraction and HTML
 * layout are delegated to classes named in the "formulaire" properties. checkInit loads those
 * classes once into static tables that every instance shares. Field and item edits only rearrange
 * InfoBean keys until VALIDER serialises them into the model.
 */
package com.ixtevo.formulaire.processus;

import com.jaldavex.jtf.core.ApplicationContextManager;
import com.jaldavex.jtf.core.InfoBean;
import com.jaldavex.jtf.database.OMContext;
import com.jaldavex.jtf.database.ProcessusBean;
import com.jaldavex.jtf.exception.ErreurApplicative;
import com.ixtevo.formulaire.ExtractionFormulaire;
import com.ixtevo.formulaire.FormatageFormulaire;
import com.ixtevo.formulaire.SaisieFormulaire;
import com.ixtevo.formulaire.om.Contenuformulaire;
import com.ixtevo.formulaire.om.Formulaire;
import com.ixtevo.formulaire.util.FormulaireUtil;
import com.calrafen.core.config.MessageHelper;
import com.calrafen.core.config.PropertyHelper;
import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.multitype.MultiTypeCaptchaService;
import com.drarinor.objetspartages.bean.UtilisateurBean;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.Perimetre;
import com.drarinor.objetspartages.om.PermissionBean;
import com.drarinor.objetspartages.om.Structure;
import com.drarinor.objetspartages.processus.InfoImplementation;
import com.drarinor.objetspartages.services.ServiceUser;
import com.drarinor.objetspartages.util.InfosRubriquesUtils;
import com.drarinor.utils.ContexteUniv;
import com.drarinor.utils.UnivWebFmt;
import com.drarinor.utils.sql.clause.ClauseWhere;
import com.drarinor.utils.sql.criterespecifique.ConditionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraitementFormulaire extends ProcessusBean {

    private static final Logger LOG = LoggerFactory
        .getLogger(TraitementFormulaire.class);

    /**
     * Logical screen names. The handlers write one of these into ecranLogique, and traiterAction
     * compares the incoming screen against them to decide which handler receives the next action.
     */
    private final static String ECRAN_LISTE = "LISTE";

    private final static String ECRAN_DETAIL = "DETAIL";

    private final static String ECRAN_DETAIL_CHAMP = "DETAIL_CHAMP";

    private final static String ECRAN_DETAIL_ITEM = "DETAIL_ITEM";

    private final static String ECRAN_EXTRACTION = "EXTRAIRE";

    private final static String ECRAN_ACCUEIL = "ACCUEIL";

    private final static String ECRAN_DETAIL_EXTRACTION = "DETAIL_EXTRACTION";

    private final static String ECRAN_DETAIL_INSERTION = "DETAIL_INSERTION";

    private final static String ECRAN_REDIRECTION = "REDIRECTION";

    private final static String ECRAN_CONFIRMATION = "CONFIRMATION";

    /**
     * Maps a layout code to its label. checkInit fills it from the formulaire.dispositionN
     * properties, and preparerInsertion offers it as the choice list.
     */
    private static Hashtable<String, String> lstTypeDisposition = null;

    /**
     * Fixed codes for how a SELECT field renders its items. The InfoBean constructor publishes it
     * as LISTE_TYPE_LISTE.
     */
    private static Hashtable<String, String> lstTypeListe = null;

    /**
     * Fixed field types offered when adding a field. preparerDetailChamp rejects a new field while
     * TYPE_CHAMP still holds the placeholder value.
     */
    private static Hashtable<String, String> lstTypeChamp = null;

    /**
     * Maps an action code to its label for the action-button editor. It is filled in the same
     * checkInit block as lstActionFormulaire, so both tables hold the same codes.
     */
    private static Hashtable<String, String> lstTypeAction = null;

    /**
     * Maps an extraction code to its label. preparerExtraction shows it as LISTE_TYPE_EXTRACTION,
     * and its keys match lstExtractionFormulaire.
     */
    private static Hashtable<String, String> lstTypeExtraction = null;

    // Classes bean gestion des formulaires.
    private static Hashtable<String, InfoImplementation> lstActionFormulaire = null;

    /**
     * Maps an extraction code to the implementation that traiterExtraction instantiates for the
     * chosen TYPE_EXTRACTION.
     */
    private static Hashtable<String, InfoImplementation> lstExtractionFormulaire = null;

    /**
     * Maps a layout code to the implementation that formaterHtml instantiates for a given style.
     */
    private static Hashtable<String, InfoImplementation> lstDispositionFormulaire = null;

    // Pour détecter si l'utilisateur est anonyme ou non
    private AutorisationBean autorisations;

    /**
     * Row cursor reused by every handler. Each handler calls init, select and nextItem before
     * reading it, so its current row is whatever the last select positioned. Only the InfoBean
     * constructor creates it.
     */
    private Formulaire formulaire = null;

    // Service des utilisateurs
    private final ServiceUser serviceUser;

    /**
     * checkInit runs before the three infoBean.set calls, because those calls publish the static
     * tables and the tables are null until checkInit has run once.
     */
    public TraitementFormulaire(InfoBean ciu) {
        super(ciu);
        autorisations = null;
        formulaire = new Formulaire();
        checkInit();
        infoBean.set("LISTE_TYPE_LISTE", lstTypeListe);
        infoBean.set("LISTE_TYPE_CHAMP", lstTypeChamp);
        infoBean.set("LISTE_TYPE_ACTION", lstTypeAction);
        serviceUser = (ServiceUser) ApplicationContextManager.getCoreContextBean("serviceUtilisateur", ServiceUser.class);
    }

    /**
     * Runs checkInit so the static lookups used by formaterHtml and getLstDispositionFormulaire
     * find their tables filled.
     */
    public TraitementFormulaire() {
        super(new InfoBean());
        autorisations = null;
        checkInit();
        serviceUser = (ServiceUser) ApplicationContextManager.getCoreContextBean("serviceUtilisateur", ServiceUser.class);
    }

    /**
     * Turns null into "" and anything else into its toString. NBCARMAX goes through this because
     * it can be an Integer (32 or 8000 from preparerDetailChamp), a String read from a model, or
     * absent.
     */
    private static String checkNull(Object o) {
        if (o == null) {
            return "";
        } else {
            return o.toString();
        }
    }

    /**
     * Synchronized, so that concurrent first calls build each registry once. Each block is guarded
     * by a null check on its label table, and the matching implementation table is created inside
     * the same block, so the two tables start together. Entries are read from formulaire.action1,
     * formulaire.action2 and so on. Each value has the form
     * "code;label;fully.qualified.ClassName". For example, action1 "MAIL;Send by mail;a.b.Mail"
     * yields lstTypeAction MAIL→"Send by mail" once a.b.Mail implements SaisieFormulaire.
     */
    private static synchronized void checkInit() {

        if (lstTypeChamp == null) {
            lstTypeChamp = new Hashtable<String, String>();
            lstTypeChamp.put("EVENT", "Action");
            lstTypeChamp.put("INPUT", "Texte simple");
            lstTypeChamp.put("TEXTAREA", "Texte multiligne");
            lstTypeChamp.put("SELECT", "Liste de valeurs");
            lstTypeChamp.put("FILE", "Pièce jointe");
        }
        if (lstTypeListe == null) {
            lstTypeListe = new Hashtable<String, String>();
            lstTypeListe.put("CB", "Cases à cocher");
            lstTypeListe.put("RD", "Boutons radios");
            lstTypeListe.put("S1", "Liste déroulante");
        }
        if (lstTypeAction == null) {
            lstTypeAction = new Hashtable<String, String>();
            lstActionFormulaire = new Hashtable<String, InfoImplementation>();
            int i = 1;
            String param = null;

            // The scan stops at the first missing index. A gap such as action1, action2, action4
            // therefore never loads action4.
            while ((param = PropertyHelper.getProperty("formulaire",
                "formulaire.action" + i)) != null) {
                try {
                    // The counter is incremented first inside the try. A malformed entry that
                    // throws further down is then logged and skipped, and the loop moves on to the
                    // next index instead of rereading the same key forever.
                    i++;
                    // The negative limit keeps trailing empty parts. A value with fewer than three
                    // parts makes lstParam[2] throw ArrayIndexOutOfBoundsException, which the
                    // catch below logs.
                    String[] lstParam = param.split(";", -2);

                    InfoImplementation infoImplementation = new InfoImplementation();
                    infoImplementation.setCode(lstParam[0]);
                    infoImplementation.setLibelle(lstParam[1]);
                    infoImplementation.setNomClasse(lstParam[2]);

                    // Vérification que la classe implémente SaisieFormulaire
                    Class<?> saisieFormulaire = Class.forName("com.ixtevo.formulaire.SaisieFormulaire");
                    // Class.forName throws when the class is unknown, and the isAssignableFrom
                    // test rejects a class that does not implement the interface. In both cases
                    // the entry reaches the catch and goes into neither table.
                    if (!saisieFormulaire.isAssignableFrom(Class.forName(infoImplementation.getNomClasse()))) {
                        throw new Exception("La classe " + infoImplementation.getNomClasse() + " n'implémente pas com.ixtevo.formulaire.SaisieFormulaire");
                    }

                    // Ajout dans les listes
                    lstTypeAction.put(infoImplementation.getCode(), infoImplementation.getLibelle());
                    lstActionFormulaire.put(infoImplementation.getCode(), infoImplementation);

                } catch (Exception e) {
                    // The raw property value is logged. Entries before and after the faulty one
                    // still load, because the loop continues with the next index.
                    LOG.error("Erreur dans le paramétrage des actions formulaire : " + param, e);
                }
            }
        }
        // Same scan as for actions, but over formulaire.extractionN, with each class required to
        // implement ExtractionFormulaire.
        if (lstTypeExtraction == null) {
            lstTypeExtraction = new Hashtable<String, String>();
            lstExtractionFormulaire = new Hashtable<String, InfoImplementation>();
            int i = 1;
            String param = null;

            while ((param = PropertyHelper.getProperty("formulaire",
                "formulaire.extraction" + i)) != null) {
                try {
                    i++;
                    String[] lstParam = param.split(";", -2);

                    InfoImplementation infoImplementation = new InfoImplementation();
                    infoImplementation.setCode(lstParam[0]);
                    infoImplementation.setLibelle(lstParam[1]);
                    infoImplementation.setNomClasse(lstParam[2]);

                    // Vérification que la classe implémente ExtractionFormulaire
                    Class<?> extractionFormulaire = Class.forName("com.ixtevo.formulaire.ExtractionFormulaire");
                    if (!extractionFormulaire.isAssignableFrom(Class.forName(infoImplementation.getNomClasse()))) {
                        throw new Exception("La classe " + infoImplementation.getNomClasse()
                            + " n'implémente pas com.ixtevo.formulaire.ExtractionFormulaire");
                    }

                    // Ajout dans les listes
                    lstTypeExtraction.put(infoImplementation.getCode(), infoImplementation.getLibelle());
                    lstExtractionFormulaire.put(infoImplementation.getCode(), infoImplementation);

                } catch (Exception e) {
                    LOG.error("Erreur dans le paramétrage des extractions formulaire : " + param, e);
                }
            }

        }
        // Same scan again, over formulaire.dispositionN, with each class required to implement
        // FormatageFormulaire.
        if (lstTypeDisposition == null) {
            lstTypeDisposition = new Hashtable<String, String>();
            lstDispositionFormulaire = new Hashtable<String, InfoImplementation>();
            int i = 1;
            String param = null;

            while ((param = PropertyHelper.getProperty("formulaire",
                "formulaire.disposition" + i)) != null) {
                try {
                    i++;
                    String[] lstParam = param.split(";", -2);

                    InfoImplementation infoImplementation = new InfoImplementation();
                    infoImplementation.setCode(lstParam[0]);
                    infoImplementation.setLibelle(lstParam[1]);
                    infoImplementation.setNomClasse(lstParam[2]);

                    // Vérification que la classe implémente FormatageFormulaire
                    Class<?> dispositionFormulaire = Class.forName("com.ixtevo.formulaire.FormatageFormulaire");
                    if (!dispositionFormulaire.isAssignableFrom(Class.forName(infoImplementation.getNomClasse()))) {
                        throw new Exception("La classe " + infoImplementation.getNomClasse()
                            + " n'implémente pas com.ixtevo.formulaire.FormatageFormulaire");
                    }

                    // Ajout dans les listes
                    lstTypeDisposition.put(infoImplementation.getCode(), infoImplementation.getLibelle());
                    lstDispositionFormulaire.put(infoImplementation.getCode(), infoImplementation);

                } catch (Exception e) {
                    LOG.error("Erreur dans le paramétrage des dispositions formulaire : " + param, e);
                }
            }
        }

    }

    // Formatage d'un champ de formulaire
    public static String formaterHtml(ContexteUniv _ctx, String code, String style, String element) {
        String out = "";
        FormatageFormulaire formatageFormulaire;
        try {
            // The style is looked up as a layout code. getLstDispositionFormulaire runs checkInit
            // first. An unknown style, or any failure while loading or calling the class, leaves
            // out as "", and the failure is only logged. A new implementation instance is created
            // on every call.
            InfoImplementation implementation = getLstDispositionFormulaire().get(style);
            if (implementation != null) {
                formatageFormulaire = (FormatageFormulaire) Class.forName(implementation.getNomClasse()).newInstance();
                out = formatageFormulaire.formaterHtml(_ctx, code, style, element);
            }
        } catch (Exception e) {
            LOG.error("Exception lors du formatage d'un champ de formulaire", e);
        }

        return out;
    }

    /**
     * Inverse of renseignerFormulaire: parses the model text as Properties and copies every field
     * and item entry into InfoBean keys with the same names. LISTE_NB_CHAMPS and each
     * CHAMPn_NB_ITEM must be present and numeric, because new Integer(null) or a non-numeric value
     * throws NumberFormatException and aborts the load. This is why an empty model fails here.
     */
    private static void renseignerInfobean(InfoBean unInfoBean, Formulaire unFormulaire) throws Exception {
        unInfoBean.set("CODE", unFormulaire.getCode());
        unInfoBean.set("TITRE", unFormulaire.getTitre());
        unInfoBean.set("CODE_RATTACHEMENT", unFormulaire.getCodeRattachement());
        unInfoBean.set("ENREGISTREMENT_UNIQUE", unFormulaire.getEnregistrementUnique());
        unInfoBean.set("LIBELLE_CODE_RATTACHEMENT", Structure.getLibelleAffichable(unFormulaire.getCodeRattachement(), "0"));

        unInfoBean.set("CODE_RUBRIQUE", unFormulaire.getCodeRubrique());
        unInfoBean.set("LIBELLE_CODE_RUBRIQUE", InfosRubriquesUtils.renvoyerItemRubrique(unFormulaire.getCodeRubrique()).getIntitule());

        // Renseigner les champs
        String modele = unFormulaire.getModele();
        // A null model is read as empty text, so Properties.load gets no entries rather than a
        // null reader.
        if (modele == null) {
            modele = "";
        }

        Properties proprietes = new Properties();

        proprietes.load(new StringReader(modele));
        // The count is stored as an Integer and read back. Every later count lookup
        // (deplacerChamp, renseignerFormulaire, the move actions) casts it to Integer, so it must
        // not be stored as a String.
        unInfoBean.set("LISTE_NB_CHAMPS", new Integer(proprietes.getProperty("LISTE_NB_CHAMPS")));

        int nbChamp = (Integer) unInfoBean.get("LISTE_NB_CHAMPS");
        for (int numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
            // FICHIER is set to "oui" as soon as any field has type FILE. It is only ever set
            // here, never cleared, so an InfoBean that is refilled keeps an earlier "oui".
            if ("FILE".equals(proprietes.getProperty("CHAMP" + numeroChamp + "_TYPE"))) {
                unInfoBean.set("FICHIER", "oui");
            }
            unInfoBean.set("CHAMP" + numeroChamp + "_CODE", proprietes.getProperty("CHAMP" + numeroChamp + "_CODE"));
            unInfoBean.set("CHAMP" + numeroChamp + "_TYPE", proprietes.getProperty("CHAMP" + numeroChamp + "_TYPE"));
            unInfoBean.set("CHAMP" + numeroChamp + "_LIBELLE", proprietes.getProperty("CHAMP" + numeroChamp + "_LIBELLE"));
            unInfoBean.set("CHAMP" + numeroChamp + "_TYPE_ACTION", proprietes.getProperty("CHAMP" + numeroChamp + "_TYPE_ACTION"));
            unInfoBean.set("CHAMP" + numeroChamp + "_MAIL", proprietes.getProperty("CHAMP" + numeroChamp + "_MAIL"));
            unInfoBean.set("CHAMP" + numeroChamp + "_DESTINATION", proprietes.getProperty("CHAMP" + numeroChamp + "_DESTINATION"));
            unInfoBean.set("LIBELLE_CHAMP" + numeroChamp + "_DESTINATION", proprietes.getProperty("LIBELLE_CHAMP" + numeroChamp + "_DESTINATION"));
            unInfoBean.set("CHAMP" + numeroChamp + "_INSTANCE", proprietes.getProperty("CHAMP" + numeroChamp + "_INSTANCE"));
            unInfoBean.set("CHAMP" + numeroChamp + "_OBLIGATOIRE", proprietes.getProperty("CHAMP" + numeroChamp + "_OBLIGATOIRE"));
            // Goes through checkNull so a missing NBCARMAX becomes "" instead of null.
            unInfoBean.set("CHAMP" + numeroChamp + "_NBCARMAX", checkNull(proprietes.getProperty("CHAMP" + numeroChamp + "_NBCARMAX")));
            unInfoBean.set("CHAMP" + numeroChamp + "_TYPE_LISTE", proprietes.getProperty("CHAMP" + numeroChamp + "_TYPE_LISTE"));
            // Item counts are stored as Integer for the same reason as LISTE_NB_CHAMPS. For
            // example, CHAMP1_NB_ITEM=3 yields the keys CHAMP1_ITEM0_* to CHAMP1_ITEM2_*.
            unInfoBean.set("CHAMP" + numeroChamp + "_NB_ITEM", new Integer(proprietes.getProperty("CHAMP" + numeroChamp + "_NB_ITEM")));

            int nbItem = (Integer) unInfoBean.get("CHAMP" + numeroChamp + "_NB_ITEM");
            for (int j = 0; j < nbItem; j++) {
                String codeItem = proprietes.getProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE");
                String libelleItem = proprietes.getProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_LIBELLE");
                unInfoBean.set("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE", codeItem);
                unInfoBean.set("CHAMP" + numeroChamp + "_ITEM" + j + "_LIBELLE", libelleItem);
                unInfoBean.set("CHAMP" + numeroChamp + "_ITEM" + j + "_SELECTION", proprietes.getProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_SELECTION"));
            }
        }
    }

    /**
     * Returns null when no form has this code. Otherwise it returns a new InfoBean holding the
     * first matching row, so the caller's own InfoBean is left untouched.
     */
    public static InfoBean getInfoBeanFormulaire(ContexteUniv ctx, String codeFormulaire) throws Exception {
        Formulaire unFormulaire = new Formulaire();
        unFormulaire.init();
        ClauseWhere whereCode = whereCodeEgal(codeFormulaire);
        if (unFormulaire.select(whereCode.formaterSQL()) == 0) {
            return null;
        }
        unFormulaire.nextItem();
        InfoBean unInfoBean = new InfoBean();
        // On préremplit l'infoBean
        renseignerInfobean(unInfoBean, unFormulaire);
        return unInfoBean;
    }

    /**
     * Runs checkInit before returning, so the layout table is filled even when no instance has
     * been constructed yet.
     */
    public static Hashtable<String, InfoImplementation> getLstDispositionFormulaire() {
        checkInit();
        return lstDispositionFormulaire;
    }

    /**
     * Rewrites stored data in two passes. The first pass gives each field, and each item of a
     * SELECT field, a code taken from its label when the code is missing, then saves every form
     * model. The second pass rewrites each stored content instance so that values are keyed by
     * field code instead of by CHAMPn index. The order matters: the second pass reads the
     * definitions that the first pass collected into lstPropertyFormulaire.
     */
    public static String migrerCode(OMContext ctx) throws Exception {
        Hashtable<String, Properties> lstPropertyFormulaire = new Hashtable<String, Properties>();
        Formulaire form = new Formulaire();
        form.init();
        // An empty clause selects every row.
        form.select("");
        while (form.nextItem()) {
            String modele = form.getModele();
            if (modele == null) {
                modele = "";
            }
            Properties proprietes = new Properties();
            proprietes.load(new StringReader(modele));
            int nbChamp = new Integer(proprietes.getProperty("LISTE_NB_CHAMPS"));

            for (int numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
                String codeChamp = proprietes.getProperty("CHAMP" + numeroChamp + "_CODE");
                String typeChamp = proprietes.getProperty("CHAMP" + numeroChamp + "_TYPE");
                // A field with no code gets its label as its code. Content values are re-keyed
                // under that code in the second pass.
                if (codeChamp == null) {
                    codeChamp = proprietes.getProperty("CHAMP" + numeroChamp + "_LIBELLE");
                }
                proprietes.setProperty("CHAMP" + numeroChamp + "_CODE", codeChamp);
                if (typeChamp.equals("SELECT")) {
                    int nbItem = Integer.parseInt(proprietes.getProperty("CHAMP" + numeroChamp + "_NB_ITEM"));

                    for (int j = 0; j < nbItem; j++) {
                        String codeItem = proprietes.getProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE");
                        if (codeItem == null) {
                            codeItem = proprietes.getProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_LIBELLE");
                        }
                        proprietes.setProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE", codeItem);
                    }
                }
            }
            // The migrated definition is kept by form code for the second pass.
            lstPropertyFormulaire.put(form.getCode(), proprietes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Properties.store escapes the values and writes a timestamp comment line. The
            // resulting text replaces the model.
            proprietes.store(baos, null);
            form.setModele(baos.toString());
            form.update();
        }
        Contenuformulaire contenu = new Contenuformulaire();
        contenu.init();
        contenu.select("");
        while (contenu.nextItem()) {
            Properties proprietes = lstPropertyFormulaire.get(contenu.getCodeFormulaire());

            String instance = contenu.getInstance();
            if (instance == null) {
                instance = "";
            }
            Properties propInstance = new Properties();
            propInstance.load(new StringReader(instance));
            int nbChamp = new Integer(proprietes.getProperty("LISTE_NB_CHAMPS"));

            for (int numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
                String codeChamp = proprietes.getProperty("CHAMP" + numeroChamp + "_CODE");
                String typeChamp = proprietes.getProperty("CHAMP" + numeroChamp + "_TYPE");
                // For text, multiline and file fields, the value under CHAMPn_INSTANCE moves to a
                // key named by the field code. For example, field 2 with code NOM and
                // CHAMP2_INSTANCE=abc becomes NOM=abc. Without a stored value, nothing is written
                // for that field.
                if (typeChamp.equals("INPUT") || typeChamp.equals("TEXTAREA") || typeChamp.equals("FILE")) {
                    String valeurChamp = propInstance.getProperty("CHAMP" + numeroChamp + "_INSTANCE");
                    if (valeurChamp != null) {
                        propInstance.remove("CHAMP" + numeroChamp + "_INSTANCE");
                        propInstance.setProperty(codeChamp, valeurChamp);
                    }

                }
                // For a SELECT field, the codes of the items flagged "1" under CHAMPn_ITEMj are
                // joined with commas under the field code. For example, items A, B, C flagged 1,
                // 0, 1 give "A,C", and no flags give "".
                if (typeChamp.equals("SELECT")) {
                    String valeurChamp = "";
                    int nbItem = Integer.parseInt(proprietes.getProperty("CHAMP" + numeroChamp + "_NB_ITEM"));

                    for (int j = 0; j < nbItem; j++) {
                        String codeItem = proprietes.getProperty("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE");
                        if (propInstance.getProperty("CHAMP" + numeroChamp + "_ITEM" + j).equals("1")) {
                            if (valeurChamp.length() > 0) {
                                valeurChamp += ",";
                            }
                            valeurChamp += codeItem;
                        }
                    }
                    propInstance.setProperty(codeChamp, valeurChamp);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            propInstance.store(baos, null);
            contenu.setInstance(baos.toString());
            contenu.update();
        }
        // Returns "OK" once both passes have updated every row.
        return "OK";
    }

    /**
     * Builds the equality clause on the CODE column that every lookup of a form by code uses.
     */
    private static ClauseWhere whereCodeEgal(String code) {
        return new ClauseWhere(ConditionHelper.egalVarchar("CODE", code));
    }

    /**
     * Resolves the folder holding a form's files and checks, on canonical paths, that it lies
     * inside the forms base folder. A separator is appended to the base path before the prefix
     * test, so that a sibling folder whose name merely starts with the base name does not pass.
     * For example, with base /data/forms, the code "../x" resolves to /data/x, which does not
     * start with /data/forms/, so ErreurApplicative is thrown.
     */
    private static File getRepertoireFormulaire(String code) throws IOException, ErreurApplicative {
        String pathBase = FormulaireUtil.getFormsDefaultPath() + File.separator;
        File repertoire = new File(pathBase + code);
        String cheminBase = new File(pathBase).getCanonicalPath();
        if (!cheminBase.endsWith(File.separator)) {
            cheminBase += File.separator;
        }
        if (!repertoire.getCanonicalPath().startsWith(cheminBase)) {
            throw new ErreurApplicative("Code de formulaire invalide : " + code);
        }
        return repertoire;
    }

    /**
     * Lists forms ordered by title and filters them by the permission that MODE_FORMULAIRE needs.
     * MODIFICATION, DUPLICATION, SUPPRESSION and PURGE need M, INSERTION needs I, and EXTRACTION
     * needs C, each on the form's own perimeter. With no mode or any other mode, every form is
     * listed. When reached through traiterAction, autorisations is non-null.
     */
    protected void preparerLISTE() throws Exception {
        int i = 0;
        ecranLogique = ECRAN_LISTE;
        Hashtable<Long, String> idFormulaires = new Hashtable<Long, String>();

        boolean duplication = infoBean.get("MODE_FORMULAIRE") != null && infoBean.getString("MODE_FORMULAIRE").equals("DUPLICATION");
        boolean modification = infoBean.get("MODE_FORMULAIRE") != null && infoBean.getString("MODE_FORMULAIRE").equals("MODIFICATION");
        boolean suppression = infoBean.get("MODE_FORMULAIRE") != null && infoBean.getString("MODE_FORMULAIRE").equals("SUPPRESSION");
        boolean extraction = infoBean.get("MODE_FORMULAIRE") != null && infoBean.getString("MODE_FORMULAIRE").equals("EXTRACTION");
        boolean purge = infoBean.get("MODE_FORMULAIRE") != null && infoBean.getString("MODE_FORMULAIRE").equals("PURGE");
        boolean insertion = infoBean.get("MODE_FORMULAIRE") != null && infoBean.getString("MODE_FORMULAIRE").equals("INSERTION");

        formulaire.init();
        if (formulaire.select("ORDER BY TITRE") > 0) {
            while (formulaire.nextItem()) {
                // A form id already listed is skipped, so a form that appears twice in the result
                // set is shown once.
                if (idFormulaires.get(formulaire.getIdFormulaire()) == null) {
                    boolean inserer = true;
                    if ((modification || duplication || suppression || purge) && !autorisations.possedePermission(new PermissionBean("TECH", "for", "M"), new Perimetre(formulaire.getCodeRattachement(), formulaire.getCodeRubrique(), "*", "*", ""))) {
                        inserer = false;
                    }
                    if (insertion && !autorisations.possedePermission(new PermissionBean("TECH", "for", "I"), new Perimetre(formulaire.getCodeRattachement(), formulaire.getCodeRubrique(), "*", "*", ""))) {
                        inserer = false;
                    }
                    if (extraction && !autorisations.possedePermission(new PermissionBean("TECH", "for", "C"), new Perimetre(formulaire.getCodeRattachement(), formulaire.getCodeRubrique(), "*", "*", ""))) {
                        inserer = false;
                    }
                    // The index advances only for listed forms, so the keys stay contiguous from 0
                    // to LISTE_NB_ITEMS-1 even when forms are filtered out.
                    if (inserer) {
                        idFormulaires.put(formulaire.getIdFormulaire(), "");
                        infoBean.set("ID_FORMULAIRE" + i, formulaire.getIdFormulaire());
                        infoBean.set("CODE" + i, formulaire.getCode());
                        infoBean.set("LIBELLE" + i, formulaire.getTitre());
                        i += 1;
                    }
                }
            }
        }
        infoBean.set("LISTE_NB_ITEMS", i);
    }

    /**
     * Prepares the detail screen. CREATION starts an empty form whose code is the current time in
     * milliseconds. MODIFICATION loads the stored form by CODE. DUPLICATION loads it too, then
     * gives it a new millisecond code and marks the state CREATION, so that VALIDER in
     * traiterDetail adds a new row instead of updating the original. Any other mode sets only the
     * common keys below.
     */
    private void preparerDETAIL(String mode) throws Exception {
        if (mode.equals("CREATION")) {
            infoBean.setEtatObjet("CREATION");
            infoBean.set("CODE", String.valueOf(System.currentTimeMillis()));
            infoBean.set("TITRE", "");
            infoBean.set("CODE_RATTACHEMENT", "");
            infoBean.set("LIBELLE_CODE_RATTACHEMENT", "");
            infoBean.set("CODE_RUBRIQUE", "");
            infoBean.set("LIBELLE_CODE_RUBRIQUE", "");
            infoBean.set("LISTE_NB_CHAMPS", 0);
        } else if (mode.equals("MODIFICATION")) {
            infoBean.setEtatObjet("MODIFICATION");
            formulaire.init();
            ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
            formulaire.select(whereCode.formaterSQL());
            formulaire.nextItem();
            renseignerInfobean(infoBean, formulaire);
        } else if (mode.equals("DUPLICATION")) {
            infoBean.setEtatObjet("CREATION");
            formulaire.init();
            ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
            formulaire.select(whereCode.formaterSQL());
            formulaire.nextItem();
            renseignerInfobean(infoBean, formulaire);
            infoBean.set("CODE", String.valueOf(System.currentTimeMillis()));
        }

        // Editing starts at field 0. The GRS_* keys carry the permission triple TECH/for/M and the
        // name of the key that holds the rubric code.
        infoBean.set("NUMERO_CHAMP", 0);
        infoBean.set("GRS_FILTRE_ARBRE_NOM_CODE_RUBRIQUE", "CODE_RUBRIQUE");
        infoBean.set("GRS_PERMISSION_TYPE", "TECH");
        infoBean.set("GRS_PERMISSION_OBJET", "for");
        infoBean.set("GRS_PERMISSION_ACTION", "M");
        ecranLogique = ECRAN_DETAIL;
        // In CREATION no row is selected, so the screen title is taken from whatever formulaire
        // already held, if that title is not blank.
        if (StringUtils.isNotBlank(formulaire.getTitre())) {
            infoBean.setTitreEcran(formulaire.getTitre());
        }
    }

    /**
     * A NUMERO_CHAMP equal to LISTE_NB_CHAMPS means a new field appended at the end. Its keys get
     * defaults, but the count is only raised when traiterDetailChamp validates it, so leaving the
     * screen any other way discards the field. For example, with 3 fields, NUMERO_CHAMP 3 fills
     * the CHAMP3_* keys. Editing an existing field changes only the screen.
     */
    private void preparerDetailChamp() throws Exception {
        Integer i = (Integer) infoBean.get("LISTE_NB_CHAMPS");
        Integer j = new Integer(infoBean.getString("NUMERO_CHAMP"));

        if (i.equals(j)) {
            if (infoBean.getString("TYPE_CHAMP").equals("0000")) {
                throw new ErreurApplicative("Vous devez spécifier le type de champ !");
            }
            infoBean.set("CHAMP" + i + "_TYPE", infoBean.get("TYPE_CHAMP"));
            infoBean.set("CHAMP" + i + "_CODE", determinerCode());
            infoBean.set("CHAMP" + i + "_LIBELLE", "");
            infoBean.set("CHAMP" + i + "_TYPE_ACTION", "");
            // The notification address of a new field defaults to the mail.webmaster property of
            // the current extension.
            infoBean.set("CHAMP" + i + "_MAIL", PropertyHelper.getProperty(infoBean.getNomExtension(), "mail.webmaster"));
            infoBean.set("CHAMP" + i + "_DESTINATION", "");
            infoBean.set("LIBELLE_CHAMP" + i + "_DESTINATION", "");
            infoBean.set("CHAMP" + i + "_NB_ITEM", 0);
            infoBean.set("CHAMP" + i + "_OBLIGATOIRE", "");
            // The default maximum length is 32 characters, or 8000 for a TEXTAREA.
            infoBean.set("CHAMP" + i + "_NBCARMAX", 32);
            if (infoBean.getString("TYPE_CHAMP").equals("TEXTAREA")) {
                infoBean.set("CHAMP" + i + "_NBCARMAX", 8000);
            }
            infoBean.set("CHAMP" + i + "_INSTANCE", "");
            infoBean.set("CHAMP" + i + "_TYPE_LISTE", "");
        }
        ecranLogique = ECRAN_DETAIL_CHAMP;
    }

    private void traiterDetailChamp() throws Exception {
        if (action.equals("VALIDER")) {
            Integer i = (Integer) infoBean.get("LISTE_NB_CHAMPS");
            Integer j = new Integer(infoBean.getString("NUMERO_CHAMP"));
            // This is only for a new field. Its code is compared with fields 0 to i-1 and the
            // count is raised only when the code is unused. For example, with LISTE_NB_CHAMPS 3,
            // the codes of CHAMP0 to CHAMP2 are checked before the count becomes 4. Editing an
            // existing field skips this check.
            if (i.equals(j)) {
                // Vérification de l'unicité du code
                String codeChamp = infoBean.getString("CHAMP" + i + "_CODE");
                for (int numeroChamp = 0; numeroChamp < i; numeroChamp++) {
                    if (infoBean.getString("CHAMP" + numeroChamp + "_CODE").equals(codeChamp)) {
                        throw new ErreurApplicative("Le code " + codeChamp + " existe déjà, veuillez en spécifier un nouveau.");
                    }
                }

                infoBean.set("LISTE_NB_CHAMPS", i + 1);
            }
            // Both labels are recomputed from the codes, because the detail screen displays them
            // and field edits may have changed them.
            infoBean.set("LIBELLE_CODE_RUBRIQUE", InfosRubriquesUtils.renvoyerItemRubrique(infoBean.getString("CODE_RUBRIQUE")).getIntitule());
            infoBean.set("LIBELLE_CODE_RATTACHEMENT", Structure.getLibelleAffichable(infoBean.getString("CODE_RATTACHEMENT"), "0"));
            ecranLogique = ECRAN_DETAIL;

        } else if (action.equals("AFFICHER_ITEM")) {
            preparerDetailItem();
        } else if (action.equals("SUPPRIMER_ITEM")) {
            // Deleting item numItem lowers the count and shifts every later item down one slot.
            // For example, with 4 items and item 1 deleted, the count becomes 3, item 2 moves to 1
            // and item 3 moves to 2. The keys of the old last slot stay in the InfoBean but lie
            // beyond the count.
            int numChamp = new Integer(infoBean.getString("NUMERO_CHAMP")).intValue();

            int numItem = new Integer(infoBean.getString("NUMERO_ITEM")).intValue();

            int nbItem = ((Integer) infoBean.get("CHAMP" + numChamp + "_NB_ITEM")).intValue();

            infoBean.set("CHAMP" + numChamp + "_NB_ITEM", new Integer(nbItem - 1));

            for (int i = numItem + 1; i < nbItem; i++) {
                deplacerItem(numChamp, i, i - 1);
            }

            ecranLogique = ECRAN_DETAIL_CHAMP;

        } else if (action.equals("DESCENDRE_ITEM")) {
            int numChamp = new Integer(infoBean.getString("NUMERO_CHAMP")).intValue();

            int numItem = new Integer(infoBean.getString("NUMERO_ITEM")).intValue();

            int nbItem = ((Integer) infoBean.get("CHAMP" + numChamp + "_NB_ITEM")).intValue();

            // Swaps item numItem with the next one, using slot nbItem, one past the last item, as
            // a temporary slot. For example, with 3 items and numItem 0, the moves are 1→3, 0→1,
            // then 3→0. On the last item nothing moves.
            if (numItem + 1 != nbItem) {
                deplacerItem(numChamp, numItem + 1, nbItem);

                deplacerItem(numChamp, numItem, numItem + 1);

                deplacerItem(numChamp, nbItem, numItem);
            }

            ecranLogique = ECRAN_DETAIL_CHAMP;
        } else if (action.equals("MONTER_ITEM")) {
            int numChamp = new Integer(infoBean.getString("NUMERO_CHAMP")).intValue();

            int numItem = new Integer(infoBean.getString("NUMERO_ITEM")).intValue();

            int nbItem = ((Integer) infoBean.get("CHAMP" + numChamp + "_NB_ITEM")).intValue();

            // Mirror of the move down, using the same temporary slot. On item 0 nothing moves.
            if (numItem != 0) {
                deplacerItem(numChamp, numItem - 1, nbItem);

                deplacerItem(numChamp, numItem, numItem - 1);

                deplacerItem(numChamp, nbItem, numItem);
            }

            ecranLogique = ECRAN_DETAIL_CHAMP;
        }
    }

    private void traiterDetail() throws Exception {
        // Permission is checked against the perimeter typed into the InfoBean. On update,
        // verifierPerimetreFormulaire also checks the perimeter of the stored row, so a user who
        // is not a webmaster needs M on both the old perimeter and the new one.
        if (action.equals("VALIDER")) {
            if (!autorisations.isWebMaster()
                && !autorisations.possedePermission(
                new PermissionBean("TECH", "for", "M"),
                new Perimetre(infoBean.getString("CODE_RATTACHEMENT"), infoBean.getString("CODE_RUBRIQUE"), "*", "*", ""))) {
                throw new ErreurApplicative(MessageHelper.getCoreMessage("BO_OPERATION_INTERDITE") + " : " + MessageHelper.getCoreMessage("AUTORISATION_ENREGISTREMENT_HORS_PERIMETRE"));
            }

            // In state CREATION a new row is added, which covers duplication too. Otherwise the
            // row with the posted CODE is reloaded and overwritten.
            if (infoBean.getEtatObjet().equals("CREATION")) {
                formulaire.init();
                renseignerFormulaire();
                formulaire.add();
            } else {
                formulaire.init();
                ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
                formulaire.select(whereCode.formaterSQL());
                formulaire.nextItem();
                verifierPerimetreFormulaire();
                renseignerFormulaire();
                formulaire.update();
            }
            String confirmation = String.format(FormulaireUtil.getMessage("CONFIRMATION_VALIDATION_FORMULAIRE"), formulaire.getTitre());
            infoBean.addMessageConfirmation(confirmation);
            // etat 2 makes traiterAction return true.
            etat = 2;
        } else if (action.equals("MODIFIER_CHAMP")) {
            preparerDetailChamp();
        } else if (action.equals("AFFICHER_CHAMP")) {
            preparerDetailChamp();
        } else if (action.equals("SUPPRIMER_CHAMP")) {
            // Same shift as for items, but deplacerChamp moves whole fields, item keys included.
            // For example, with 3 fields and field 0 deleted, field 1 moves to 0 and field 2 moves
            // to 1.
            int numeroChamp = new Integer(infoBean.getString("NUMERO_CHAMP"));
            int nbChamp = (Integer) infoBean.get("LISTE_NB_CHAMPS");
            infoBean.set("LISTE_NB_CHAMPS", new Integer(nbChamp - 1));
            for (int i = numeroChamp + 1; i < nbChamp; i++) {
                deplacerChamp(i, i - 1);
            }
            infoBean.set("LIBELLE_CODE_RUBRIQUE", InfosRubriquesUtils.renvoyerItemRubrique(infoBean.getString("CODE_RUBRIQUE")).getIntitule());
            infoBean.set("LIBELLE_CODE_RATTACHEMENT", Structure.getLibelleAffichable(infoBean.getString("CODE_RATTACHEMENT"), "0"));
            ecranLogique = ECRAN_DETAIL;

        } else if (action.equals("DESCENDRE_CHAMP")) {
            int numeroChamp = new Integer(infoBean.getString("NUMERO_CHAMP"));
            int nbChamp = (Integer) infoBean.get("LISTE_NB_CHAMPS");
            // Swaps fields through slot nbChamp, one past the last field, used as a temporary
            // slot. The last field stays in place.
            if (numeroChamp + 1 != nbChamp) {
                deplacerChamp(numeroChamp + 1, nbChamp);
                deplacerChamp(numeroChamp, numeroChamp + 1);
                deplacerChamp(nbChamp, numeroChamp);
            }
            infoBean.set("LIBELLE_CODE_RUBRIQUE", InfosRubriquesUtils.renvoyerItemRubrique(infoBean.getString("CODE_RUBRIQUE")).getIntitule());
            infoBean.set("LIBELLE_CODE_RATTACHEMENT", Structure.getLibelleAffichable(infoBean.getString("CODE_RATTACHEMENT"), "0"));
            ecranLogique = ECRAN_DETAIL;
        } else if (action.equals("MONTER_CHAMP")) {
            int numeroChamp = new Integer(infoBean.getString("NUMERO_CHAMP"));
            int nbChamp = (Integer) infoBean.get("LISTE_NB_CHAMPS");
            // Mirror of the move down. Field 0 stays in place.
            if (numeroChamp != 0) {
                deplacerChamp(numeroChamp - 1, nbChamp);
                deplacerChamp(numeroChamp, numeroChamp - 1);
                deplacerChamp(nbChamp, numeroChamp);
            }
            infoBean.set("LIBELLE_CODE_RUBRIQUE", InfosRubriquesUtils.renvoyerItemRubrique(infoBean.getString("CODE_RUBRIQUE")).getIntitule());
            infoBean.set("LIBELLE_CODE_RATTACHEMENT", Structure.getLibelleAffichable(infoBean.getString("CODE_RATTACHEMENT"), "0"));
            ecranLogique = ECRAN_DETAIL;
        }
    }

    /**
     * Copies every key of field indexDebut onto field indexFin, items included, and leaves the
     * source keys as they are. Only as many items as the source has are copied. If the destination
     * held more, its extra item keys remain, but the copied NB_ITEM hides them.
     */
    private void deplacerChamp(int indexDebut, int indexFin) throws Exception {
        infoBean.set("CHAMP" + indexFin + "_CODE", infoBean.get("CHAMP" + indexDebut + "_CODE"));
        infoBean.set("CHAMP" + indexFin + "_TYPE", infoBean.get("CHAMP" + indexDebut + "_TYPE"));
        infoBean.set("CHAMP" + indexFin + "_LIBELLE", infoBean.get("CHAMP" + indexDebut + "_LIBELLE"));
        infoBean.set("CHAMP" + indexFin + "_TYPE_ACTION", infoBean.get("CHAMP" + indexDebut + "_TYPE_ACTION"));
        infoBean.set("CHAMP" + indexFin + "_MAIL", infoBean.get("CHAMP" + indexDebut + "_MAIL"));
        infoBean.set("CHAMP" + indexFin + "_DESTINATION", infoBean.get("CHAMP" + indexDebut + "_DESTINATION"));
        infoBean.set("LIBELLE_CHAMP" + indexFin + "_DESTINATION", infoBean.get("LIBELLE_CHAMP" + indexDebut + "_DESTINATION"));
        infoBean.set("CHAMP" + indexFin + "_INSTANCE", infoBean.get("CHAMP" + indexDebut + "_INSTANCE"));
        infoBean.set("CHAMP" + indexFin + "_OBLIGATOIRE", infoBean.get("CHAMP" + indexDebut + "_OBLIGATOIRE"));
        infoBean.set("CHAMP" + indexFin + "_NBCARMAX", infoBean.get("CHAMP" + indexDebut + "_NBCARMAX"));
        infoBean.set("CHAMP" + indexFin + "_TYPE_LISTE", infoBean.get("CHAMP" + indexDebut + "_TYPE_LISTE"));
        infoBean.set("CHAMP" + indexFin + "_NB_ITEM", infoBean.get("CHAMP" + indexDebut + "_NB_ITEM"));
        int nbItem = (Integer) infoBean.get("CHAMP" + indexDebut + "_NB_ITEM");
        for (int j = 0; j < nbItem; j++) {
            infoBean.set("CHAMP" + indexFin + "_ITEM" + j + "_CODE", infoBean.get("CHAMP" + indexDebut + "_ITEM" + j + "_CODE"));
            infoBean.set("CHAMP" + indexFin + "_ITEM" + j + "_LIBELLE", infoBean.get("CHAMP" + indexDebut + "_ITEM" + j + "_LIBELLE"));
            infoBean.set("CHAMP" + indexFin + "_ITEM" + j + "_SELECTION", infoBean.get("CHAMP" + indexDebut + "_ITEM" + j + "_SELECTION"));
        }
    }

    /**
     * Copies the code, label and selection of one item onto another slot of the same field. The
     * source keys stay.
     */
    private void deplacerItem(int indexChamp, int indexDebut, int indexFin) throws Exception {
        infoBean.set("CHAMP" + indexChamp + "_ITEM" + indexFin + "_CODE", infoBean.get("CHAMP" + indexChamp + "_ITEM" + indexDebut + "_CODE"));
        infoBean.set("CHAMP" + indexChamp + "_ITEM" + indexFin + "_LIBELLE", infoBean.get("CHAMP" + indexChamp + "_ITEM" + indexDebut + "_LIBELLE"));
        infoBean.set("CHAMP" + indexChamp + "_ITEM" + indexFin + "_SELECTION", infoBean.get("CHAMP" + indexChamp + "_ITEM" + indexDebut + "_SELECTION"));
    }

    /**
     * Builds an 8-character code from 26 uppercase letters and 10 digits, for example a string
     * like "K3Z90QAB".
     */
    private String determinerCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        // generate random string
        StringBuilder rs = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int pos = (int) (Math.random() * chars.length());
            // An index equal to the length is mapped back to 0, so charAt never goes out of range.
            if (pos >= chars.length()) {
                pos = 0;
            }
            rs.append(chars.charAt(pos));
        }
        return rs.toString();
    }

    /**
     * A NUMERO_ITEM equal to the field's item count means a new item. It gets a random code and an
     * empty label and selection, and traiterDetailItem counts it.
     */
    private void preparerDetailItem() throws Exception {
        ecranLogique = ECRAN_DETAIL_ITEM;
        Integer numChamp = new Integer(infoBean.getString("NUMERO_CHAMP"));
        Integer numItem = new Integer(infoBean.getString("NUMERO_ITEM"));
        Integer nbItem = (Integer) infoBean.get("CHAMP" + numChamp + "_NB_ITEM");
        if (numItem.equals(nbItem)) {
            infoBean.set("CHAMP" + numChamp + "_ITEM" + numItem + "_CODE", determinerCode());
            infoBean.set("CHAMP" + numChamp + "_ITEM" + numItem + "_LIBELLE", "");
            infoBean.set("CHAMP" + numChamp + "_ITEM" + numItem + "_SELECTION", "");
        }
    }

    private void traiterDetailItem() throws Exception {
        Integer numChamp = new Integer(infoBean.getString("NUMERO_CHAMP"));
        Integer numItem = new Integer(infoBean.getString("NUMERO_ITEM"));
        Integer nbItem = (Integer) infoBean.get("CHAMP" + numChamp + "_NB_ITEM");
        // This runs for any action posted from the item screen. Only a new slot raises the count,
        // while an edited item keeps the count.
        if (numItem.equals(nbItem)) {
            infoBean.set("CHAMP" + numChamp + "_NB_ITEM", nbItem + 1);
        }
        ecranLogique = ECRAN_DETAIL_CHAMP;

    }

    // Filtres et traitements des actions de l'utilisateur sur le formulaire
    private void traiterSaisieFormulaire() throws Exception {

        // Validation anonyme :
        // doit valider (côté serveur) le captcha si pas d'autorisations

        if (autorisations == null) {
            // The captcha is validated against the HTTP session id, so the challenge must have
            // been issued in the same session. An empty answer is refused before the service is
            // called, a wrong answer gives the invalid-input message, and a
            // CaptchaServiceException is reported as an expired captcha. Logged-in users skip this
            // block.
            String captchaId = infoBean.getSessionHttp().getId();
            String captchaResponse = infoBean.getString("VALIDATION_ANONYME");
            MultiTypeCaptchaService captchaService = (MultiTypeCaptchaService) ApplicationContextManager.getCoreContextBean("captchaService");
            if (StringUtils.isEmpty(captchaResponse)) {
                throw new ErreurApplicative(MessageHelper.getCoreMessage(getLocale(), "JTF_ERR_VALIDATION_ANONYME"));
            }
            try {
                if (!captchaService.validateResponseForID(captchaId, captchaResponse)) {
                    throw new ErreurApplicative(MessageHelper.getCoreMessage(getLocale(), "ST_FORMULAIRE_SAISIE_INVALIDE"));
                }
            } catch (CaptchaServiceException e) {
                throw new ErreurApplicative(MessageHelper.getCoreMessage(getLocale(), "JTF_ERR_CAPTCHA_EXPIRE"));
            }
        }

        // Reloads the form definition by the posted CODE and refills the InfoBean from it. The
        // action type, destination and mail read below therefore come from the stored model, and
        // only the button index NUMERO_ACTION comes from the request.
        String codeFormulaire = infoBean.getString("CODE");
        formulaire.init();
        ClauseWhere whereCode = whereCodeEgal(codeFormulaire);
        formulaire.select(whereCode.formaterSQL());
        formulaire.nextItem();
        // Filtre permettant de bloquer certaines saisies
        renseignerInfobean(infoBean, formulaire);
        // Any value other than "0" for single-record mode is refused to anonymous users.
        if (!formulaire.getEnregistrementUnique().equals("0") && autorisations == null) {
            throw new ErreurApplicative(MessageHelper
                .getMessage(infoBean.getNomExtension(), getLocale(), "ST_FORMULAIRE_SAISIE_INVALIDE2"));
        }
        String numeroAction = infoBean.getString("NUMERO_ACTION");
        // Type d'action à effectuer après la saisie/validation
        String typeAction = infoBean.getString("CHAMP" + numeroAction + "_TYPE_ACTION");
        // Destination de la redirection après la saisie/validation
        String destination = infoBean.getString("CHAMP" + numeroAction + "_DESTINATION");
        // Récupération du mail pour notification
        String mail = infoBean.getString("CHAMP" + numeroAction + "_MAIL");

        // The button's action code selects the implementation loaded by checkInit. A code absent
        // from the registry, or an empty one, is refused.
        InfoImplementation implementation = lstActionFormulaire.get(typeAction);

        if (implementation == null) {
            throw new ErreurApplicative("Aucune action n'est associée à ce bouton");
        }
        // A new handler instance is created for each submission. It receives the user looked up by
        // code when logged in, and null for anonymous submissions.
        SaisieFormulaire saisieFormulaire = (SaisieFormulaire) Class.forName(implementation.getNomClasse()).newInstance();

        UtilisateurBean utilisateur = null;
        if (autorisations != null) {
            utilisateur = serviceUser.getByCode(autorisations.getCode());
        }
        saisieFormulaire.traiterSaisieFormulaire(formulaire, infoBean, this, utilisateur, typeAction, mail);

        // Il faut rediriger vers destination
        if ((destination != null) && (destination.length() > 0)) {
            String codeFiche = "";
            String langueFiche = "";

            // The destination is either a page code or "code,LANGUE=x", and the offset 8 is the
            // length of ",LANGUE=". For example, "ACCUEIL,LANGUE=1" gives code ACCUEIL and
            // language "1". A plain code gets language "0".
            if (!destination.contains(",LANGUE=")) {
                codeFiche = destination;
                langueFiche = "0";
            } else {
                codeFiche = destination.substring(0, destination.indexOf(",LANGUE="));
                langueFiche = destination.substring(destination.indexOf(",LANGUE=") + 8);
            }
            // Enregistrement de l'url demandée en session
            String urlDemandee = UnivWebFmt.determinerUrlFiche(this, "pagelibre", codeFiche, langueFiche, false);
            Long timeUrlDemandee = System.currentTimeMillis();
            infoBean.getSessionHttp().setAttribute("URL_DEMANDEE", urlDemandee);
            infoBean.getSessionHttp().setAttribute("TIME_URL_DEMANDEE", timeUrlDemandee);

            infoBean.setEcranRedirection(urlDemandee);
            ecranLogique = ECRAN_REDIRECTION;

        } else {
            ecranLogique = ECRAN_CONFIRMATION;
        }
    }

    /**
     * Dispatch order matters. SAISIE_ENREGISTRER is tested first, so that anonymous visitors can
     * submit. Every other action needs authorizations and otherwise redirects to login. Next come
     * the actions that ignore the screen, then the actions posted without a screen, then routing
     * by the current screen. Any exception is logged and added to the InfoBean as an error
     * message, and setEcranLogique is then skipped. The return value is true only when a handler
     * set etat to 2.
     */
    public boolean traiterAction() throws Exception {
        try {
            ecranLogique = infoBean.getEcranLogique();
            action = infoBean.getActionUtilisateur();
            // Authorizations are reread from the user session on every call, and remain null for
            // anonymous visitors.
            autorisations = (AutorisationBean) getGp().getSessionUtilisateur().getInfos().get("AUTORISATIONS");
            if (action.equals("SAISIE_ENREGISTRER")) {
                traiterSaisieFormulaire();
            } else if (autorisations == null) {
                infoBean.setEcranRedirection("/servlet/com.jaldavex.jtf.core.SG?PROC=IDENTIFICATION&ACTION=CONNECTER");
                ecranLogique = "LOGIN";
            } else if (action.equals("ACCUEIL")) {
                ecranLogique = ECRAN_ACCUEIL;
            } else if (action.equals("AFFICHER_FORMULAIRE")) {
                ecranLogique = ECRAN_DETAIL;
            } else if (action.equals("AFFICHER_CHAMP")) {
                // AFFICHER_CHAMP is handled here, whatever the incoming screen.
                preparerDetailChamp();
            } else // Si l'action de l'utilisateur n'est pas SAISIE_ENREGISTRER
            if (ecranLogique == null) {
                // action sur le formulaire
                if (action.equals("AJOUTER")) {
                    preparerDETAIL("CREATION");
                } else if (action.equals("MODIFIER")) {
                    preparerDETAIL("MODIFICATION");
                } else if (action.equals("DUPLIQUER")) {
                    preparerDETAIL("DUPLICATION");
                } else if (action.equals("EXTRAIRE")) {
                    preparerExtraction();
                } else if (action.equals("SUPPRIMER")) {
                    // The files folder is resolved first, so an invalid code fails before any
                    // database change. The perimeter of the stored row is then checked, the row is
                    // deleted, and the folder is deleted last.
                    File repertoireFormulaire = getRepertoireFormulaire(infoBean.getString("CODE"));
                    formulaire.init();
                    ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
                    formulaire.select(whereCode.formaterSQL());
                    formulaire.nextItem();
                    verifierPerimetreFormulaire();
                    formulaire.delete();
                    FileUtils.deleteDirectory(repertoireFormulaire);
                    String confirmation = String.format(FormulaireUtil.getMessage("CONFIRMATION_SUPPRESSION_FORMULAIRE"), formulaire.getTitre());
                    infoBean.addMessageConfirmation(confirmation);
                    etat = 2;
                } else if (action.equals("VIDER")) {
                    // Purges the submissions but keeps the definition. Every content row for this
                    // form code is deleted one at a time, then the files folder is removed.
                    File repertoireFormulaire = getRepertoireFormulaire(infoBean.getString("CODE"));
                    formulaire.init();
                    ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
                    formulaire.select(whereCode.formaterSQL());
                    formulaire.nextItem();
                    verifierPerimetreFormulaire();
                    Contenuformulaire contenu = new Contenuformulaire();
                    contenu.init();
                    ClauseWhere whereCodeFormulaire = new ClauseWhere(
                        ConditionHelper.egalVarchar("CODE_FORMULAIRE", infoBean.getString("CODE")));
                    contenu.select(whereCodeFormulaire.formaterSQL());
                    while (contenu.nextItem()) {
                        contenu.delete();
                    }
                    FileUtils.deleteDirectory(repertoireFormulaire);
                    String confirmation = String.format(FormulaireUtil.getMessage("CONFIRMATION_PURGE_FORMULAIRE"), formulaire.getTitre());
                    infoBean.addMessageConfirmation(confirmation);
                    etat = 2;
                } else if (action.equals("AFFICHER_LISTE")) {
                    preparerLISTE();
                }

            } else if (ecranLogique.equals(ECRAN_LISTE)
                && action.equals("INSERTION")) {
                preparerInsertion();
            } else if (ecranLogique.equals(ECRAN_DETAIL)) {
                traiterDetail();
            } else if (ecranLogique.equals(ECRAN_DETAIL_CHAMP)) {
                traiterDetailChamp();
            } else if (ecranLogique.equals(ECRAN_DETAIL_ITEM)) {
                traiterDetailItem();
            } else if (ecranLogique.equals(ECRAN_DETAIL_EXTRACTION)) {
                traiterExtraction();
            }
            // The chosen screen is written back for the next request. An exception thrown above
            // skips this line.
            infoBean.setEcranLogique(ecranLogique);
        } catch(Exception e) {
            LOG.error("Erreur lors du traitement des formulaires", e);
            infoBean.addMessageErreur(e.toString());
        }
        return (etat == 2);
    }

    /**
     * Serialises the InfoBean keys into Properties text, in the layout that renseignerInfobean
     * reads back, and copies code, title, perimeter and single-record flag onto the current row.
     * Whether that row is added or updated is decided by the caller.
     */
    private void renseignerFormulaire() throws Exception {
        Properties proprietes = new Properties();

        // Counts are written as strings, because Properties.store casts every key and value to
        // String.
        proprietes.put("LISTE_NB_CHAMPS", ((Integer) infoBean.get("LISTE_NB_CHAMPS")).toString());

        int nbChamp = (Integer) infoBean.get("LISTE_NB_CHAMPS");
        for (int numeroChamp = 0; numeroChamp < nbChamp; numeroChamp++) {
            proprietes.put("CHAMP" + numeroChamp + "_CODE", infoBean.getString("CHAMP" + numeroChamp + "_CODE"));
            proprietes.put("CHAMP" + numeroChamp + "_TYPE", infoBean.getString("CHAMP" + numeroChamp + "_TYPE"));
            proprietes.put("CHAMP" + numeroChamp + "_LIBELLE", infoBean.getString("CHAMP" + numeroChamp + "_LIBELLE"));
            proprietes.put("CHAMP" + numeroChamp + "_TYPE_ACTION", infoBean.getString("CHAMP" + numeroChamp + "_TYPE_ACTION"));
            proprietes.put("CHAMP" + numeroChamp + "_MAIL", infoBean.getString("CHAMP" + numeroChamp + "_MAIL"));
            proprietes.put("CHAMP" + numeroChamp + "_DESTINATION", infoBean.getString("CHAMP" + numeroChamp + "_DESTINATION"));
            proprietes.put("LIBELLE_CHAMP" + numeroChamp + "_DESTINATION", infoBean.getString("LIBELLE_CHAMP" + numeroChamp + "_DESTINATION"));
            proprietes.put("CHAMP" + numeroChamp + "_INSTANCE", infoBean.getString("CHAMP" + numeroChamp + "_INSTANCE"));
            proprietes.put("CHAMP" + numeroChamp + "_OBLIGATOIRE", infoBean.getString("CHAMP" + numeroChamp + "_OBLIGATOIRE"));
            // NBCARMAX may be an Integer set in preparerDetailChamp, so checkNull turns it into
            // text.
            proprietes.put("CHAMP" + numeroChamp + "_NBCARMAX", checkNull(infoBean.get("CHAMP" + numeroChamp + "_NBCARMAX")));
            proprietes.put("CHAMP" + numeroChamp + "_TYPE_LISTE", infoBean.getString("CHAMP" + numeroChamp + "_TYPE_LISTE"));
            proprietes.put("CHAMP" + numeroChamp + "_NB_ITEM", ((Integer) infoBean.get("CHAMP" + numeroChamp + "_NB_ITEM")).toString());

            int nbItem = (Integer) infoBean.get("CHAMP" + numeroChamp + "_NB_ITEM");
            for (int j = 0; j < nbItem; j++) {
                proprietes.put("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE", infoBean.getString("CHAMP" + numeroChamp + "_ITEM" + j + "_CODE"));
                proprietes.put("CHAMP" + numeroChamp + "_ITEM" + j + "_LIBELLE", infoBean.getString("CHAMP" + numeroChamp + "_ITEM" + j + "_LIBELLE"));
                proprietes.put("CHAMP" + numeroChamp + "_ITEM" + j + "_SELECTION", infoBean.getString("CHAMP" + numeroChamp + "_ITEM" + j + "_SELECTION"));
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        proprietes.store(baos, null);
        String modele = baos.toString();
        formulaire.setCode(infoBean.getString("CODE"));
        formulaire.setTitre(infoBean.getString("TITRE"));
        formulaire.setCodeRattachement(infoBean.getString("CODE_RATTACHEMENT"));
        formulaire.setCodeRubrique(infoBean.getString("CODE_RUBRIQUE"));
        formulaire.setEnregistrementUnique(infoBean.getString("ENREGISTREMENT_UNIQUE"));
        formulaire.setModele(modele);
    }

    // Le formulaire enregistré doit être dans le périmètre de modification de l'utilisateur
    private void verifierPerimetreFormulaire() throws Exception {
        if (!autorisations.isWebMaster()
            && !autorisations.possedePermission(
            new PermissionBean("TECH", "for", "M"),
            new Perimetre(formulaire.getCodeRattachement(), formulaire.getCodeRubrique(), "*", "*", ""))) {
            throw new ErreurApplicative(MessageHelper.getCoreMessage("BO_OPERATION_INTERDITE") + " : " + MessageHelper.getCoreMessage("AUTORISATION_ENREGISTREMENT_HORS_PERIMETRE"));
        }
    }

    /**
     * Only loads the title and offers the extraction types. The C permission is checked later, in
     * traiterExtraction.
     */
    private void preparerExtraction() throws Exception {
        formulaire.init();
        ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
        formulaire.select(whereCode.formaterSQL());
        formulaire.nextItem();
        infoBean.set("TITRE", formulaire.getTitre());
        infoBean.set("LISTE_TYPE_EXTRACTION", lstTypeExtraction);
        ecranLogique = ECRAN_DETAIL_EXTRACTION;
        if (StringUtils.isNotBlank(formulaire.getTitre())) {
            infoBean.setTitreEcran(formulaire.getTitre());
        }
    }

    /**
     * Fills the InfoBean from the stored model, clears any earlier DISPOSITION and offers the
     * layout codes for the insertion screen.
     */
    private void preparerInsertion() throws Exception {
        formulaire.init();
        ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
        formulaire.select(whereCode.formaterSQL());
        formulaire.nextItem();
        renseignerInfobean(infoBean, formulaire);
        infoBean.set("DISPOSITION", "");
        infoBean.set("LISTE_DISPOSITION", lstTypeDisposition);
        ecranLogique = ECRAN_DETAIL_INSERTION;
    }

    private void traiterExtraction() throws Exception {

        formulaire.init();
        ClauseWhere whereCode = whereCodeEgal(infoBean.getString("CODE"));
        formulaire.select(whereCode.formaterSQL());
        formulaire.nextItem();
        // Extraction needs C on the stored form's perimeter, unless the user is a webmaster. The
        // check runs before the InfoBean is refilled.
        if (!autorisations.isWebMaster()
            && !autorisations.possedePermission(
            new PermissionBean("TECH", "for", "C"),
            new Perimetre(formulaire.getCodeRattachement(), formulaire.getCodeRubrique(), "*", "*", ""))) {
            throw new ErreurApplicative(MessageHelper.getCoreMessage("BO_OPERATION_INTERDITE") + " : "
                + MessageHelper.getCoreMessage("AUTORISATION_PAS_DROIT_EXTRACTION_FORMULAIRE"));
        }
        renseignerInfobean(infoBean, formulaire);
        // Extraction
        String typeExtraction = infoBean.getString("TYPE_EXTRACTION");

        // An empty or unknown TYPE_EXTRACTION finds no implementation and is refused with a prompt
        // to choose a type.
        InfoImplementation implementation = lstExtractionFormulaire.get(typeExtraction);

        if (implementation == null) {
            throw new ErreurApplicative("Veuillez choisir un type d'extraction");
        }
        ExtractionFormulaire extractionFormulaire = (ExtractionFormulaire) Class.forName(implementation.getNomClasse()).newInstance();
        extractionFormulaire.setTypeExtraction(typeExtraction);
        // The implementation returns the path of the file it produced. Only the part after the
        // last separator is kept, so "/tmp/out/abc.csv" gives "abc.csv", and a path with no
        // separator gives "".
        String path = extractionFormulaire.extraireFormulaire(formulaire, infoBean, this);
        infoBean.set("EXTRACTION_FILE", StringUtils.substringAfterLast(path, File.separator));
        infoBean.set("EXTRACTION_TYPE", extractionFormulaire.getContentType());
        infoBean.set("CODE", infoBean.getString("CODE"));
        ecranLogique = ECRAN_EXTRACTION;
    }

}
