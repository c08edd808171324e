package evveTra;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

/**
 * 
 * BedCorr_v2 Use only the bins in common to compute the Pearson's correlation
 * coefficients for each pair of samples.
 * 
 * 
 */
public class BedCorr_v2 {
	ArrayList<ChromBin_v2> cbs;

	PrintWriter pw;

	public BedCorr_v2(String filenames, String outputFile, double cutoff)
			throws IOException {
		// The cutoff argument is accepted to match BedCorr's signature but nothing in this class
		// reads it.
		String[] files = filenames.split(";");

		cbs = new ArrayList<ChromBin_v2>();
		for (int i = 0; i < files.length; i++) {
			System.out.println(files[i]);
			files[i] = files[i].replaceAll("\\\\", "/");
			String[] sufix = files[i].split("/");
			sufix = sufix[sufix.length - 1].split("\\.");
			// The label is the file's base name up to its first dot, after converting backslashes
			// so both separators split.
			ChromBin_v2 cb = new ChromBin_v2(sufix[0]);

			InputStream fileStream = new FileInputStream(files[i]);
			InputStream gzipStream = new GZIPInputStream(fileStream);
			Reader decoder = new InputStreamReader(gzipStream, "US-ASCII");
			BufferedReader bf = new BufferedReader(decoder);
			// The first line is a header and is skipped.
			String str = bf.readLine();
			while ((str = bf.readLine()) != null) {
				double rpkm = Double.parseDouble(str.split("\\t")[1]);
				// Bins are keyed by the first column, so a repeated bin name keeps only its last
				// value.
				cb.bins.put(str.split("\\t")[0], rpkm);
			}
			bf.close();
			cbs.add(cb);
		}

		pw = new PrintWriter(outputFile);
		for (int i = 0; i < cbs.size() - 1; i++) {
			pw.print(cbs.get(i).label + "\t");
		}
		int i = cbs.size() - 1;
		pw.print(cbs.get(i).label + "\n");
	}

	/**
	 * Compute the Pearson's correlation coefficients for each pair of samples
	 * using only the bins in common
	 */
	public void CorrMat() {
		// Filled with 1.0 so the diagonal needs no computation; each pair is computed once and
		// mirrored to keep the matrix symmetric.
		double[][] corrMat = new double[cbs.size()][cbs.size()];
		for (int i = 0; i < cbs.size(); i++) {
			for (int j = 0; j < cbs.size(); j++) {
				corrMat[i][j] = 1.0;
			}
		}

		for (int i = 0; i < cbs.size(); i++) {
			for (int j = i + 1; j < cbs.size(); j++) {
				// find intersect
				Set<String> intersectKeys = new HashSet<String>(
						cbs.get(i).bins.keySet());
				// Only bin names present in both samples are compared, so samples with different
				// bin sets still line up key by key.
				intersectKeys.retainAll(cbs.get(j).bins.keySet());
				// With fewer than two common bins no coefficient can be computed, so the pair
				// gets NaN.
				if (intersectKeys.size() < 2) {
					corrMat[i][j] = corrMat[j][i] = Double.NaN;
					continue;
				}

				double array1[] = new double[intersectKeys.size()];
				double array2[] = new double[intersectKeys.size()];
				// The same key drives both arrays, so array1[k] and array2[k] always refer to the
				// same bin even though set order is arbitrary.
				Iterator<String> it = intersectKeys.iterator();
				int k = 0;
				while (it.hasNext()) {
					String key = it.next();
					array1[k] = cbs.get(i).bins.get(key);
					array2[k] = cbs.get(j).bins.get(key);
					k++;
				}
				RealMatrix arrayPair = new Array2DRowRealMatrix(
						intersectKeys.size(), 2);
				arrayPair.setColumn(0, array1);
				arrayPair.setColumn(1, array2);

				corrMat[i][j] = genomeCorr(arrayPair);

				System.out.println("i: " + i + "\tj: " + j);
				corrMat[j][i] = corrMat[i][j];
			}
		}

		// output
		write(corrMat, pw);
		pw.close();
	}

	/**
	 * Compute the Pearson's correlation coefficients for each pair of samples
	 * using only the bins in common
	 * 
	 * @param sp
	 *            for a pair of samples (sample 1 and sample 2) in the form of
	 *            [sample1, sample2]
	 * @return the Pearson's correlation coefficient
	 */
	public double genomeCorr(RealMatrix sp) {
		PearsonsCorrelation p = new PearsonsCorrelation();
		double corr = p.correlation(sp.getColumn(0), sp.getColumn(1));
		return corr;
	}

	/**
	 * Writes a matrix in a tab-delimited fashion.
	 * 
	 * @param matrix
	 *            the matrix to be printed
	 * @param out
	 *            the destination
	 */
	private static void write(double[][] matrix, PrintWriter out) {
		int rows = matrix.length;
		int cols = matrix[0].length;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < (cols - 1); j++) {
				out.print(matrix[i][j]);
				out.print("\t");
			}
			out.print(matrix[i][cols - 1] + "\n");
		}
	}

	public static void main(String[] args) throws IOException {
		double cutoff = 0.001;
		String chromBinFiles = "";
		String outputFile = "defaultCorrMatrix.txt";
		if (args.length == 0) {
			usage();
		}

		for (int i = 0; i < args.length; i++) {
			// -b option with a list of chromBin files separated by semicolon
			if (args[i].equals("-b")) {
				chromBinFiles = args[i + 1];
			}
			// -f option with a file containing list of chromBin files
			if (args[i].equals("-f")) {
				BufferedReader br = new BufferedReader(new FileReader(
						args[i + 1]));
				String str;
				while ((str = br.readLine()) != null) {
					chromBinFiles = chromBinFiles + str + ";";
				}
				br.close();
			}
			// -o option to decide the output file
			if (args[i].equals("-o")) {
				outputFile = args[i + 1];
			}
			// -p option to set the cutoff
			if (args[i].equals("-p")) {
				cutoff = Double.parseDouble(args[i + 1]);
			}
		}

		// performs correlation computation
		BedCorr_v2 bc = new BedCorr_v2(chromBinFiles, outputFile, cutoff);
		bc.CorrMat();
	}

	public static void usage() {
		System.out.println("Usage:");
		// The usage text lists no -p option, although main still parses it.
		System.out.println("java -classpath .;./EvveTra.jar evveTra.BedCorr");
		System.out.println("\t-b [file1;file2...] or -f [fileList.txt]");
		System.out.println("\t-o [outputFile.txt]");
		System.exit(1);
	}
}
