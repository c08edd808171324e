/*
 * Bins the reads of a single BED file into fixed-size bins across every chromosome of an assembly
 * and writes one table of raw counts and RPKM. The constructor loads chromosome lengths, then
 * calls parseBedFileSignal, whose returned read total becomes the RPKM denominator in output, so
 * the two run in that order on the same chroms map. Any exception in these steps is caught and
 * printed in the constructor, so main still reports the run time.
 */
package evveTra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class BedBinning {

	static String CHROMSIZESDIR = "CHROMSIZES";

	LinkedHashMap<String, Chromosome> chroms = new LinkedHashMap<>();

	public BedBinning(String szassembly, String bedFile, int binSize, int fragLength, boolean unique) {

		try {

			// read chromosome sizes
			String path = BedBinning.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			String decodedPath = URLDecoder.decode(path, "UTF-8");
			String szprefixpath = decodedPath.substring(0, decodedPath.lastIndexOf("/") + 1);
			File chromLengthFile = new File(szprefixpath + "/" + CHROMSIZESDIR + "/" + szassembly + ".txt");

			try (BufferedReader chromLength = new BufferedReader(new FileReader(chromLengthFile))) {

				String str;

				// Each line is a tab-separated label and length; map insertion order sets the row
				// order of the output table.
				while ((str = chromLength.readLine()) != null) {
					String token[] = str.split("\\t");
					String chrLabel = token[0];
					int length = Integer.parseInt(token[1]);
					Chromosome chr = new Chromosome(chrLabel, binSize, length);
					chroms.put(chrLabel, chr);
				}
			}

			// process bed signal files
			int totalReadCount = parseBedFileSignal(bedFile, binSize, fragLength, unique);
			output(bedFile, totalReadCount, binSize);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*
	 * parse bed files
	 */
	public int parseBedFileSignal(String bedFile, int binSize, int fragLength, boolean unique) throws FileNotFoundException, IOException {

		// initialize chromosome bins
		Iterator<String> chromKeys = chroms.keySet().iterator();
		while (chromKeys.hasNext()) {
			// Sets up the single set of bins each Chromosome holds, which getBins() returns when
			// reads are added below.
			chroms.get(chromKeys.next()).initBins();
		}

		// count total number of reads and consider unique reads
		try (BufferedReader bf = new BufferedReader(new FileReader(bedFile))) {

    		Hashtable<String, Integer> uniqueReads = new Hashtable<>();
    		// Counts only reads on known chromosomes that survive duplicate removal; it is
    		// returned as the library size for RPKM.
    		int totalReadCount = 0;
    
    		String str;
    		while ((str = bf.readLine()) != null) {
    			String token[] = str.split("\\t");
    			String chrLabel = token[0];
    			// A label missing from the sizes file makes chrom null, and the read is skipped.
    			Chromosome chrom = chroms.get(chrLabel);
    			if (chrom == null)
    				continue;
    			int lower = Integer.parseInt(token[1]);
    			int upper = Integer.parseInt(token[2]);
    			
    			// consider unique reads
    			if (unique) {
    				// Duplicates share chromosome, strand and 5' end (start on '+', end on '-'),
    				// and only the first is counted and binned.
    				String read = null;
    				if (token[5].equals("+")) {
    					read = chrLabel + "\t" + lower + "+";
    				} else {
    					read = chrLabel + "\t" + upper + "-";
    				}
    
    				if (uniqueReads.containsKey(read)) {
    					continue;
    				} else {
    					totalReadCount++;
    					uniqueReads.put(read, 1);
    				}
    				
    			} else {
    				totalReadCount++;
    			}
    
    			// Extends to fragLength from the 5' end, then clamps to 1 and the chromosome
    			// length: a '-' read ending at 150 with fragLength 200 gives lower -49, raised to
    			// 1.
    			if (token[5].equals("+")) {
    				upper = lower + (fragLength - 1);
    			} else {
    				lower = upper - (fragLength - 1);
    			}
    
    			if (lower < 1)
    				lower = 1;
    
    			int length = chrom.length;
    			if (length < upper)
    				upper = length;
    
    			// Counts every bin the fragment overlaps, stepping by binSize from the start of lower's
    			// bin; a fragment ending exactly on a bin's first base also counts that bin.
    			for (int i = lower - (lower - 1) % binSize; i <= upper; i += binSize) {
    				int binIndex = ((i - 1) / binSize) + 1;
    				chrom.getBins().increaseBinCount(binIndex);
    			}
    		}
    
    		return totalReadCount;
		}
	}

	/*
	 * write output
	 */
	public void output(String bedFile, int totalReadCount, int binSize) throws FileNotFoundException, UnsupportedEncodingException {

		// Backslashes become slashes so the last path part is also found in Windows paths;
		// dir\x.bed writes x.bed_signal.txt in the working directory.
		bedFile = bedFile.replaceAll("\\\\", "/");
		String sufix[] = bedFile.split("/");
		String outputFileSufix = sufix[sufix.length - 1];

		// initialize output file
		try (PrintWriter writer = new PrintWriter(outputFileSufix + "_signal.txt", "UTF-8")) {

    		writer.print("ChromBinLocation\tCount\tRPKM\n");

    		// print binning signal 
    		Iterator<String> chromKeys = chroms.keySet().iterator();
    		while (chromKeys.hasNext()) { 			// for each chromosome
    			String chrLabel = chromKeys.next();
    			Bins bins = chroms.get(chrLabel).getBins();
    			// Every bin is written, zero counts included, with rows labelled
    			// chromosome_binStart; bin 3 at binSize 1000 starts at 2001.
    			for (int i = 1; i <= bins.numBins; i++) {
    				int binLocation = (i - 1) * binSize + 1;
    				writer.print(chrLabel + "_" + binLocation);
    
    				// display count and RPKM
    				int rawCount = chroms.get(chrLabel).getBins().getBin(i).count;
    				// RPK divides by bin length in kb and RPKM by the read total in millions: 50
    				// reads, binSize 1000 and 5,000,000 reads give 50, then 10.
    				double RPK = rawCount / (binSize / 1000.0);
    				double RPKM = RPK / (totalReadCount / 1000000.0);
    				writer.print("\t" + rawCount + "\t" + RPKM + "\n");
    			}
    		}
		}
	}


	public static void main(String[] args) {
		

		String szassembly = null;
		String bedFile = null;
		int binSize = 1000;
		int fragLength = 200;
		boolean unique = true;

		// process arguments
		if (args.length == 0) {
			usage();
		}
		// No handler wraps this loop, so a flag given last has no value and its exception ends
		// main; usage has already exited when there are no arguments.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-s")) {
				szassembly = args[i + 1];
			}
			if (args[i].equals("-f")) {
				bedFile = args[i + 1];
			}
			if (args[i].equals("-b")) {
				binSize = Integer.parseInt(args[i + 1]);
			}
			if (args[i].equals("-d")) {
				fragLength = Integer.parseInt(args[i + 1]);
			}
			if (args[i].equals("-u")) {
				unique = false;
			}
		}
		

		long t0 = System.currentTimeMillis();
		new BedBinning(szassembly, bedFile, binSize, fragLength, unique);
		long t1 = System.currentTimeMillis();
		long runTime = t1 - t0;
		// Truncates to whole seconds before splitting: 125,400 ms gives 2 mins 5 secs.
		runTime /= 1000;
		long sec = runTime % 60;
		long min = runTime / 60;
		System.out.println("time spent = " + min + " mins " + sec + " secs");

	}

	public static void usage() {
		
		System.out.println("Usage:");
		System.out.println("java -classpath .;./EvveTra.jar evveTra.BedBinning");
		System.out.println("\t-s species [e.g. mm9]");
		System.out.println("\t-f bed file [file.bed]");
		System.out.println("\t-b chromosome bin size [default = 1000]");
		System.out.println("\t-d read fragment length [default = 200]");
		System.out.println("\t-u includes non-unqiue reads [default is unique reads]");
		
		System.exit(1);
	}
}
