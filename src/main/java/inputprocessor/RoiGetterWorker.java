package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * RoiGetterWorker
 * 
 * Background task that turns the GT levels of a mask image into overlay ROIs.
 *
 */
public class RoiGetterWorker extends SwingWorker<Void, Void>{
	
	private Overlay overlay; 
	private ImagePlus binimg; 
	private int sliceIdx = 0;
	private RoiManager manager; 
	private ParticleAnalyzer analyzer; 
	

	/**
	 * RoiGetterWorker - RoiGetterWorker Constructor 
	 * 
	 * @param segmented
	 * @param overlay
	 */
	public RoiGetterWorker(ImagePlus segmented, Overlay overlay) {
		
		this(segmented, overlay, 0); 
		
	}
	

	/**
	 * RoiGetterWorker -  RoiGetterWorker Constructor for RoiGetterWorker
	 * 
	 * @param binimg Mask image whose GT levels are turned into ROIs
	 * @param overlay Passes a reference to the overlay to create 
	 * @param sliceIdx Passes the index of the slice 
	 */
	public RoiGetterWorker(ImagePlus binimg, Overlay overlay, int sliceIdx) {
		 
		this.sliceIdx = sliceIdx; 
		this.binimg = binimg; 
		
		this.overlay = overlay; 
		this.manager = new RoiManager(false);
		manager.reset();
		// This static setting must precede the analyzer so ADD_TO_MANAGER targets this hidden
		// manager.
		ParticleAnalyzer.setRoiManager(manager);
		
		// This threshold does not include optMagnif. For example, thrDiam 10 with dXpixNorm 0.5
		// gives radius 10 px and an area of about 314 px.
		double areaThr      = Math.PI*Math.pow(0.5*Parameters.thrDiam/Parameters.dXpixNorm,2);
		// ParticleAnalyzer option and measurement flags
		int options     = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER; 
		int measurements= Measurements.AREA | Measurements.ELLIPSE;
		ResultsTable rt = Analyzer.getResultsTable();
		this.analyzer      = new ParticleAnalyzer(options, measurements, rt, areaThr, Double.MAX_VALUE);
	}
	
	
	
	/**
	 * Create ROIS
	 * 
	 * Handle the rois
	 * 
	 * @param img 
	 * @param ip 
	 * @param gtKeys 
	 */
	private void getRois(ImagePlus img, ImageProcessor ip, Set<Parameters.GT> gtKeys, int sliceNo){
		
		ResultsTable rt = Analyzer.getResultsTable();

		for(Parameters.GT gtLabel : gtKeys){	
			
			if(gtLabel==Parameters.GT.BG) continue; 
			// Rows added for this level are indexed from the current row count.
			int rtIdx = rt.getCounter();

			int level = Parameters.gtMap.get(gtLabel);
			
			// Selects only pixels whose value equals this GT level.
			ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
						
			if(analyzer.analyze(img, ip)){
				
		        Roi[] rois = manager.getRoisAsArray();
		        for(int i=0;i<rois.length;i++){
		
		        	final Roi roi = rois[i];
					roi.setStrokeColor(Parameters.gtColor.get(gtLabel)); 
					roi.setPosition(sliceNo);
					roi.enableSubPixelResolution();
					overlay.add(roi);

				}
		        
		        for(int i=0;i<rois.length;i++){
		        	
					rt.setLabel(img.getTitle(), i + rtIdx);
					// SliceNo is written zero-based, e.g. stack slice 3 is stored as 2.
					rt.setValue("SliceNo", i + rtIdx, sliceNo - 1);
					rt.setValue("Valid",   i + rtIdx, 1); // just label all rois as being valid

						        	
		        }           
		        
		        // Clearing here keeps the next level from re-adding ROIs already placed in the
		        // overlay.
		        manager.reset();

			}
        
		}
	}
	/* (non-Javadoc)
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	protected Void doInBackground() throws Exception {
		
		ImageStack stack = this.binimg.getStack();
		
		Set<Parameters.GT> gtKeys = Parameters.gtMap.keySet(); 
		
		// A positive index processes only the current processor. Zero or negative walks the whole
		// stack.
		if(this.sliceIdx > 0){
			
			ImageProcessor ip = this.binimg.getProcessor();
			this.getRois(this.binimg, ip, gtKeys, this.sliceIdx);
			
			
		} else {
			
			// Cancellation is checked between slices, so a slice already started still completes.
			for(int idx = 0; idx<stack.getSize() && !isCancelled(); idx++ ) {
				
				ImageProcessor ip = stack.getProcessor(idx+1);
				this.getRois(this.binimg, ip, gtKeys, idx+1);

			}
		}
	return null; 
	
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.SwingWorker#done()
	 */
	@Override
	protected void done() {
		
		try {
			this.get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			// Cancellation is an expected outcome and is not printed.
			if(!(e instanceof CancellationException)){
				e.printStackTrace();
			}
		}
	}
}
