/*
 * Stand-in for CTC itself (the main class of the launcher jar that the network element
 * serves): it records the login host it was started with, one line per start, so that a
 * run can prove the CTC process started. The launcher passes the host as -Dctc.loginhost;
 * the file is -Dctc.stub.record (default: ctc-started.txt in java.io.tmpdir).
 */
package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class StubCtcMain {
	public static void main(String[] args) throws IOException {
		String rec = System.getProperty("ctc.stub.record",
				new File(System.getProperty("java.io.tmpdir"), "ctc-started.txt").getPath());
		try (Writer w = new FileWriter(rec, true)) {
			w.write(System.getProperty("ctc.loginhost") + System.lineSeparator());
		}
	}
}
