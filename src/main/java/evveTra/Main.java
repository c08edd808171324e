/*
 * Prints the command lines for the single-file and batch entry classes, then exits with status 1
 * without processing anything.
 */
package evveTra;

public class Main {

	public static void main(String[] args) {
		System.out.println("Processing single file:");
		System.out.println("java -classpath [path to]EvveTra.jar evveTra.BedBinning");
		System.out.println("java -classpath [path to]EvveTra.jar evveTra.BindSiteSignal");
		System.out.println();
		System.out.println("Processing batch files:");
		System.out.println("java -classpath [path to]EvveTra.jar evveTra.BatchSummaryGraph");
		System.out.println("java -classpath [path to]EvveTra.jar evveTra.BatchBinning");
		System.exit(1);
	}

}
