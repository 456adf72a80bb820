/*
 * Stand-in for the host's ConditionHelper: SQL conditions with their values quoted.
 */
package com.drarinor.utils.sql.criterespecifique;

public class ConditionHelper {

    /** column = 'value', with ' doubled and \ escaped in the value. */
    public static String egalVarchar(String colonne, String valeur) {
        return colonne + " = '" + String.valueOf(valeur).replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
