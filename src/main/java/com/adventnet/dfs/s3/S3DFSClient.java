/*
 * Adapts the DFSClient contract to Amazon S3: a file path becomes an object key under a per-user
 * base prefix, and a bucket name stands where the contract passes a block id. Callers set
 * credentials, region and optional proxy details, then call setBasePath, before any file
 * operation. The first operation lazily builds an S3DFSFileStore from those settings and reuses it
 * until closeClient or cleanup discards it. Writes go through an S3DFSOutputStream bound to a
 * bucket and key, while reads, existence checks, listings and deletes call the store directly and
 * rewrap S3Exception as DFSException. Many other overrides return fixed null, false or -1 values
 * or have empty bodies.
 */
package com.adventnet.dfs.s3;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.dfs.DFSFileInfo;
import org.apache.hadoop.dfs.DistributedFileSystem;
import org.apache.hadoop.dfs.LocatedBlock;
import org.json.JSONObject;

import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3DFSClient extends DFSClient{
    public static final Log LOG=LogFactory.getLog("com.adventnet.dfs.s3.S3DFSClient");
    /**
     * Holds the prefix "/userId/service" set by setBasePath; getKey strips the leading slash and
     * prepends the rest to every path, so it must be set before any keyed operation, and
     * closeClient clears it.
     */
    private String basePath=null;
    /**
     * Bucket of the most recent stream opened by write(JSONObject); getBlockId reports it and
     * closeClient clears it, while the other operations take their bucket as a parameter.
     */
    private String bucketName=null;
    private String s3AccessKey=null;
    private String s3SecretAccessKey=null;
    private String regionStr=null;
    /**
     * Created lazily by getS3DFSFileStore from the key, secret, region and proxy values current at
     * that moment; later setter calls do not reach an existing store until closeClient drops it.
     */
    private S3DFSFileStore s3Store=null;
    /**
     * Used by S3DFSFileStore only when it holds proxyUri, proxyUser and proxyPassword together.
     */
    private JSONObject proxyDetails=null;

    public String getRegionStr(){
        return regionStr;
    }

    public void setRegionStr(String regionStr){
        this.regionStr=regionStr;
    }

    public String getS3AccessKey(){
        return s3AccessKey;
    }

    public void setS3AccessKey(String s3AccessKey){
        this.s3AccessKey=s3AccessKey;
    }

    public String getS3SecretAccessKey(){
        return s3SecretAccessKey;
    }

    public void setS3SecretAccessKey(String s3SecretAccessKey){
        this.s3SecretAccessKey=s3SecretAccessKey;
    }

    @Override
    public void setNewLookupString(String newId){
        
    }

    @Override
    public String getClientName(){
        return null;
    }

    @Override
    public long getDefaultBlockSize(){
        return -1;
    }

    @Override
    public LocatedBlock addBlock(String path)throws DFSException{
        return null;
    }

    @Override
    public void archive(String path)throws DFSException{
        
    }

    @Override
    public void setDebug(boolean debug){
        
    }

    @Override
    public void logInfoMessage(String message){
        
    }

    @Override
    public long getCreatedTime(){
        return System.currentTimeMillis();
    }

    @Override
    public void setHighPriorityForReplication(String blockId)throws DFSException{
        
    }

    @Override
    public boolean mkdir(String path)throws DFSException{
        return false;
    }

    @Override
    public OutputStream write(JSONObject json)throws DFSException{
        // Reads filePath, overwrite and the lower-case key bucketname from the JSON; for example
        // {"filePath":"a.txt","bucketname":"b1"} with basePath "/u1/svc" opens a stream to key
        // "u1/svc/a.txt" in b1, with overwrite defaulting to false, and a missing filePath or
        // bucketname fails at once with DFSException.
        String filePath=null;
        boolean overwrite=false;
        String bucketName=null;
        filePath=json.has("filePath")?json.getString("filePath"):filePath;
        overwrite=json.has("overwrite")?json.getBoolean("overwrite"):overwrite;
        bucketName=json.has("bucketname")?json.getString("bucketname"):bucketName;
        if(filePath!=null&&bucketName!=null){
               S3DFSOutputStream out=null;
                try{
                    S3DFSFileStore s3Store=getS3DFSFileStore();
                    if(bucketName==null){
                        LOG.info("BucketName is not provided , cannot write the file");
                        throw new DFSException("BucketName not provided for write");
                    }
                    // Without overwrite an existing object is refused; this costs one HEAD request
                    // per write, and a HEAD that fails for a reason other than a missing key
                    // surfaces as an exception rather than false.
                    if(exists(filePath,bucketName)&&!overwrite){
                        throw new DFSException("File Already Available " + filePath + " block Id " + bucketName);
                    }
                    out=new S3DFSOutputStream(s3Store.getS3Client(),bucketName,getKey(filePath));
                    // The bucket is remembered only after the stream is created, so a failed write
                    // leaves getBlockId unchanged.
                    this.bucketName=bucketName;
                    return out;
                }
                catch(S3Exception ie){
                    throw new DFSException(ie.getMessage(),ie.getCause());
                }
                catch(Exception ie){
                   throw new DFSException(ie.getMessage(),ie.getCause());
                }
        } else{
            LOG.info("bucketname or filePath is not set properly, kindly check");
            throw new DFSException("Invalid bucketname or filePath param in input");
            }
    }

   public void createBucket(String bucketName)throws DFSException{
       try{
           // The store tolerates a bucket already owned by these credentials and fails on a name
           // already taken elsewhere.
           getS3DFSFileStore().createBuckets(new String[]{bucketName});
       }catch(S3Exception s3e){
           throw new DFSException(s3e.getMessage(),s3e.getCause());
       }
   }

    public OutputStream write(String filePath,boolean overwrite,String bucketName)throws DFSException{
        return null;
    }

    @Override
    public OutputStream write(String filePath,boolean overwrite,short replicationCount)throws DFSException{
        return null;
    }

    @Override
    public OutputStream write(String filePath,boolean overwrite,short replicationCount,boolean gzipWrite)throws DFSException{
        return null;
    }

    @Override
    public OutputStream write(String filePath,boolean overwrite,short replicationCount,boolean gzipWrite,boolean drWrite)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeBigFile(String filePath,short replicationCount,boolean gzipWrite,boolean drWrite)throws DFSException{
        return null;
    }

    @Override
    public String getBlockId(){
        // Returns the bucket of the last successful write(JSONObject), or null before any write
        // and after closeClient.
        return bucketName;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId,boolean overwrite)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId,boolean overwrite,short replication)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId,boolean overwrite,long createdTime)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId,boolean overwrite,short replication,long createdTime)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId,boolean overwrite,short replication,long createdTime,boolean gzipWrite)throws DFSException{
        return null;
    }

    @Override
    public OutputStream writeFileForBlock(String filePath,String blockId,boolean overwrite,short replication,long createdTime,boolean gzipWrite,boolean drWrite)throws DFSException{
        return null;
    }

    public String startAtomicWrite(String initialFilePath)throws DFSException{
        return null;
    }

    public String startAtomicWrite(String initialFilePath,short replication)throws DFSException{
        return null;
    }

    @Override
    public void endAtomicWrite()throws DFSException{
        
    }

    @Override
    public void rollbackAtomicWrite()throws DFSException{
        
    }

    @Override
    public boolean getAtomic(){
        return false;
    }

    @Override
    public String copyFile(String srcPath,String srcBlockId,String destPath,boolean overwrite)throws DFSException{
        return null;
    }

    @Override
    public String copyFile(String srcPath,String srcBlockId,String destPath)throws DFSException{
        return null;
    }

    @Override
    public void copyToLocal(String srcPath,String blockId,String localFilePath)throws DFSException{
        
    }

    @Override
    public boolean rename(String sourcePath,String blockId,String destFileName)throws DFSException{
        return false;
    }

    @Override
    public FileInfo getDetail(String path,String blockId)throws DFSException{
        return null;
    }

    @Override
    public FileInfo getDetail(String path,String blockId,boolean compressed)throws DFSException{
        return null;
    }

    @Override
    public long getDiskUsage()throws DFSException{
        return -1;
    }

    @Override
    public String[] getDatanodeNames(String blockId)throws DFSException{
        return null;
    }

    @Override
    public String getPath(String blockId,String dataNodeName)throws DFSException{
        return null;
    }

    @Override
    public String getPathForBlock(String blockId)throws DFSException{
        return null;
    }

    @Override
    public InputStream read(String path,String blockId)throws DFSException{
       return read(path,blockId,false);
    }

    @Override
    public InputStream read(String path,String bucketname,boolean closeClient)throws DFSException{
        InputStream in=null;
        try{
            S3DFSFileStore s3Store=getS3DFSFileStore();
            // The returned stream reads the object body; the caller owns it and must close it to
            // release the HTTP connection.
            in=s3Store.getFile(bucketname,getKey(path));
            return in;
        }
        catch(S3Exception e){
            String errMsg;
            // A missing key is recognised by the service's message text and reported with the full
            // key and bucket, other errors keep the S3 message, and both keep the S3Exception as
            // cause.
            if(e.getMessage().contains("The specified key does not exist")){
                errMsg="File not available:"+getKey(path)+" in bucket:"+bucketname;
            }
            else{
                errMsg=e.getMessage();
            }
            throw new DFSException(errMsg,e);
        }
    }

    @Override
    public InputStream read(String path,String blockId,boolean closeClient,boolean useGZIP)throws DFSException{
        return null;
    }

    @Override
    public void delete(List<String> filesList,String blockId)throws DFSException{
        
    }

    @Override
    public void deleteFilesSync(List<String> filesList,String blockId)throws DFSException{
        
    }

    @Override
    public void deleteFileInfoListSync(List<FileInfo> fileInfoList)throws DFSException{
        
    }

    @Override
    public void deleteFileList(List<FileInfo> fileList,String blockId)throws Exception{
        
    }
    
    /**
     * Builds the store on first use and caches it; an S3Exception while building propagates to the
     * calling operation.
     */
    private S3DFSFileStore getS3DFSFileStore()throws S3Exception{
        if(s3Store==null){
            s3Store=new S3DFSFileStore(getS3AccessKey(),getS3SecretAccessKey(),getRegionStr(),getProxyDetails());
        }
        return s3Store;
    }
    
    /**
     * Drops basePath's leading slash and joins it to the path with '/', so basePath "/u1/svc" and
     * path "logs/a.txt" give "u1/svc/logs/a.txt" and an empty path gives "u1/svc/"; setBasePath
     * must run first, because a null basePath makes the StringBuffer constructor throw
     * NullPointerException.
     */
    private String getKey(String path){
        StringBuffer sb=new StringBuffer(basePath);
        sb.deleteCharAt(0);
        sb.append('/');
        sb.append(path);
        return sb.toString();
    }

    @Override
    public boolean delete(String path,String blockId)throws DFSException{
       try{
           S3DFSFileStore s3Store=getS3DFSFileStore();
           // blockId is used as the bucket name, and the method returns true whenever the store
           // call does not throw.
           s3Store.deleteFile(blockId,getKey(path));
           return true;
       }
       catch(S3Exception e){
           throw new DFSException("Unable to delete the file:"+ getKey(path)+" blockId:"+blockId, e);
       }
    }

    /**
     * Removes every object whose key starts with getKey(dirPath) and '/', in every bucket these
     * credentials can list, not just one bucket.
     */
    @Override
    public boolean deleteDirectory(String dirPath)throws DFSException{
        try{
            S3DFSFileStore s3Store=getS3DFSFileStore();
            // Costs one listing per visible bucket plus one delete request per matching object, so
            // the cost grows with both bucket and object counts.
            Bucket buckets[]=s3Store.listAllBuckets();
            for(int i=0;i<buckets.length;i++){
                Bucket bucket=buckets[i];
                // The prefix ends in '/', so dirPath "logs" does not match "u1/svc/logs2/x".
                S3Object[] fileObjects = s3Store.listFiles(bucket.name(),getKey(dirPath.isEmpty() || dirPath.endsWith("/") ? dirPath : dirPath + "/"), null);
                for (int j=0;j<fileObjects.length;j++){
                    s3Store.deleteFile(bucket.name(), fileObjects[j].key());
                 } 
             }
        }
        catch(Exception e){
            // Any failure, including one part-way through the loop, is wrapped; objects already
            // deleted before it stay deleted.
            throw new DFSException(e.getMessage(),e);
        }
        return true;
    }

    @Override
    public boolean deleteUser()throws DFSException{
        // An empty dirPath leaves the prefix as just the base, e.g. "u1/svc/", so every object of
        // this user and service is removed from every listed bucket.
        return deleteDirectory("");
    }

    @Override
    public List<FileInfo> list(String path)throws DFSException{
        return null;
    }

    @Override
    public String[] listFilesOfBlock(String path,String blockId)throws DFSException{
        String[] files=null;
        try{
            S3DFSFileStore s3Store=getS3DFSFileStore();
            // The prefix gets no trailing '/', so path "logs" also matches keys under "logs2"; the
            // returned strings are full keys including the base prefix, e.g. "u1/svc/logs/a.txt",
            // not paths relative to basePath.
            S3Object[] fileObjects=s3Store.listFiles(blockId, getKey(path), null);
            files=new String[fileObjects.length];
            for(int i=0;i<fileObjects.length;i++){
                files[i]=fileObjects[i].key();
            }
        }
        catch(S3Exception e){
            throw new DFSException(e.getMessage(),e);
        }
        return files;
    }

    @Override
    public String[] listFilesOfBlock(String path,String blockId,String regex)throws DFSException{
        return null;
    }

    @Override
    public List<FileInfo> list(String path,String regex)throws DFSException{
        return null;
    }

    @Override
    public List<FileInfo> getBlockList(boolean recursive)throws DFSException{
        return null;
    }

    @Override
    public List<FileInfo> listAllBlocks(String path)throws DFSException{
        return null;
    }

    @Override
    public List<FileInfo> getArchiveBlocks(boolean recursive)throws DFSException{
        return null;
    }

    @Override
    public List<DFSFileInfo> getSortedBlocks(boolean includeNormal,boolean includeArchive)throws Exception{
        return null;
    }

    @Override
    public boolean exists(String path,String blockId)throws DFSException{
        try{
            S3DFSFileStore s3Store=getS3DFSFileStore();
            // Returns true when a HEAD on the key succeeds and false only for a missing key; any
            // other S3 error becomes a DFSException.
            return s3Store.headObject(blockId,getKey(path));
        }
        catch(S3Exception s3e){
            throw new DFSException("Exception during exists check in s3, kindly check if bucketname,filename are valid.",s3e.getCause());
        }
    }

    @Override
    public boolean directoryExist(String dirPath,String gridId)throws DFSException{
        return false;
    }

    @Override
    public boolean directoryExist(String dirPath)throws DFSException{
        return false;
    }

    @Override
    public boolean lookupExists()throws DFSException{
        return false;
    }

    @Override
    public boolean renameLookup(String srcPath,String destPath)throws DFSException{
        return false;
    }

    @Override
    public boolean deleteLookup()throws DFSException{
        return false;
    }

    @Override
    public void lock()throws DFSException{
        
    }

    @Override
    public void unlock()throws DFSException{
        
    }

    @Override
    public FileInfo getBlockDetails(String path,String blockId)throws DFSException{
        return null;
    }

    @Override
    public DFSFileInfo getBlockInfo(String path,String blockId)throws DFSException{
        return null;
    }

    @Override
    public LocatedBlock getLocatedBlock(String blockId)throws DFSException{
        return null;
    }

    @Override
    public LocatedBlock[] getLocatedBlocks(String blockId,String subpath)throws DFSException{
        return null;
    }

    @Override
    public FileInfo getLatestBlock(String path)throws DFSException{
        return null;
    }

    @Override
    public FileInfo getBlockForWrite(String path)throws DFSException{
        return null;
    }

    @Override
    public LocatedBlock getBlockForWrite(String path,short replication)throws DFSException{
        return null;
    }

    @Override
    public boolean completeFileWrite(String path,String blockId)throws DFSException{
        return false;
    }

    @Override
    public void abandonFileWrite(String path,String blockId)throws DFSException{
       
    }

    @Override
    public void setDFSConnection(DistributedFileSystem dfs){
        
    }

    @Override
    public DistributedFileSystem getDFSConnection(){
        return null;
    }

    @Override
    public void setClientType(int clientType){
        
    }

    @Override
    public int getClientType(){
        return -1;
    }

    @Override
    public void setBasePath(String userId,String service){
        // Builds "/" + userId + "/" + service, e.g. "/u1/svc"; getKey relies on the leading slash
        // being exactly one character, and a null argument is appended as the text "null".
        StringBuffer sb=new StringBuffer ("/");
        sb.append(userId);
        sb.append('/');
        sb.append(service);
        basePath=sb.toString();
    }

    @Override
    public String getBasePath(){
        return basePath;
    }

    @Override
    public void setReplication(short replication){
        
    }
    
     @Override
    public void closeClient(){
        // Closing and dropping the store makes the next operation build a fresh client from the
        // current settings; basePath is cleared as well, so setBasePath must be called again
        // before reuse.
        if(s3Store!=null){
            s3Store.closeS3Client();
            s3Store=null;
        }
        bucketName=null;
        basePath=null;
    }

    @Override
    public void setNameNodeString(String nameNodeString){
        
    }

    @Override
    public String getNameNodeString(){
        return null;
    }

    @Override
    public String getNameNodeString(String blockId){
        return null;
    }

    @Override
    public void setRemoteWrite(boolean remoteWrite){
        
    }

    @Override
    public void cleanup(){
        closeClient();
    }

    @Override
    public boolean isListener(){
        return false;
    }

    @Override
    public boolean leaseCheckEnabled(){
        return false;
    }
    
    /**
     * Takes effect only for a store built after this call, that is, before first use or after
     * closeClient.
     */
    public void setProxyDetails(JSONObject proxyDetails){
        this.proxyDetails=proxyDetails;
    }
    
    public JSONObject getProxyDetails(){
        return proxyDetails;
    }
}
