/*
 * Pairs an INgrp with a URL and orders pairs by ngrp alone. The URL is used only in toString.
 */
package com.cisco.ctc.core;

import java.net.URL;

public class NgrpAndURL implements Comparable
{
    public final INgrp ngrp;
    public final URL url;

    public NgrpAndURL(INgrp ngrp, URL url)
    {
        this.ngrp = ngrp;
        this.url = url;
    }

    public int compareTo(Object other)
    {
        // The same instance gives 0, and any non-NgrpAndURL gives -1.
        int result = (this == other) ? 0 : -1;

        if (result != 0 && (other instanceof NgrpAndURL))
        {
            final NgrpAndURL nAndU = (NgrpAndURL)other;
            result = ngrp.compareTo(nAndU.ngrp);
        }
        return result;
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder("ngrp: ");
        sb.append(ngrp);
        sb.append("; url: ");
        sb.append(url);
        return sb.toString();
    }
}
