/*
 * Stand-in for the host's FormateurJSP: writes one HTML control whose value is read from the
 * InfoBean. Format 0 shows the value read-only, 2 marks the control required. Types: 0 text,
 * 5 textarea, 7 checkbox, 8 radio, 9 file.
 */
package com.jaldavex.jtf.core;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class FormateurJSP {

    private final Map<String, Integer> radios = new HashMap<>();

    private int indiceRadio;

    public void insererChampSaisie(Writer out, InfoBean infoBean, String nom, int format, int type, int option, int max) throws IOException {
        insererChampSaisie(out, infoBean, nom, format, type, option, max, "");
    }

    public void insererChampSaisie(Writer out, InfoBean infoBean, String nom, int format, int type, int option, int max, String options) throws IOException {
        String valeur = StringUtils.defaultString(infoBean.getString(nom));
        String echappee = StringEscapeUtils.escapeHtml4(valeur);
        if (format == 0) {
            out.write("<span class=\"valeur\" id=\"" + nom + "\">" + echappee.replace("\n", "<br/>") + "</span>");
            return;
        }
        String attributs = " name=\"" + nom + "\"" + (format == 2 ? " required=\"required\"" : "");
        if (type == 5) {
            out.write("<textarea id=\"" + nom + "\"" + attributs + " maxlength=\"" + max + "\">" + echappee + "</textarea>");
        } else if (type == 7) {
            out.write("<input type=\"checkbox\" id=\"" + nom + "\"" + attributs + " value=\"1\"" + ("1".equals(valeur) ? " checked=\"checked\"" : "") + "/>");
        } else if (type == 8) {
            indiceRadio = radios.merge(nom, 1, Integer::sum) - 1;
            out.write("<input type=\"radio\" id=\"" + nom + "_" + indiceRadio + "\"" + attributs + " value=\"" + indiceRadio + "\""
                + (String.valueOf(indiceRadio).equals(valeur) ? " checked=\"checked\"" : "") + "/>");
        } else if (type == 9) {
            out.write("<input type=\"file\" id=\"" + nom + "\"" + attributs + "/>");
        } else {
            out.write("<input type=\"text\" id=\"" + nom + "\"" + attributs + " value=\"" + echappee + "\" maxlength=\"" + max + "\"/>");
        }
    }

    /** Index, within its name, of the last radio button written. */
    public int getIndiceRadio() {
        return indiceRadio;
    }

    /** A drop-down of the Hashtable named nomListe, sorted by key; the selected key is the value of nom. */
    public void insererComboHashtable(Writer out, InfoBean infoBean, String nom, int format, String nomListe, String options) throws IOException {
        Map<?, ?> liste = new TreeMap<>((Map<?, ?>) infoBean.get(nomListe));
        String valeur = infoBean.getString(nom);
        if (format == 0) {
            out.write("<span class=\"valeur\" id=\"" + nom + "\">" + StringEscapeUtils.escapeHtml4(StringUtils.defaultString((String) liste.get(StringUtils.defaultString(valeur)))) + "</span>");
            return;
        }
        out.write("<select id=\"" + nom + "\" name=\"" + nom + "\"" + (format == 2 ? " required=\"required\"" : "") + "><option value=\"\"></option>");
        for (Map.Entry<?, ?> item : liste.entrySet()) {
            out.write("<option value=\"" + item.getKey() + "\"" + (item.getKey().equals(valeur) ? " selected=\"selected\"" : "") + ">"
                + StringEscapeUtils.escapeHtml4(item.getValue().toString()) + "</option>");
        }
        out.write("</select>");
    }
}
