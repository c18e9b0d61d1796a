package ZalteTra.colorcorrector;

import ZalteTra.StrDefs;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public 	class ColorCorrector {
	
	public enum BGPixMethod  {
		/**
		 * Method based on the maximum of the 2D b-r chromaticity histogram of the brightest pixels
		 */
		MAX,
		
		/**
		 * Method based on the mean value of the brightest pixels
		 */
		MEAN,
		
		/**
		 * Similar to MEAN but in order to be more robust the mean_RGB of the brightest pixels is used
		 */
		MEAN_RGB
	}

	public enum CorrectionMethod  {
		/**
		 * Plain normalisation
		 */
		NORM,
		
		/**
		 * Attenuation based on +-3*sqrt(6) * std_deviation of the Gaussian computed from the dataset.
		 * Outside this interval the function is clipped to 0 &lt;= x' &lt;= 1
		 */
		IGNORE_OUTLIERS,
		
		/**
		 * The normalisation is performed only in the HSL hue space
		 */
		HUE_ONLY,
		
		/**
		 * Hue normalisation and clipping without any attenuation
		 */
		HUE_ONLY_CLIP,
		
		/**
		 * Clip the rgb values to 0 &lt;= x' &lt;= 1
		 */
		CLIP,
		
		/**
		 * Only the higher tail of the distribution is attenuated to 0 &lt;= x' &lt;= 1 (experimental)
		 */
		PIECEWISE
	}

	
	double minVal = 0.2;
	
	
	/**
	 * The threshold (between 0 and 1) that is used to determine which pixels will be considered for background color determination. 
	 * Only the pixels whose lightness is above the topvals percentile of the image lightness will be considered
	 */
	double topvals = 0.1;
	
	/**
	 * The number of bins of the 2D histogram computed in r-b chrominance space.
	 */
	int nBins = 100;
	
	BGPixMethod bgMethod = BGPixMethod.MAX;
	
	CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
	
	boolean inventBlue = true;
	
	public ColorCorrector() {
		
	}

	/**
	 * Creates a corrector with the given settings.
	 * @param nBins number of bins of the 2D histogram computed in r-b chrominance space
	 */
	public ColorCorrector(double topvals, int nBins, BGPixMethod method, CorrectionMethod correction, boolean inventBlue) {
		this.topvals = topvals;
		this.nBins = nBins;
		this.bgMethod = method;
		this.correction = correction;
		this.inventBlue = inventBlue;
	}

	
	/**
	 * The threshold is the topvals*100 percentile of lightness, so topvals must lie in (0, 1] for
	 * Percentile. With topvals = 0.1 it is the 10th percentile, and about 90% of the pixels lie
	 * above it. An empty list yields NaN.
	 */
	private double getThold(List<LBRpixel> lbr, double topvals) {
		double[] lvec = lbr.stream().mapToDouble(x ->  x.getL()).sorted().toArray();
        final Percentile percentile = new Percentile();
        return percentile.evaluate(lvec, topvals*100);
    } 

	private List<LBRpixel> getBrightest(List<LBRpixel> lbr, double thold){
		double lvec[] = lbr.stream().mapToDouble(x -> x.getL()).toArray();	//lvec è l'array che relaziona la luminosità a ciascun pixel
		
		// The comparison is strict, so pixels equal to the threshold are left out. If every pixel
		// has the same lightness, the result is empty.
		int nBrightest = (int)IntStream.range(0, lvec.length).filter(i -> lvec[i] > thold).count();
		List<LBRpixel> br = new ArrayList<LBRpixel>(nBrightest);
		
		//put only the nBrightest pixels in br
		lbr.stream().filter(x -> x.getL()>thold ).forEach(pixel -> br.add(pixel));

		return br;
	}
		
	private int [] hist2(List<LBRpixel> pix, int nBins) {
		int []h = new int[nBins*nBins]; 
		float nbf = nBins-1;
		
		pix.stream().forEach(x -> {
			// B and R are expected in [0, 1]. Scaling by nBins-1 maps 1.0 to the last bin rather
			// than one past the end. With nBins = 100, b = 0.5 gives floor(49.5) = 49.
			int iu = (int) Math.floor(x.getB() * nbf);
			int iv = (int) Math.floor(x.getR() * nbf);
			// Rows are indexed by b and columns by r.
			h[iu * nBins + iv]++; //riavvolgendo il flat array si calcola la posizione nei pixel della coppia rb
		});
		return h;
	}
	
	private double[] hist2max(int h[], int nBins) {

		//h.size() = nBins*nBins
		int iMax = IntStream.range(0,  h.length).reduce((i, j) -> h[i] < h[j] ? j : i).getAsInt();  // indice del bin con il conteggio massimo
		// dal indice del flat array rivedi a forma di coppia iu iv
		double u = (((iMax / nBins) + 0.5)/nBins);
		// Returns bin centres in {b, r} order, matching LBRpixel(1, b, r) in the caller. With
		// nBins = 100, iMax = 4950 gives b = 0.495 and r = 0.505.
		double v = (((iMax % nBins) + 0.5)/nBins);
		return new double [] {u, v};
	}
	
	private double[] getMean(List<LBRpixel> pixels ) {
		double sumB = pixels.stream().mapToDouble(e->e.getB()).sum();
		double sumR = pixels.stream().mapToDouble(e->e.getR()).sum();
	
		double n = pixels.size();
		
		// An empty list gives NaN for both components.
		return new double[] {(sumB/n), (sumR/n)};

	}
	
	private double[] getMeanRGB(ColorProcessor cp, List<LBRpixel> lbr, double thold) {
		
		int i = 0;
		RGBmean mean = new RGBmean();
		
		Iterator<LBRpixel> it = lbr.iterator();

		while(it.hasNext()) {
			// Index i pairs each LBRpixel with the processor pixel at the same position, so lbr
			// must keep the image's pixel order.
			if (it.next().getL()>thold) mean.add(cp.get(i));
			i++;
		}
		
		return mean.getMean();
	}
	
private double[] getMeanRGB(double [][] rgb, List<LBRpixel> lbr, double thold) {
		
		int i = 0, cnt = 0;
		final int nChan = 3; 
		double[]sum = {0, 0 , 0};
		
		Iterator<LBRpixel> it = lbr.iterator();
		
		while(it.hasNext()) {
			if (it.next().getL() > thold) {
				for(int ch = 0; ch < nChan; ch++) {
					sum[ch] += rgb[ch][i]; 
				}
				cnt++;
			}
			i++;
		}
		double nElem = cnt;
		
		// If no pixel is above the threshold, cnt is 0 and every channel becomes NaN.
		return DoubleStream.of(sum).map(e -> (e/nElem)).toArray();
	}
	private RGBpixel getBRGB(List<LBRpixel> lbr) {
		
		double thold = getThold(lbr, topvals); // soglia di luminosità data dal percentile topvals
		List<LBRpixel> br = getBrightest(lbr, thold); // only the pixels brighter than thold
		RGBpixel brgb = null; 

		// MEAN_RGB is not handled here. The callers route it to getMeanRGB before reaching this
		// method.
		switch (bgMethod) {
			case MAX:
				int h[] = hist2(br, nBins);
				double[] bgbr = hist2max(h, nBins);	//b and r coordinates for the max
				// Lightness is fixed at 1, so only the chromaticity of the background is
				// estimated.
				brgb = new RGBpixel(new LBRpixel(1, bgbr[0], bgbr[1]));
				break;
	
			case MEAN:
				double[] bbr =  getMean(br);	
				brgb = new RGBpixel(new LBRpixel(1, bbr[0], bbr[1]));
				break;
			default:
				throw new IllegalArgumentException("Invalid method value");
		}
		return brgb;
	}
		
	private RGBpixel getBRGB(ImagePlus img) {
		//lbr è la lista di tutte le coordinate nel cielo lbr dei pixel dell'immagine img
		List<LBRpixel> lbr = new LBRlist(img, inventBlue).getLBRList(); 
		RGBpixel brgb = null; 

		switch (bgMethod) {	
		case MAX:case MEAN:
			brgb = getBRGB(lbr);
			break;
			
		case MEAN_RGB:
			double thold = getThold(lbr, topvals);
			double[] res = getMeanRGB((ColorProcessor)img.getProcessor(), lbr, thold);
			brgb = new RGBpixel(res[0], res[1], res[2]);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid method value");
	}
	return brgb;
}
	
	
	private RGBpixel getBRGB(LBR stack) {
		
		//lbr è la lista di tutte le coordinate nel cielo lbr dei pixel dell'immagine img
		List<LBRpixel> lbr = new LBRlist(stack, inventBlue).getLBRList(); 
		RGBpixel brgb = null; 

		switch (bgMethod) {	
		case MAX:case MEAN:
			brgb = getBRGB(lbr);
			break;
			
		case MEAN_RGB:
			double [][] rgb = stack.getRGBarray(); 
			double thold = getThold(lbr, topvals);
			double[] pix = getMeanRGB(rgb, lbr, thold); 
			brgb = new RGBpixel(pix[0], pix[1], pix[2]);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid method value");
	}
	return brgb;
}
	
	
	/**
	 * Corrects the colors of an RGB image using the estimated background color.
	 * @param img the RGB image
	 * @return the corrected channel values
	 * @throws IllegalArgumentException if the image is not RGB or the correction method is undefined
	 */
	public double[][] normalize (ImagePlus img) throws IllegalArgumentException {

		double[][] result = null;

		if (img.getType() != ImagePlus.COLOR_RGB)
			throw new IllegalArgumentException(StrDefs.NOT_RGB);
		
		// estimate the BG color fitler and calulate ther reciprocal
		RGBpixel brgb = this.getBRGB(img);
		// The gains are per-channel reciprocals of the background colour. A zero channel gives an
		// infinite gain.
		double g[] = DoubleStream.of(brgb.getPix()).map(e -> 1.0/ e).toArray();

		// apply the selected correction method to the RGB values
		switch (this.correction) {
		case NORM:
			result = new Corrector().corrNorm(img, g);
			break;
			
		case IGNORE_OUTLIERS:
			result = new Corrector().corrIgnoreOutliers(img, g, 0.01);
			break;
		
		case HUE_ONLY:
			result = new Corrector().corrHueOnly(img, g);
			break;
			
		case HUE_ONLY_CLIP:
			result = new Corrector().corrHueOnlyClip(img, g);
			break;

		case CLIP:
			result = new Corrector().corrClip(img, g);
			break;
			
		case PIECEWISE:
			// PIECEWISE takes the background colour itself instead of the gains.
			result = new Corrector().corrPiecewise(img, brgb);
			break; 
			
		default:
			throw new IllegalArgumentException("Undefined correction method");
		}
		
		return result;
	}

	private ImageStack convertToFloat(double[][] pixArray, int w, int h) {
		ImageStack stack = new ImageStack(w, h);
		
		for (int idx = 0; idx < pixArray.length; idx++) {
			// One float slice is added per channel. Each channel array must hold w*h values.
			ImageProcessor ip = new FloatProcessor(w, h, pixArray[idx]);
			stack.addSlice(ip);
		}
		return stack;
	}

	
	public ImageStack normalize(LBR stack) {
		
		double[][] result = null;

		RGBpixel brgb = this.getBRGB(stack);
		double[][] img = stack.getRGBarray();
		
		// calcualte the reciprocal of the BG color
		double g[] = DoubleStream.of(brgb.getPix()).map(e -> 1.0/ e).toArray();

		// apply the selected correction method to the RGB values
		switch (this.correction) {
		case NORM:
			result = new Corrector().corrNorm(img, g);
			break;
			
		case IGNORE_OUTLIERS:
			result = new Corrector().corrIgnoreOutliers(img, g, 0.01);
			break;
		
		case HUE_ONLY:
			result = new Corrector().corrHueOnly(img, g);
			break;
			
		case HUE_ONLY_CLIP:
			result = new Corrector().corrHueOnlyClip(img, g);
			break;

		case CLIP:
			result = new Corrector().corrClip(img, g);
			break;
			
		case PIECEWISE:
			result = new Corrector().corrPiecewise(img, brgb);
			break;
			
		default:
			break;
		}
		
		return this.convertToFloat(result, stack.getWidth(), stack.getHeight());
	}

}
