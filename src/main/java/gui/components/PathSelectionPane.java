/*
 * Builds a titled settings row whose text field holds a path stored in Parameters under a Key.
 * Directory rows also get one or two filename pattern fields. Clicking the path field opens a
 * JFileChooser in directory or file mode. An accepted choice is written to the field, to
 * Parameters and to ImageJ's default directory, and in single-directory mode it is copied to other
 * keys. Pattern fields save their text to Parameters when they lose focus, and setKey later
 * rebinds the row to another key and reloads its fields.
 */
package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Customizable panel used for settings configuration
 * Shows a path selection field opening a file chooser on click,
 * also a filename pattern can be specified
 *
 */
public class PathSelectionPane extends JPanel {
    private static final long serialVersionUID = 1L;

    private final int dirFieldWidth = 30;
    private boolean getPath = true;
    /**
     * True for a file-selection row: clicks open the chooser in file mode and no pattern fields
     * are created.
     */
    private boolean fileSel = false;
    private Parameters params;
    private JTextField pathField;
    private JPanel pattInPanel;
    private JPanel pattExPanel;
    private String titleStr;
    private JLabel title;
    private Key key;
    private String pattern;
    private String exPatt;

    /**
     * Pattern text fields keyed by their label text, so the main field is found under pattern and
     * the exclusion field under exPatt; two equal labels would share one entry, the later field
     * replacing the earlier.
     */
    private Map<String, JTextField> patternMap = new HashMap<String, JTextField>();

