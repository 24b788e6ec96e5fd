/*
 * Checks the command lines ExecArgs builds for a launch. Off Windows with a console, an xterm
 * wraps the java command, and extra properties become -D options placed before -jar. For a Windows
 * NT environment, a batch file is written under java.io.tmpdir and run through cmd /c.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class ExecArgsTest {
	/** With a console CTC runs in an xterm; the extra properties come as -D before -jar. */
	@Test
	public void consoleWrapperPropertiesAndJar() throws IOException {
		// The xterm wrapper only applies off Windows, so the test is skipped there.
		Assume.assumeFalse(ExecArgs.isWindows);
		Properties extra = new Properties();
		extra.setProperty("ctc.loginhost", "127.0.0.1:8080");
		ArrayList cmd = new ExecArgs().execArgs(new ArrayList(Arrays.asList("java", "-Xmx256m")),
				"/cache/LAUNCHER_092000.jar", true, System.getProperties(), extra);
		assertEquals(Arrays.asList("xterm", "-iconic", "-sb", "-sl", "4096", "-e", "java", "-Xmx256m",
				"-Dctc.loginhost=127.0.0.1:8080", "-jar", "/cache/LAUNCHER_092000.jar"), cmd);
	}

	/** A Windows NT environment gives a batch file run by cmd /c, not command.com; a quoted path keeps its quotes. */
	@Test
	public void windowsNtEnvironmentRunsCmd() throws IOException {
		Properties props = new Properties();
		props.setProperty("os.name", "Windows 10");
		// getEnvVariables returns this property's value as the OS environment variable.
		props.setProperty(ExecArgs.osPropName, "Windows_NT");
		props.setProperty("line.separator", "\r\n");
		// The batch file goes into target, so its canonical path is known.
		props.setProperty("java.io.tmpdir", "target");
		Properties env = new Properties();
		env.setProperty("OS", "Windows_NT");
		assertEquals(env, ExecArgs.getEnvVariables(props));
		String javaw = "\"C:\\Program Files\\Java\\bin\\javaw\"";
		ArrayList cmd = new ExecArgs().getWindowsArgs(new ArrayList(Arrays.asList(javaw, "-jar", "ctc.jar")), false, false, props);
		assertEquals(Arrays.asList("cmd", "/c", new File("target", "ctc.bat").getCanonicalPath()), cmd);
		String bat = Files.readString(new File("target", "ctc.bat").toPath());
		// start /B "" runs the quoted javaw path, quotes kept, in the same console with an empty
		// title; %* passes the batch arguments on, and lines end with the given separator.
		assertTrue(bat, bat.endsWith("\r\nstart /B \"\" " + javaw + " -jar ctc.jar %*\r\n"));
	}
}
