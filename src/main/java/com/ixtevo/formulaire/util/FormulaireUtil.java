/*
 * Static helpers for the "formulaire" extension. They check whether a user may administer forms,
 * resolve the forms directory and create it if needed, and read properties and messages scoped
 * under ID_EXTENSION.
 */
package com.ixtevo.formulaire.util;

import com.calrafen.core.config.MessageHelper;
import com.calrafen.core.config.PropertyHelper;
import com.calrafen.core.webapp.WebAppUtil;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.PermissionBean;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class FormulaireUtil {

    public static final String ID_EXTENSION = "formulaire" ;

    private static final String PROP_FORMS_DEFAULTDIR = "forms.defaultdir";
    private static final String DEFAULT_FORMS_DEFAULTDIR = "/WEB-INF/forms";

    
	public static boolean isAdministrateurFormulaire(AutorisationBean autorisations)
	{
		// Both permissions are looked up by their serialized string. Either the TECH/for/"C" entry
		// or the TECH/for/"M" entry is enough to return true.
		boolean res = false ;
		
		PermissionBean permission;
		permission = new PermissionBean("TECH", "for", "C") ;
		if (autorisations.getListePermissions().get(permission.getChaineSerialisee()) != null) res = true ;
		permission = new PermissionBean("TECH", "for", "M") ;
		if (autorisations.getListePermissions().get(permission.getChaineSerialisee()) != null) res = true ;
		
		return res ;
	}
    
	/**
	 * get the directory where the forms are
	 */
    public static String getFormsDefaultPath(){
    	// The configured property wins unless it is null or empty. For example, with the property
    	// unset and an absolute path of "/srv/app", the result is "/srv/app/WEB-INF/forms".
    	String res=  StringUtils.defaultIfEmpty(getProperty(PROP_FORMS_DEFAULTDIR), WebAppUtil.getAbsolutePath()+DEFAULT_FORMS_DEFAULTDIR);
	    if (StringUtils.isNotEmpty(res) && !new File(res).exists()) {
	        // File.mkdir creates only the final path element, not missing parent directories.
	        new File(res).mkdir();
	    }
	    return res;
	}
    
    public static String getProperty(String key){
        return PropertyHelper.getProperty(ID_EXTENSION, key);
    }
    public static String getMessage(String key){
        return MessageHelper.getMessage(ID_EXTENSION, key);
    }
}
