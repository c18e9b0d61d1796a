package ZalteTra;

import ij.measure.ResultsTable;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * 
 * Calculates islet geometric parameters from a set of ellipses.
 * Evaluates islet volume distribution and IEQ values
 *
 */
public class LIParamsEval {

  /**
   * Volume of a sphere of diameter 150 µm (radius 75), about 1,767,146 µm³. evaluateIEQ divides
   * each islet volume by it.
   */
  double VolumeSp150 = (4.0f / 3.0f) * Math.pow(75, 3) * Math.PI;
  double areaEllip[];

  double lAvg[]; // Average diamater of individual ellipsoids
  double volumeEllip[]; // Volume of individual ellipsoids
  double volumeEllip_uL[]; // Volume of individual ellipsoids in uL

  double aScale[]; // Length of the major axis - for a given image
  // resolution
  double bScale[]; // Length of the minor axis - for a given image
  // resolution

  // islet based arrays
  double areaMikro[]; // Measured area in mikro-metres

  double eqRadius[]; // Radius for islets of same areas - for different pixel
  // resolutions
  double eqDiameter[]; // Diameter for islets of same areas - for different
  // pixel resolutions

  double volumeSph[]; // Estimated sphere volume (for now)
  double volumeSph_uL[]; // Estimated sphere volume in uL (for now)

  double ieqPerRangeEll[]; // IE value per islet
  double ieqPerRangeSph[]; // IE value per islet

  public int isletNo;

  /**
   * Defaults come from Parameters, where a stored pixel size that is not positive falls back to 1.
   * The constructor overwrites both values.
   */
  private float dXpixNorm = Parameters.dXpixNorm; // Pixel pitch in microns
  private float optMagnif = Parameters.optMagnif; // Magnificcation of optical
  // system - for the
  // normalized image
  private float thrDiam = Parameters.thrDiam; // Threshold diameter for to be
  // included to statistics

  public int hDiam[]; // Diameter (scalled size)
  public int hLAvg[]; // LAvg (scalled size)

  double sumVolumeEll;
  double sumVolumeSph;
  double sumAreaPixel;
  double sumAreaEll;
  public double totIEQEll;
  public double totIEQSph;

  /**
   * Both arguments are divisors in evaluate, so zero for either gives infinite or NaN results.
   */
  public LIParamsEval(float dXpixNorm, float optMagnif) {
    this.dXpixNorm = dXpixNorm;
    this.optMagnif = optMagnif;
  }

  /**
   * Uses only the rows of the current ImageJ results table whose SliceNo, rounded to the nearest
   * int, equals sliceNo.
   */
  public void paramsEval(int sliceNo) {

    ResultsTable rt = ResultsTable.getResultsTable();
    int sliceIdx = rt.getColumnIndex("SliceNo");
    float[] slices = rt.getColumn(sliceIdx);
    // The first pass counts matching rows so the arrays below have exactly that size. The fill
    // loop uses the same rounding test, so row never passes len. With no match, len is 0 and
    // evaluate gets empty arrays.
    int len =
        (int) IntStream.range(0, slices.length).map(i -> Math.round(slices[i])).filter(x -> x == sliceNo)
            .count();
    float[] aVec = new float[len];
    float[] bVec = new float[len];
    float[] angle = new float[len];
    float[] area = new float[len];
    int majorIdx = rt.getColumnIndex("Major");
    int minorIdx = rt.getColumnIndex("Minor");
    int angleIdx = rt.getColumnIndex("Angle");
    int areaIdx = rt.getColumnIndex("Area");

    int row = 0;
    for (int i = 0; i < slices.length; i++) {
      if (Math.round(slices[i]) == sliceNo) {
        aVec[row] = (float) rt.getValueAsDouble(majorIdx, i);
        bVec[row] = (float) rt.getValueAsDouble(minorIdx, i);
        angle[row] = (float) rt.getValueAsDouble(angleIdx, i);
        area[row] = (float) rt.getValueAsDouble(areaIdx, i);
        row++;
      }
    }
    evaluate(aVec, bVec, angle, area);
  }


  // This is evaluation without automatic-contour detection - for external
  // (manual) contour evaluation
  public void paramsEval() {

    // Extract data from the islet parameters in results table
    ResultsTable rt = ResultsTable.getResultsTable();

    // Takes every row and ignores SliceNo. evaluate indexes all four columns by the length of
    // Area, so each column needs at least that many rows.
    float[] aVec = rt.getColumn(rt.getColumnIndex("Major"));
    float[] bVec = rt.getColumn(rt.getColumnIndex("Minor"));
    float[] angle = rt.getColumn(rt.getColumnIndex("Angle"));
    float[] area = rt.getColumn(rt.getColumnIndex("Area"));

 
    evaluate(aVec, bVec, angle, area);
  }

