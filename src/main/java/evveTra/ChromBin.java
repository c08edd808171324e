/*
 * Holds four double values passed to its constructor and stored unchanged.
 */
package evveTra;

public class ChromBin {
	
	double numBins;
	double numReads;
	double cutoff;
	double k;
	
	public ChromBin(double numBins, double numReads, double cutoff, double k) {
		this.numBins = numBins;
		this.numReads = numReads;
		this.cutoff = cutoff;
		this.k = k;
	}

}
