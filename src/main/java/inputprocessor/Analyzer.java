/*
 * Loads a serialized Weka classifier from the path stored under CLASSIFIER_NAME and segments an
 * image with it through an AnalyzerWorker, returning the segmented stack. Both workers are started
 * with execute and then done is called directly. The get inside done blocks until the background
 * work ends, so analyzer returns only after segmentation has finished.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.ImagePlus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingWorker;

import weka.classifiers.AbstractClassifier;

public class Analyzer {

    RunningMode mode;
    ImagePlus img;

    private class ClassifierLoader extends SwingWorker<AbstractClassifier, Void> {
        private String filename;
        private AbstractClassifier classifier;
        private IOException ioException;

        public ClassifierLoader(String filename) {
            this.filename = filename;
        }

        /**
         * Opens the file through gzip when the name ends in .gz and reads one object as an
         * AbstractClassifier. I/O failures are kept in ioException for the calling thread; a
         * missing class is only printed and leaves the result null.
         */
        private AbstractClassifier getClassifier(String filename) {
            File file = new File(filename);
            try (InputStream is = file.getName().endsWith(".gz")
                    ? new GZIPInputStream(new FileInputStream(file))
                    : new FileInputStream(file)) {
                try (ObjectInputStream objectInputStream = new ObjectInputStream(is);) {
                    classifier = (AbstractClassifier) objectInputStream.readObject();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                ioException = e;
            } catch (IOException e) {
                ioException = e;
            }
            return classifier;
        }

        @Override
        protected AbstractClassifier doInBackground() {
            return getClassifier(filename);
        }

        @Override
        protected void done() {
            try {
                classifier = get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        /**
         * execute followed by done waits for doInBackground, so ioException is already set when it
         * is checked; a stored failure is reported as a new IOException.
         */
        protected AbstractClassifier getClassifier() throws IOException {
            execute();
            done();
            if (ioException != null) {
                throw new IOException();
            }
            return classifier;
        }
    }

    public Analyzer(ImagePlus img, RunningMode mode) {
        this.img = img;
        this.mode = mode;
    }

    public ImagePlus analyzer() throws IOException {
        AbstractClassifier classifier;
        // A null classifier from a failed load makes the AnalyzerWorker constructor throw
        // IllegalArgumentException.
        classifier = new ClassifierLoader(Parameters.getPath(Key.CLASSIFIER_NAME))
                .getClassifier();
        AnalyzerWorker worker = new AnalyzerWorker(img, classifier, mode);
        worker.execute();
        worker.done();
        return worker.getSegmented();
    }
}
