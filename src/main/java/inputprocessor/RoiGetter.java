/*
 * Turns the labelled levels of a mask image into overlay ROIs by running ImageJ's particle
 * analysis once per non-background GT level on each slice. The constructor binds a fresh
 * RoiManager to ParticleAnalyzer and fixes a minimum particle area. getRois() then either walks
 * every stack slice or handles one slice. Each found ROI is coloured by its level and added to the
 * overlay, and the matching rows of the shared results table are labelled.
 */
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

public class RoiGetter {
	
	private Overlay overlay; 
	private ImagePlus binimg; 
	private int sliceIdx = 0;
	private RoiManager manager; 
	private ParticleAnalyzer analyzer; 
	

	public RoiGetter(ImagePlus binimg, Overlay overlay, double thrDiam, int sliceIdx) {
		 
		this.sliceIdx = sliceIdx; 
		this.binimg = binimg; 
		
		this.overlay = overlay; 
		this.manager = new RoiManager(false);
		manager.reset();
		// This is a static setter, so the analyzer built below sends its particles to this
		// manager.
		ParticleAnalyzer.setRoiManager(manager);
		

		// ParticleAnalyzer option and measurement flags
		int options     = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER; 
		int measurements= Measurements.AREA | Measurements.ELLIPSE;
		ResultsTable rt = Analyzer.getResultsTable();
		// This is the area in pixels of a circle of diameter thrDiam*optMagnif/dXpixNorm. For
		// example, 10*1/1 gives a diameter of 10 pixels and π*25 ≈ 78.5 pixels; smaller particles
		// are dropped.
		double pixNumThr = Math.PI*Math.pow(0.5*thrDiam*Parameters.optMagnif/Parameters.dXpixNorm,2);
	
		this.analyzer      = new ParticleAnalyzer(options, measurements, rt, pixNumThr, Double.MAX_VALUE);
	}
	
	public RoiGetter(ImagePlus segmented, Overlay overlay, double thrDiam) {
		
		this(segmented, overlay, thrDiam, 0); 
		
	}
	
	private void getRois(ImagePlus img, ImageProcessor ip, Set<Parameters.GT> gtKeys, int sliceNo){
		
		ResultsTable rt = Analyzer.getResultsTable();
		for(Parameters.GT gtLabel : gtKeys){	
			
			if(gtLabel==Parameters.GT.BG) continue; 
			// Stores the row count before analysis so the rows this level adds can be addressed as
			// rtIdx+i.
			int rtIdx = rt.getCounter();

			int level = Parameters.gtMap.get(gtLabel);
			
			// A threshold from level to level selects exactly the pixels whose value equals this
			// GT level.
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
					// SliceNo is written zero-based, while the ROI position above is one-based.
					rt.setValue("SliceNo", i + rtIdx, sliceNo - 1);
					rt.setValue("Valid",   i + rtIdx, 1); // just label all rois as being valid

		        }
								            
		        // Empties the manager so the next level's ROIs are not added to the overlay again.
		        manager.reset();
		        
			}
        
		}
	} 
	
	public void getRois(){
				
		ImageStack stack = binimg.getStack();
		
		Set<Parameters.GT> gtKeys = Parameters.gtMap.keySet(); 
		
		// Zero or below means the whole stack. A positive index analyses the image's current
		// processor and tags its ROIs with that index.
		if(sliceIdx <= 0){
			
			for(int idx = 0; idx<stack.getSize(); idx++ ) {
				
				ImageProcessor ip = stack.getProcessor(idx+1);
				getRois(binimg, ip, gtKeys, idx+1);

			}
			
		} else {
			
			ImageProcessor ip = binimg.getProcessor();
			getRois(binimg, ip, gtKeys, sliceIdx);

		}
	}


}
