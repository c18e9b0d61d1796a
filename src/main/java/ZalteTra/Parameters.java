package ZalteTra;

import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamStorage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * This class contains enumerations and the main modifiable parameters of the system.
 *
 */
public class Parameters {

    /**
     * These int codes are separate from the grey levels held in gtMap.
     */
    public enum GT {ISL(0), BG(1), EXO(2);
        private int value;
        GT(int val){
            value = val;
        }
        public int toInt() {
            return value;

        }
    };

    public Map<Key, DataAccess> map = new HashMap<Key, DataAccess>();

    /**
     * Must stay declared above dXpixNorm, thrDiam, operator and the fileData block. Static
     * initializers run in textual order, and those read from storage.
     */
    public static ParamStorage storage = new JPreferencesStorage();

    // Camera-specific .txt file in plugins folder containing site-specific parameters, should be deprecated
    public static String imageParameters = "inicamera.txt";
    
    public static boolean training = false;
    public static boolean resizeOnRead = false; // resize images while reading them
    public static boolean inventBlue = true; // invent the blue component for old grey images
    public static boolean bgPresmoothing = true; // apply small amount of smoothing for background image before color correction
    
    public static boolean lightBackground = true; // are images on light background?
    public static  boolean showNormalized = false; // show normalized images
    public static  boolean showOverlay = true; // show overlay image instead of normalized

    public static  boolean classifierOwriteCheck = true; // ask before overwriting a classifier
    public static  boolean classifierConfirmed = false; // have the user confirmed data selection for training?

    /* *** Ground truth *** */
    public static boolean gtFromImageName = false; // should be deprecated
    public static boolean useSingleDir = true; // use single (or separate) dir for GT
    
    /**
     * Only EXO and ISL get colours, so get(GT.BG) returns null.
     */
    public static Map<GT, Color> gtColor = new HashMap<GT, Color>();

    /**
     * Grey levels of ground-truth images, matching the levels named in StrDefs. The bidirectional
     * map lets a pixel level be looked back up to its class, so levels must stay distinct. Putting
     * a level already held by another class removes that class's entry.
     */
    public static BidiMap<GT, Integer> gtMap = new DualHashBidiMap<Parameters.GT, Integer>();

    
    // Classifier parameters
    public static int xSSampling = 4;// base subsampling in x direction
    public static int ySSampling = 4;// base subsampling in y direction

    /**
     * Computed once at class load: 80 / 4 = 20.0. Changing xSSampling later does not update it.
     * The double cast keeps fractions, e.g. 80 / 3 gives 26.67, not 26.
     */
    public static double bgRadius = 80 / (double) xSSampling;

    public static double minVal = 0.2; // minimal value for histogram slice
    public static double topvals = 0.1; // top values for histogram slice
    public static int nBins = 100; // number of bins for slicing

    public static ColorCorrector.BGPixMethod bgMethod = ColorCorrector.BGPixMethod.MAX;

    // Set of parameters needing rewriting!
    public static float optMagnif = 1.0f; // set to 1 for now to be the same as
                                          // the batch
    public static float dXpixNorm = (float) (storage.getDouble(Key.PIXSIZE) > 0 ? storage
            .getDouble(Key.PIXSIZE) : 1); // Pixel pitch in
    
                                          // micron
    public static float thrDiam = (float) (storage.getDouble(Key.THRDIAM) > 0 ? storage
            .getDouble(Key.THRDIAM) : 0.0); // Threshold diameters for islet
    
                                            // to be included to statistics
    
    public static String operator = (!storage.getString(Key.OPERATOR).equals("") ? storage
            .getString(Key.OPERATOR) : "operator");
    
    // STAR Project experiments parameters
    public static String note = "note";

    static {
        gtMap.put(GT.BG, 0);
        gtMap.put(GT.ISL, 255);
        gtMap.put(GT.EXO, 127);
        
        gtColor.put(GT.EXO, Color.BLUE);
        gtColor.put(GT.ISL, Color.GREEN);

    }
    
