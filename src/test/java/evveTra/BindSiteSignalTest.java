/*
 * Tests BindSiteSignal by giving it a small RPKM signal file and a two-site BED file, capturing
 * what it prints and comparing each site's line: the BED fields followed by a summed signal.
 */
package evveTra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BindSiteSignalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the program on 100-base bins holding 1, 2, 4, ... 32 and returns what it prints. */
	String sum(String... options) throws Exception {
		File signal = new File(tmp.getRoot(), "signal.txt");
		// Values double from bin to bin, so every total names exactly one set of bins.
		Files.write(signal.toPath(), ("ChromBinLocation\tRPKM\t100\n" + "chr1_1\t1\n" + "chr1_101\t2\n" + "chr1_201\t4\n"
				+ "chr1_301\t8\n" + "chr1_401\t16\n" + "chr1_501\t32\n").getBytes());
		File sites = new File(tmp.getRoot(), "sites.bed");
		Files.write(sites.toPath(), "chr1\t100\t300\tA\nchr1\t350\t450\tB\n".getBytes());
		String[] args = new String[options.length + 4];
		args[0] = "-f";
		args[1] = signal.getPath();
		args[2] = "-l";
		args[3] = sites.getPath();
		System.arraycopy(options, 0, args, 4, options.length);
		// Standard output is restored in finally so a failing run leaves later tests printing
		// normally.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			BindSiteSignal.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void sumsBinsAroundEachSummit() throws Exception {
		// summits 200 and 400, 200 bases each way: bins 1..301 and 201..501
		assertEquals("chr1\t100\t300\tA\t15.0\n" + "chr1\t350\t450\tB\t60.0\n", sum());
	}

	@Test
	public void extendSetsTheWindowAndNoExtensionUsesTheSite() throws Exception {
		// With -e 50, A's total of 2 is the bin at 101 alone; with -ne, A's 6 is the bins at 101
		// and 201.
		assertEquals("chr1\t100\t300\tA\t2.0\n" + "chr1\t350\t450\tB\t8.0\n", sum("-e", "50"));
		assertEquals("chr1\t100\t300\tA\t6.0\n" + "chr1\t350\t450\tB\t8.0\n", sum("-ne"));
	}
}
