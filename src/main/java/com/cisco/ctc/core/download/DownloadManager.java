/*
 * Downloads a jar from a server by trying transfer formats in preference order until one yields a
 * transferer. A jar name is a class-loader prefix plus, optionally, an NE type code. Each format
 * picks the generic or the NE-specific name, builds a /fs/ URL with the format's suffix, opens an
 * HTTP stream and asks the shared factory for a decompressor that writes to the local file. An
 * HTTP error or a missing decompressor leaves null and moves on to the next format, while other
 * I/O errors stop the search. The manager only builds the transferer and hooks progress into
 * DownloadState; nothing here calls its transfer methods.
 */
package com.cisco.ctc.core.download;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.launcher.DownloadState;
import sellatix.launcher.HttpResponseException;
import sellatix.util.KDebug;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.CoreConstants;
import com.cisco.ctc.core.NETypeEnum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadManager implements IDownloadManager 
{
    private static final DecompressingTransfererFactory factory = DecompressingTransfererFactory.instance();
    
    private static final DownloadManager instance = new DownloadManager();
    
    private DownloadManager()
    {
    }
    
    public static DownloadManager instance() 
    {
        return instance;        
    }

    public ITransferer downloadCTCJar(final String netState, final ClassLoaderEnum cloader,
                                      final File localTarget,DownloadState downloadState) 
        throws IOException
    {
        // NE_DONT_CARE makes both names generic and causes every format whose name needs an NE
        // type to be skipped.
        return downloadCTCJar(netState,NETypeEnum.NE_DONT_CARE,cloader,localTarget,downloadState);
    }

    public ITransferer downloadCTCJar(final String netState, final NETypeEnum netype, final ClassLoaderEnum cloader,
                                      final File localTarget,DownloadState downloadState) 
        throws IOException
    {
        // This may be null; downloadExplicitJar then falls back to
        // JarTransferEnum.getPreferredTypes().
        JarTransferEnum.Type[] preferences = cloader.preferredDownloadTypes;

        // With prefix P and an NE type whose fifteenType is T, jarFileName is PT and
        // genericJarFileName is P.
        final String jarFileName = createSimpleName(netype,cloader);
        final String genericJarFileName = createSimpleName(NETypeEnum.NE_DONT_CARE, cloader);

        return downloadExplicitJar(netState, genericJarFileName, jarFileName, localTarget, downloadState, netype, preferences);
    }

    private static String createSimpleName(final NETypeEnum netype, final ClassLoaderEnum cloader) 
    {
        StringBuilder sb = new StringBuilder(cloader.jarPrefix);
        if(netype!=NETypeEnum.NE_DONT_CARE)
        {
            sb.append(netype.fifteenType);
        }

        return sb.toString();
    }

    private static URL createURL(final String netState, final String explicitJarFileName, final JarTransferEnum.Type decXferType) 
        throws MalformedURLException
    {
        // For name N and a type with uriSuffix S, the path is /fs/N.S on the server described by
        // netState.
        final URL toQuery = CtcHttpRetriever.makeUrl(netState,"/fs/"+explicitJarFileName+'.'+decXferType.uriSuffix);
        
        if(db.on())
        {
            // This URL is built only for the log line; the URL actually requested is toQuery.
            URL hostOnly = CtcHttpRetriever.makeUrl(CoreConstants.GetActualAddress(netState),"/fs/"+explicitJarFileName+'.'+decXferType.uriSuffix);
            db.println("downloading from: "+hostOnly);
        }
        return toQuery;
    }

    public ITransferer downloadExplicitJar(final String theServerState,
                                           final String explicitJarFileName,
                                           final File localTarget,
                                           DownloadState downloadState) 
        throws IOException
    {
        // Passes the same name as both generic and NE-specific, with NE_DONT_CARE, so NE-named
        // formats are skipped and the core compression preferences decide the order.
        return downloadExplicitJar(theServerState,explicitJarFileName,explicitJarFileName,localTarget,downloadState,NETypeEnum.NE_DONT_CARE,JarTransferEnum.getCoreCompressionPreferredTypes());
    }

    private ITransferer downloadExplicitJar(final String theServerState,
                                            final String genericJarFileName,
                                            final String neSpecificJarFileName,
                                            final File localTarget,
                                            DownloadState downloadState,                                        
                                            final NETypeEnum netype,
                                            JarTransferEnum.Type[] preferences) 
        throws IOException
    {
        ITransferer transfererRef = null;
        if(db.on())
        {
            db.println("attempting download of "+genericJarFileName+"("+neSpecificJarFileName+") to: "+localTarget.getAbsolutePath()+" for ne type: "+netype);
        }

        // fall back to the default preference order
        preferences = (preferences != null) ? preferences : JarTransferEnum.getPreferredTypes();
        
        // The loop ends at the first non-null transferer. A null from an attempt means the format
        // was skipped, got an HTTP error, or had no usable decompressor. A MalformedURLException
        // or any other IOException leaves the loop at once, and if every format fails the result
        // is null.
        for(int curTypeIndex = 0; curTypeIndex < preferences.length && transfererRef == null; curTypeIndex++) 
        {
            JarTransferEnum.Type curPreferredType = preferences[curTypeIndex];
            
            transfererRef = downloadExplicitJarPerFormat(theServerState,
                                                         genericJarFileName,neSpecificJarFileName,
                                                         localTarget,downloadState,
                                                         netype, curPreferredType);
            
            if(transfererRef!=null && db.on())
            {
                db.println("successful download to: "+localTarget.getAbsolutePath());
            }
        }

        return transfererRef;
    }

    public ITransferer downloadExplicitJarPerFormat(final String theServerState,
                                                    final String genericJarFileName,
                                                    final String neSpecificJarFileName,
                                                    final File localTarget,
                                                    DownloadState downloadState,
                                                    final NETypeEnum netype,
                                                    final JarTransferEnum.Type curPreferredType) 
        throws IOException
    {
        ITransferer transfererRef = null;
        String jarToLoad = null;

        // NE-specific jar names need a concrete NE type; skip this format otherwise
        if(curPreferredType.neTypePartOfJarName)
        {
            // Returning null here counts as a failed format, so the caller's loop tries the next
            // preference.
            if(netype==NETypeEnum.NE_DONT_CARE)
            {
                return transfererRef;
            }
            
            jarToLoad = neSpecificJarFileName;
        }
        else
        {
            jarToLoad = genericJarFileName;
        }

        if(db.on())
        {
            db.println("trying jar xfer type: "+curPreferredType+" w/ simple name: "+jarToLoad);
        }

        return downloadExplicitJarPerFormat(theServerState, jarToLoad, localTarget, downloadState, curPreferredType);
    }

    public ITransferer downloadExplicitJarPerFormat(final String theServerState,
                                                    final String explicitJarFileName,
                                                    final File localTarget,
                                                    DownloadState downloadState,
                                                    final JarTransferEnum.Type decXferType) 
        throws IOException
    {
        ITransferer transfererRef = null;
        URL theURL = null;
        try
        {
            // A malformed URL is logged at finest level and rethrown, which ends the whole
            // preference search rather than skipping this format.
            theURL = createURL(theServerState,explicitJarFileName,decXferType);
            transfererRef = downloadExplicitURL(theURL,localTarget,downloadState,decXferType);
        }
        catch(MalformedURLException e)
        {
            if(db.isFinestEnabled())
            {
                db.println("got bad URL error: "+e);
                db.printStackTrace(e);
            }
            throw e;
        }

        return transfererRef;
    }

    public ITransferer downloadExplicitURL(final URL explicitURL,
                                           final File localTarget,
                                           DownloadState downloadState,
                                           final JarTransferEnum.Type decXferType) throws IOException 
    {
        ITransferer transferer = null;
        try
        {
            // Opens the HTTP content stream; the stream then belongs to the transferer if one is
            // created.
            InputStream is = CtcHttpRetriever.createTransferContentInputStream(explicitURL,downloadState);
            transferer = createTransferer(is, localTarget, downloadState, decXferType);
            if(transferer==null)
            {
                // With no transferer, nothing else holds the stream, so it is closed before the
                // next format is tried.
                is.close();
            }

            if(db.on())
            {
                db.println("created decompressor "+((transferer==null) ? "failed for URL: "+explicitURL : ": "+transferer.toString())+" for xfertype: "+decXferType);
            }
        }
        catch(HttpResponseException e)
        {
            // An HTTP error response is swallowed and leaves transferer null, which lets the
            // preference loop try the next format.
            if(db.isFinerEnabled())
            {
                db.println("got HTTP error: "+e);
            }
        }
        catch(IOException e)
        {
            if(db.isFinestEnabled())
            {
                db.println("got IO error: "+e);
                db.printStackTrace(e);
            }
            // Any other I/O error is rethrown after optional logging.
            throw e;
        }
        return transferer;
    }
    
    public final ITransferer createTransferer(final InputStream is,
                                              final File localTarget,
                                              DownloadState downloadState,
                                              final JarTransferEnum.Type decXferType) throws IOException 
    {
        // Argument order matters: the factory looks up a public (InputStream, File) constructor on
        // the chosen class, or (InputStream, Object) when localTarget is null.
        ITransferer transferer = factory.createDecompressor(decXferType, is, localTarget);
        // The maximum is scaled by the transferer's estimate: 1000 becomes 6000 at ratio 6 and
        // stays 1000 at the default 1. Because the preference loop stops at the first non-null
        // transferer, one download scales it only once.
        if(downloadState!=null && transferer!=null)
        {
            // scale the expected download amount by the estimated compression ratio
            downloadState.setMaximum((long)(downloadState.getMaximum() * transferer.getEstimatedCompressionRatio()));
            // downloadState then receives each notify count, and Long.MAX_VALUE after a transfer
            // that ends without error; transfer removes all observers when it finishes.
            transferer.addObserver(downloadState);
        }

        return transferer;
    }

    public ITransferer downloadExplicitURL(final URL explicitURL,
                                           final File localTarget,
                                           DownloadState downloadState) throws IOException
    {
        // Uses NONE, so the factory builds the plain, non-gzip stream class.
        return downloadExplicitURL(explicitURL,localTarget,downloadState,JarTransferEnum.Type.NONE);
    }

    /**
     * This logger is shared by every method here. It is assigned after instance, which works
     * because the constructor does not use it.
     */
    private static KDebug db = new KDebug("DownloadManager");
}
