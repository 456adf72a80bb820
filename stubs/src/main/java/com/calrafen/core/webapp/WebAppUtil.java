/*
 * Stand-in for the host's WebAppUtil: the web application's folder and the private download
 * folder, from the host's settings (webapp.path, download.path).
 */
package com.calrafen.core.webapp;

import com.calrafen.core.config.PropertyHelper;

import java.io.File;

public class WebAppUtil {

    public static String getAbsolutePath() {
        return new File(PropertyHelper.getCoreProperty("webapp.path")).getAbsolutePath();
    }

    public static String getDownloadPrivatePath() {
        return new File(PropertyHelper.getCoreProperty("download.path")).getAbsolutePath();
    }
}
