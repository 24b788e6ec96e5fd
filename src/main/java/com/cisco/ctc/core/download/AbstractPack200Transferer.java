/*
 * Turns property-change events into transfer progress. Each event first stops the work if an abort
 * was requested, then passes any progress value to the observers as a byte count. Subclasses
 * report a compression ratio, and a helper gives the gzip and plain estimates.
 */
package com.cisco.ctc.core.download;

import sellatix.util.KDebug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractPack200Transferer extends AbstractTransferer implements PropertyChangeListener
{
    public static final String PACK200_PREFS_PREFIX = "ctc.pack200"; // NOI18N
    
    protected long fileInSize;
    
    protected AbstractPack200Transferer(KDebug db)
    {
        // The holder starts with no thread, so until one is stored there, setAbort only raises the
        // flag.
        super(new AbstractTransferer.ThreadHolder(), db);
    }
    
    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        if(getAbort())
        {
            throw new RuntimeException("The operation was aborted by the user!");
        }
        
        Object newVal = propertyChangeEvent.getNewValue();
        propertyChangeEvent.getOldValue();
        String propName = propertyChangeEvent.getPropertyName();
        if(db.isFinestEnabled())
        {
            logFinest("PROP CHANGE: "+propName+'='+newVal); // NOI18N
        }

        // the progress property carries the byte count as a string
        if(propName.endsWith("progress")) // NOI18N
        {
            // A value of "4096" becomes 4096 and goes through modifyLongNotification before
            // observers see it; a value that is not a String, or not numeric, throws.
            long bytesRead = Long.parseLong((String)newVal);
            notify(bytesRead);
        }
    }

    public abstract float getEstimatedCompressionRatio();

    /**
     * @return 6 for GZIP'ed, 4 otherwise
     */
    protected float getEstimatedCompressionRatio(final boolean isGZIPd)
    {
        return (isGZIPd) ? 6f : 4f;
    }

}
