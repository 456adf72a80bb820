/*
 * Stand-in for the host's application context: its beans "serviceUtilisateur" (the users of the
 * host's settings) and "captchaService" (jcaptcha's service, drawing with BasicGimpyEngine).
 */
package com.jaldavex.jtf.core;

import com.drarinor.objetspartages.services.ServiceUser;
import com.octo.captcha.engine.image.gimpy.BasicGimpyEngine;
import com.octo.captcha.service.multitype.GenericManageableCaptchaService;

import java.util.HashMap;
import java.util.Map;

public class ApplicationContextManager {

    private static final Map<String, Object> BEANS = new HashMap<>();

    public static synchronized Object getCoreContextBean(String nom) {
        if (BEANS.isEmpty()) {
            System.setProperty("java.awt.headless", "true");
            BEANS.put("serviceUtilisateur", new ServiceUser());
            BEANS.put("captchaService", new GenericManageableCaptchaService(new BasicGimpyEngine(), 180, 10000));
        }
        return BEANS.get(nom);
    }

    public static <T> T getCoreContextBean(String nom, Class<T> type) {
        return type.cast(getCoreContextBean(nom));
    }
}
