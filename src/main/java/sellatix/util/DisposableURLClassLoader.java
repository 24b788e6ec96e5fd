package sellatix.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that can release its jar files when it is no longer needed.
 */
public class DisposableURLClassLoader extends URLClassLoader {
	public DisposableURLClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Closes this loader and the jar files it opened.
	 * The checked exceptions are those of the callers' contract.
	 */
	public void dispose() throws NoSuchFieldException, IllegalAccessException {
		try {
			close();
		} catch (IOException e) {
			KDebug.printStackTrace(e);
		}
	}
}
