package com.cisco.ctc.core;

import sellatix.util.KDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A base class to make it easier to write other IDownloadItem implementations.
 */
public class BaseDownloadItem implements IDownloadItem
{
   private final File downloadDir;
   private final File file;
   private final String downloadUri;
   private final String path;
   private final String simpleName;
   private final URL url;

   /**
    * Constructs a BaseDownloadItem instance from the full download directory specification
    * and download line.
    * @param downloadDir the full download directory for the client
    * @param downloadValue the download line
    */
   public BaseDownloadItem(File downloadDir, String downloadValue)
      throws java.io.IOException
   {
      this.downloadDir = downloadDir;
      if (downloadValue != null)
      {
         // Trimming first makes a whitespace-only line fail the empty check below and keeps
         // padding out of the stored URI.
         downloadValue = downloadValue.trim();
      }
      if (downloadValue == null || downloadValue.length() == 0)
      {
         throw new IllegalArgumentException(
            "The download line cannot be an empty string.");
      }
      this.downloadUri = downloadValue;
      this.file = new File(downloadDir, downloadValue);
      // The canonical path resolves ".." and symbolic links, so the containment check sees where
      // the file really lands; it may throw IOException.
      this.path = this.file.getCanonicalPath();
      // With a null directory the line resolves against the working directory and no containment
      // check is made.
      if (downloadDir != null && !isInsideDirectory(downloadDir, this.path))
      {
         throw new IllegalArgumentException(
            "The download line must name a file under the download directory.");
      }
      String simpleName = this.file.getName();
      // Only the last extension is cut: "core.tar.gz" gives "core.tar", and ".profile" gives an
      // empty name.
      int dotIndex = simpleName.lastIndexOf(".");
      if (dotIndex >= 0)
      {
         simpleName = simpleName.substring(0, dotIndex);
      }
      this.simpleName = simpleName;
      this.url = new URL("file", "", this.path);
   }

   /**
    * Constructs a BaseDownloadItem instance from another IDownloadItem instance.
    * @param item the IDownloadItem to copy
    */
   public BaseDownloadItem(IDownloadItem item)
      throws java.io.IOException
   {
      // Goes through the main constructor, so the copied line is trimmed and checked again.
      this(item.getDownloadDir(), item.getDownloadUri());
   }

   private static boolean isInsideDirectory(File dir, String canonicalPath)
      throws java.io.IOException
   {
      String base = dir.getCanonicalPath();
      // The trailing separator keeps "/dl" from matching "/dl2/x"; it also means the directory
      // itself, for example a line of ".", does not count as inside.
      if (!base.endsWith(File.separator))
      {
         base = base + File.separator;
      }
      return canonicalPath.startsWith(base);
   }

   /**
    * Returns the full download directory, specified with each instantiation.
    * @return the full download directory
    */
   public File getDownloadDir()
   {
      return this.downloadDir;
   }

   /**
    * Returns the download URI, specified with each instantiation.
    * @return the download URI
    */
   public String getDownloadUri()
   {
      return this.downloadUri;
   }

   /**
    * Returns the file associated with this download item (not guaranteed to exist).
    * @return the file associated with this download item
    */
   public File getFile()
   {
      return this.file;
   }

   /**
    * Returns the "simple name" associated with this download item, which is the
    * file name without its last extension.
    * @return the "simple name" associated with this download item
    */
   public String getSimpleName()
   {
      return this.simpleName;
   }

   /**
    * Returns the URL associated with this download item (not guaranteed to exist).
    * @return the URL associated with this download item
    */
   public URL getURL()
   {
      return this.url;
   }

   /**
    * Given the TFTP server, get the http URL of the download URI on that server.
    */
   public URL getDownloadURL( String tftpServer )
   {
      URL theUrl = null;
      try
      {
         String uriToAdd = downloadUri;
         if ( !uriToAdd.startsWith("/") )
            uriToAdd = "/" + uriToAdd;
         theUrl = new URL( "http", tftpServer, uriToAdd );
      }
      catch ( MalformedURLException e )
      {
         // ignore for now
      }
      
      // Null when the URL cannot be built; callers must check for it.
      return theUrl;
   }

   /**
    * Returns the string form of the download URI, with no extra fluff.  This value
    * is suitable to be written out as a line in the file list.
    * @return the download URI with no extra fluff
    */
   public String toWriteString()
   {
      return this.downloadUri;
   }

   /**
    * Returns the string form of the download URI, with no extra fluff. This is functionally
    * equivalent to calling toWriteString().
    */
   @Override
   public String toString()
   {
      return this.downloadUri;
   }

   //
   // local methods

   /**
    * Parses the given input stream as a download file list, assumed to be relative
    * to the given root directory. Lines starting with '#' and blank lines are skipped.
    * @param rootDirectory the root directory of the given input stream's data
    * @param inputStream the input stream of the file list data
    * @return the download items contained within the given input stream
    * @throws java.io.IOException if there was an error reading from the input stream
    * @see IDownloadItem
    */
   public static IDownloadItem[] readDownloadItems(File rootDirectory, InputStream inputStream)
      throws java.io.IOException
   {
      BufferedReader br = null;
      ArrayList result = new ArrayList();
      try
      {
         br = new BufferedReader(new InputStreamReader(inputStream));
         // The reader is closed at the end, which also closes the caller's stream; bytes are
         // decoded with the platform default charset.
         for (String line; (line = br.readLine()) != null; )
         {
            // Only a '#' in the first column marks a comment; an indented "# x" line is trimmed
            // into an item. A line the constructor rejects ends the whole read with
            // IllegalArgumentException.
            if (!line.startsWith("#") && line.trim().length() > 0)
            {
               result.add(new BaseDownloadItem(rootDirectory, line));
            }
         }
      }
      finally
      {
         if (br != null)
         {
            try
            {
               br.close();
            }
            catch (IOException ignore)
            {
               KDebug.printStackTrace(ignore);
            }
         }
      }
      return (IDownloadItem[]) result.toArray(DOWNLOAD_ITEM_ARRAY_TEMPLATE);
   }

   /**
    * Write the given download items out to the given output stream.
    * @param downloadItems the download items to write
    * @param outputStream the output stream to write to
    * @throws java.io.IOException if there is a problem writing to the output stream
    * @see IDownloadItem
    */
   public static void writeDownloadItems(IDownloadItem[] downloadItems, OutputStream outputStream)
      throws java.io.IOException
   {
      // For a null or empty array nothing is written and the stream stays open; otherwise the
      // stream is always closed.
      if (downloadItems != null && downloadItems.length != 0)
      {
         BufferedWriter bw = null;
         try
         {
            bw = new BufferedWriter(new OutputStreamWriter(outputStream));
            for (int i = 0; i < downloadItems.length; i++)
            {
               String writeString = downloadItems[i].toWriteString();
               bw.write(writeString, 0, writeString.length());
               bw.newLine();
            }
            // Flushing inside the try lets a write error reach the caller, whereas an error from
            // close is only logged.
            bw.flush();
         }
         finally
         {
            if (bw != null)
            {
               try
               {
                  bw.close();
               }
               catch (IOException ignore)
               {
                  KDebug.printStackTrace(ignore);
               }
            }
         }
      }
   }
}
