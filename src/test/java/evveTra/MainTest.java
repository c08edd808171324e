/*
 * Runs evveTra.Main in its own JVM on the test classes' path, with errors merged into output, and
 * expects exit status 1 and usage lines naming BedBinning and BatchBinning.
 */
package evveTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;

public class MainTest {

	@Test
	public void listsEntryPointsAndExitsOne() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(java, "-cp", classes, "evveTra.Main").redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("EvveTra.jar evveTra.BedBinning\n"));
		assertTrue(out, out.contains("EvveTra.jar evveTra.BatchBinning\n"));
	}
}
