/*
 * Runs iPN_API.main with standard output captured and checks its first three lines: the JVM's
 * java.library.path, the word hello, and a line ending in "-> " followed by a positive number
 * other than 1188.
 */
package com.fenbevel.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric too: the native library loads in one class loader per JVM. */
@RunWith(RobolectricTestRunner.class)
public class IpnApiMainTest {

	@Test
	public void printsTheLibraryPathHelloAndTheSubscriberId() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// Restoring System.out in finally keeps later output on the console even if main throws.
		try {
			iPN_API.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		assertEquals(System.getProperty("java.library.path"), lines[0]);
		assertEquals("hello", lines[1]);
		// trim drops a carriage return left behind by splitting on newline alone.
		String id = lines[2].substring(lines[2].lastIndexOf("-> ") + 3).trim();
		assertNotEquals("1188", id);
		assertTrue(lines[2], Integer.parseInt(id) > 0);
	}
}
