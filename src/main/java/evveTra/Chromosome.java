/*
 * Describes one chromosome by label, length and bin size, and builds counting bins on demand.
 * initBins creates the single main set, and initMark creates another set for each mark name. Both
 * record numBins from the set just built.
 */
package evveTra;

import java.util.LinkedHashMap;

public class Chromosome
{

	String chrLabel;
	int binSize;
	int length;
	int numBins;
	Bins bins;

	public Chromosome(String label, int binSize, int length)
	{
		this.chrLabel = label;
		this.binSize = binSize;
		this.length = length;
	}

	public void initBins() {
		bins = new Bins(length, binSize);
		bins.initBins();
		numBins = bins.getNumBins();
	}
	
	/**
	 * Returns null until initBins has run.
	 */
	public Bins getBins() {
		return bins;
	}
	
	public int getNumBins() {
		return numBins;
	}

	LinkedHashMap<String, Bins> markBins = new LinkedHashMap<String, Bins>();
	/**
	 * Keeps a separate set of bins for each mark name. This also overwrites numBins.
	 */
	public void initMark(String markName) {
		Bins bins = new Bins(length, binSize);
		bins.initBins();
		numBins = bins.getNumBins();
		markBins.put(markName, bins);
	}
	
	public Bins getBinsByMark(String markName) {
		return markBins.get(markName);
	}
}
