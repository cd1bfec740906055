/*
 * Holds application-wide static state: an experiment builder reference, the list of open
 * experiment viewers, and a temporary directory. setup must run before TMP_DIRECTORY is read,
 * since the directory stays null until then.
 */
package vtl2.backend.utils;

import java.io.File;
import java.util.ArrayList;

import vtl2.backend.ui_controllers.windows.builder.ExperimentBuilder;
import vtl2.backend.ui_controllers.windows.viewer.ExperimentViewer;

public class VTLUtilsSettings {

    public static ExperimentBuilder builder;
    ///Experiment viewer collection
    public static ArrayList<ExperimentViewer> viewerList = new ArrayList<>();
    public static File TMP_DIRECTORY;



    public static void setup(){

        // Uses a tmp folder under the working directory, else under the home directory. mkdir
        // creates only that last level, and its success flag is printed.
        if (new File(System.getProperty("user.dir")).exists()) {
            TMP_DIRECTORY = new File(System.getProperty("user.dir") + File.separator + "tmp" + File.separator);
            if (!TMP_DIRECTORY.exists()) System.out.println (TMP_DIRECTORY.mkdir());
        } else if  ( new File(System.getProperty("user.home")).exists()){
            TMP_DIRECTORY = new File(System.getProperty("user.home")+ File.separator + "tmp" + File.separator);
            if (!TMP_DIRECTORY.exists()) System.out.println (TMP_DIRECTORY.mkdir());
        }
    }
}