  /**
   * Fills all per-islet arrays, the sums and both histograms, and must run before evaluateIEQ.
   * Each call reallocates the arrays and replaces earlier results.
   */
  private void evaluate(float[] aVec, float[] bVec, float[] angle, float[] area) {
    // Example: a 2 µm pitch at magnification 1 gives 4 µm² per pixel.
    double sPixNorm = Math.pow(dXpixNorm / optMagnif, 2); // Normalized size of
                                                          // the pixel in image.
                                                          // It accounts for the
                                                          // various optical
                                                          // system magnification
    // and for the TIFF image resolution
    isletNo = area.length;
    areaEllip = new double[isletNo];
    volumeEllip = new double[isletNo];
    volumeEllip_uL = new double[isletNo];
    lAvg = new double[isletNo];
    aScale = new double[isletNo];
    bScale = new double[isletNo];
    areaMikro = new double[isletNo];
    eqRadius = new double[isletNo];
    eqDiameter = new double[isletNo];
    volumeSph = new double[isletNo];
    volumeSph_uL = new double[isletNo];

    double is_a;
    double is_b;

    // Perform basic ellipse-based evaluation
    for (int i = 0; i < area.length; i++) {
      // Length of axes in the image domain
      is_a = aVec[i] * optMagnif / dXpixNorm;
      // Converts the axes to pixels. Major 100 and Minor 50 with pitch 2 and magnification 1 give
      // is_a 50 and is_b 25.
      is_b = bVec[i] * optMagnif / dXpixNorm;

      // Ellipse area π·(a/2)·(b/2), scaled by the pixel area. With the example above this is 25 ·
      // 12.5 · π · 4 ≈ 3927 µm².
      areaEllip[i] = (is_a / 2) * (is_b / 2) * Math.PI * sPixNorm;
      lAvg[i] = dXpixNorm * ((is_a + is_b) / 2);

      // Prolate ellipsoid: the major axis is the long axis, and the minor semi-axis is used twice.
      volumeEllip[i] =
          (4.0f / 3.0f) * Math.pow(dXpixNorm, 3) * (is_a / 2) * (is_b / 2) * (is_b / 2) * Math.PI;
      // Dividing the pitch by 1000 gives mm, and 1 mm³ is 1 µL, so this equals volumeEllip times
      // 1e-9.
      volumeEllip_uL[i] =
          (4.0f / 3.0f) * (Math.pow((dXpixNorm / 1000f), 3)) * (is_a / 2) * (is_b / 2) * (is_b / 2)
              * Math.PI;

      // Length of axes scaled to image resolution
      aScale[i] = (is_a) * dXpixNorm;
      bScale[i] = (is_b) * dXpixNorm;

      // Find-out the area in micro-metres
      areaMikro[i] = area[i];
      // Area is copied as-is, so the table must already hold µm². Radius of the circle with that
      // area: 17,671 µm² gives radius 75 and diameter 150.
      eqRadius[i] = Math.sqrt(areaMikro[i] / Math.PI);
      eqDiameter[i] = 2 * eqRadius[i];

      volumeSph[i] = (4.0f / 3.0f) * Math.PI * Math.pow(eqRadius[i], 3);
      // Uses the same µm-to-mm division as the ellipsoid volume, giving µL.
      volumeSph_uL[i] = (4.0f / 3.0f) * Math.PI * Math.pow(eqRadius[i] / 1000.0, 3);
    }

    // Original ellipsoidal volume estimation and related parameters

    sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum();
    // Every sum is 0 when there are no islets.
    sumVolumeSph = DoubleStream.of(volumeSph_uL).sum();
    sumAreaPixel = DoubleStream.of(areaMikro).sum();
    sumAreaEll = DoubleStream.of(areaEllip).sum();

    // hDiam bins the equivalent diameters and hLAvg bins the axis averages, one int per bin.
    // evaluateIEQ reads both.
    RicordiHistogram h = new RicordiHistogram();
    hDiam = h.getHistogram(eqDiameter); // equiv. diameter for comparison with
                                        // Sphere
    hLAvg = h.getHistogram(lAvg); // average islet length
  }

  // IEQ values per range - for eliptic (ellipsoid) and related sphere
  // representation - auxilliary
  public void evaluateIEQ() {
    // Requires evaluate to have run first, otherwise hDiam is null. Factors are read by bin index,
    // so the histograms may have at most 15 bins.
    double ieqConvFact[] =
        {0.000, 0.167, 0.648, 1.685, 3.500, 6.315, 10.352, 15.833, 23.000, 32.000, 43.000, 57.000,
            73.000, 92.000, 113.000};

    // TODO ask what is better for evaluation: equivalent diameter or
    // axis average

    double[] ieqPerRange =
        IntStream.range(0, hDiam.length).mapToDouble(i -> (hDiam[i] * ieqConvFact[i])).toArray(); // IEQ per size range, by the diameter
    double[] ieqPerRangeLAvg =
        IntStream.range(0, hDiam.length).mapToDouble(i -> (hLAvg[i] * ieqConvFact[i])).toArray(); // IEQ per size range, by the average length
    double ieqTotal = DoubleStream.of(ieqPerRange).sum(); // Total IEQ value, by the diameter
    double ieqTotalLAvg = DoubleStream.of(ieqPerRangeLAvg).sum(); // Total IEQ value, by the (max+min)/2

    // Weighted IEQ values by volume for ellipsoidal islets and corresponding
    // sphere

    ieqPerRangeEll =
        DoubleStream.of(volumeEllip).map(x -> x / VolumeSp150).toArray(); // Islet number is VolumeEllip.length
    // An islet as large as the 150 µm sphere contributes 1.0. One with equivalent diameter 300 µm
    // contributes 8.0.
    ieqPerRangeSph =
        DoubleStream.of(volumeSph).map(x -> x / VolumeSp150).toArray(); // Islet number is VolumeSph.length

    // Totals are in units of the 150 µm sphere volume.
    totIEQEll = DoubleStream.of(ieqPerRangeEll).sum();
    totIEQSph = DoubleStream.of(ieqPerRangeSph).sum();
  }
}
