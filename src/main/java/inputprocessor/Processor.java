package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Loads the input stack for the current running mode and reuses the image already open in ImageJ
 * when it still matches. It then drives GT reading, normalization, ROI overlays, validation and
 * classifier training.
 */
public class Processor {
	
	private Parameters params;
	
	private String		oldPath;
	private String		path; 
	private String 		pattern; 
	private String 		dir; 
	private String 		oldDir; 
	private List<String> patternEx = new ArrayList<String>(); 
	
	private ImagePlus imgOld; 
	private ImagePlus img = null; 
	private ImagePlus gt; 
	
	private RunningMode mode; 
	
	private int nImages; 
	
	private GTReader               gtReader; 
	private RoiGetter        roiGetter; 
	private ImageNormalizerWorker  normalizer; 
	
	private ImageReader           imgReader;
	
	/* PRIVATE FUNCTIONS */
	
	/** addPattern - Adds key to the patternEx list if it is set (i.e path not "")
	 * 
	 * @param pattList
	 * @param key
	 */
	private void addPattern(List<String> pattList, Key key){
		// An empty pattern means the key is not set, so nothing is added. Stored patterns are
		// lower-cased.
		String pattern = Parameters.getPattern(key);
		if(!pattern.isEmpty()){
			pattList.add(pattern.toLowerCase());
		}
	}
	
	/* PUBLIC FUNCTIONS */
	
	/** Constructor 
	 * It set the input to the correct key and get input parameters from parameters
	 * 
	 * 
	 * - OLDPATH
	 * - PATH
	 */
	public Processor(Parameters params, RunningMode mode) {
		
		this.params = params; 
		this.mode = mode;
		
		Key key; 
		// The mode picks the input key. Any mode not listed reads the analysis input.
		switch(mode){
		case ANALYSIS: 	{ key = Key.IN_ANALYSIS; 	break; }
		case TRAINING: 	{ key = Key.IN_TRAINING; 	break; }
		case VALIDATION: { key = Key.IN_EVAL; 		break; }
		default: 		{ key = Key.IN_ANALYSIS; 	break; }
		}

		DataAccess data = Parameters.getData(key);
		oldPath = data.getOldPath();
		path = data.getPath();
		pattern = data.getPattern();
		// Files matching the GT directory pattern are always excluded from the input.
		addPattern(patternEx, Key.GT_DIR); 
		
		/* All the outputs have to be excluded from input in analysis mode */
		if(Parameters.getPath(Key.OUTPUT_A).equals(path))
			addPattern(patternEx, Key.OUTPUT_A);
		
		/* All the validation images have to be excluded from input in evaluation mode */
		if(Parameters.getPath(Key.VALIDATION).equals(path))
			addPattern(patternEx, Key.VALIDATION);
		
		// Only the last path component is kept, e.g. "/data/run1" gives "run1". It is the title
		// used to find the image in the WindowManager.
		dir = new File(path).getName();
		oldDir = new File(oldPath).getName();

		imgReader = new FileImgReader( data, null, patternEx, true);
		// The file count is taken once here. Later cache checks compare it against the slice count
		// of the open image.
		nImages = imgReader.getNImages(); 
			
	}
	
	
	/** cancel - Cancel
	 * 
	 * Cancels all the exiting thread (the task that must be interrupted)
	 * check which tasks are active 
	 * 
	 */
	public void cancel(){
	
		// Either worker is null until getImg or getGT has started it.
		if(this.normalizer!=null) this.normalizer.cancel(true);
		if(this.gtReader!=null) this.gtReader.cancel(true);
	}
	
