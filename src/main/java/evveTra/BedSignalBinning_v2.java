/*
 * Bins aligned reads from a BED file along each chromosome of an assembly and writes out the bins
 * whose read count reaches a Poisson cutoff. The constructor reads chromosome lengths from a
 * tab-separated sizes file. parseBedFileSignal then creates each chromosome's bins, extends every
 * read to a fragment, counts the bins that fragment covers, and sets the genome-wide totals of
 * reads and bins. Those totals give the mean reads per bin, from which the cutoff is derived.
 * output then writes one line per passing bin, as a raw count or as RPKM. main parses flags, runs
 * the whole pipeline through the constructor and prints the time taken.
 */
package evveTra;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class BedSignalBinning_v2
{

	/**
	 * Directory beside the jar or class folder that holds one sizes file per assembly, named as
	 * the assembly plus .txt.
	 */
	static String CHROMSIZESDIR = "CHROMSIZES";
	/**
	 * Set by parseBedFileSignal; both the cutoff and RPKM depend on it, so that parse must run
	 * before either is computed.
	 */
	int totalNumReads;
	int totalNumBins;
	/**
	 * Keyed by chromosome label in sizes-file order, which is also the order of the output lines;
	 * a repeated label replaces the earlier entry.
	 */
	LinkedHashMap<String, Chromosome> chroms = 
	      new LinkedHashMap<String, Chromosome>();
	
	public BedSignalBinning_v2(String szassembly, String bedFile, int binSize, int fragLength, double pvalue, boolean unique, boolean B_rpkm) {
		try {
			
			/* get program path */
			URL url = BedSignalBinning_v2.class.getProtectionDomain().getCodeSource().getLocation();
			String szprefixpath = url.getPath();
			szprefixpath = URLDecoder.decode(szprefixpath, "UTF-8");
			// Keeps the decoded path up to and including its last slash: the containing directory
			// for a jar, or the class folder itself when the path already ends with a slash.
			szprefixpath = szprefixpath.substring(0, szprefixpath.lastIndexOf("/")+1);
			
			File chromLengthFile = new File(szprefixpath+"/"+CHROMSIZESDIR+"/"+szassembly+".txt");
			try (BufferedReader chromLength = new BufferedReader(new FileReader(chromLengthFile))) {
				String line;
				while ((line=chromLength.readLine()) != null) {
					// Each line needs a label and a length separated by a tab; any further columns
					// are ignored.
					String[] token = line.split("\\t");
					String chrLabel = token[0];
					int length = Integer.parseInt(token[1]);
					Chromosome chr = new Chromosome(chrLabel, binSize, length);
					chroms.put(chrLabel, chr);
				}
			}
			
			//init chromosome bins
			parseBedFileSignal(bedFile, binSize, fragLength, unique);
			
			//compute k cutoff for each chrom bin
			double lamda = totalNumReads/(double)totalNumBins;
			// k starts at the mean and rises by one until the Poisson probability of exactly k
			// reads, with the factorial taken over the whole part of k, drops to pvalue or below;
			// k is incremented once more after that test. With a mean of 2 and pvalue 0.001, the
			// probability first falls below at 8 (about 0.00086), so k ends at 9.
			double k=lamda, c = Double.MAX_VALUE; 
			while(c>pvalue) {
				int f;
				double fact=1;
				for (f=1; f<=k; f++) {
					fact*=f;
				}
				c = (Math.pow(lamda, k) * Math.pow(Math.E, -1*lamda))/fact;
				k++;
			}
			
			//output bins whose count reaches the poisson cutoff k
			output(bedFile, binSize, k, B_rpkm);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing sizes file or a malformed line, is only printed; the
			// constructor returns normally and no output may be written.
			e.printStackTrace();
		}
	}
		
	public void parseBedFileSignal(String bedFile, int binSize, int fragLength, boolean unique) throws FileNotFoundException, IOException {
		Iterator<String> keys = chroms.keySet().iterator();

		// Builds fresh bins for every chromosome, so counts from an earlier call are discarded,
		// and sums their number.
		totalNumBins = 0;
		while(keys.hasNext()) {
			Chromosome chr = chroms.get(keys.next());
			chr.initBins();
			totalNumBins += chr.getNumBins();
		}
		
		try (BufferedReader bf = new BufferedReader(new FileReader(bedFile))) {
			String line;
			// Keys hold label, strand and the read's 5' coordinate (start for +, end otherwise),
			// so with unique set only the first read at each position and strand is counted.
			HashMap<String, Integer> uniqueReads = new HashMap<String, Integer>();
			totalNumReads = 0;
			while ((line=bf.readLine()) != null) {
				String[] token = line.split("\\t");
				String chrLabel = token[0];
				// A label that is not in the sizes file gives null here, and the read is skipped.
				Chromosome chrom = chroms.get(chrLabel);
				if (chrom == null)
					continue;
				
				int s = Integer.parseInt(token[1]);
				int e = Integer.parseInt(token[2]);
				
				//read signal
				if (unique) {
					String read;
					if (token[5].equals("+")) {
						read = chrLabel+"\t"+s+"+";
					}
					else {
						read = chrLabel+"\t"+e+"-";
					}
					
					if (uniqueReads.containsKey(read)) {
						continue;
					}
					totalNumReads++;		
					uniqueReads.put(read, 1);
				}
				else
				{
					totalNumReads++;
				}
				
				// The sixth column is read as the strand, and anything other than + is treated as
				// minus. A + read with s of 500 and fragLength 200 becomes 500 to 699; other reads
				// end at e instead.
				int start, end;
				if (token[5].equals("+")) {
					start = s;
					end = s+fragLength-1; //peak pos
				}
				else {
					start = e-fragLength+1; 
					end = e; //peak pos
				}
				
				// Clamped to the chromosome; a fragment may still span several bins and adds one
				// to each.
				if(start<1) start = 1;
				if(chrom.length<end) end = chrom.length;
				// Steps by binSize from the first base of the bin holding start, so every bin up to
				// the one holding end is counted. For example, start 950 and end 1149 with size 1000
				// counts bins 1 and 2.
				for (int index=start-(start-1)%binSize; index<=end; index+=binSize) {
					// Converts a bin's first base to its 1-based index: index 1001 with size 1000
					// gives bin 2.
					int binIndex = (index-1)/binSize + 1;
					chrom.getBins().increaseBinCount(binIndex);
				}
			}
		}
	}

	public void output(String bedFile, int binSize, double k, boolean B_rpkm) throws FileNotFoundException, UnsupportedEncodingException {
		// Backslashes become slashes so Windows paths split the same way; only the last path part
		// is kept, and the file is written to the working directory.
		bedFile = bedFile.replaceAll("\\\\", "/");
		String[] sufix = bedFile.split("/");
		String outputFileSufix = sufix[sufix.length-1];
		try (PrintWriter writer = new PrintWriter(outputFileSufix+"_signal.txt", "UTF-8")) {
			writer.print("ChromBinLocation\tCount\n");
			
			Iterator<String> keys = chroms.keySet().iterator();
			while(keys.hasNext()) {
				String chrLabel = keys.next();
				Bins bins = chroms.get(chrLabel).getBins();
				for (int i=1; i<=bins.numBins; ++i) {
					// First base of bin i: bin 3 with size 1000 starts at 2001.
					int binLocation = ((i-1)*binSize) + 1;
					int rawCount = chroms.get(chrLabel).getBins().getBin(i).count; 
					// k can be fractional from the starting mean, so the count is compared with
					// the double.
					if(rawCount >= k) {
						writer.print(chrLabel+"_"+binLocation);
						if(!B_rpkm){  						//output raw count
							writer.print("\t"+rawCount+"\n");
						}
						else {
							// 50 reads in a 1000-base bin with 2,000,000 reads in total gives RPK
							// 50 and RPKM 25.
							double RPK = rawCount / (binSize/1000.0); //RPK
							double RPKM = RPK / (totalNumReads/1000000.0); //RPKM
							writer.print("\t"+RPKM+"\n");
						}
					}
				}
			}
		}
	}

	public static void main(String[] args)
	{
		String szassembly = null;
		String bedFile = null;
		int binSize = 1000;
		int fragLength = 200;
		double pvalue = 0.001;
		boolean unique = true;
		boolean B_rpkm = true;
		
		if (args.length == 0) {
			// usage exits, so an empty command line stops here.
			usage();
		}
		
		// Each flag's value is the next argument; -ua and -rc take none.
		for(int i=0; i < args.length; ++i) {
			if (args[i].equals("-s"))
				szassembly = args[i+1];
			if (args[i].equals("-f"))
				bedFile = args[i+1];
			if (args[i].equals("-b"))
				binSize = Integer.parseInt(args[i+1]);
			if (args[i].equals("-d"))
				fragLength = Integer.parseInt(args[i+1]);
			if (args[i].equals("-p"))
				pvalue = Double.parseDouble(args[i+1]);
			if (args[i].equals("-ua"))
				unique = false;
			if (args[i].equals("-rc"))
				B_rpkm = false;
		}
		
		//compute time spent
		long t0 = System.currentTimeMillis();

		// All work runs inside the constructor; the instance is not kept.
		new BedSignalBinning_v2(szassembly, bedFile, binSize, fragLength, pvalue, unique, B_rpkm);

		long t1 = System.currentTimeMillis();
		long timeForIndexing = t1 - t0;
		// Whole seconds are split into minutes and remainder: 125 seconds prints 2 mins 5 secs.
		timeForIndexing /= 1000;
		long sec = timeForIndexing % 60;
		long min = timeForIndexing / 60;
		System.out.println("time spent = "+min+" mins "+sec+" secs");
	}

	public static void usage() {
		System.out.println("Usage:");
		System.out.println("java -classpath .;./EvveTra.jar evveTra.BedSignalExtractor");
		System.out.println("\t-s species [e.g. mm9]");		
		System.out.println("\t-f bed file [file.bed]");
		System.out.println("\t-b chromosome bin size [default = 1000]");
		System.out.println("\t-d read fragment length [default = 200]");
		System.out.println("\t-p <double> pvalue cutoff [default = 0.001]");
		System.out.println("\t-ua includes non-unqiue reads [default is unique reads]");
		System.out.println("\t-rc output raw count [default is rpkm per bin]");
		System.exit(1);
	}
	
}
