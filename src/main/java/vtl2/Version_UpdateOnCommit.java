package vtl2;

/**
 * Version details; FILE_FORMAT_VERSION is kept apart from the program version.
 */
public class Version_UpdateOnCommit {
    /*
    * The program version
    * */
    public static final String VTL_VERSION = "2.0.2";
    /*
    * The day those changes have been made
    * */
    public static final String DATE = "02/05/2022";
    /*
    * The version of the file format
    * */
    public static final String FILE_FORMAT_VERSION = "1.9";
}
