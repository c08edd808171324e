/*
 * Adds up per-bin signal values over a list of binding sites and prints each site line with its
 * total appended. The constructor first loads the signal file into a map from label_binStart to
 * value, taking the bin size from the header's third column, then walks the list file; main only
 * parses flags and calls it.
 */
package evveTra;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This class reads a signal file and then sums up signals
 * for bind sites given in the list file.
 */
public class BindSiteSignal {

	Hashtable<String, Double> signalBins;
	public BindSiteSignal(String signalFile, String listFile, int extend) throws FileNotFoundException, IOException {
		
		//init
		int binSize;
		try (BufferedReader bf = new BufferedReader(new FileReader(signalFile))) {
			signalBins = new Hashtable<String, Double>();
			String line = bf.readLine(); //header line carries the bin size
			String token[] = line.split("\\t");
			binSize = Integer.parseInt(token[2]);
			while ((line=bf.readLine()) != null) {
				token = line.split("\\t");
				String chrLoc = token[0];
				double signal = Double.parseDouble(token[1]);
				signalBins.put(chrLoc, signal);
			}
		}
		
		//extract signal
		try (BufferedReader bf = new BufferedReader(new FileReader(listFile))) {
			String line;
			while ((line=bf.readLine()) != null) {
				String[] token = line.split("\\t");
				String chrLabel = token[0];
				// Coordinates are parsed as doubles so the summit can fall between bases.
				double start = Double.parseDouble(token[1]);
				double end = Double.parseDouble(token[2]);
				
				//extend
				if (extend != 0) {
					double summit = (start+end)/2;
					start = summit-extend;
					end = summit+extend;
				}
				

				//get total signal over bind sites
				double bsiteSignal = 0;
				String chrLoc;
				for (double i=start; i<end; i+=binSize) {
					//get total chrBin index of binIndex
					int binIndex = (int)(i/binSize) * binSize + 1;
					chrLoc = chrLabel+"_"+binIndex;
					// A location missing from the signal file yields null, which throws
					// NullPointerException on unboxing.
					double signal = signalBins.get(chrLoc); //rpkm signal
					bsiteSignal += signal;
				}
				
				//output
				System.out.println(line+"\t"+bsiteSignal);
			}
		}
	}
	
	public static void main(String[] args) throws IOException {
		String signalFile = null;
		String listFile = null;
		int extend = 200;
		
		if (args.length == 0) {
			usage();
		}
		
		for(int i=0; i < args.length; ++i) {
			if (args[i].equals("-f"))
				signalFile = args[i+1];
			if (args[i].equals("-l"))
				listFile = args[i+1];
			if (args[i].equals("-e"))
				extend = Integer.parseInt(args[i+1]);
			// -ne sets extend to 0, which skips recentering; a later -e overrides it.
			if (args[i].equals("-ne"))
				extend = 0;
		}

		new BindSiteSignal(signalFile, listFile, extend);
	}
	
	public static void usage() {
		System.out.println("Usage:");
		System.out.println("java -classpath .;./EvveTra.jar evveTra.BindSiteSignal");
		System.out.println("\t-f signal file [signal.txt]");
		System.out.println("\t-l list of bsites");
		System.out.println("\t-ne no extension; using the input file coordinates");
		System.out.println("\t-e extend around the peak summit [default = 200]");
		System.exit(1);
	}

}
