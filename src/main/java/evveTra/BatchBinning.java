package evveTra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Bins reads from one or more BED files per chromosome and writes one tab-separated table per
 * chromosome, with one column per mark holding RPKM values.
 */
public class BatchBinning {

	static String CHROMSIZESDIR = "CHROMSIZES";

	int fragLength;
	int binSize;

	LinkedHashMap<String, Chromosome> chroms = new LinkedHashMap<String, Chromosome>();
	LinkedHashMap<String, Integer> marksReadsCount = new LinkedHashMap<String, Integer>();

	
	/**
	 * Reads chromosome sizes first, then every mark file, then writes output; each mark must be
	 * parsed before output because output reads every mark's bins and read count.
	 */
	public BatchBinning(String szassembly, String cellMarkFile, int binSize, int fragLength, boolean unique) throws IOException {

		this.fragLength = fragLength;
		this.binSize = binSize;

		String path = BatchBinning.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		String decodedPath = URLDecoder.decode(path, "UTF-8"); 		// deal with white space in path 		
		// Keeps everything up to and including the last slash, so the sizes directory is looked up
		// beside the jar or class directory, not the working directory.
		String szprefixpath = decodedPath.substring(0, decodedPath.lastIndexOf("/") + 1);
		File flength = new File(szprefixpath + "/" + CHROMSIZESDIR + "/" + szassembly + ".txt");
		BufferedReader sizefile = new BufferedReader(new FileReader(flength));

		// read chromosome lengths
		String str = null;
		while ((str = sizefile.readLine()) != null) {
			// Each size line must be "label<TAB>length"; a line without a tab makes token[1]
			// throw.
			String token[] = str.split("\\t");
			String chrLabel = token[0];
			int length = Integer.parseInt(token[1]);
			Chromosome chr = new Chromosome(chrLabel, binSize, length);
			chroms.put(chrLabel, chr);
		}
		sizefile.close();

		// read epigenome information
		System.out.println(cellMarkFile);
		BufferedReader cmf = new BufferedReader(new FileReader(cellMarkFile));
		ArrayList<String> marks = new ArrayList<String>();
		str = null;
		while ((str = cmf.readLine()) != null) {
			String token[] = str.split("\\t");
			// Column 0 of the list file is ignored; column 1 names the mark and column 2 is the
			// BED path. A repeated mark name replaces the earlier bins and read count but still
			// adds a second output column.
			String mark = token[1];				// just use mark name
			marks.add(mark);
			String markFile = token[2];			// use path as markfile name
			parseBedFiles(mark, markFile, unique);
		}
		cmf.close();
		System.out.println("Done processing bed files");

		output(marks);
	}
	

