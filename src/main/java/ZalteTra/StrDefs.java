/*
 * Holds the plugin's user-facing text as public static strings that are not final, so any value
 * can be replaced at run time, for example with a translation, before the GUI reads it. Values
 * wrapped in html tags let Swing labels, tooltips and dialogs show line breaks and bold text,
 * which plain strings cannot.
 */
package ZalteTra;

/**
 * Localizable GUI strings.
 *
 */
public class StrDefs {

    /**
     * The suffix ties each folder caption to a mode: A for analysis, which needs only images, and
     * TV for training and validation, which need images together with their GT files.
     */
    public static String INPUT_FOLDER_A = "Input folder [images]";
    public static String INPUT_FOLDER_TV = "Input folder [images, GT]";
    public static String LABEL_FOLDER = "GT folder";
    public static String OUTPUT_FOLDER_A = "Output folder [automatic segmentation]";
    public static String OUTPUT_FOLDER_V = "Output folder [automatic segmentations + validations]";

    public static String CLASSIFIER_WRITE = "Save trained classifier";

    public static String CLASSIFIER_READ = "Load trained classifier";

    public static String RUNNING = "Running..";

    /**
     * The grey levels named here match the defaults Parameters puts into gtMap (BG 0, EXO 127, ISL
     * 255), so changing the levels in one place leaves this text wrong unless it is edited too.
     */
    public static String RGB_GT_WARN = "<html>GT file should be a grey-scale file<br>with grey levels:<br>0 - background, 127 - exogenous tissue, 255 - islets</html>";
    public static String WARNING = "Warning";
    public static String CONFIRMATION = "Confirmation";
    public static String WARN_OWRITE_CLASSIFIER = "Classifier already exists. Do you want to overwrite it?";
    public static String WARN_FOLDER_SEL = "You selected folder. Please, enter new filename or select a file";
    public static String OUTPUT_PATH_TIP = "Select directory for saving the segmentation results";
    public static String INPUT_PATH_TIP = "Select directory with input images";
    public static String CLASSIFIER_SEL_TOOLTIP = "<html>Select file to save trained classifier:<br>Select folder and enter new filename<br> or select a file to overwrite</html>";
    /**
     * Repeats the same three grey levels as the GT warning above, so both texts must be kept in
     * step.
     */
    public static String LABEL_PATH_TOOLTIP = "<html>Select folder with GT files.<br>GT files are gray-scale images:<br>levels: 0 - background, 127 - exogenous tissue, 255 - islets</html>";
    public static String NOT_RGB = "Input image must be of RGB type";
    public static String PATTERN_TIP_TEXT = "(Optional) File selection pattern";
    public static String DATA_SEL_OK = "Data selection OK, continue?";
    public static String SEL_IMG_FOLDER = "Select the image folder!";
    public static String INCORRECT_LABEL_COUNT = "GT files count differs from image files count!";
    public static String CONFIRM_DATA_SEL = "<html>Before starting classifier training<br>confirm your data selection</html>";
    public static String USE_DATA = "Use data";
    public static String CANCEL_SEL = "Select other data";
    public static String SEL_EXISTING = "You have to select an existing classifier!";
    public static String SAME_DIR_ERROR = "<html>Images and GT files reside in the same dir.<br>Enter the pattern for the GT files</html>";
    /**
     * Describes the two ways images and GT files can be paired: matching base names such as
     * image1.tif and image1gt.tif, or equal file counts in both sets.
     */
    public static String FILES_NOT_MATCH = "<html>Filenames of images and GT files must match<br>e.g. image1.tif and image1gt.tif,<br> or the counts of files must match</html>";
    public static String TRAINING = "Training";
    public static String ANALYSIS = "Analysis";
    public static String EVALUATION = "Validation";

    /* Protocol related */
    public static String[] CSV_GENERAL_HEADER = {"Image", "Date", "Time", "Classifier", "Note",
        "Pixel size [µm]", "Note", "Operator", "Islet number",
        "Volume (Prolate) [IE]", "Volume (Sphere) [IE]"};

    /**
     * A bare file name with no directory, so where the file lands depends on the code that uses
     * it.
     */
    public static String RICORDI_CSV = "ricordi.csv";
    /**
     * The empty literals at both ends leave the value unchanged; the text is one HTML block of
     * credits and contacts.
     */
    public static String ABOUT = ""
            + "<html><b>ZalteTra</b><br>(c)2015, 2016<br>"
            + "Example Polytechnic<br> Sample Clinic (SC)<br> Demo Research Lab (DRL)<br><br>"
            + "Algorithmic solution:<br>Alice Example, Bob Sample<br>Experimental evaluation:<br>Carol Tester<br>Plugin architecture and Java implemnetation:<br>Dan Developer"
            + "<br<br><b>Bug reports and feature requests:</b><br>Dan Developer, dan.developer@mail.example</html>"
            + "";
    public static String HELP_CONTOURS = "<html>Image window:<br>use L-Click to toggle detected islet contours</html>";
}
