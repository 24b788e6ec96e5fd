package sellatix.version;

import com.cisco.ctc.core.INgrp;

/**
 * The build information of a layer.
 */
public interface IBuildInformation {
	/** @return the NGRP of the layer's jar or classes directory, null when it has none */
	INgrp getNgrp();
}
