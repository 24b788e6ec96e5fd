/*
 * Declares three overloads that return the command line as an untyped ArrayList from extra
 * arguments, a jar location, a console flag and system properties; they differ only in taking an
 * IFutureProofer, additional properties, or both.
 */
package sellatix.util;

import com.cisco.ctc.core.IFutureProofer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Builds the command line of a CTC process (implemented by ExecArgs).
 */
public interface IExecArgs {
	ArrayList execArgs(ArrayList extArgs, String jarLocation, boolean useConsole,
			Properties sysProps, IFutureProofer fProofer) throws IOException;

	ArrayList execArgs(ArrayList extArgs, String jarLocation, boolean useConsole,
			Properties sysProps, Properties additionalProps) throws IOException;

	ArrayList execArgs(ArrayList extArgs, String jarLocation, boolean useConsole,
			Properties sysProps, IFutureProofer fProofer, Properties additionalProps) throws IOException;
}