	/*
	 * parse bed files
	 */
	public void parseBedFiles(String mark, String markFile, boolean unique) throws IOException {

		System.out.println("Processing " + markFile);
		
		// initialize chromosome bins
		Iterator<String> chromKeys = chroms.keySet().iterator();
		// Resets this mark's bins on every chromosome, so a chromosome with no reads still prints
		// zero rows for this mark.
		while (chromKeys.hasNext()) {
			chroms.get(chromKeys.next()).initMark(mark);
		}

		// parse each reads of bed files
		BufferedReader bedfile = new BufferedReader(new FileReader(markFile));
		Hashtable<String, Integer> uniqueReads = new Hashtable<String, Integer>();
		int readsCounter = 0;

		String str = null;
		while ((str = bedfile.readLine()) != null) {
			String token[] = str.split("\\t");
			String chrLabel = token[0];
			// A chromosome label absent from the sizes file gives null here, and the read is skipped.
			Chromosome chrom = chroms.get(chrLabel);					// retrieve corresponding chromosome
			if (chrom == null)
				continue;
			int lower = Integer.parseInt(token[1]);
			int upper = Integer.parseInt(token[2]);
			
			// consider unique reads
			if (unique) {
				String read = null;
				if (token[5].equals("+")) {
					// Duplicate key uses the 5' end: start for "+" reads, end for "-" reads. Two
					// reads on the same strand and position count once. Column 5 must exist even
					// when unique is off, since the strand is read below.
					read = chrLabel + "\t" + lower + "+";
				}
				else {
					read = chrLabel + "\t" + upper + "-";
				}

				if (uniqueReads.containsKey(read)) {
					continue;	// if read already exists, skip following part to next read
				}
				else {
					readsCounter++;
					uniqueReads.put(read, 1);     	// if read does not exists, add to detect next reads
				}
			}
			else {
				readsCounter++;
			}

			if (token[5].equals("+")) {
				// Extends the read to fragLength bases from its 5' end: with fragLength 200, a "+"
				// read at 1000 covers 1000..1199, a "-" read ending at 1000 covers 801..1000.
				upper = lower + (fragLength - 1);
			}
			else {
				lower = upper - (fragLength - 1);
			}

			// Clamps to 1-based chromosome coordinates so the bin index below is never below 1.
			if (lower < 1)
				lower = 1;

			int length = chrom.length;
			if (length < upper)
				upper = length;

			// Steps by binSize from the start of lower's bin, so a fragment adds 1 to every bin it
			// spans. With binSize 1000, lower 950 and upper 1149, bins 1 and 2 are counted.
			for (int i = lower - (lower - 1) % binSize; i <= upper; i += binSize) {
				// Bins are 1-based: positions 1..binSize map to bin 1, binSize+1..2*binSize map to
				// bin 2.
				int binIndex = ((i - 1) / binSize) + 1;
				chrom.getBinsByMark(mark).increaseBinCount(binIndex);
			}
		}

		// Counts reads after duplicate removal, including those that were clamped; this total is
		// the RPKM denominator.
		marksReadsCount.put(mark, readsCounter);
		bedfile.close();
	}

	
	/*
	 * write output
	 */
	public void output(ArrayList<String> marks) throws IOException {


		// output file by chromosome
		Iterator<String> chromKeys = chroms.keySet().iterator();

		while (chromKeys.hasNext()) { 			// for each chromosome
			String chrLabel = chromKeys.next();

			// initialize output file
			PrintWriter writer = new PrintWriter(chrLabel + "_signal.txt", "UTF-8");

			// print markers name
			writer.print("BinLocation");
			for (int j = 0; j < marks.size(); j++) {
				writer.print("\t" + marks.get(j));
			}
			writer.println();

			// print binning signal 
			Bins bins = chroms.get(chrLabel).getBinsByMark(marks.get(0));
			// The bin count is taken from the first mark; all marks share the same chromosome bin
			// layout.
			for (int i = 1; i <= bins.numBins; i++) {
				writer.print((i - 1) * binSize + 1);			// print bin start site
				
				for (int j = 0; j < marks.size(); j++) {		// for each marker

					// display RPKM
					int rawCount = chroms.get(chrLabel).getBinsByMark(marks.get(j)).getBin(i).count;
					// Normalizes per kilobase of bin and per million reads. With binSize 1000, 5
					// reads and 2,000,000 total, RPKM is 5 / 1 / 2 = 2.5. A mark with zero reads
					// gives Infinity or NaN.
					double RPK = rawCount / (binSize / 1000.0);
					double RPKM = RPK / (marksReadsCount.get(marks.get(j)) / 1000000.0);
					writer.print("\t" + RPKM);
				}

				writer.println();
			}			
			writer.close();
		}
	}

	public static void main(String[] args) throws IOException {

		String szassembly = null;
		String cellMarkFile = null;
		int binSize = 1000;
		int fragLength = 200;
		boolean unique = true;

		try {
			// usage() exits, so an empty argument list never reaches the constructor.
			if (args.length == 0) {
				usage();
			}

			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-s")) {
					// Each flag takes the following argument; a flag given last throws, which is
					// caught and printed with the usage.
					szassembly = args[i + 1];
				}
				if (args[i].equals("-t")) {
					cellMarkFile = args[i + 1];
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

		} catch (Exception e) {
			e.printStackTrace();
			usage();
		}

		long t0 = System.currentTimeMillis();
		new BatchBinning(szassembly, cellMarkFile, binSize, fragLength, unique);
		long t1 = System.currentTimeMillis();
		long runTime = t1 - t0;
		runTime /= 1000;
		long sec = runTime % 60;
		long min = runTime / 60;
		System.out.println("time spent = " + min + " mins " + sec + " secs");
	}

	public static void usage() {
		
		System.out.println("Usage:");
		System.out.println("java -classpath .;./EvveTra.jar evveTra.BatchBinning");
		System.out.println("\t-s species [e.g. mm9]");
		System.out.println("\t-t markFile [files.list]");
		System.out.println("\t-b chromosome bin size [default = 1000]");
		System.out.println("\t-d read fragment length [default = 200]");
		System.out.println("\t-u includes non-unqiue reads [default is unique reads]");
		
		System.exit(1);
	}

}
