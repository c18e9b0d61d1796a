/*
 * Writes CSV rows and PNG images into output directories looked up from Parameters by key. The
 * overloads without a key or file name use OUTPUT_A and RICORDI_CSV. csvHeader truncates the
 * target file and csvWrite appends to it, so for each file the header call must come before any
 * rows. I/O failures are printed rather than thrown.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ResultWriter {

	private static File getFile(Key key, String filename) {
		String out = Parameters.getPath(key);
		return Paths.get(out, filename).toFile();
	}
	
	private static File getFile()  {
		return getFile(Key.OUTPUT_A, StrDefs.RICORDI_CSV);
	}

	public static void csvHeader(List<String> header) {
		csvHeader(header, Key.OUTPUT_A, StrDefs.RICORDI_CSV);
	}

	public static void csvHeader(List<String> header, Key key, String filename)  {
		// The false append flag empties an existing file, so calling this after rows were written
		// erases those rows.
		try (ICsvListWriter listWriterHeader = new CsvListWriter(new FileWriter(getFile(key, filename), false), CsvPreference.STANDARD_PREFERENCE)) {
			listWriterHeader.writeHeader(header.toArray(new String[header.size()]));
		}
		catch (IOException ex){
			ex.printStackTrace();
		}
	}
	
	public static void csvWrite(CellProcessor[] processors, List<Object> data, Key key, String filename) {
		// Each call opens the file in append mode, writes one row and closes it again.
		try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(getFile(key, filename), true), CsvPreference.STANDARD_PREFERENCE)) {
			listWriter.write(data, processors);
		}
		catch (IOException e){
			// Callers get no signal that the row was lost.
			e.printStackTrace();
		}
	}
	
	public static void csvWrite(CellProcessor[] processors, List<Object> data) {
		csvWrite(processors, data, Key.OUTPUT_A, StrDefs.RICORDI_CSV);		
	}

	public static void saveImage(ImagePlus image, Key key) {
		String dir = Parameters.getPath(key);
		String suffix = Parameters.getPattern(key);

		FileSaver saver = new FileSaver(image);
		// For example, a title of "img1" with the key's pattern "_out" gives img1_out.png in the
		// key's directory.
		Path path = Paths.get(dir, image.getTitle() + suffix + ".png");
		saver.saveAsPng(path.toString());
	}

}
