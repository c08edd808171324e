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
import java.util.HashMap;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

/**
 * 
 * BedCorr.java 
 * Compute the Pearson's correlation coefficients for each pair of samples. 
 * BedCorr.genomeCorr() uses the genome bins that are not zero in both samples. 
 * BedCorr.genomeCorr2(), used by CorrMat(), computes genome-wide Pearson's  
 * correlation coefficients only on those bins that reach the sample's K in
 * at least one of the two samples.
 * 
 *
 */
public class BedCorr {
    ArrayList<ChromBin> cbs;

    RealMatrix matrix;

    PrintWriter pw;

    HashMap<String, Double> array1;

    public BedCorr(String filenames, String outputFile, double cutoff)
            throws IOException {
        String[] files = filenames.split(";");
        InputStream fileStream = new FileInputStream(files[0]);
        InputStream gzipStream = new GZIPInputStream(fileStream);
        Reader decoder = new InputStreamReader(gzipStream, "US-ASCII");
        BufferedReader bf = new BufferedReader(decoder);
        String str;

        // extract the number of bins
        int bins = 0;
        // The first line is a header and is not counted as a bin.
        bf.readLine();
        while (bf.readLine() != null) {
            bins++;
        }
        bf.close();

        cbs = new ArrayList<ChromBin>();
        double data[][];
        // Every file is assumed to have the same number of data lines as the first one; a longer
        // file overflows this array and a shorter one leaves trailing rows at zero.
        data = new double[bins][files.length];

        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i]);
            fileStream = new FileInputStream(files[i]);
            gzipStream = new GZIPInputStream(fileStream);
            decoder = new InputStreamReader(gzipStream, "US-ASCII");
            bf = new BufferedReader(decoder);
            str = bf.readLine(); // read the header
            int binIdx = 0;
            double numReads = 0;
            while ((str = bf.readLine()) != null) {
                // Only the second tab-separated column is used; bins are matched across files by
                // line position, not by the name in the first column.
                data[binIdx][i] = Double.parseDouble(str.split("\\t")[1]);
                numReads = numReads + data[binIdx][i];
                binIdx++;
            }
            bf.close();

            // increase k from the mean (lambda) until the Poisson probability
            // of exactly k reads falling within a single bin is no longer
            // above the cutoff
            double lamda = numReads/ (double) binIdx;
            double k = lamda;
            double c = Double.MAX_VALUE;
            // Starting c at Double.MAX_VALUE forces at least one pass, so k always ends at least
            // lambda + 1.
            while (c > cutoff) {
                double fact = 1.0;
                // The factorial runs over integers 1..floor(k), so for a fractional mean such as
                // lambda = 2.5 the first pass uses 2! = 2 while Math.pow uses the exact exponent
                // 2.5.
                for (int f = 1; f <= k; f++) {
                    fact = fact * f;
                }
                c = Math.pow(lamda, k) * Math.pow(Math.E, -1 * lamda) / fact;
                k++;
            }
            // k has been incremented once past the last value tested, so it is one more than the
            // first k whose probability fell to or below the cutoff; this k is the per-sample
            // threshold later used by cleanLowSignalRows.
            ChromBin cb = new ChromBin(binIdx, numReads, cutoff, k);
            cbs.add(cb);
        }

        matrix = new Array2DRowRealMatrix(data);
        pw = new PrintWriter(outputFile);
        // The header row holds each file's base name up to its first dot, after converting
        // backslashes so both path separators split correctly; e.g. "C:\\data\\s1.bin.gz" becomes
        // "s1".
        for (int i = 0; i < files.length - 1; i++) {
            files[i]=files[i].replaceAll("\\\\", "/");
            String[] sufix = files[i].split("/");
            sufix = sufix[sufix.length - 1].split("\\.");
            pw.print(sufix[0] + "\t");
        }
        int i = files.length - 1;
        files[i]=files[i].replaceAll("\\\\", "/");
        String[] sufix = files[i].split("/");
        sufix = sufix[sufix.length - 1].split("\\.");
        pw.print(sufix[0] + "\n");
    }

    /**
     * Compute the Pearson's correlation coefficients for all pair of samples
     */
    public void CorrMat() {
        int nrow = matrix.getRowDimension();
        int ncol = matrix.getColumnDimension();
        // The matrix starts filled with 1.0 so the diagonal needs no computation; only the upper
        // triangle is computed and mirrored.
        double[][] corrMat = new double[ncol][ncol];
        for (int i = 0; i < ncol; i++) {
            for (int j = 0; j < ncol; j++) {
                corrMat[i][j] = 1.0;
            }
        }
        // One nrow-by-2 buffer is reused for every pair; getData() hands genomeCorr2 a fresh
        // two-column array each time.
        RealMatrix arrayPair = new Array2DRowRealMatrix(nrow, 2);
        for (int i = 0; i < ncol; i++) {
            for (int j = i + 1; j < ncol; j++) {
                if (i != j) {
                    arrayPair.setColumn(0, matrix.getColumn(i));
                    arrayPair.setColumn(1, matrix.getColumn(j));

                    corrMat[i][j] = genomeCorr2(arrayPair.getData(), i, j);

                    System.out.println("i: " + i + "\tj: " + j);
                    corrMat[j][i] = corrMat[i][j];
                }
            }
        }

        // output
        write(corrMat, pw);
        pw.close();
    }

    /**
     * Compute the Pearson's correlation coefficients for each pair of samples
     * using the whole genome bins, except those that are zero in both samples
     * 
     * @param arrayPair
     *            for a pair of samples (sample 1 and sample 2) in the form of
     *            [sample1, sample2]
     * @return the Pearson's correlation coefficient
     */
    public double genomeCorr(double[][] arrayPair) {
        double[][] signalPair = cleanZeroRows(arrayPair);
        RealMatrix sp = new Array2DRowRealMatrix(signalPair);

        PearsonsCorrelation p = new PearsonsCorrelation();
        double corr = p.correlation(sp.getColumn(0), sp.getColumn(1));
        return corr;
    }

    /**
     * Compute the Pearson's correlation coefficients for each pair of samples
     * using the bins that reach the sample's K in at least one sample
     * 
     * @param arrayPair
     *            for a pair of samples (sample 1 and sample 2) in the form of
     *            [sample1, sample2]
     * @return the Pearson's correlation coefficient
     */
    public double genomeCorr2(double[][] arrayPair, int i, int j) {
        // A bin is kept when it reaches the sample's k in either sample; bins below both
        // thresholds are dropped.
        double[][] signalPair = cleanLowSignalRows(arrayPair, cbs.get(i).k,
                cbs.get(j).k);
        double[][] signalPairRPKM = new double[signalPair.length][2];
        // normalized to RPKM: 10^9 * C/NM,
        // where C is the number of reads mapped to a region,
        // M is the total number of mapped reads in the experiment,
        // and N is the length of the region in base pairs.
        for (int b = 0; b < signalPair.length; b++) {
            double rawCount = signalPair[b][0];
            double binSize = 1000;
            double RPK = rawCount / (binSize / 1000);
            // With a fixed bin size of 1000 the RPK step divides by 1, so the value is count per
            // million reads; e.g. 20 reads in a sample of 4,000,000 reads gives 20 / 4 = 5.0.
            signalPairRPKM[b][0] = RPK / (cbs.get(i).numReads / 1000000);

            rawCount = signalPair[b][1];
            binSize = 1000;
            RPK = rawCount / (binSize / 1000);
            signalPairRPKM[b][1] = RPK / (cbs.get(j).numReads / 1000000);
        }

        RealMatrix sp = new Array2DRowRealMatrix(signalPairRPKM);
        PearsonsCorrelation p = new PearsonsCorrelation();
        // Scaling each column by a constant leaves Pearson's r unchanged, so the RPKM step does
        // not alter the returned value.
        double corr = p.correlation(sp.getColumn(0), sp.getColumn(1));
        return corr;
    }

    /**
     * Compute the Ensemble Correlation Coefficient
     * 
     * @param arrayPair
     *            for a pair of samples (sample 1 and sample 2) in the form of
     *            [sample1, sample2]
     * @return the Ensemble Correlation Coefficient
     */
    public double ensembleCorr(double[][] arrayPair) {
        // Rows that are zero in both samples are dropped before sampling, so they get no weight.
        double[][] signalPair = cleanZeroRows(arrayPair);
        RealMatrix sp = new Array2DRowRealMatrix(signalPair);
        int nrow = sp.getRowDimension();
        int ncol = sp.getColumnDimension();

        double rowSum;
        double totalSum = 0;
        double[] rowSums = new double[nrow];
        for (int i = 0; i < nrow; i++) {
            rowSum = 0;
            for (int j = 0; j < ncol; j++) {
                rowSum += signalPair[i][j];
            }
            rowSums[i] = rowSum;
            totalSum += rowSum;
        }
        double probs[] = new double[nrow];
        for (int i = 0; i < nrow; i++) {
            // Each row's chance of being drawn is its share of the total signal across both
            // samples.
            probs[i] = rowSums[i] / totalSum;
        }
        int[] values = new int[nrow];
        for (int i = 0; i < nrow; i++) {
            values[i] = i;
        }
        int[] rowIdxs;
        double totalCorr = 0;
        PearsonsCorrelation p = new PearsonsCorrelation();
        // Twenty draws of 100 rows each, taken with replacement, are averaged to form the ensemble
        // coefficient.
        for (int i = 0; i < 20; i++) {
            rowIdxs = randsample(values, 100, probs);
            int[] colIdxs = { 0, 1 };
            RealMatrix subSp = sp.getSubMatrix(rowIdxs, colIdxs);
            totalCorr += p.correlation(subSp.getColumn(0), subSp.getColumn(1));
        }
        double avgCorr = totalCorr / 20;
        return avgCorr;
    }

    /**
     * Randomly sample data from values based on probabilities in pdf
     * 
     * @param values
     *            The array contains values to sample
     * @param numsamples
     *            The number of samples to sample
     * @param pdf
     *            The probabilities for (values)
     * @return the values that were randomly sampled
     */
    public int[] randsample(int values[], int numsamples, double pdf[]) {
        //
        // Initialize cdf
        //
        double cdf[] = new double[pdf.length];

        //
        // Calculate cumulative distribution function 'cdf'.
        //
        cdf[0] = pdf[0];
        // cdf[i] is the running total of pdf up to i; it should end near 1.0 but rounding can
        // leave it slightly below.
        for (int i = 1; i < pdf.length; i++) {
            cdf[i] = cdf[i - 1] + pdf[i];
        }
        //
        // Randomly take 'n' values from vals.
        //
        int results[] = new int[numsamples];

        Random r = new Random();
        for (int i = 0; i < numsamples; i++) {
            int currentPosition = 0;

            // Get new random double
            double someRandomDouble = r.nextDouble();

            // Keep going until we've passed the cdf threshold.
            while (currentPosition < cdf.length
                    && someRandomDouble > cdf[currentPosition]) {
                currentPosition++;
            }

            // Fall back to the last value when rounding leaves the cdf below 1.
            if (currentPosition < cdf.length) {
                results[i] = values[currentPosition];
            } else {
                results[i] = values[cdf.length - 1];
            }
        } // end-for() loop

        // Return.
        return results;
    }

    /**
     * Remove all rows whose first value is smaller than k1 and whose second
     * value is smaller than k2.
     * 
     * @param matrix
     *            input matrix with two columns
     * @return new matrix with low-signal rows removed
     */
    public double[][] cleanLowSignalRows(double[][] matrix, double k1, double k2) {
        // scan for low-signal rows
        boolean deleteThese[] = new boolean[matrix.length];
        int count = 0;
        int rows = matrix.length;
        for (int i = 0; i < rows; i++) {
            // A row is removed only when both values fall below their own threshold; a row at or
            // above either k is kept.
            if (((matrix[i][0] < k1) & (matrix[i][1] < k2))) {
                deleteThese[i] = true;
                count++;
            }
        }
        // When nothing is flagged the caller gets the same array, not a copy.
        if (count == 0) {
            // return original
            return matrix;
        } else if (count == matrix.length) {
            // no rows left (maybe empty list)
            return new double[0][0];
        } else {
            // remove rows that were flagged
            double newMatrix[][] = new double[rows - count][2];
            int idx = -1;
            for (int i = 0; i < rows; i++) {
                if (!deleteThese[i]) {
                    // Kept rows are shared with the input array, not copied; idx starts at -1
                    // because of the pre-increment.
                    newMatrix[++idx] = matrix[i];
                }
            }
            return newMatrix;
        }
    }

    /**
     * Remove all rows containing zeros in all columns.
     * 
     * @param matrix
     *            input matrix with at least one non-zero element per row, per
     *            column
     * @return new matrix with zero-rows removed
     */
    public double[][] cleanZeroRows(double[][] matrix) {
        // scan for zero-rows
        boolean deleteThese[] = new boolean[matrix.length];
        int count = 0;
        int rows = matrix.length;
        // Needs at least one row; an empty matrix throws here.
        int cols = matrix[0].length;
        for (int i = 0; i < rows; i++) {
            boolean allZeros = true;
            for (int j = 0; j < cols; j++) {
                if (matrix[i][j] != 0.0) {
                    allZeros = false;
                    break;
                }
            }
            deleteThese[i] = allZeros;
            if (allZeros) {
                count++;
            }
        }
        if (count == 0) {
            // return original
            return matrix;
        } else if (count == matrix.length) {
            // no non-zero positions (maybe empty list)
            return new double[0][0];
        } else {
            // remove rows that were flagged
            double newMatrix[][] = new double[rows - count][cols];
            int idx = 0;
            for (int i = 0; i < rows; i++) {
                if (!deleteThese[i]) {
                    // Kept rows are shared with the input array, not copied.
                    newMatrix[idx++] = matrix[i];
                }
            }
            return newMatrix;
        }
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
        // Needs at least one row; the matrix written by CorrMat always has one per sample.
        int cols = matrix[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < (cols - 1); j++) {
                out.print(matrix[i][j]);
                out.print("\t");
            }
            out.print(matrix[i][cols - 1] + "\n");
        }
    }

    /**
     * Writes a matrix in a tab-delimited fashion to standard out.
     * 
     * @param matrix
     *            the matrix to be printed
     */
    private static void print(double[][] matrix) {
        int rows = matrix.length;
        int cols = matrix[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < (cols - 1); j++) {
                System.out.print(matrix[i][j]);
                System.out.print("\t");
            }
            System.out.print(matrix[i][cols - 1] + "\n");
        }
    }

    public static void main(String[] args) throws IOException {
        double cutoff = 0.001;
        String chromBinFiles = "";
        String outputFile = "defaultCorrMatrix.txt";
        // usage() exits the JVM, so the loop below never runs with no arguments.
        if (args.length == 0) {
            usage();
        }

        for (int i = 0; i < args.length; i++) {
            // -b option with a list of chromBin files separated by semicolon
            if (args[i].equals("-b")) {
                // Each option reads the following argument, so an option given last throws
                // ArrayIndexOutOfBoundsException.
                chromBinFiles = args[i + 1];
            }
            // -f option with a file containing list of chromBin files
            if (args[i].equals("-f")) {
                BufferedReader br = new BufferedReader(new FileReader(
                        args[i + 1]));
                String str;
                while ((str = br.readLine()) != null) {
                    // Every line gets a trailing ";", so a file list ends with an empty entry that
                    // split drops; -b after -f replaces the list, -f after -b appends to it.
                    chromBinFiles = chromBinFiles + str + ";";
                }
                br.close();
            }
            // -o option to decide the output file
            if (args[i].equals("-o")) {
                outputFile = args[i + 1];
            }
            // -p option to decide the cutoff used to determine
            // filtered-out bins
            if (args[i].equals("-p")) {
                // Smaller cutoffs push k higher and so discard more low-count bins.
                cutoff = Double.parseDouble(args[i + 1]);
            }
        }

        // performs correlation computation
        BedCorr bc = new BedCorr(chromBinFiles, outputFile, cutoff);
        bc.CorrMat();
    }

    public static void usage() {
        System.out.println("Usage: ");
        System.out
                .println("java -classpath .;./EvveTra.jar evveTra.BedCorr -b [file1;file2...] or -f [fileList.txt] -p [cutoff] -o [outputFile.txt]");
        System.exit(1);
    }
}
