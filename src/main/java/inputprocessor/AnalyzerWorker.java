/*
 * Segments every slice of an ImageJ stack with a Weka classifier in the background. Each slice is
 * background-corrected, color-normalized and classified by GCSegmenter, and its inverted mask is
 * appended to a new output stack and saved under OUTPUT_A. In ANALYSIS mode it also collects
 * particle ROIs into the image overlay and evaluates islet parameters into CSV rows. This
 * evaluation runs only while the ImageJ system results table holds rows; the constructor installs
 * that table and each run resets it. The final diameter histogram hRic is shown by done as a bar
 * chart.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.LIParamsEval;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.RicordiHistogram;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;
import ZalteTra.util.ResultWriter;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.SwingWrapper;
import org.knowm.xchart.demo.charts.ExampleChart;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

public class AnalyzerWorker extends SwingWorker<ImagePlus, Void> {

    ImagePlus result;
    private final ImagePlus img;
    private ImageStack stackOut;

    /**
     * Bar chart of hRic against the Ricordi diameter labels; it reads hRic when called, so hRic
     * must be set and have one entry per label.
     */
    private class Histogram implements ExampleChart<CategoryChart> {

        @Override
        public CategoryChart getChart() {
            List<String> xData = RicordiHistogram.getRicordiLabels();
            List<Double> yData = new ArrayList<Double>();
            for (int diam : hRic) {
                yData.add((double) diam);
            }

            // Create Chart
            CategoryChart chart = new CategoryChartBuilder().title("Histogram of Islet diameters")
                    .xAxisTitle("Islet Diameter Range [µm]").yAxisTitle("Frequency")
                    .build();

            chart.getStyler().setPlotContentSize(1.0);

            // Series
            chart.addSeries("diameter", xData, yData);

            // Customize chart
            chart.getStyler().setXAxisLabelRotation(45);
            chart.getStyler().setLegendVisible(false);

            return chart;
        }
    }


    /**
     * Correctors and filter take their settings from Parameters when the worker is constructed, so
     * later changes apply only to new workers.
     */
    private final BGCorrector bgCorrector = new ParaboloidCorrector(
            Parameters.bgRadius,
            Parameters.lightBackground,
            Parameters.bgPresmoothing);
    private final ColorCorrector colCorrector = new ColorCorrector();
    private final ParticleFilter filter = new ParticleFilter(
            Parameters.dXpixNorm,
            Parameters.dXpixNorm,
            Parameters.optMagnif);
    private final int nSlices;
    private AbstractClassifier classifier;
    private final int width, height;
    private int[] hRic;
    private final RunningMode mode;

    private int cnt = 0;
    private boolean finished = false;
    private ImageCanvas canvas;
    /**
     * Clicking the canvas with the hand or rectangle tool shows or hides the ROI overlay; other
     * tools leave it alone.
     */
    private MouseAdapter mouseAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if ((Toolbar.getToolId() == Toolbar.HAND) || (Toolbar.getToolId() == Toolbar.RECTANGLE)) {
                img.setHideOverlay(!img.getHideOverlay());
            }
        }
    };

    /**
     * Rejects a null image or classifier. In ANALYSIS mode the image must already be displayed,
     * since its canvas receives the click listener, and the CSV header is written at once.
     */
    public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, RunningMode mode) {
        if (img == null || classifier == null) {
            throw new IllegalArgumentException("input parameter equal to null");
        }
        this.img = img;
        width = img.getWidth();
        height = img.getHeight();
        // use separate stack as image is progressively overwritten as the results of
        // image analysis become available in order to avoid blocking the GUI
        stackOut = new ImageStack(width, height);
        this.classifier = classifier;
        this.mode = mode;
        this.nSlices = img.getNSlices();

        // toggle the overlay visibility upon clicking on the canvas
        if (mode == RunningMode.ANALYSIS) {
            canvas = img.getCanvas();
            canvas.addMouseListener(mouseAdapter);
        }
        // Installs a results table with default headings as ImageJ's system table, creating one
        // when none exists.
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt == null) {
            rt = new ResultsTable();
        }
        rt.setDefaultHeadings();
        ij.plugin.filter.Analyzer.setResultsTable(rt);

        if (mode == RunningMode.ANALYSIS) {
            csvWriteHeader();
        }
    }

    private void csvWriteHeader() {
        List<String> riccHeader = RicordiHistogram.getRicordiLabels();
        List<String> header = Stream
                .concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER), riccHeader.stream())
                .collect(Collectors.toList());
        ResultWriter.csvHeader(header);
    }

    /**
     * Builds one processor per column of the same header csvWriteHeader writes, so the counts
     * match; every cell must be non-null, and columns 1 and 2 format one timestamp as date and as
     * time.
     */
    private CellProcessor[] csvCellProcessors() {
        List<String> riccHeader = RicordiHistogram.getRicordiLabels();
        List<String> header = Stream
                .concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER), riccHeader.stream())
                .collect(Collectors.toList());
        CellProcessor[] processor = new CellProcessor[header.size()];
        for (int i = 0; i < processor.length; i++) {
            processor[i] = new NotNull();
        }
        processor[1] = new FmtDate("dd.MM.yyyy");
        processor[2] = new FmtDate("HH:mm");
        return processor;
    }

    /**
     * Row order follows the header: title, timestamp twice, classifier file name, note, pixel
     * size, note again, operator, islet count, the two IEQ totals and one count per histogram bin;
     * evaluateIEQ runs before the totals are read.
     */
    private List<Object> csvData(String title, LIParamsEval params) {
        List<Object> list = new ArrayList<Object>();
        list.add(title);
        Date date = new Date();
        list.add(date);
        list.add(date);
        list.add(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString());
        list.add(Parameters.note);
        list.add(Parameters.dXpixNorm);
        list.add(Parameters.note);
        list.add(Parameters.operator);
        list.add(params.isletNo);
        params.evaluateIEQ();
        list.add(params.totIEQEll);
        list.add(params.totIEQSph);
        for (int h : params.hDiam) {
            list.add(h);
        }
        return list;
    }

    @Override
    protected ImagePlus doInBackground() throws Exception {

        final boolean normalize = false;

        ImageStack stackIn = img.getStack();

        Overlay overlay = new Overlay();
        img.setOverlay(overlay);

        LIParamsEval liParams = new LIParamsEval(Parameters.dXpixNorm, Parameters.optMagnif);
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt == null) {
            rt = new ResultsTable();
        }
        rt.reset();
        rt.setDefaultHeadings();

        Calibration cal = new Calibration();
        cal.setUnit("µm");
        // Micrometres per pixel are the normalized pixel size divided by the optical
        // magnification, e.g. 8 and 4 give 2 µm.
        cal.pixelWidth = Parameters.dXpixNorm / Parameters.optMagnif;
        cal.pixelHeight = Parameters.dXpixNorm / Parameters.optMagnif;
        // ImageStack slices are 1-based, hence idx + 1; cancelling stops the loop before the next
        // slice.
        for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
            LBR lbr = new LBR(stackIn.getProcessor(idx + 1), Parameters.inventBlue, normalize);
            lbr = bgCorrector.correct(lbr);
            ImageStack result = colCorrector.normalize(lbr);
            ImagePlus normalized = new ImagePlus(stackIn.getSliceLabel(idx + 1), result);
            ImageProcessor ip = RGB2Img.stack2color(result);
            // The displayed input slice is replaced in place by the normalized color version.
            if (Parameters.showNormalized) {
                stackIn.setProcessor(ip, idx + 1);
                img.setStack(stackIn);
            }

            GCSegmenter segmenter = new GCSegmenter(classifier, width, height);
            ImagePlus segmented = segmenter.getSegmentationOfFloatStack(normalized);
            segmented.setCalibration(cal);

            ImageProcessor ips = segmented.getProcessor();
            // The mask is inverted before it is appended to stackOut, and saveImage runs after the
            // inversion.
            ips.invert();
            stackOut.addSlice(segmented.getTitle(), ips);
            ResultWriter.saveImage(segmented, Key.OUTPUT_A);
            if (mode == RunningMode.ANALYSIS) {
                RoiGetter roiGetter = new RoiGetter(segmented, overlay, Parameters.thrDiam, idx + 1);
                roiGetter.getRois();

                // Once the results table holds rows, each slice is evaluated, overwrites hRic and
                // adds one CSV row.
                if (rt.getCounter() > 0) {
                    liParams.paramsEval(idx);
                    hRic = liParams.hDiam;
                    ResultWriter.csvWrite(csvCellProcessors(), csvData(normalized.getTitle(), liParams));
                }
            }
        }

        if (mode == RunningMode.ANALYSIS) {
            if (rt.getCounter() > 0) {
                // The evaluation without a slice index replaces hRic; if the table never held rows
                // hRic stays null and done reports an error.
                liParams.paramsEval();
                hRic = liParams.hDiam;
            }
        }

        return new ImagePlus(img.getTitle(), stackOut);
    }

    @Override
    protected void done() {
        // Analyzer calls it to wait for the result, Swing calls it once more
        if (finished) {
            return;
        }
        finished = true;
        try {
            // get rethrows a failure of doInBackground as ExecutionException, which is only
            // printed and leaves result null.
            result = get();
            IJ.log("a-worker: " + Integer.toString(cnt++));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        if (mode == RunningMode.ANALYSIS) {
            if (hRic != null) {
                // The chart window is registered with ImageJ's WindowManager and forwards its key
                // presses to ImageJ.
                CategoryChart chart = new Histogram().getChart();
                JFrame h = new SwingWrapper(chart).displayChart();
                h.setTitle("Histogram");
                h.addKeyListener(IJ.getInstance());
                h.setVisible(true);
                WindowManager.addWindow(h);
            } else {
                IJ.error("No islets found, check threshold");
            }
        }
    }

    /**
     * Null until done has run after a successful doInBackground.
     */
    public ImagePlus getSegmented() {
        return result;
    }

}
