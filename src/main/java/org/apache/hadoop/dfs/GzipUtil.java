/*
 * Finds the uncompressed size of a gzip file and tests files for the gzip magic number.
 * getUncompressedSize first asks getUncompressedSizeFromAttribute, which returns a size cached in
 * the file attribute "uncompressed-size". For files over the threshold, when uncompressLargeFile
 * is on, it instead decompresses the whole file to count bytes and caches that. Otherwise
 * getUncompressedSize reads the 32-bit size from the gzip trailer and caches it. The static
 * uncompressLargeFile flag is shared by every caller.
 */
package org.apache.hadoop.dfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GzipUtil
{
  public static final Log LOG = LogFactory.getLog("org.apache.hadoop.dfs.GzipUtil");
  /**
   * 1073741824 bytes is 1 GiB; only files strictly larger than this are fully decompressed to
   * measure them.
   */
  private static long fileSizeThreshold = 1073741824L;

  public static boolean shouldUncompressLargeFile()
  {
    return uncompressLargeFile;
  }

  public static void setUncompressLargeFile(boolean uncompressLargeFile)
  {
    GzipUtil.uncompressLargeFile = uncompressLargeFile;
  }

  static boolean uncompressLargeFile = true;

  public static long getUncompressedSize(File gzipFile) throws IOException
  {
    long uncompressedSize = getUncompressedSizeFromAttribute(gzipFile);
    if(uncompressedSize != -1)
    {
      return uncompressedSize;
    }

    RandomAccessFile raf = null;
    long val = -1;
    try
    {
      raf = new RandomAccessFile(gzipFile, "r");

      /* Gzip Magic Number check */
      int magic = raf.read() & 0xff | ((raf.read() << 8) & 0xff00);
      // The two bytes are combined low byte first, so a file starting 0x1f 0x8b yields 0x8b1f, the
      // value of GZIP_MAGIC. A file under two bytes long gets -1 reads, which combine to 0xffff
      // and fail the check.
      if (magic != GZIPInputStream.GZIP_MAGIC)
      {
        throw new IOException( gzipFile.getAbsolutePath() + " : is not a gzip file");
      }
      /* Read Uncompressed data size from Gzip trailer */
      raf.seek(raf.length()-4);
      // The trailer stores the size little-endian, so the last four bytes arrive lowest first; b1
      // is a long so shifting it by 24 cannot make the result negative. Example: trailer bytes
      // 0x10 0x27 0x00 0x00 give 0x2710 = 10000.
      int b4 = raf.read();
      int b3 = raf.read();
      int b2 = raf.read();
      long b1 = raf.read();
      val = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
      LOG.debug("b1 : "+b1+"\nb2 : " + b2 + "\nb3 : " + b3 + "\nb4 : " + b4 + "\nval :" + val);
    }
    finally
    {
      if(raf != null)
      {
        raf.close();
      }
    }

    FileAttributesUtil.setAttribute(gzipFile, "uncompressed-size", String.valueOf(val));
    return val;
  }

   static long getUncompressedSizeFromAttribute(File gzipFile) throws IOException
  {
    try
    {
      String attributeName = "uncompressed-size";
      String attrVal = FileAttributesUtil.getAttribute(gzipFile, attributeName);
      if(attrVal != null)
      {
        return Long.parseLong(attrVal);
      }

      // Returning -1 tells getUncompressedSize to fall back to reading the trailer.
      if(!uncompressLargeFile || gzipFile.length() <= fileSizeThreshold)
      {
        return -1;
      }

      LOG.info("Decompressing file to get uncomp size for" + gzipFile.getAbsolutePath());
      long sTime = System.currentTimeMillis();
      // Reads the whole decompressed stream only to count its bytes, so the cost grows with the
      // data size; the result is cached so this happens once per file.
      long uncompSize = decompressForSize(gzipFile);
      FileAttributesUtil.setAttribute(gzipFile, attributeName, String.valueOf(uncompSize));
      LOG.info("TimeTaken for decompress," + (System.currentTimeMillis() - sTime));
      return uncompSize;
    }
    catch (IOException e)
    {
      LOG.info("Exception while getting uncompressed Size", e);
      throw e;
    }
  }


   static long decompressForSize(File gzipFile) throws IOException
  {
    long uncompSize = 0;
    try (GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(gzipFile)))
    {
      int count = 0;
      byte[] buff = new byte[8192];
      while((count = gzipInputStream.read(buff)) != -1)
      {
        uncompSize += count;
      }
    }
    return uncompSize;
  }

  public static boolean isGZipped(File f) throws IOException
  {
    int magic = 0;
    RandomAccessFile raf = null;
    try
    {
      raf = new RandomAccessFile(f, "r");
      magic = raf.read() & 0xff | ((raf.read() << 8) & 0xff00);
    }
    finally
    {
      if(raf != null)
      {
        raf.close();
      }
    }

    return magic == GZIPInputStream.GZIP_MAGIC;
  }
}
