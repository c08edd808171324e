/*
 * Pairs a label with its own empty string-to-double map.
 */
package evveTra;

import java.util.HashMap;

public class ChromBin_v2 {

	String label;
	HashMap<String, Double> bins;
	
	public ChromBin_v2(String label) {
		this.label = label;
		bins = new HashMap<String, Double>();
	}
}