    public MouseInputAdapter pathListener = new MouseInputAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
            click(e, true);
        }
    };

    /**
     * Saves the main pattern under the current key, so after setKey the edits go to the new key.
     */
    public FocusAdapter pattInListener = new FocusAdapter() {

        @Override
        public void focusLost(FocusEvent e) {
            JTextField src = (JTextField) e.getSource();
            String text = src.getText();
            Parameters.setPattern(key, text);
        }
    };

    /**
     * The exclusion field always saves under GT_DIR, whatever key the pane shows.
     */
    public FocusAdapter pattExListener = new FocusAdapter() {

        @Override
        public void focusLost(FocusEvent e) {
            JTextField src = (JTextField) e.getSource();
            String text = src.getText();
            Parameters.setPattern(Key.GT_DIR, text);
        }
    };

    public MouseInputAdapter fileListener = new MouseInputAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
            click(e, false);
        }
    };

    // set filter of accepted file types for image selection
    private void setImageFileFilter(JFileChooser chooser) {
        FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
        chooser.addChoosableFileFilter(filter);

        filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
        chooser.addChoosableFileFilter(filter);

        filter = new FileNameExtensionFilter("PNG file", "png");
        chooser.addChoosableFileFilter(filter);

    }

    public PathSelectionPane(Parameters params, String titleStr, Key key, String pathToolTip, boolean fileSel) {
        this(params, titleStr, key, "Pattern", pathToolTip, fileSel, "");
    }

    public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext,
            boolean fileSel) {
        this(params, titleStr, key, pattern, pathTiptext, fileSel, "");
    }

    /**
     * Builds a zero-inset row with the label and a growing text field preloaded from Parameters
     * for key, registers the field in patternMap and adds the row to this pane as its own
     * full-width line; the caller attaches the focus listener.
     */
    private JPanel patternFieldSetup(String pattern, Key key) {
        JPanel panel = new JPanel();
        panel.setBorder(new CompoundBorder());
        panel.setLayout(new MigLayout("ins 0", "", ""));
        JLabel pattInLabel = new JLabel(pattern);
        panel.add(pattInLabel, "");
        JTextField field = new JTextField();
        patternMap.put(pattern, field);
        field.setText(Parameters.getPattern(key));
        field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
        panel.add(field, "growx, span, push, wrap");

        add(panel, "wrap, span, push, growx");
        return panel;
    }

    public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext,
            boolean fileSel, String exPatt) {
        this.params = params;
        this.titleStr = titleStr;
        this.key = key;
        this.fileSel = fileSel;
        this.pattern = pattern;
        this.exPatt = exPatt;

        if (titleStr == StrDefs.CLASSIFIER_WRITE || titleStr == StrDefs.CLASSIFIER_READ) {
            getPath = false;
        }

        // Two columns with no insets, the second one growing; title and path field each span both
        // and wrap, so they sit on separate rows above the pattern rows.
        setLayout(new MigLayout("ins 0", "[][grow, fill]"));
        pathField = new JTextField(dirFieldWidth);
        pathField.setToolTipText(pathTiptext);

        if (fileSel) {
            pathField.addMouseListener(fileListener);
        } else {
            pathField.addMouseListener(pathListener);
        }

        pathField.setText(Parameters.getPath(key));

        title = new JLabel(titleStr);
        add(title, "growx, span 2, push, wrap");
        add(pathField, "span 2, growx, push, wrap");

        if (!fileSel) {
            pattInPanel = patternFieldSetup(pattern, key);
            textFocusSetup(patternMap.get(pattern), pattInListener);

            // The shorter constructors pass "", which leaves out the second field; otherwise a
            // second pattern row bound to GT_DIR is added.
            if (exPatt != "") {
                pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
                textFocusSetup(patternMap.get(exPatt), pattExListener);
            }
        }
    }

    /**
     * Relies on the main pattern field, so the pane must have been built with fileSel false. In
     * single-directory mode the exclusion field must exist and is refreshed from GT_DIR; otherwise
     * the exclusion row is only hidden while the key is IN_TRAINING.
     */
    public void setKey(Key key) {
        this.key = key;
        pathField.setText(Parameters.getPath(key));
        patternMap.get(pattern).setText(Parameters.getPattern(key));
        if (!Parameters.useSingleDir) {
            if (pattExPanel != null) {
                pattExPanel.setVisible(key != Key.IN_TRAINING);
            }
        } else {
            patternMap.get(exPatt).setText(Parameters.getPattern(Key.GT_DIR));
        }
    }

    // set the title of the panel
    public void setTitle(String titleStr) {
        this.title.setText(titleStr);
        this.titleStr = titleStr;
    }

    public void setPath(Key key) {
        pathField.setText(Parameters.getPath(key));
    }

    /**
     * Fills the main pattern field with the GT_DIR pattern; the key argument is not read.
     */
    public void setGTPattern(Key key) {
        patternMap.get(pattern).setText(Parameters.getPattern(Key.GT_DIR));
    }

    /**
     * Repeats the chooser until a non-empty path is accepted or the user cancels; the getPath
     * argument selects directory mode and shadows the field of the same name.
     */
    private void click(MouseEvent e, boolean getPath) {
        boolean cancelled = false; // user cancels path selection
        try {
            // The chooser is built under the cross-platform look and feel; the setting is global,
            // stays for Swing components created later, and a failure is only printed.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | UnsupportedLookAndFeelException e1) {
            e1.printStackTrace();
        }

        JFileChooser chooser = new JFileChooser();
        File pfile = new File(pathField.getText());
        // Starts in the field's directory, or in its parent when the text names a file or nothing
        // existing; with no parent JFileChooser falls back to the user's default directory.
        if (pfile.exists() && pfile.isDirectory()) {
            chooser.setCurrentDirectory(pfile);
        } else {
            chooser.setCurrentDirectory(pfile.getParentFile());
        }
        chooser.setDialogTitle(titleStr);
        setImageFileFilter(chooser);

        chooser.setAcceptAllFileFilterUsed(true);
        // The accept-all filter is selected, so the image filters are only offered as
        // alternatives.
        chooser.setFileFilter(chooser.getAcceptAllFileFilter());

        if (getPath) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }

        JTextField src = (JTextField) e.getSource();
        String path = "";
        while (path.isEmpty() && !cancelled) {

            // in writing mode, setup a save dialog box instead of an open dialog
            int chooserOutput = ((Parameters.classifierOwriteCheck) && fileSel)
                    ? chooser.showSaveDialog(chooser)
                    : chooser.showOpenDialog(chooser);

            if (chooserOutput == JFileChooser.APPROVE_OPTION) {

                File file = chooser.getSelectedFile();
                // In directory mode a typed file name is reduced to its folder, e.g. choosing
                // data/img1.tif stores data. In file mode ClassifierFile.checkFile decides the
                // path, and an empty result reopens the dialog.
                if (getPath) {
                    if (file.isFile()) {
                        path = file.getParent();
                    } else {
                        path = file.toString();
                    }
                } else {
                    path = ClassifierFile.checkFile(file);
                }

                if (!path.isEmpty()) {
                    String oldPath = src.getText();

                    // update pathfield and settings
                    src.setText(path);
                    Parameters.setPath(key, path);

                    // update default directory
                    OpenDialog.setDefaultDirectory(path);

                    // Keeps the previous classifier path under OLD_CLASSIFIER_NAME before it is
                    // replaced.
                    if (key == Key.CLASSIFIER_NAME) {
                        Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
                    }

                    // if only one directory for GT and slices is used, reflect change
                    if (Parameters.useSingleDir) {
                        // OUTPUT_A and the two input keys also set VALIDATION, and the input keys
                        // set GT_DIR too; for any other key continue skips those updates, and as
                        // path is now non-empty the loop ends.
                        switch (key) {
                            case OUTPUT_A:
                                break;
                            case IN_EVAL:
                            case IN_TRAINING:
                                Parameters.setPath(Key.GT_DIR, path);
                                break;
                            default:
                                continue;
                        }

                        Parameters.setPath(Key.VALIDATION, path);
                    }
                }
            } else if (chooserOutput == JFileChooser.CANCEL_OPTION) {
                // Cancel ends the loop with the field and Parameters unchanged; any other result
                // shows the dialog again.
                cancelled = true;
            }
        }
    }

    private void textFocusSetup(JTextField field, FocusListener listener) {
        field.addFocusListener(listener);
    }
}