    /**
     * Whatever levels were set before, the end state is always BG 0, EXO 127, ISL 255. Any class
     * displaced by one put is re-added by a later one.
     */
    public static void resetGTLevels(){
        gtMap.put(GT.EXO, 127);
        gtMap.put(GT.ISL, 255);
        gtMap.put(GT.BG, 0);

    }

    
    // ROC curves parameters
    /* positions (x) of islets to analyze on limits between sections */
    public static int isletX[] = new int[] {0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500,
        550, 600, 650, 700};

    /* correctness and sensitivity parameters */

    /* correctly classified pixels count for every section */
    public static int tp[] = new int[] {255, 0, 0};
    public static int tn[] = new int[] {0, 0, 255};
    /* incorrectly classified pixels count */
    public static int fp[] = new int[] {255, 255, 255};
    public static int fn[] = new int[] {0, 255, 0};

    
    /**
     * Only the eight keys placed in fileData are valid. Any other key gets null from the map, and
     * the call throws NullPointerException.
     */
    public static String getPath(Key key){
        return fileData.get(key).getPath();
    }
    
    /**
     * Updates the in-memory entry and also writes the directory to storage.
     */
    public static void setPath(Key key, String value){
        fileData.get(key).setPath(value);
        storage.setDir(key, value);
    }
    
    public static DataAccess getData(Key key){
        return fileData.get(key);
    }

    public static String getPattern(Key key){
        return fileData.get(key).getPattern();
    }
    
    public static void setFilter(Key key, FileNameExtensionFilter filter){
        fileData.get(key).setFilter(filter);
    }
    
    public static FileFilter getFilter(Key key){
        return fileData.get(key).getFilter();
    }
    
    /**
     * Writes only to storage. Static fields already read from it, such as dXpixNorm and thrDiam,
     * keep their values until the class is loaded again.
     */
    public static void setDouble(Key key, double value){
        storage.setDouble(key, value);
    }

    
    /**
     * Same pairing as setPath: the in-memory entry plus storage.
     */
    public static void setPattern(Key key, String value){
        fileData.get(key).setPattern(value);
        storage.setPattern(key, value);
    }

    
    /**
     * Must be declared before the static block that fills it, since static initializers run in
     * textual order.
     */
    private static Map<Key, DataAccess> fileData = new HashMap<Key, DataAccess>();
    
    static{
        // Reads each stored directory and pattern once, at class load. Both classifier entries
        // fall back to the same default file name.
        String 
        trainImagePath = storage.getDir(Key.IN_TRAINING),
        trainImagePattern = storage.getPattern(Key.IN_TRAINING),
        analysisPath = storage.getDir(Key.IN_ANALYSIS),
        analysisPattern = storage.getPattern(Key.IN_ANALYSIS),
        evalPath = storage.getDir(Key.IN_EVAL),
        evalPattern = storage.getPattern(Key.IN_EVAL),
        outputPath = storage.getDir(Key.OUTPUT_A),
        outputPrefix = storage.getPattern(Key.OUTPUT_A),
        validationPath = storage.getDir(Key.VALIDATION),
        validationPattern = storage.getPattern(Key.VALIDATION),
        labelFilePath = storage.getDir(Key.GT_DIR),
        labelFilePattern = storage.getPattern(Key.GT_DIR),
        classifier = storage.getFile(Key.CLASSIFIER_NAME, ("classifier.model")),
        oldClassifier = storage.getFile(Key.OLD_CLASSIFIER_NAME, ("classifier.model"));

        fileData.put(Key.IN_TRAINING, new DataAccess(trainImagePath, trainImagePattern));
        fileData.put(Key.IN_ANALYSIS, new DataAccess(analysisPath, analysisPattern));
        fileData.put(Key.IN_EVAL, new DataAccess(evalPath, evalPattern));
        fileData.put(Key.GT_DIR, new DataAccess(labelFilePath, labelFilePattern));
        fileData.put(Key.OUTPUT_A, new DataAccess(outputPath, outputPrefix));
        fileData.put(Key.VALIDATION, new DataAccess(validationPath, validationPattern));

        // Classifier entries are built from one file value, without a pattern.
        fileData.put(Key.CLASSIFIER_NAME, new DataAccess(classifier));
        fileData.put(Key.OLD_CLASSIFIER_NAME, new DataAccess(oldClassifier));
    }
}
