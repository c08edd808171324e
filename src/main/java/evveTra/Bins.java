package evveTra;

import java.util.LinkedHashMap;

/**
 * Holds one chromosome's bins, numbered from 1, each covering binSize bases.
 */
public class Bins {
	
	int length;
	int binSize;
	int numBins;
	LinkedHashMap<Integer, Bin> bins;

	public Bins(int length, int binSize) {
		bins = new LinkedHashMap<Integer, Bin>();
		this.length = length;
		this.binSize = binSize;
	}

	public void initBins() {
		int binIndex = 0;
		// Bins start at 1, 1+binSize, and so on up to length, so the last bin may run past
		// length.
		for (int i=1; i<=length; i+=binSize) {
			Bin bin = new Bin(i, (i+binSize-1), 0);
			bins.put(++binIndex, bin);
		}
		numBins = binIndex;
	}
	
	public Bin getBin(int index) {
		return bins.get(index);
	}
	
	public void increaseBinCount(int index) {
		bins.get(index).count++;
	}

	public int getNumBins() {
		return numBins;
	}

}
