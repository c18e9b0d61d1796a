/*
 * Builds and shows a Swing dialog for choosing one of three modes (analysis, training,
 * validation), the input, label, classifier and output paths, pixel size, islet size threshold and
 * operator, and then starting the run. The mode radio buttons set the shared `mode` field, switch
 * a CardLayout panel and change static flags in Parameters. The Run button calls startComputation,
 * which branches on `mode`. Analysis and validation run directly between disabling and re-enabling
 * Run. Training loads ground truth and images, overlays ROIs and opens a non-modal confirmation
 * dialog. Its Yes button builds the dataset and passes startBtn to the trainer without re-enabling
 * it here.
 */
package gui;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import gui.components.ButtonGrp;
import gui.components.DoubleSpinner;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ImageStatistics;

import inputprocessor.Analyzer;
import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

/**
 * GUI to run the initial dialog.
 * 
 */

public class DialogTraining extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Handed to every Processor and PathSelectionPane built here.
	 */
	private Parameters params;

	private JTextField patternLab = new JTextField();
	
	/**
	 * img holds the input stack, gt the ground-truth stack, segmented the analyzer output compared
	 * against gt during validation.
	 */
	private ImagePlus img;
	private ImagePlus gt;
	private ImagePlus segmented;

	/**
	 * A new Processor is made on every run; the confirm dialog's listeners use whichever instance
	 * was assigned last.
	 */
	private Processor processor;
	
	// to start computation
	private ButtonGrp startinfo;
	private JButton startBtn = new JButton("Run");
	private JButton saveBtn = new JButton("Save");
	private JButton loadBtn = new JButton("Load");
	private JButton infoBtn = new JButton("About");

	// main option: 'Training', 'Analysis' or 'Validation'

	private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING);
	/**
	 * Analysis starts selected, matching the initial value of mode.
	 */
	private JRadioButton btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
	private JRadioButton btnValidation = new JRadioButton(StrDefs.EVALUATION);

	private RunningMode mode = RunningMode.ANALYSIS;

	/**
	 * fileDirSel is the shared input pane; its key and title change with the mode.
	 */
	private PathSelectionPane fileDirSel;
	/**
	 * labelDirSel (training card) and labelDirSel3 (validation card) both edit GT_DIR; in
	 * single-directory mode neither is created, and labelDirSel is set to null explicitly.
	 */
	private PathSelectionPane labelDirSel;
	/**
	 * resultDirSel (analysis card) and resultDir_V (validation card) both point at OUTPUT_A.
	 */
	private PathSelectionPane resultDirSel;
	
	private PathSelectionPane labelDirSel3;
	private PathSelectionPane resultDir_V;

	/**
	 * Visible only in analysis mode; the training and validation listeners hide it.
	 */
	private JPanel spinners;

	/**
	 * Brings the current ImageJ image window to the front; without a current image it falls back
	 * to the title stored for IN_TRAINING, and does nothing if that title is empty.
	 */
	private void windowToFront(Parameters params) {
		String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
		
		ImagePlus cur = WindowManager.getCurrentImage();
		if (cur != null) {
			String t = cur.getTitle();
			WindowManager.toFront((Frame) WindowManager.getWindow(t));

		} else if (!oldTitle.isEmpty()) {
			WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
		}

	}

	/**
	 * Opens an ownerless, non-modal dialog asking the user to confirm the loaded data. Closing it
	 * or pressing No re-enables Run and cancels the processor. Yes closes the dialog and, only in
	 * training mode, builds the training set and starts training with startBtn.
	 */
	private void confirm(JButton startBtn) {
		Frame f = null;
		JDialog dialog = new JDialog(f, "Confirm data", false);
		
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				startBtn.setEnabled(true);
				processor.cancel();
				super.windowClosing(e);
			}
		});

		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());

		JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
		cp.add(l, BorderLayout.NORTH);

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());

		JButton yes = new JButton(StrDefs.USE_DATA);
		yes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				if (mode == RunningMode.TRAINING) {
					Instances set = processor.datasetForTraining();
					processor.wekaTrainer(set,startBtn);
				}

			}
		});
		p.add(yes);

		JButton no = new JButton(StrDefs.CANCEL_SEL);
		no.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startBtn.setEnabled(true);
				processor.cancel();
				dialog.dispose();
			}
		});
		p.add(no);
		cp.add(p, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.toFront();
	}
	
    private boolean classFileExist() {
		return new File(Parameters.getPath(Key.CLASSIFIER_NAME)).exists();
    }
 
    
   
    /**
     * When the classifier file exists and has not yet been confirmed, the file is handed to
     * ClassifierFile.checkFile; otherwise it is marked confirmed. A shared image and label folder
     * with an empty GT pattern is rejected, and confirmation is reset. startComputation reads
     * Parameters.classifierConfirmed instead of this return value.
     */
    private boolean confirmClassifier() {
		boolean result = true;
		if (classFileExist() && !Parameters.classifierConfirmed) {
			ClassifierFile.checkFile(new File(Parameters.getPath(Key.CLASSIFIER_NAME)));
		} else
			Parameters.classifierConfirmed = true;

		if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) && Parameters.getPattern(Key.GT_DIR).equals("") ) {
			IJ.error(StrDefs.SAME_DIR_ERROR);
			Parameters.classifierConfirmed = false;
			result = false;
		}
		
		return result;
	} 
 
    /**
     * Ground truth is read first. The images are then picked by the ground-truth slice labels, so
     * the two stacks line up.
     */
    private void getGTandImg() {
		processor = new Processor(params, mode);
		gt = processor.getGT();
		
		ImageStatistics stats=gt.getStatistics();

		// binary ground truth: only islet label present
		if(stats.max==1) {
			Parameters.gtMap.remove(Parameters.GT.EXO);
			Parameters.gtMap.put(Parameters.GT.ISL,1);
		}
		
		img = processor.getImg(gt.getStack().getSliceLabels());

    }

    private void runAnalysis() {
    	runAnalysis(null);
    }
    
    /**
     * GT levels are reset, and gtFromImageName is cleared for the run and restored afterwards. The
     * analyzer runs only on a non-null, non-empty stack, and an IOException from it is reported as
     * a missing classifier.
     */
    private void runAnalysis(String[] gtNames) {
		Parameters.resetGTLevels();
		boolean saveGTFlag=Parameters.gtFromImageName;
		Parameters.gtFromImageName=false;
		
		windowToFront(params);
		
		processor = new Processor(params, mode);
		img = processor.getImg(gtNames);
	
		if (img != null && img.getStack().getSize() != 0) {
			try {
				new Analyzer(img, mode).analyzer();
			} catch (IOException e) {
				IJ.error("Classifier not found");
			}
		}
		Parameters.gtFromImageName=saveGTFlag;
    }
    
    
    /**
     * Same loading as training; the segmentation produced by the analyzer is then scored against
     * the ground truth.
     */
    private void runValidation() {
		getGTandImg();
		if (img != null && img.getStack().getSize() != 0) {
			try {
				segmented = new Analyzer(img, mode).analyzer();
				processor.validator(gt, segmented);
				} catch (IOException e) {
					IJ.error("Classifier not found");
				}
		}
    }
	
	
	/**
	 * Shows a status text on Run and blocks further clicks; startBtnEnable restores the "Run"
	 * label.
	 */
	private void startBtnDisable(String text) {
		startBtn.setText(text);
		startBtn.setEnabled(false);
	}
	
	private void startBtnEnable() {
		startBtn.setEnabled(true);
		startBtn.setText("Run");	
	}
	
	/**
	 * Every ImageJ window is closed before each run, whatever the mode.
	 */
	private void startComputation() {

		WindowManager.closeAllWindows();

		switch (mode) {

		case ANALYSIS:
			startBtnDisable(StrDefs.RUNNING);
			runAnalysis();
			startBtnEnable();
			break;

		case TRAINING:

			// With a single directory, labels are read from the training input folder.
			if (Parameters.useSingleDir) {
				Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
			}

			confirmClassifier();
			if (Parameters.classifierConfirmed) {
				startBtn.setEnabled(false);
				
				windowToFront(params);
				// Run stays disabled from here. It is re-enabled when no images were loaded, or
				// through the confirm dialog's No/close paths.
				getGTandImg();
				
				if (img == null || img.getStackSize() == 0) {
					startBtnEnable();

				} else {
					processor.roisToOverlay(gt, img);
					confirm(startBtn);

				}
			}
			break;

		case VALIDATION:

			// With a single directory, labels are read from the evaluation input folder.
			if (Parameters.useSingleDir)
				Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_EVAL));

			startBtnDisable(StrDefs.RUNNING);
			runValidation();
			startBtnEnable();
			break;

		default:
			break;
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == startBtn) {
			startComputation();
		}

	}

	
	/**
	 * Prefers the classifier under CLASSIFIER_NAME, falls back to OLD_CLASSIFIER_NAME, and shows
	 * an error if neither file exists.
	 */
	private void testExistClassifier(PathSelectionPane pane) {
		File newClasf=new File(Parameters.getPath(Key.CLASSIFIER_NAME));
		File oldClasf=new File(Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
		if(!newClasf.exists() && ! oldClasf.exists()) {
			IJ.error(StrDefs.SEL_EXISTING);
		} else
			pane.setPath(newClasf.exists()?Key.CLASSIFIER_NAME:Key.OLD_CLASSIFIER_NAME);
	}	

	
	/**
	 * Builds a labelled spinner ranging from 0 to lim in steps of inc. Each change is written to
	 * Parameters under key, and also to the matching static float for PIXSIZE or THRDIAM.
	 */
	private JPanel spinnerPane(String prompt, double init, double lim, double inc, Key key, String units) {
		JPanel pane = new JPanel(new MigLayout("ins 0")); 
		JLabel label = new JLabel(prompt);
		pane.add(label);
		
		DoubleSpinner spinner = new DoubleSpinner(init, 0, lim, inc);
		
		spinner.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				double val = spinner.get();
				switch(key) {
					case PIXSIZE: Parameters.dXpixNorm = (float) val;
						break;
					case THRDIAM: Parameters.thrDiam = (float) val;
						break;
					default:
						break;
				}
				Parameters.setDouble(key, val);
			
			}
		});
		JSpinner.NumberEditor ne = (JSpinner.NumberEditor)spinner.getEditor();
		JTextField editor = ne.getTextField();
		// On focus loss the typed text is parsed and pushed into the spinner, which fires the
		// change listener. Typing 0.5 and tabbing away sets the pixel size to 0.5. Non-numeric
		// text makes parseDouble throw NumberFormatException.
		editor.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				String str = editor.getText().trim();
				double val = Double.parseDouble(str);
				spinner.set(val);	
			}
			@Override
			public void focusGained(FocusEvent e) {}
		});
		
		pane.add(spinner);
		pane.add(new JLabel(units), "wrap 1");
		return pane;
	}
	
	private JPanel getParamPane() {
		JPanel pane = new JPanel();
		
		pane.setLayout(new MigLayout("ins 0, wrap 1", "[left, grow, fill, push]"));
	
		spinners = new JPanel(new MigLayout("ins 0", "[center, grow][center, grow]"));
		
		// Pixel size ranges from 0 to 9.99 in steps of 0.01; islet size ranges from 0 to 500 in
		// steps of 10, both in micrometres.
		JPanel pixSizePane = spinnerPane("Pixel size:", Parameters.dXpixNorm, 9.99, 0.01, Key.PIXSIZE, "\u00b5m");
		JPanel thrDiamPane = spinnerPane("Islet size>", Parameters.thrDiam, 500, 10, Key.THRDIAM, "\u00b5m");

		spinners.add(pixSizePane);
		spinners.add(thrDiamPane);
		
		pane.add(spinners);
		
		JPanel opPane = new JPanel(new MigLayout("ins 0", "[][grow, fill, push]"));
		opPane.add(new JLabel("Operator"), "");
		JTextField op = new JTextField(Parameters.operator);
		// The operator name is committed only on focus loss, both to Parameters.operator and to
		// persistent storage.
		op.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {
				String s = op.getText();
				Parameters.operator = s;
				Parameters.storage.putString(Key.OPERATOR, s);
			}
			
		});
		opPane.add(op, "growx, push");
		
		pane.add(opPane);
		
		return pane;
		
	}
	
	public DialogTraining(Parameters params, RunningMode defaultMode) {

		// keep the decimal number format English
		this.params = params;
		// The FORMAT category is changed for the whole JVM, not just this dialog.
		Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);

		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		

		// Starting defaults: labels sit beside the training images, and validation output goes to
		// the analysis output folder with the "_val" pattern.
		Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
		Parameters.setPath(Key.VALIDATION, Parameters.getPath(Key.OUTPUT_A));
		Parameters.setPattern(Key.VALIDATION, "_val");
		
		// All widgets go into this separate dialog; the DialogTraining instance itself is not
		// filled or shown here.
		JDialog trainingPane = new JDialog();

		trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));
		trainingPane.setTitle("ZalteTra");

		// ButtonGroup makes the three radio buttons exclusive; ButtonGrp is the container that
		// displays them.
		ButtonGroup modeSelRadio = new ButtonGroup();
		modeSelRadio.add(btnTraining);
		modeSelRadio.add(btnValidation);
		modeSelRadio.add(btnAnalysis);

		ButtonGrp modeSel = new ButtonGrp();
		modeSel.add(btnTraining);
		modeSel.add(btnValidation);
		modeSel.add(btnAnalysis);

		trainingPane.add(modeSel);
		
		Key key=null;
		boolean fileSel = false; 
		JRadioButton defaultBtn=null;

		// ANALYSIS leaves defaultBtn null, because that button and the mode are already selected.
		switch (defaultMode) {
	
		case ANALYSIS:
			key=Key.IN_ANALYSIS;
			break;
		case TRAINING:
			key=Key.IN_TRAINING;
			defaultBtn=btnTraining;
			break;
		case VALIDATION:
			key=Key.IN_EVAL;
			defaultBtn=btnValidation;
			break;
		default:
			throw new IllegalStateException("defaultMode not defined");
		}
		
		// In single-directory mode the input pane also gets a GT pattern field, because no
		// separate label pane is created.
		if(Parameters.useSingleDir) {
			fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel,"GT pattern");
		}else
			fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER_A, key, "Image pattern", "", fileSel);
		
		trainingPane.add(fileDirSel);

		trainingPane.add(getParamPane());

		PathSelectionPane classifierSel = new PathSelectionPane ( params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
		trainingPane.add(classifierSel);

		resultDirSel = new PathSelectionPane ( params, StrDefs.OUTPUT_FOLDER_A, Key.OUTPUT_A, "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

		resultDir_V = new PathSelectionPane ( params, StrDefs.OUTPUT_FOLDER_V, Key.OUTPUT_A, "File suffix", StrDefs.OUTPUT_PATH_TIP, false);

		//Card layout
		CardLayout cards = new CardLayout();
		JPanel panels = new JPanel(cards);
		
		
		JPanel panel1 = new JPanel();
		panel1.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		JPanel panel2 = new JPanel();
		panel2.setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		JPanel panel3 = new JPanel();
		panel3 .setLayout(new MigLayout("ins 0, wrap 1", "grow, fill, push", ""));
		
		if(!Parameters.useSingleDir) {
			labelDirSel = new PathSelectionPane(params,  StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
			labelDirSel3 = new PathSelectionPane(params,  StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
			
			panel2.add(labelDirSel);
			panel3.add(labelDirSel3);
			
		}else 
			labelDirSel = null;
		
		JLabel text = new JLabel(StrDefs.HELP_CONTOURS);
		text.setLayout(new MigLayout("ins 0", ""));
			
		panel1.add(resultDirSel);
		panel1.add(text);
		
		panel3.add(resultDir_V);
		
		// Cards are named by the mode's toString so that cards.show(panels, mode.toString()) picks
		// the matching panel.
		panels.add(panel1 , RunningMode.ANALYSIS.toString());
		panels.add(panel2 , RunningMode.TRAINING.toString());
		panels.add(panel3 , RunningMode.VALIDATION.toString());
		
		trainingPane.add(panels);
			
		startBtn.setBackground(Color.GREEN);

		startinfo = new ButtonGrp();

		startBtn.addActionListener(this);
		startinfo.vSetup(startBtn, infoBtn);

		trainingPane.add(startinfo);
		trainingPane.pack();
		cards.show(panels, mode.toString());
		// A default JDialog is non-modal, so this call returns and the listeners below are
		// attached afterwards.
		trainingPane.setVisible(true);

		btnAnalysis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				mode = RunningMode.ANALYSIS;
				spinners.setVisible(true);
				
				// Analysis reads an existing classifier, with no overwrite check and no resize on
				// read.
				Parameters.classifierOwriteCheck = false;
				Parameters.resizeOnRead = false;
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_A);
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
				testExistClassifier(classifierSel);
				fileDirSel.setKey(Key.IN_ANALYSIS);
			
				cards.show(panels, mode.toString());
			}
		});

		btnTraining.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.TRAINING;
				spinners.setVisible(false);
				// Training treats the classifier path as a write target: overwrite checking and
				// resizing on read are switched on.
				Parameters.classifierOwriteCheck = true;
				Parameters.resizeOnRead = true;
				fileDirSel.setKey(Key.IN_TRAINING);
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
				
				if(labelDirSel!=null)
					labelDirSel.setGTPattern(Key.GT_DIR);
				
				classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);

				cards.show(panels, mode.toString());
			}
		});

		btnValidation.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.VALIDATION;
				spinners.setVisible(false);
				// Validation reads an existing classifier, like analysis, but keeps the spinners
				// hidden.
				Parameters.classifierOwriteCheck = false;
				Parameters.resizeOnRead = false;
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ);
				fileDirSel.setTitle(StrDefs.INPUT_FOLDER_TV);
				testExistClassifier(classifierSel);
				fileDirSel.setKey(Key.IN_EVAL);

				if(labelDirSel3!=null)
					labelDirSel3.setGTPattern(Key.GT_DIR);
				cards.show(panels, mode.toString());
			}
		});

		infoBtn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				IJ.showMessage("About", StrDefs.ABOUT);
			}
		});
		
		// Clicking runs the listener above, applying the same title, key and flag changes as a
		// user click for a training or validation default.
		if(defaultBtn!=null)
			defaultBtn.doClick();
	}

}
