package ZalteTra;

import java.util.ArrayList;
import java.util.List;

/**
 * Islet counts in the Ricordi diameter ranges, whose lower edges are Parameters.isletX [µm];
 * the last range is open upwards.
 *
 */
public class RicordiHistogram {

	public int[] getHistogram(double[] diameters) {
		int[] edges = Parameters.isletX;
		int[] h = new int[edges.length];
		for (double d : diameters) {
			int i = edges.length - 1;
			while (i > 0 && d < edges[i]) {
				i--;
			}
			h[i]++;
		}
		return h;
	}

	public static List<String> getRicordiLabels() {
		int[] edges = Parameters.isletX;
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < edges.length - 1; i++) {
			labels.add(edges[i] + "-" + edges[i + 1]);
		}
		labels.add(">" + edges[edges.length - 1]);
		return labels;
	}
}
