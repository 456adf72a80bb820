/*
 * Stand-in for the host's front servlet, and the start of this project: reads one request per
 * line from standard input and prints what the host would show.
 *   /servlet/com.jaldavex.jtf.core.SG?PROC=...&EXT=...&ACTION=...  runs the registered process
 *   /page?CODE=...&STYLE=...&ELEMENTS=DEBUT,NOM,FIN&...              shows a form in a page
 *   /captcha?image   /login?CODE=...   /logout   /import?FICHIER=...   /migration
 */
package com.jaldavex.jtf.core;

import com.calrafen.core.config.PropertyHelper;
import com.calrafen.core.webapp.WebAppUtil;
import com.drarinor.objetspartages.bean.UtilisateurBean;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.services.ServiceUser;
import com.drarinor.utils.ContexteUniv;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixtevo.formulaire.bean.FormulaireBeanExport;
import com.ixtevo.formulaire.processus.TraitementFormulaire;
import com.ixtevo.formulaire.service.impl.beanimport.ServiceBeanImportFormulaire;
import com.ixtevo.formulaire.util.FormulaireUtil;
import com.jaldavex.jtf.database.ContexteDao;
import com.jaldavex.jtf.database.ProcessusBean;
import com.octo.captcha.service.multitype.MultiTypeCaptchaService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class SG {

    /** The one visitor's session. */
    private static final MockHttpSession session = new MockHttpSession();

    /** The InfoBean of the process under way, kept between lines until the process ends. */
    private static InfoBean infoBean;

    public static void main(String[] args) throws Exception {
        initialiser();
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String ligne = entree.readLine(); ligne != null; ligne = entree.readLine()) {
            if (StringUtils.isNotBlank(ligne) && !ligne.startsWith("#")) {
                System.out.println(traiter(ligne.trim()));
                System.out.flush();
            }
        }
    }

    /** Creates the host's folders and the extension's tables. */
    public static void initialiser() throws Exception {
        new File(WebAppUtil.getAbsolutePath(), "WEB-INF").mkdirs();
        new File(WebAppUtil.getDownloadPrivatePath()).mkdirs();
        try (InputStream schema = SG.class.getResourceAsStream("/formulaire.sql");
             Statement statement = ContexteDao.connexion().createStatement()) {
            for (String ordre : IOUtils.toString(schema, StandardCharsets.UTF_8).split(";")) {
                if (StringUtils.isNotBlank(ordre)) {
                    statement.execute(ordre);
                }
            }
        }
    }

    /** Handles one request line and returns what the host shows. */
    public static String traiter(String ligne) {
        try {
            String chemin = StringUtils.substringBefore(ligne, "?");
            Map<String, String> parametres = decoder(StringUtils.substringAfter(ligne, "?"));
            switch (chemin) {
                case "/servlet/com.jaldavex.jtf.core.SG":
                    return executerProcessus(parametres);
                case "/page":
                    return afficherPage(parametres, ligne);
                case "/captcha":
                    return ecrireCaptcha();
                case "/login":
                    return connecter(parametres.get("CODE"));
                case "/logout":
                    // The session ends, and with it the process under way.
                    session.clearAttributes();
                    infoBean = null;
                    return "Déconnecté";
                case "/import":
                    return importer(parametres.get("FICHIER"));
                case "/migration":
                    return "Migration : " + TraitementFormulaire.migrerCode(new ContexteDao());
                default:
                    return "Adresse inconnue : " + chemin;
            }
        } catch (Exception e) {
            return "ERREUR " + e;
        }
    }

    private static Map<String, String> decoder(String requete) throws UnsupportedEncodingException {
        Map<String, String> parametres = new LinkedHashMap<>();
        for (String parametre : requete.split("&")) {
            if (!parametre.isEmpty()) {
                parametres.put(URLDecoder.decode(StringUtils.substringBefore(parametre, "="), "UTF-8"),
                    URLDecoder.decode(StringUtils.substringAfter(parametre, "="), "UTF-8"));
            }
        }
        return parametres;
    }

    private static String executerProcessus(Map<String, String> parametres) throws Exception {
        // A page's form starts a process of its own; back-office lines go on with the one under way.
        boolean saisie = "SAISIE_ENREGISTRER".equals(parametres.get("ACTION"));
        if (infoBean == null || saisie) {
            infoBean = new InfoBean();
            infoBean.setSessionHttp(session);
        }
        infoBean.remove("ACTION");
        infoBean.remove("ECRAN_LOGIQUE");
        infoBean.debuterRequete();
        infoBean.putAll(parametres);
        String classe = PropertyHelper.getProperty(StringUtils.defaultString(infoBean.getNomExtension()), "processus." + infoBean.getString("PROC"));
        if (classe == null) {
            return "Processus inconnu : " + infoBean.getString("PROC");
        }
        ProcessusBean processus = (ProcessusBean) Class.forName(classe).getConstructor(InfoBean.class).newInstance(infoBean);
        boolean fini = processus.traiterAction();
        StringBuilder ecran = new StringBuilder("ECRAN: ").append(infoBean.getEcranLogique()).append('\n');
        if (infoBean.getTitreEcran() != null) {
            ecran.append("TITRE ECRAN: ").append(infoBean.getTitreEcran()).append('\n');
        }
        if (!infoBean.getMessageErreur().isEmpty()) {
            ecran.append("ERREUR: ").append(infoBean.getMessageErreur()).append('\n');
        }
        if (!infoBean.getMessageConfirmation().isEmpty()) {
            ecran.append("CONFIRMATION: ").append(infoBean.getMessageConfirmation()).append('\n');
        }
        if (infoBean.getEcranRedirection() != null) {
            ecran.append("REDIRECTION: ").append(infoBean.getEcranRedirection()).append('\n');
        }
        for (Map.Entry<String, Object> entree : new TreeMap<>(infoBean).entrySet()) {
            ecran.append(entree.getKey()).append('=').append(entree.getValue()).append('\n');
        }
        if (saisie && !infoBean.getMessageErreur().isEmpty()) {
            // Back to the page, which shows the error and what was typed.
            session.setAttribute("infoBean", infoBean);
        }
        if (fini || saisie) {
            infoBean = null;
        }
        return ecran.toString();
    }

    private static String afficherPage(Map<String, String> parametres, String ligne) {
        String code = parametres.remove("CODE");
        String style = parametres.remove("STYLE");
        String elements = StringUtils.defaultString(parametres.remove("ELEMENTS"));
        MockHttpServletRequest requete = new MockHttpServletRequest("GET", "/page");
        requete.setSession(session);
        ContexteUniv ctx = new ContexteUniv(requete, codeUtilisateur(), PropertyHelper.getCoreProperty("url.base") + ligne);
        ctx.getDatas().putAll(parametres);
        StringBuilder page = new StringBuilder();
        for (String element : elements.split(",", -1)) {
            page.append(TraitementFormulaire.formaterHtml(ctx, code, style, element)).append('\n');
        }
        return page.toString();
    }

    private static String codeUtilisateur() {
        AutorisationBean autorisations = (AutorisationBean) ProcessusBean.SessionUtilisateur.de(session).getInfos().get("AUTORISATIONS");
        return autorisations == null ? "" : autorisations.getCode();
    }

    private static String ecrireCaptcha() throws Exception {
        MultiTypeCaptchaService service = (MultiTypeCaptchaService) ApplicationContextManager.getCoreContextBean("captchaService");
        File image = new File(WebAppUtil.getDownloadPrivatePath(), "captcha-" + System.currentTimeMillis() + ".png");
        ImageIO.write(service.getImageChallengeForID(session.getId(), Locale.FRENCH), "png", image);
        return image.getAbsolutePath();
    }

    private static String connecter(String code) {
        UtilisateurBean utilisateur = ApplicationContextManager.getCoreContextBean("serviceUtilisateur", ServiceUser.class).getByCode(code);
        if (utilisateur == null) {
            return "Utilisateur inconnu : " + code;
        }
        String prefixe = "utilisateur." + code + ".";
        AutorisationBean autorisations = new AutorisationBean(code, PropertyHelper.getCoreProperty(prefixe + "permissions"),
            "1".equals(PropertyHelper.getCoreProperty(prefixe + "webmaster")));
        ProcessusBean.SessionUtilisateur.de(session).getInfos().put("AUTORISATIONS", autorisations);
        return "Connecté : " + utilisateur.getPrenom() + " " + utilisateur.getNom()
            + "\nADMINISTRATEUR_FORMULAIRE=" + FormulaireUtil.isAdministrateurFormulaire(autorisations);
    }

    private static String importer(String fichier) throws Exception {
        FormulaireBeanExport export = new ObjectMapper().readValue(new File(fichier), FormulaireBeanExport.class);
        String erreur = new ServiceBeanImportFormulaire().importBeanExport(export, new File(fichier).getAbsoluteFile().getParent());
        return erreur != null ? "ERREUR " + erreur : "Formulaire importé : " + export.getBean().getCode();
    }
}
