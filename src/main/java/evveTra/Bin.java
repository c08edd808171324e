package evveTra;

public class Bin {
	
	/**
	 * One bin of a chromosome: its first and last base, and the reads counted in it.
	 */
	int start;
	int end;
	int count;
	
	/**
	 * Stores the values as given, with no check that start comes before end.
	 */
	public Bin(int start, int end, int count) {
		this.start = start;
		this.end = end;
		this.count = count;
	}

}
