/*
 * Stand-in for the host's ProcessusBean: a back-office or front-office process working on an
 * InfoBean. The signed-in user's information (AUTORISATIONS) sits in the HTTP session.
 */
package com.jaldavex.jtf.database;

import com.jaldavex.jtf.core.InfoBean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

public abstract class ProcessusBean implements OMContext {

    protected InfoBean infoBean;

    protected String ecranLogique;

    protected String action;

    protected int etat;

    public ProcessusBean(InfoBean infoBean) {
        this.infoBean = infoBean;
    }

    public abstract boolean traiterAction() throws Exception;

    @Override
    public Connection getConnection() {
        return ContexteDao.connexion();
    }

    public Locale getLocale() {
        return Locale.FRENCH;
    }

    public GestionnaireProcessus getGp() {
        return new GestionnaireProcessus(infoBean.getSessionHttp());
    }

    /** The host's process manager, as far as a process reaches it. */
    public static class GestionnaireProcessus {

        private final HttpSession session;

        GestionnaireProcessus(HttpSession session) {
            this.session = session;
        }

        public SessionUtilisateur getSessionUtilisateur() {
            return SessionUtilisateur.de(session);
        }
    }

    /** The signed-in user's data, kept in the HTTP session. */
    public static class SessionUtilisateur {

        private final Map<String, Object> infos;

        private SessionUtilisateur(Map<String, Object> infos) {
            this.infos = infos;
        }

        @SuppressWarnings("unchecked")
        public static SessionUtilisateur de(HttpSession session) {
            Map<String, Object> infos = (Map<String, Object>) session.getAttribute("SESSION_UTILISATEUR");
            if (infos == null) {
                infos = new HashMap<>();
                session.setAttribute("SESSION_UTILISATEUR", infos);
            }
            return new SessionUtilisateur(infos);
        }

        public Map<String, Object> getInfos() {
            return infos;
        }
    }
}
