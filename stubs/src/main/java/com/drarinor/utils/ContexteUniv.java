/*
 * Stand-in for the host's ContexteUniv: the context of one page being shown to a visitor.
 */
package com.drarinor.utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ContexteUniv {

    private final HttpServletRequest requeteHTTP;

    private final String code;

    private final String urlPageCourante;

    private final Map<String, Object> datas = new HashMap<>();

    /** code: the signed-in visitor's code, "" for an anonymous one. */
    public ContexteUniv(HttpServletRequest requeteHTTP, String code, String urlPageCourante) {
        this.requeteHTTP = requeteHTTP;
        this.code = code;
        this.urlPageCourante = urlPageCourante;
    }

    public String getCode() {
        return code;
    }

    public Map<String, Object> getDatas() {
        return datas;
    }

    public HttpServletRequest getRequeteHTTP() {
        return requeteHTTP;
    }

    public String getUrlPageCourante() {
        return urlPageCourante;
    }

    /** The page's section, the RH parameter. */
    public String getCodeRubriquePageCourante() {
        return (String) datas.get("RH");
    }
}
