/*
 * Tests the two correlation programs end to end and four BedCorr helpers directly. Each end-to-end
 * test writes gzipped bin files into a temporary folder and runs a program's main with input and
 * output options. It then reads the written matrix back: a header of sample names (the file names
 * without ".bin.gz"), then one tab-separated row per sample. The helper tests build a BedCorr over
 * one small sample file and call its methods on hand-made two-column arrays.
 */
package evveTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BedCorrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a gzipped bin file: a header, then "name<TAB>value" for each value. */
	String bins(String file, String... rows) throws Exception {
		File f = new File(tmp.getRoot(), file);
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
			out.write("ChromBinLocation\tCount\n".getBytes());
			for (String row : rows) {
				out.write((row + "\n").getBytes());
			}
		}
		return f.getPath();
	}

	/** Fifteen empty bins, then five bins holding the given counts. */
	String counts(String file, int... high) throws Exception {
		// Bins are named chr1_1, chr1_1001, ..., chr1_19001, so high[0] lands in chr1_15001; high
		// needs at least five values or the index fails.
		String[] rows = new String[20];
		for (int i = 0; i < 20; i++) {
			rows[i] = "chr1_" + (i * 1000 + 1) + "\t" + (i < 15 ? 0 : high[i - 15]);
		}
		return bins(file, rows);
	}

	void assertMatrix(List<String> lines, double[][] expected) {
		// One header line plus one line per sample; only the first n columns of each row are
		// compared, within 1e-9.
		assertEquals(expected.length + 1, lines.size());
		for (int i = 0; i < expected.length; i++) {
			String[] row = lines.get(i + 1).split("\t");
			for (int j = 0; j < expected.length; j++) {
				assertEquals(expected[i][j], Double.parseDouble(row[j]), 1e-9);
			}
		}
	}

	BedCorr bedCorr() throws Exception {
		return new BedCorr(counts("s.bin.gz", 1, 2, 3, 4, 5), new File(tmp.getRoot(), "s.txt").getPath(), 0.001);
	}

	@Test
	public void bedCorrCorrelatesBinsAboveEitherSamplesK() throws Exception {
		// a and c: mean 5.4, k 16.4; b: mean 10.8, k 26.8. The first bin that holds reads is
		// above the means but below k in all three, so it is left out like the empty ones.
		String files = counts("a.bin.gz", 8, 10, 20, 30, 40) + ";" + counts("b.bin.gz", 16, 20, 40, 60, 80) + ";"
				+ counts("c.bin.gz", 8, 40, 30, 20, 10);
		File out = new File(tmp.getRoot(), "corr.txt");
		// -b takes every bin file in one argument, joined by semicolons.
		BedCorr.main(new String[] { "-b", files, "-o", out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("a\tb\tc", lines.get(0));
		assertMatrix(lines, new double[][] { { 1, 1, -1 }, { 1, 1, -1 }, { -1, -1, 1 } });
	}

	@Test
	public void genomeCorrSkipsRowsZeroInBoth() throws Exception {
		// With the both-zero rows removed, (1,1),(2,3),(3,2) remain: both means are 2, the
		// covariance sum is 1 and each variance sum is 2, so Pearson r = 1/2.
		assertEquals(0.5, bedCorr().genomeCorr(new double[][] { { 0, 0 }, { 1, 1 }, { 0, 0 }, { 2, 3 }, { 3, 2 } }), 1e-9);
	}

	@Test
	public void ensembleCorrOfLinearSamplesIsOne() throws Exception {
		// Rows 0 to 2 stay zero in both columns; the rest are exactly proportional, so 1 is
		// expected.
		double[][] pair = new double[13][2];
		for (int i = 3; i < 13; i++) {
			pair[i][0] = i;
			pair[i][1] = 2 * i;
		}
		assertEquals(1.0, bedCorr().ensembleCorr(pair), 1e-9);
	}

	@Test
	public void cleanRowsDropOnlyRowsLowInBothSamples() throws Exception {
		BedCorr bc = bedCorr();
		// A row is expected to stay when its first value reaches 5 or its second reaches 3: {5,0}
		// stays at exactly 5, while {4,2} and {1,1} fall short in both.
		assertArrayEquals(new double[][] { { 5, 0 }, { 0, 3 }, { 4, 9 } },
				bc.cleanLowSignalRows(new double[][] { { 4, 2 }, { 5, 0 }, { 0, 3 }, { 4, 9 }, { 1, 1 } }, 5, 3));
		assertEquals(0, bc.cleanLowSignalRows(new double[][] { { 4, 2 }, { 1, 1 } }, 5, 3).length);
		assertArrayEquals(new double[][] { { 1, 0 }, { 0, 2 } },
				bc.cleanZeroRows(new double[][] { { 0, 0 }, { 1, 0 }, { 0, 0 }, { 0, 2 } }));
		assertEquals(0, bc.cleanZeroRows(new double[][] { { 0, 0 }, { 0, 0 } }).length);
	}

	@Test
	public void bedCorrV2CorrelatesCommonBinNames() throws Exception {
		// in another order and with a bin of its own each; by name the common bins are exactly
		// proportional
		String x = bins("x.bin.gz", "a\t100", "b\t1", "c\t2", "d\t3", "e\t4");
		String y = bins("y.bin.gz", "e\t8", "d\t6", "c\t4", "b\t2", "f\t-50");
		File list = new File(tmp.getRoot(), "files.txt");
		Files.write(list.toPath(), (x + "\n" + y + "\n").getBytes());
		File out = new File(tmp.getRoot(), "corr_v2.txt");
		// -f names a list file holding one bin-file path per line.
		BedCorr_v2.main(new String[] { "-f", list.getPath(), "-o", out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("x\ty", lines.get(0));
		assertMatrix(lines, new double[][] { { 1, 1 }, { 1, 1 } });
	}
}
