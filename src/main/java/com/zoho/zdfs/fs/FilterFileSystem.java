/*
 * Wraps another FileSystem and passes each call to it, so a subclass can change selected
 * operations while the rest behave as on the wrapped instance. The protected fs field is the only
 * state, and subclasses share it. The wrapper keeps no URI, configuration, working directory, lock
 * or atomic-operation state of its own, so all of these are read from and written to the wrapped
 * instance. Call-order rules of the wrapped filesystem carry through unchanged. These include
 * initializing before use and pairing startAtomic with endAtomic or rollbackAtomic.
 */
package com.zoho.zdfs.fs;

import com.zoho.zdfs.conf.Configuration;
import com.zoho.zdfs.util.Progressable;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;
import java.util.Vector;

import org.apache.hadoop.dfs.DFSClientListener;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.LocatedBlock;
import org.apache.hadoop.dfs.ZohoFileAttribute;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterFileSystem extends FileSystem {

    /**
     * The constructor sets this field and does not check it for null; with a null argument, every
     * delegated call fails with NullPointerException on first use.
     */
    protected FileSystem fs;

    public FilterFileSystem(FileSystem fs) {
        this.fs = fs;
    }

    /**
     * Each initialize overload forwards its flags unchanged to the matching overload on fs. The
     * wrapper therefore records neither the name nor the conf, and getUri and getConf later read
     * them back from fs.
     */
    public void initialize(URI name, Configuration conf) throws IOException {
        fs.initialize(name, conf);
    }
    
    public void initialize(URI name, Configuration conf, boolean useRPCEncryption) throws IOException {
        fs.initialize(name, conf, useRPCEncryption);
    }
    
    public void initialize(URI name, Configuration conf, boolean enforceLease, boolean useRPCEncryption, boolean useDataEncryption) throws IOException {
        fs.initialize(name, conf, enforceLease, useRPCEncryption,useDataEncryption );
    }
    /** Returns a URI whose scheme and authority identify this FileSystem.*/
    public URI getUri() { return fs.getUri(); }
    
    /** Return the protocol scheme for the FileSystem.
     *
     * @return the protocol scheme for the FileSystem.
     */
    public String getName() { return fs.getName(); }

    /** Make sure that a path specifies a FileSystem. */
    public Path makeQualified(Path path) {
        // Delegated so that a path is qualified against the same filesystem that will serve it.
        return fs.makeQualified(path);
    }

    /** Check that a Path belongs to this FileSystem. */
    protected void checkPath(Path path) {
        // checkPath is protected. This call on another instance compiles because FilterFileSystem
        // and FileSystem share the com.zoho.zdfs.fs package.
        fs.checkPath(path);
    }

    @Override
    public String[][] getFileCacheHints(Path f, long start, long len)
            throws IOException {
        return fs.getFileCacheHints(f, start, len);
    }

    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        return fs.open(f, bufferSize);
    }

    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize, short replication,
                                     long blockSize, Progressable progress, boolean containsUserLog, boolean remoteWrite) throws IOException {
        // Every flag, including containsUserLog and remoteWrite, reaches the wrapped create
        // untouched; the wrapper adds no defaults.
        return fs.create(f,overwrite,bufferSize,replication,blockSize, progress,containsUserLog, remoteWrite);
    }

    public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize, short replication,
                                     long blockSize, Progressable progress, boolean containsUserLog, boolean remoteWrite, boolean highReplication) throws IOException {
        return fs.create(f,overwrite,bufferSize,replication,blockSize,containsUserLog, remoteWrite, highReplication);
    }
    public FSDataOutputStream create(JSONObject jsonObject) throws IOException{
        // The JSON request is passed through as is, and the wrapped filesystem interprets its
        // keys.
        return fs.create(jsonObject);
    }
    public FSDataOutputStream overwriteFile(Path f, String blockId, int bufferSize, short replication,
                                            long blockSize, Progressable progress, boolean containsUserLog, boolean remoteWrite, boolean highReplication) throws IOException {
        return fs.overwriteFile(f, blockId, bufferSize, replication, blockSize, containsUserLog, remoteWrite, highReplication);
    }

    public short getReplication(Path src) throws IOException {
        return fs.getReplication(src);
    }

    /**
     * Set replication for an existing file.
     *
     * @param src file name
     * @param replication new replication
     * @throws IOException
     * @return true if successful;
     *         false if file does not exist or is a directory
     */
    public boolean setReplication(Path src, short replication) throws IOException {
        return fs.setReplication(src, replication);
    }

    /**
     * Renames Path src to Path dst.  Can take place on local fs
     * or remote DFS.
     */
    public boolean rename(Path src, Path dst) throws IOException {
        // The two-argument form does not route through the three-argument one here. Each reaches
        // its own overload on fs, so overriding one in a subclass leaves the other unchanged.
        return fs.rename(src, dst);
    }

    public boolean rename(Path src, Path dst, boolean remoteRename) throws IOException{
        return fs.rename(src, dst, remoteRename);
    }

    /**
     * As with rename, delete(Path) and delete(Path, boolean) are separate entry points, and a
     * subclass must override both to change all deletes.
     */
    public boolean delete(Path f) throws IOException {
        return fs.delete(f);
    }

    public boolean delete(Path f, boolean remoteDelete) throws IOException {
        return fs.delete(f, remoteDelete);
    }

    public String getPathInDataNode(String src, String datanodeName) throws IOException{
        return fs.getPathInDataNode(src, datanodeName);
    }

    /**
     * Check if exists.
     * @param f source file name
     */
    public boolean exists(Path f) throws IOException {
        return fs.exists(f);
    }

    public boolean doesFileExist(Path f) throws IOException {
        return fs.doesFileExist(f);
    }

    /** True iff the named path is a directory. */
    public boolean isDirectory(Path f) throws IOException {
        return fs.isDirectory(f);
    }

    /** The number of bytes in a file. */
    public long getLength(Path f) throws IOException {
        return fs.getLength(f);
    }

    /**
     * List files in a directory.
     */
    public Path[] listPaths(Path f) throws IOException {
        // The three listing calls differ only in which entries the wrapped filesystem includes;
        // none filters or merges results here.
        return fs.listPaths(f);
    }

    /**
     * List files in a directory including the deleted attributes.
     */
    public Path[] listFSPaths(Path f) throws IOException {
        return fs.listFSPaths(f);
    }

    /**
     * List files(along with deleted and modified) in a directory.
     */
    public Path[] listAllPaths(Path f) throws IOException {
        return fs.listAllPaths(f);
    }

    /**
    * List blocks and files for path's or list of all blocks in path's
    */
    public Path[] listBlocks(Path f, boolean isBlock) throws IOException {
        return fs.listBlocks(f, isBlock);
    }

    /**
     * This overload has the same name as the one above but returns DFSFileInfo records rather than
     * a Path array.
     */
    public DFSFileInfo[] listBlocks(Path f) throws IOException  {
        return fs.listBlocks(f);
    }
    public Path getLatestBlock(String blockId) throws IOException {
        return fs.getLatestBlock(blockId);
    }

    /**
     * The wrapper keeps no working directory. A value set here is read back through
     * getWorkingDirectory from the same wrapped instance.
     */
    public void setWorkingDirectory(Path newDir) {
        fs.setWorkingDirectory(newDir);
    }

    /**
     * Get the current working directory for the given FileSystem
     *
     * @return the directory pathname
     */
    public Path getWorkingDirectory() {
        return fs.getWorkingDirectory();
    }

    public boolean mkdirs(Path f) throws IOException {
        return fs.mkdirs(f);
    }

    /**
     * Obtain a lock on the given Path
     */
    @Deprecated
    public void lock(Path f, boolean shared) throws IOException {
        fs.lock(f, shared);
    }

    /**
     * Release the lock
     */
    @Deprecated
    public void release(Path f) throws IOException {
        fs.release(f);
    }

    public void copyFromLocalFile(boolean delSrc, Path src, Path dst)
            throws IOException {
        fs.copyFromLocalFile(delSrc, src, dst);
    }

    public void copyToLocalFile(boolean delSrc, Path src, Path dst)
            throws IOException {
        fs.copyToLocalFile(delSrc, src, dst);
    }

    public Path startLocalOutput(Path fsOutputFile, Path tmpLocalFile)
            throws IOException {
        // Both halves go to the same wrapped instance, so any state fs keeps between
        // startLocalOutput and completeLocalOutput is visible to both calls.
        return fs.startLocalOutput(fsOutputFile, tmpLocalFile);
    }

    public void completeLocalOutput(Path fsOutputFile, Path tmpLocalFile)
            throws IOException {
        fs.completeLocalOutput(fsOutputFile, tmpLocalFile);
    }

    public long getBlockSize(Path f) throws IOException {
        // Block size and replication defaults come from the wrapped filesystem, so a wrapper over
        // a differently configured fs reports that fs's values.
        return fs.getBlockSize(f);
    }

    public long getDefaultBlockSize() {
        return fs.getDefaultBlockSize();
    }

    public short getDefaultReplication() {
        return fs.getDefaultReplication();
    }

    /**
     * Returns the wrapped instance's configuration, not one held by this wrapper, in line with
     * initialize storing nothing locally.
     */
    public Configuration getConf() {
        return fs.getConf();
    }

    /**
     * The base-class close runs first; if it throws, fs.close is not reached and the wrapped
     * instance stays open.
     */
    public void close() throws IOException {
        super.close();
        fs.close();
    }

    /**
     * The atomic calls keep no state here. startAtomic, both startAtomicForBlock forms, endAtomic
     * and rollbackAtomic all reach the one wrapped instance, so the operation it has open is the
     * one ended or rolled back.
     */
    public String startAtomic(String file, short replication) throws IOException {
        return fs.startAtomic(file, replication);
    }

    public void startAtomicForBlock(String blockFile, String blockId, short replication) throws IOException {
        fs.startAtomicForBlock(blockFile, blockId, replication);
    }

    public void startAtomicForBlock(String blockFile, String blockId, short replication, long time) throws IOException {
        fs.startAtomicForBlock(blockFile, blockId, replication, time);
    }

    public void endAtomic() throws IOException {
        fs.endAtomic();
    }

    public void rollbackAtomic() throws IOException {
        fs.rollbackAtomic();
    }

    @Override
    public String getBlockId(Path path) {
        return fs.getBlockId(path);
    }

    public String[] getBlockIdList(Path path){
        return fs.getBlockIdList(path);
    }

    @Override
    public String[] getDatanodeNames(String dataNodeid) throws IOException {
        return fs.getDatanodeNames(dataNodeid);
    }

    public Path getPathDetail(Path src) throws IOException{
        return fs.getPathDetail(src);
    }

    /**
     * The listener is handed to fs; the wrapper keeps no listener list of its own.
     */
    public void register(DFSClientListener listener){
        fs.register(listener);
    }

    public void cleanup() {
        fs.cleanup();
    }
    
    public void archive(String path) throws IOException {
       fs.archive(path);
    }
    
    /**
     * lock and unlock by string path both reach fs, and the wrapper tracks no held locks. This
     * overload is separate from the deprecated lock(Path, boolean).
     */
    public void lock(String path) throws IOException  {
        fs.lock(path);

    }
    public void unlock(String path)throws IOException {
        fs.unlock(path);
    }

    public String[] listFilesOfBlock(String sourceBlockId, String targetMachineName) throws IOException{
        return fs.listFilesOfBlock(sourceBlockId, targetMachineName);
    }
    
    public Vector<ZohoFileAttribute> listBlockFiles(String path) throws IOException  {
        return fs.listBlockFiles(path);
    }
    
    public String getClientName() {
        return fs.getClientName();
    }
    
    
    /**
     * The namenode capacity, properties and info all report the wrapped filesystem's values.
     * getNameNodeProp can also pass through a JSONException from fs.
     */
    public int getNameNodeCapacity() throws IOException {
        return fs.getNameNodeCapacity();
    }

    public JSONObject getNameNodeProp() throws IOException, JSONException {
        return fs.getNameNodeProp();
    }
    
    
    /**
     * Each open overload maps to the open with the same signature on fs. A subclass that changes
     * how files are opened must override each of these forms and open(Path, int).
     */
    public FSDataInputStream open(Path f, boolean useGZIP) throws IOException {
        return fs.open(f, useGZIP);        
    }
	
    public FSDataInputStream open(Path f, boolean useGZIP, boolean compressedStream) throws IOException {
        return fs.open(f, useGZIP, compressedStream);        
    }
    
    public FSDataInputStream open(JSONObject jsonObject) throws IOException{
        return fs.open(jsonObject);
    }
    
    public FSDataInputStream open(Path f, boolean useZIP, String name) throws IOException {
    	return fs.open(f, useZIP, name);        
    }
    
    public FSDataOutputStream createFileForBlock(Path f, boolean overwrite, int bufferSize,
                                                 short replication, long blockSize, Progressable progress,
                                                 String blockID, long timeStamp, boolean remoteWrite,
                                                 boolean highReplication, boolean isRackAwareClientWrite) throws IOException {
        // All eleven arguments, including blockID and timeStamp, pass through in the same order.
        return fs.createFileForBlock(f, overwrite, bufferSize,replication,blockSize,progress,blockID, timeStamp, remoteWrite, highReplication, isRackAwareClientWrite);
    }     
    /**
     * deleteFiles and the two deleteFilesSync forms are separate calls on fs. The wrapper does not
     * wait or retry, so any difference between them comes from the wrapped implementation.
     */
    public boolean deleteFiles(String[] fileNames) throws IOException {
    
        return fs.deleteFiles(fileNames);
    }

    public boolean deleteFilesSync(String[] fileNames) throws IOException {
    
        return fs.deleteFilesSync(fileNames);
    }

    public boolean deleteFilesSync(String[] fileNames, boolean remoteDelete) throws IOException {
    
        return fs.deleteFilesSync(fileNames, remoteDelete);
    }

    public boolean leaseCheckEnabled() {
        return fs.leaseCheckEnabled();
    }

    public Properties getNameNodeInfo() throws IOException {
        return fs.getNameNodeInfo();
    }
	/**
	 * Block lookups by id or parent id are answered by fs; results and exceptions come straight
	 * from it.
	 */
	public String getPathForBlock(String blockId) throws IOException {
		return fs.getPathForBlock(blockId);
	}
	
	public LocatedBlock getLocatedBlock(String blockId) throws IOException {
		return fs.getLocatedBlock(blockId);
	}
	
	public LocatedBlock addBlock(String path) throws IOException {
		return fs.addBlock(path);
	}
	
	public LocatedBlock[] getLocatedBlocks(String parentId) throws IOException {
		return fs.getLocatedBlocks(parentId);
	}
	public  boolean doServiceAuth(String[] serviceName, String[] serviceKey) throws IOException {
		// Names and keys are passed through as given; how names pair with keys is up to fs.
		return fs.doServiceAuth(serviceName, serviceKey);
	}
        /**
        * client calls for a new block for write  
        */
        public LocatedBlock getBlockForWrite(String src,short isClientRackAware) throws IOException{
                // isClientRackAware is a short, not a boolean, and is forwarded without
                // conversion.
                return fs.getBlockForWrite(src, isClientRackAware);
        }
        /**
        * client calls after writing block on all the datanodes 
        */
        public boolean completeFileWrite(String src,String blockID) throws IOException{
                return fs.completeFileWrite(src, blockID);
        }
        /**
        * client calls when exception happen while writing a block to namenode
        */
        public void abandonFileWrite(String src,String blockID) throws IOException{
                // Exceptions thrown by fs here propagate; the wrapper does not retry or swallow
                // them.
                fs.abandonFileWrite(src, blockID);
        }
    
}