	/** isEqual - Check if two images are the same
	 * 
	 * Check if the images are the same given the image dirs/titles and the number of expected images (files!!)
	 * 
	 * 
	 * @param imgOld Image already loaded
	 * @param imgReader Reader for the new image
	 * @param oldDir Directory/title of the loaded image
	 * @param dir Directory/title to check against 
	 * @return <b>true</b> if images are the same
	 */
	private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir){
	
		boolean equals = false; 
		int nImagesOld = imgOld.getNSlices(); 
		// Two images count as the same only if the titles match and the slice count equals the
		// file count, e.g. 12 files against 12 slices.
		if(		dir.equals(oldDir) && 
				nImagesOld == this.nImages){					
			equals = true; 
		}
		
		return equals;
		
	}
	
	/** getNewImage - Return a boolean telling if image has changed
	 * 
	 * Checks if a new image is been passed by the user corresponding to:
	 * - selection of input directory 
	 * - selection of new pattern 
	 * - changes in image titles
	 * - changes in the dimension of z-stack 
	 * 
	 * @return <b>true</b> if conditions for reading a new image are satisfied 
	 * 
	 */
	private boolean getNewImage(){
		
		boolean getNew = true; 
		
		imgOld = WindowManager.getCurrentImage();
		
		/* If the current image has been loaded in IJ (most of the cases!) then use the info from the image otherwise check the oldImage that is stored in the WindowManager*/
		if(imgOld!=null && imgOld.getTitle().equals(dir)){ // check if current image is what we are looking for 

			// This image now carries the new title, so later lookups by oldDir find it.
			oldDir = dir; 
			getNew = !isEqual(imgOld, imgReader, oldDir, dir); 

		} else {	
			
			
			// This is a fallback lookup by the previous title. If nothing is found, getNew stays
			// true and the stack is read again.
			imgOld = WindowManager.getImage(oldDir); // if user removed old image from WindowManager...
			if(imgOld!=null){
				getNew = !isEqual(imgOld, imgReader, oldDir, dir);
			}
		}
		
		return getNew; 
		
	}
	

	/** getImg - pass the img to caller
	 * 
	 * If a new image is required this function passes the new image to the caller.
	 * If the image is not new the stored one is passed 
	 * 
	 * 
	 * @return a reference to ImagePlus image to read/Write
	 */
	public ImagePlus getImg(){ return getImg(null); }
	

	/** getImg - pass the img to caller
	 * 
	 * If a new image is required it calls the constructor to read a new one.
	 * If the image is not new the stored one is restored 
	 * 
	 * @param gtNames images filter
	 * @return a reference to ImagePlus image to read/Write
	 */
	public ImagePlus getImg(String[] gtNames){
		
		// Check if current image is present and what we expect 
		if(getNewImage()){
						
			// Get a new image 
			ImagePlus input = imgReader.getImage();
			// If the reader returns null, img keeps its previous value, which may still be null.
			if(input!=null){
				/* If there's an image already created pass it to the constructor */
				if(imgOld!=null){
					// The existing ImagePlus is refilled instead of a second one being created.
					img=imgOld; 
				} else {
					img=new ImagePlus(); 
				}

				// The title must equal dir, or the next getNewImage call will not recognise this
				// image.
				img.setTitle(dir); 
				
				/* Start a new thread */
				ImgReaderWorker imgReaderWorker;
				/* Build-up worker for images */
				if(gtNames!=null && mode != RunningMode.ANALYSIS)
					imgReaderWorker = new ImgReaderWorker( Parameters.resizeOnRead, imgReader, img, input, gtNames);
				else
					imgReaderWorker = new ImgReaderWorker( Parameters.resizeOnRead, imgReader, img, input);
			
				imgReaderWorker.execute();
				imgReaderWorker.done();
				
				if(img!=null){
					int stackSize = img.getStack().getSize(); 
					// An empty stack returns null and starts no normalization.
					if(stackSize==0){
						return null; 
					}
					
					// The normalizer is only created in training mode. getNormalized and
					// datasetForTraining need it to be set.
					if(mode == RunningMode.TRAINING ){
						normalizer = new ImageNormalizerWorker(img);
						normalizer.execute(); 
					}
				}
			}
							
		} else { 
			// The stored image is reused, but training restarts normalization on every call.
			img = imgOld;												
			if(mode == RunningMode.TRAINING ){
				normalizer = new ImageNormalizerWorker(img);
				normalizer.execute(); 
			}
		}
		
		return img; 
	
	}
	
	/** Validator - Validator
	 * 
	 * Creates a ColorProcessor image that represents the validation image. 
	 * Please refers to the Validator class for information. 
	 * 
	 * @param gt ImagePlus corresponding to Ground Truth.
	 * @param segmented ImagePlus corresponding to segmented image from ImgProcessor.
	 * 
	 */
	public void validator(ImagePlus gt, ImagePlus segmented){
		
		Validator v = new Validator(gt, segmented); 
		ImagePlus validation = v.getValidation(); 
		
		validation.show(); 
		
	}
	
	/**
	 * Return the normalized stack obtained through ImageNormalization
	 * @return the normalized stack
	 */
	public List<ImagePlus> getNormalized(){
		// Requires a prior getImg call in training mode, otherwise normalizer is null.
		return this.normalizer.getResult();			
	}
	
	/** getGT  - Read ground truth for train and eval data
	 * 
	 * Parse the Ground Truth directory. 
	 * For each slice label in input images search for corresponding GT. 
	 * 
	 */
	public ImagePlus getGT(){
	
		gtReader = new GTReader(params, Parameters.resizeOnRead);
		gtReader.execute();
		// gt is kept in a field because datasetForTraining reads it.
		gt = gtReader.getGT();
		gtReader.done();
		
		return gt;
		
	}
	
	/** roisToOverlay - From mask to ROI
	 * 
	 * Construct a ROI for each object found in the Ground Truth and adds it to a new overlay of img. 
	 * 
	 */
	public void roisToOverlay(ImagePlus gt, ImagePlus img){

		Overlay overlay = new Overlay();
		// A new overlay replaces any overlay img already had.
		img.setOverlay(overlay);
		
		// The third argument is the diameter threshold. With 0 the minimum area is 0, so no
		// particle is dropped by size, and every slice is processed.
		roiGetter = new RoiGetter(gt, overlay, 0); // Rois
		roiGetter.getRois();
	
	}
	
	/** datasetForTraining 
	 * 
	 * Create the training set given the normalized image and the corresponding mask	
	 * 
	 * @return a Weka::Instances object imlemetantion of the training dataset
	 */
	public Instances datasetForTraining(){

		// Needs getImg in training mode and getGT to have run first.
		List<ImagePlus> image = normalizer.getResult(); 
		
		/* Create new worker for creating the instance */
		InstanceMaker instanceMaker = new InstanceMaker(image, this.gt);
		instanceMaker.execute();
		
		Instances set = instanceMaker.getInstances();
		
		return set;
		
	}
	
	/** wekaTrainer
	 * 
	 * Start a new task for training a RandomForest classifier 
	 * and saving it to the classifier path. 
	 * 
	 * @param set training dataset.
	 * @param startBtn reference to startBtn for letting user knows that training is ongoing 
	 */
	public void wekaTrainer(Instances set, JButton startBtn){
		AbstractClassifier classifier = new RandomForest();
		WekaTraining trainer = new WekaTraining(set, classifier, Parameters.getPath(Key.CLASSIFIER_NAME), startBtn); 
		trainer.execute();
	}
	
	/**
	 * Trains and saves the classifier off the calling thread. The button label changes at
	 * construction and is restored in done.
	 */
	private class WekaTraining extends SwingWorker<Void, Void>{
	
		private String filename; 
		private Instances set;
		private AbstractClassifier classifier; 
		private JButton startBtn; 
		
		/**
		 * Constructor builds instances for the classification tasks 
		 * @param set Instances representation for feature
		 * @param method classifier to train
		 * @param filename name of file for saving the model
		 */
		public WekaTraining(Instances set, AbstractClassifier method, String filename, JButton startBtn){
			this.set = set;
			this.filename = filename;
			this.classifier = method;
			this.startBtn = startBtn; 
			// Update button
			this.startBtn.setText(StrDefs.TRAINING);
		}
		
		/**
		 * Save Classifier as serialized object (gzipped if the name ends with .gz)
		 * @param fileName
		 * @throws Exception
		 */
		private void saveClassifier(String fileName) throws Exception{
			File sFile = new File(fileName);
			
			OutputStream os = new FileOutputStream(sFile);
			// The check is case-sensitive, so ".GZ" is written uncompressed.
			if (sFile.getName().endsWith(".gz")) {
				os = new GZIPOutputStream(os);
			}
			
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
			objectOutputStream.writeObject(this.classifier);
			
			objectOutputStream.flush();
			// Closing the object stream also closes the wrapped streams, which completes the gzip
			// trailer.
			objectOutputStream.close();
		}
		
		
		/* (non-Javadoc)
		 * @see javax.swing.SwingWorker#doInBackground()
		 */
		@Override
		protected Void doInBackground() throws Exception {
			this.classifier.buildClassifier( this.set );
			this.saveClassifier(this.filename);
			return null;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.SwingWorker#done()
		 */
		@Override
		public void done() {
		
			// get() rethrows a training or save failure as ExecutionException. The button is
			// restored whether or not it succeeded.
			try {
				get();
				IJ.log("Model saved to file...");
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
			
			this.startBtn.setText("Run");
			this.startBtn.setEnabled(true);
		}
	}
}
