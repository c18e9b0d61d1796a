/*
 * Scores a segmented stack against ground truth pixel by pixel, one slice at a time. For each
 * slice, compare() paints a colour map and sets the TP/TN/FP/FN counters. evalStats() derives the
 * metrics from those counters, and one CSV row is appended. The map is also saved on a background
 * worker. The counters are instance fields that are overwritten on every slice, so each slice's
 * compare must run before its evalStats and CSV write.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.util.ResultWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class Validator {

	private ImagePlus gt; 
	private ImagePlus segmented; 
	
	private class MapSaver extends SwingWorker<Void, Void>{
		
		private ColorProcessor cp; 
		private String title; 
		
		/**
		 * Saves one colour map under the VALIDATION output on a worker thread; done() only prints
		 * failures.
		 */
		public MapSaver(ColorProcessor cp, String title){
			this.cp = cp;
			this.title = title; 
			
		}

		@Override
		protected Void doInBackground() throws Exception {
			
			ImagePlus img = new ImagePlus(title, cp);
	        ResultWriter.saveImage(img, Key.VALIDATION);
	        
			return null;
		}
		
		@Override
		protected void done(){
			try {
				this.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * Bidirectional maps let compare() turn a pixel value back into its GT label with getKey. A
	 * value with no label gives null, which is scored as background.
	 */
	private BidiMap<Parameters.GT, Integer> gtMap = new DualHashBidiMap<Parameters.GT, Integer>();
	private BidiMap<Parameters.GT, Integer> segMap = new DualHashBidiMap<Parameters.GT, Integer>();

	private int tp; 
	private int tn; 
	private int fp; 
	private int fn; 
	
	private double sens; 
	private double spec;  
	private double acc; 
	private double balAcc;
	private double prec; 
	private double aseg; 
	private double agt;
	private double relSegGT; 
	private double absErr;
	
	String[] csvHeader = new String[] {"Image", "Classifier", "FP", "TP", "FN", "TN", "Sens", "Spec", "Acc", "BallAcc", "Prec", "AS", "GT"}; 
	
	public Validator(ImagePlus gt, ImagePlus segmented) {
		
		if(segmented==null) IJ.log("segmented null");
		else IJ.log("segmented OK");
		
		if(gt==null) IJ.log("gt null");
		else IJ.log("gt OK");
		
		this.gt = gt; 
		this.segmented = segmented; 
	
		/* Copy parameters.gtMap to local instance (gtMap) */
		Parameters.resetGTLevels();
		// The levels are reset first, so both maps start from the same default GT levels.
		this.gtMap.putAll(Parameters.gtMap);
		this.segMap.putAll(Parameters.gtMap);
	
		
		ImageStatistics stats = gt.getStatistics();
		
		// These are the statistics of the current gt slice. A maximum of 1 means a binary mask:
		// exocrine is dropped and islet is remapped to 1, and a BidiMap put also drops any other
		// label that held value 1.
		if(stats.max==1) { // Ground Truth is only for islets
			this.gtMap.remove(Parameters.GT.EXO); // remove exocrine 
			this.gtMap.put(Parameters.GT.ISL, 1); // binarize islet to one 
		}
		
	}
	
	
	private ColorProcessor compare(ImageProcessor ip, ImageProcessor gt){
		
		ColorProcessor r = new ColorProcessor(gt.getWidth(), gt.getHeight());
		
		this.tp = 0; 
		this.tn = 0; 
		this.fp = 0; 
		this.fn = 0; 
		
		// The segmented and GT slices must share width and height, since r is sized from gt but
		// the loops use ip.
		for(int i=0; i<ip.getWidth(); i++){
			for(int j=0; j<ip.getHeight(); j++){
			
				// What's in?
				Parameters.GT lip = this.segMap.getKey(ip.get(i, j));
				// What's by GT? 
				Parameters.GT lgt = this.gtMap.getKey(gt.get(i, j));
				
				// Any GT label other than ISL, including exocrine, counts as background here.
				if(lgt == Parameters.GT.ISL){
					// Object
					if(lip == Parameters.GT.ISL){ 					// True Positive			
						r.putPixel(i, j, Parameters.tp);
						tp++; 

					} else { 							// False Negative
						r.putPixel(i, j, Parameters.fn);
						fn++;

					}				
				} else {
					// Background
					if(lip == Parameters.GT.ISL){					// False Positive
						r.putPixel(i, j, Parameters.fp);
						fp++; 

					} 
					else {								// True Negative 
					   r.putPixel(i, j,Parameters.tn);
					   tn++;
					}  				
				}
			}
		}
		
		return r;
		
	}
	
	/** One NotNull cell processor per CSV column
	 * 
	 * 
	 * @return
	 */
	private CellProcessor [] cellProcessors(){
		
		List<String> header = Arrays.asList(this.csvHeader); 
		CellProcessor [] processor = new CellProcessor[header.size()];
		
		// There is one NotNull per header column, so the row in csvData must have the same 13
		// entries.
		for(int i=0; i<processor.length; i++){ processor[i] = new NotNull(); }	
		
		return processor;
	}
	
	/**
	 * The order must match csvHeader: title, classifier file name, counts, then metrics.
	 */
	private List<Object> csvData(String title){
		
		List<Object> list = new ArrayList<Object>(); 
		list.add(title);
		String classifier = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString();
		list.add(classifier);
		
		list.add(fp); 
		list.add(tp); 
		list.add(fn); 
		list.add(tn);
		list.add(sens);
		list.add(spec);
		list.add(acc);
		list.add(balAcc);
		list.add(prec);
		list.add(aseg); 
		list.add(agt);
				
		return list; 
	}
	void evalStats(){
		
		// Example: tp=30, fn=10, fp=20, tn=40 gives sens 0.75, spec ≈0.667, acc 0.7, balAcc ≈0.708
		// and prec 0.6. A zero denominator yields NaN, because the division is done in double.
		sens = 		((double) tp) / (tp + fn);
		spec = 		((double) tn) / (fp + tn);
		acc  = 		((double) (tp + tn)) / (tp + tn + fp + fn);
		balAcc = 	(sens + spec) / 2.0;
		aseg = 		(tp + fp);
		agt = 		(tp + fn);
		prec =		((double) tp) / (tp + fp);
		relSegGT =	((double) (tp + fp) / (tp + fn));
		absErr =	Math.abs( (double) (fp-fn) / (tp+fn) );
		
	}
	
	public ImagePlus getValidation(){
		
		// The slice count comes from the segmented stack, so gt needs at least as many slices.
		int nSlices = this.segmented.getStack().getSize();
		ImageStack stack = new ImageStack( this.gt.getWidth(), this.gt.getHeight() );
		
		ImageStack sSeg = this.segmented.getStack(); 
		ImageStack sGT = this.gt.getStack(); 
		
		ResultWriter.csvHeader(Arrays.asList(this.csvHeader), Key.VALIDATION, "validation.csv" );
		
		for(int i=0; i<nSlices; i++){
			
			ImageProcessor ipGT = sGT.getProcessor(i+1); 
			ImageProcessor ipSeg = sSeg.getProcessor(i+1); 
			ColorProcessor cp = compare(ipSeg, ipGT);
			
			String title = sSeg.getSliceLabel(i+1);
			stack.addSlice(title, cp);
			
			new MapSaver(cp, title).execute(); 
			
			// Must follow compare(), whose counters it reads for this slice.
			this.evalStats(); 
			
			ResultWriter.csvWrite(cellProcessors(), csvData(title), Key.VALIDATION, "validation.csv"); 
			
		}
		
		return new ImagePlus(segmented.getTitle(), stack);
		
	}
	
}
