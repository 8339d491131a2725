/*
 * Maps DFS-style write, read and delete calls onto local files under localFs followed by basePath.
 * setBasePath must be called before any I/O, because getCompletePath concatenates basePath, and a
 * null basePath puts the text "null" into the path. Each file path is the complete path, a slash
 * and the given name. closeClient clears basePath, and setClientType and setDebug do nothing.
 */
package com.adventnet.dfs;

import com.zoho.zdfs.fs.LocalInputStream;
import com.zoho.zdfs.fs.LocalOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalDFSClient extends DFSClient
{
    public static final Log      LOG      = LogFactory.getLog( "com.adventnet.dfs.fs.LocalDFSClient" );

    private String               basePath      = null;
    private String               localFs       = null;

    public LocalDFSClient(String localFs)
    {
        this.localFs = localFs;
    }

    public OutputStream write(String filePath, boolean overwrite, short replicationCount) throws DFSException
    {
        // Always passes overwrite as false and gzip as true; the four-argument overload does not
        // read overwrite or replicationCount.
        return write(filePath , false ,replicationCount , true);
    }

    public OutputStream write(String filePath, boolean overwrite, short replicationCount, boolean gzip) throws DFSException
    {
        LocalOutputStream out = null;

        try
        {
            LOG.info( "write called for: " + filePath );
            // Creates only the complete base directory; directories named inside filePath are not
            // created here.
            mkDirs(getCompletePath());

            String path = getFinalPath(filePath);

            out = new LocalOutputStream(path , gzip);

            return out;
        }
        catch (Exception e)
        {
            // Chains the caught exception's cause rather than the exception itself, so the cause
            // may be null, unlike read and delete.
            throw new DFSException( e.getMessage(), e.getCause() );
        }
    }

    public void setBasePath(String userId, String service)
    {
        // For example, userId "u1" and service "mail" give "/u1/mail"; with localFs "/data", files
        // land under "/data/u1/mail".
        StringBuffer sb = new StringBuffer("/");
        sb.append(userId);
        sb.append('/');
        sb.append(service);

        this.basePath = sb.toString();
        LOG.debug("basePath :: " +this.basePath);
    }

    public void closeClient()
    {
        basePath = null;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public void setClientType(int clientType)
    {

    }

    public void setDebug(boolean debug)
    {

    }

    public void setFSPath(String fsPath)
    {
        this.localFs = fsPath;
        LOG.debug("localFs :: " +this.localFs);
    }

    public String getCompletePath()
    {
        return localFs + basePath;
    }

    public String getFinalPath(String fileName)
    {
        return getCompletePath() + "/" +fileName;
    }

    public void mkDirs(String path)
    {
        File f = new File(path);
        if (!f.exists())
        {
            f.mkdirs();
        }
    }

    public InputStream read(String path,String blockId) throws DFSException
    {
        // Both this overload and the three-argument one drop blockId and closeClient, ending in
        // the four-argument read with gzip enabled.
        return read(path,null,false);
    }

    public InputStream read(String src,String blockId,boolean closeClient) throws DFSException
    {
        return read(src,null,false,true);
    }

    public InputStream read(String src,String blockId,boolean closeClient, boolean useGZIP) throws DFSException
    {
        InputStream in = null;

        try
        {
            LOG.info( "read called for: " + src );

            String path = getFinalPath(src);
            in = new LocalInputStream(path,useGZIP) ;

            return in;
        }
        catch (Exception e)
        {
            throw new DFSException( e.getMessage(), e );
        }
    }

    public boolean delete(String path,String blockId) throws DFSException
    {
        try
        {
            blockId = null;
            // File.delete returns false rather than throwing when the file is missing or cannot be
            // removed.
            boolean result = new File(getFinalPath(path)).delete();
            LOG.info( "delete called for: " + path );
            return result;
        }
        catch (Exception e)
        {
            throw new DFSException( e.getMessage(), e );
        }
    }

}
