package evveTra;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the four binning programs on a few reads. The mm9 runs use 1 Mb bins; the rules run on a
 * one-chromosome assembly, chrA of 1001 bases, written beside the classes.
 */
public class BinningTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File tiny;

	// chr1 bin 1 holds five unique reads (r5 is a duplicate of r4: same end, same strand), and
	// r11's fragment runs on into chr1 bin 2; chr1 bin 3 one read, chr2 bin 1 three reads, chr12
	// bin 1 one read (r10, whose label and end join into the same text as r6's); chrUn is not an
	// mm9 chromosome: ten reads are counted in all.
	static final String READS = "chr1\t1000\t1036\tr1\t0\t+\n" + "chr1\t2000\t2036\tr2\t0\t+\n"
			+ "chr1\t3000\t3036\tr3\t0\t+\n" + "chr1\t3964\t4000\tr4\t0\t-\n" + "chr1\t3900\t4000\tr5\t0\t-\n"
			+ "chr1\t2500000\t2500036\tr6\t0\t-\n" + "chr2\t5000\t5036\tr7\t0\t+\n"
			+ "chr2\t6000\t6036\tr8\t0\t+\n" + "chr2\t7000\t7036\tr9\t0\t+\n"
			+ "chr12\t500000\t500036\tr10\t0\t-\n" + "chr1\t999900\t999936\tr11\t0\t+\n"
			+ "chrUn\t100\t136\tr12\t0\t+\n";

	@BeforeClass
	public static void writeTinyAssembly() throws Exception {
		// The programs are given "-s tiny", so the sizes file goes into CHROMSIZES under the class
		// output folder, not the temporary one. It is deleted after the class.
		File classes = new File(BedBinning.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		tiny = new File(classes, "CHROMSIZES/tiny.txt");
		Files.write(tiny.toPath(), "chrA\t1001\n".getBytes());
	}

	@AfterClass
	public static void removeTinyAssembly() {
		tiny.delete();
	}

	/**
	 * Lets each program's static main be passed to run as a method reference.
	 */
	interface Program {
		void main(String[] args) throws Exception;
	}

	static String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	/** Deletes the output first, so a run that writes nothing fails instead of reading an old file. */
	static List<String> run(Program program, String output, String... args) throws Exception {
		new File(output).delete();
		program.main(args);
		return Files.readAllLines(new File(output).toPath());
	}

	static Map<String, String[]> rows(List<String> lines) {
		Map<String, String[]> rows = new HashMap<String, String[]>();
		// Skips the header. Rows are keyed by their first column, and a repeated key keeps the
		// last row.
		for (String line : lines.subList(1, lines.size())) {
			String[] token = line.split("\t");
			rows.put(token[0], token);
		}
		return rows;
	}

	static void assertRow(Map<String, String[]> rows, String key, double... values) {
		String[] row = rows.get(key);
		// One more column than values, for the key.
		assertEquals(key, values.length + 1, row.length);
		for (int i = 0; i < values.length; i++) {
			assertEquals(key, values[i], Double.parseDouble(row[i + 1]), 1e-9);
		}
	}

	/** The wig lines that hold data, each "start<TAB>RPKM". */
	static List<String> wigData(List<String> lines) {
		List<String> data = new ArrayList<String>();
		for (String line : lines) {
			if (!line.startsWith("track") && !line.startsWith("variableStep")) {
				data.add(line);
			}
		}
		return data;
	}

	@Test
	public void bedBinningWritesCountAndRpkmForEveryBin() throws Exception {
		List<String> out = run(BedBinning::main, "single.bed_signal.txt",
				"-s", "mm9", "-f", write("single.bed", READS), "-b", "1000000");
		assertEquals("ChromBinLocation\tCount\tRPKM", out.get(0));
		// one row per bin of every mm9 chromosome
		assertEquals(2666, out.size() - 1);
		Map<String, String[]> rows = rows(out);
		// RPKM is count / (bin kilobases) / (million reads counted): 5 / 1000 / (10 / 1e6) = 500.
		assertRow(rows, "chr1_1", 5, 500.0);
		// Only r11, whose fragment crosses 1,000,000. A read counts in every bin its fragment
		// reaches.
		assertRow(rows, "chr1_1000001", 1, 100.0);
		// r6, at 2,500,000.
		assertRow(rows, "chr1_2000001", 1, 100.0);
		assertRow(rows, "chr1_3000001", 0, 0.0);
		assertRow(rows, "chr2_1", 3, 300.0);
		assertRow(rows, "chr12_1", 1, 100.0);
	}

	@Test
	public void bedSignalBinningKeepsBinsReachingPoissonCutoff() throws Exception {
		// ten reads over 2666 bins: k is 3.004, so only the bin with five reads is kept
		List<String> out = run(BedSignalBinning_v2::main, "cutoff.bed_signal.txt",
				"-s", "mm9", "-f", write("cutoff.bed", READS), "-b", "1000000");
		assertEquals("ChromBinLocation\tCount", out.get(0));
		assertEquals(2, out.size());
		assertRow(rows(out), "chr1_1", 500.0);
	}

	@Test
	public void pvalueSetsCutoffAndRcWritesCounts() throws Exception {
		// with -p 0.01 k is 2.004, so the bin with three reads is kept too
		List<String> out = run(BedSignalBinning_v2::main, "rawcount.bed_signal.txt",
				"-s", "mm9", "-f", write("rawcount.bed", READS), "-b", "1000000", "-p", "0.01", "-rc");
		assertEquals(3, out.size());
		Map<String, String[]> rows = rows(out);
		// -rc writes counts as integers rather than RPKM.
		assertEquals("5", rows.get("chr1_1")[1]);
		assertEquals("3", rows.get("chr2_1")[1]);
	}

	@Test
	public void duplicatesCountOnceUnlessAsked() throws Exception {
		String bed = write("dup.bed", READS);
		assertRow(rows(run(BedBinning::main, "dup.bed_signal.txt", "-s", "mm9", "-f", bed, "-b", "1000000", "-u")),
				"chr1_1", 6, 6 / 1000.0 / (11 / 1000000.0));
		List<String> out = run(BedSignalBinning_v2::main, "dup.bed_signal.txt",
				"-s", "mm9", "-f", bed, "-b", "1000000", "-p", "0.01", "-rc", "-ua");
		assertEquals("6", rows(out).get("chr1_1")[1]);
	}

	@Test
	public void batchBinningWritesOneColumnPerMark() throws Exception {
		// Each list line is cell, mark name and BED path, tab-separated. M2's one read gives 1 /
		// 1000 / (1 / 1e6) = 1000 in bin 1.
		String list = write("marks.list", "cell\tM1\t" + write("m1.bed", READS) + "\n"
				+ "cell\tM2\t" + write("m2.bed", "chr1\t1000\t1036\tr1\t0\t+\n") + "\n");
		List<String> chr1 = run(BatchBinning::main, "chr1_signal.txt", "-s", "mm9", "-t", list, "-b", "1000000");
		assertEquals("BinLocation\tM1\tM2", chr1.get(0));
		Map<String, String[]> rows = rows(chr1);
		assertRow(rows, "1", 500.0, 1000.0);
		assertRow(rows, "1000001", 100.0, 0.0);
		assertRow(rows, "2000001", 100.0, 0.0);
		// Each chromosome's file is written to the working directory, not the temporary folder.
		assertRow(rows(Files.readAllLines(new File("chr2_signal.txt").toPath())), "1", 300.0, 0.0);
		assertRow(rows(Files.readAllLines(new File("chr12_signal.txt").toPath())), "1", 100.0, 0.0);
	}

	@Test
	public void batchSummaryGraphWritesNonZeroBinsOnly() throws Exception {
		String list = write("graph.list", "cell\tG1\t" + write("g1.bed", READS) + "\n");
		List<String> wig = run(BatchSummaryGraph::main, "G1_SummaryGraph.wig", "-s", "mm9", "-t", list, "-b", "1000000");
		assertEquals("track type=wiggle_0 name=G1 description=G1 visibility=full color=150,0,50 maxHeightPixels=100:50:20",
				wig.get(0));
		assertEquals("variableStep chrom=chr1 span=1000000", wig.get(1));
		// the track line, a line per mm9 chromosome, and the five bins that hold reads
		assertEquals(1 + 22 + 5, wig.size());
		List<String> data = wigData(wig);
		assertEquals(500.0, Double.parseDouble(data.get(0).split("\t")[1]), 1e-9);
		assertEquals("1000001\t100.0", data.get(1));
		assertEquals("2000001", data.get(2).split("\t")[0]);
		// Each data line comes after the variableStep line of its chromosome; chr12 follows chr2
		// here.
		assertEquals("variableStep chrom=chr2 span=1000000", wig.get(wig.indexOf(data.get(3)) - 1));
		assertEquals(300.0, Double.parseDouble(data.get(3).split("\t")[1]), 1e-9);
		assertEquals("variableStep chrom=chr12 span=1000000", wig.get(wig.indexOf(data.get(4)) - 1));
	}

	@Test
	public void readsExtendFromTheirFivePrimeEndAndClampToChromosome() throws Exception {
		// the "-" read ends at 100 and would start at -99; the "+" read at 900 would end at 1099
		String bed = write("clamp.bed", "chrA\t64\t100\tm\t0\t-\n" + "chrA\t900\t936\tp\t0\t+\n");
		Map<String, String[]> rows = rows(run(BedBinning::main, "clamp.bed_signal.txt", "-s", "tiny", "-f", bed, "-b", "50"));
		// The "-" read's fragment is cut at base 1, so it counts in bins 1 and 51 only.
		assertEquals("1", rows.get("chrA_1")[1]);
		assertEquals("1", rows.get("chrA_51")[1]);
		assertEquals("0", rows.get("chrA_101")[1]);
		// The "+" read counts up to bin 1001, the last, and no further.
		assertEquals("1", rows.get("chrA_851")[1]);
		assertEquals("1", rows.get("chrA_951")[1]);
		assertEquals("1", rows.get("chrA_1001")[1]);
	}

	@Test
	public void lastBaseHasItsOwnBin() throws Exception {
		// chrA is 1001 bases long, so with 50-base bins base 1001 is the only base of bin 21; each
		// read's fragment reaches it from the middle of an earlier bin
		String bed = write("last.bed", "chrA\t860\t896\ta\t0\t+\n" + "chrA\t910\t946\tb\t0\t+\n" + "chrA\t960\t996\tc\t0\t+\n");
		String list = write("last.list", "cell\tL1\t" + bed + "\n");
		assertEquals("3", rows(run(BedBinning::main, "last.bed_signal.txt",
				"-s", "tiny", "-f", bed, "-b", "50")).get("chrA_1001")[1]);
		assertEquals("3", rows(run(BedSignalBinning_v2::main, "last.bed_signal.txt",
				"-s", "tiny", "-f", bed, "-b", "50", "-p", "0.1", "-rc")).get("chrA_1001")[1]);
		// Three reads in one 50-base bin: 3 / 0.05 / (3 / 1e6) = 2e7.
		assertRow(rows(run(BatchBinning::main, "chrA_signal.txt", "-s", "tiny", "-t", list, "-b", "50")), "1001", 2e7);
		List<String> wig = run(BatchSummaryGraph::main, "L1_SummaryGraph.wig", "-s", "tiny", "-t", list, "-b", "50");
		assertEquals("1001\t2.0E7", wig.get(wig.size() - 1));
	}

	@Test
	public void summaryGraphCountsOneBaseFragments() throws Exception {
		String list = write("point.list",
				"cell\tP1\t" + write("point.bed", "chrA\t10\t46\ta\t0\t+\n" + "chrA\t464\t500\tb\t0\t-\n") + "\n");
		List<String> data = wigData(run(BatchSummaryGraph::main, "P1_SummaryGraph.wig",
				"-s", "tiny", "-t", list, "-b", "50", "-d", "1"));
		assertEquals(2, data.size());
		assertEquals("1", data.get(0).split("\t")[0]);
		assertEquals("451", data.get(1).split("\t")[0]);
	}
}
