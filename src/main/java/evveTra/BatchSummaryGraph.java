/*
 * Turns BED read files, one per mark named in a list file, into wiggle tracks of RPKM per
 * fixed-size bin. The constructor loads chromosome lengths, calls parseBedFiles once per list line
 * to fill that mark's bins and read total, then calls output. The chroms map and marksReadsCount
 * are filled by parsing and read by output, so output must run only after every mark is parsed.
 */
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

public class BatchSummaryGraph {

	static String CHROMSIZESDIR = "CHROMSIZES";

	int fragLength;
	int binSize;

	LinkedHashMap<String, Chromosome> chroms = new LinkedHashMap<String, Chromosome>();
	LinkedHashMap<String, Integer> marksReadsCount = new LinkedHashMap<String, Integer>();

	public BatchSummaryGraph(String szassembly, String cellMarkFile, int binSize, int fragLength, boolean unique) throws IOException {

		this.fragLength = fragLength;
		this.binSize = binSize;

		String path = BatchSummaryGraph.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		String decodedPath = URLDecoder.decode(path, "UTF-8");
		// Keeps the code location up to its last slash, so the sizes file is looked up in
		// CHROMSIZES beside the jar or class folder.
		String szprefixpath = decodedPath.substring(0, decodedPath.lastIndexOf("/") + 1);
		File flength = new File(szprefixpath + "/" + CHROMSIZESDIR + "/" + szassembly + ".txt");
		BufferedReader sizefile = new BufferedReader(new FileReader(flength));

		// read chromosome lengths
		String str = null;
		while ((str = sizefile.readLine()) != null) {
			// Each sizes line is a tab-separated label and length; the LinkedHashMap keeps file
			// order, which sets the chromosome order in every track.
			String token[] = str.split("\\t");
			String chrLabel = token[0];
			int length = Integer.parseInt(token[1]);
			Chromosome chr = new Chromosome(chrLabel, binSize, length);
			chroms.put(chrLabel, chr);
		}
		sizefile.close();

		// read bed files
		BufferedReader cmf = new BufferedReader(new FileReader(cellMarkFile));
		ArrayList<String> marks = new ArrayList<String>();
		str = null;
		while ((str = cmf.readLine()) != null) {
			// Column 0 of a list line is not used; column 1 names the mark and column 2 is the BED
			// path, and each mark is fully parsed before the next line is read.
			String token[] = str.split("\\t");
			String mark = token[1];					// just use mark name
			marks.add(mark);
			String markFile = token[2];				// use path as markfile name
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
		while (chromKeys.hasNext()) {
			// Must run first, since getBinsByMark(mark) below looks up the bins made here.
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
			Chromosome chrom = chroms.get(chrLabel);
			if (chrom == null)
				continue;
			int lower = Integer.parseInt(token[1]);
			int upper = Integer.parseInt(token[2]);
			
			// consider unique reads
			if (unique) {
				// Duplicates are keyed by chromosome, strand and 5' end, the start on '+' and the
				// end on '-'; two '+' reads starting at 100 on chr1 count once.
				String read = null;
				if (token[5].equals("+")) {
					read = chrLabel + "\t" + lower + "+";
				}
				else {
					read = chrLabel + "\t" + upper + "-";
				}

				if (uniqueReads.containsKey(read)) {
					continue;
				}
				else {
					readsCounter++;
					uniqueReads.put(read, 1);
				}
			}
			else {
				readsCounter++;
			}

			// Extends the read to fragLength from its 5' end: a '+' read at 100 spans 100 to 299,
			// and a '-' read ending at 500 spans 301 to 500.
			if (token[5].equals("+")) {
				upper = lower + (fragLength - 1);
			}
			else {
				lower = upper - (fragLength - 1);
			}

			if (lower < 1)
				lower = 1;

			int length = chrom.length;
			if (length < upper)
				upper = length;

			// Starts at the first base of lower's bin and steps one bin at a time: with binSize
			// 50, lower 120 and upper 319, i runs 101, 151, ..., 301, adding 1 to bins 3 through
			// 7.
			for (int i = lower - (lower - 1) % binSize; i <= upper; i += binSize) {
				int binIndex = ((i - 1) / binSize) + 1;
				chrom.getBinsByMark(mark).increaseBinCount(binIndex);
			}
		}

		marksReadsCount.put(mark, readsCounter);
		bedfile.close();
	}

	
	/*
	 * write output
	 */
	public void output(ArrayList<String> marks) throws IOException {

		// Writes one wiggle file per mark, in list order, to the working directory.
		for (int j = 0; j < marks.size(); j++) {
			
			// initialize output file by markers
		PrintWriter writer = new PrintWriter(marks.get(j) + "_SummaryGraph.wig", "UTF-8");
		
			// print summary track visualization parameters
			writer.println("track type=wiggle_0 "
					+ "name="+ marks.get(j) + " "
					+ "description=" + marks.get(j) + " "
					+ "visibility=full "
					+ "color=150,0,50 maxHeightPixels=100:50:20");
			
			String currentChrom = "";
			Iterator<String> chromKeys = chroms.keySet().iterator();
			while (chromKeys.hasNext()) { 	// for each chromosome
				
				String chrLabel = chromKeys.next();
				
				// Chromosome labels are map keys and so distinct, so each chromosome gets one
				// variableStep header, with span set to the bin size.
				if(!currentChrom.equals(chrLabel)){
					currentChrom = chrLabel;
					writer.println("variableStep chrom=" + chrLabel + " span=" + binSize);
				}
				
				// print binning signal, igonore bins with 0 signal 
				int numBins = chroms.get(chrLabel).getNumBins();
	 
			    for (int i = 1; i <= numBins; i++) {
			    	int rawCount = chroms.get(chrLabel).getBinsByMark(marks.get(j)).getBin(i).count;
			    	if(rawCount != 0){
			    		
						// Scales by bin length in kb and by the mark's read total in millions: 10
						// reads in a 50 bp bin with 2,000,000 reads gives RPK 200 and RPKM 100.
						double RPK = rawCount / (binSize / 1000.0);
						double RPKM = RPK / (marksReadsCount.get(marks.get(j)) / 1000000.0);
						
						writer.print((i - 1) * binSize + 1);
						writer.println("\t" + RPKM);
			    	}
			    }
			    				
			}
			
		    writer.close();
		    
		}
	}


	public static void main(String[] args) throws IOException {
		

		String szassembly = null;
		String cellMarkFile = null;
		int binSize = 50;
		int fragLength = 200;
		boolean unique = true;

		// usage exits the process, so with no arguments the loop never runs; a flag given last has
		// no value, throws, and lands in the handler below.
		try {
			if (args.length == 0) {
				usage();
			}

			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-s")) {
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
		new BatchSummaryGraph(szassembly, cellMarkFile, binSize, fragLength, unique);
		long t1 = System.currentTimeMillis();
		long runTime = t1 - t0;
		runTime /= 1000;
		long sec = runTime % 60;
		long min = runTime / 60;
		System.out.println("time spent = " + min + " mins " + sec + " secs");
	}

	public static void usage() {
		System.out.println("Usage:");
		System.out.println("java -classpath .;./EvveTra.jar evveTra.BatchSummaryGraph");
		System.out.println("\t-s species [e.g. mm9]");
		System.out.println("\t-t markFile [files.list]");
		System.out.println("\t-b chromosome bin size [default = 50]");
		System.out.println("\t-d read fragment length [default = 200]");
		System.out.println("\t-u includes non-unqiue reads [default is unique reads]");
		
		System.exit(1);
	}

}
