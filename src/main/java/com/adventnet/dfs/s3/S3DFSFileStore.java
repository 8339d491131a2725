/*
 * Wraps a synchronous AWS SDK S3Client built once in the constructor from static access keys, a
 * region and an optional authenticated proxy, and offers the bucket and object calls S3DFSClient
 * needs: bucket creation and listing, and object get, head, list and delete. Most S3 failures pass
 * through logS3Exception, which logs the operation label with the AWS error code and then
 * rethrows, so callers still receive the original S3Exception. headObject instead turns a missing
 * key into false. The client should be closed with closeS3Client once the store is no longer
 * needed.
 */
package com.adventnet.dfs.s3;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.BucketAlreadyExistsException;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CreateBucketConfiguration;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

public class S3DFSFileStore implements S3OperationConstants{
    
    public static final Log LOG=LogFactory.getLog("com.adventnet.dfs.s3.S3DFSFileStore");
    /**
     * Built in the constructor and shared with callers through getS3Client, for example by the
     * output streams S3DFSClient opens; it cannot serve requests after closeS3Client.
     */
    private S3Client s3Client;
    public S3Client getS3Client(){
        return s3Client;
    }
    
    /**
     * Replaced in the constructor by getRegion, and also used as the location constraint when
     * buckets are created.
     */
    Region region=Region.CA_CENTRAL_1; //default

    public S3DFSFileStore(String accessKey,String secretAccessKey, String regionStr, JSONObject proxyDetails)throws S3Exception{
            try{    
            AwsBasicCredentials provider=AwsBasicCredentials.create(accessKey,secretAccessKey);    
            region=getRegion(regionStr);
            SdkHttpClient httpClient  = null;
            // The proxy is applied only when all three keys are present; otherwise a plain Apache
            // HTTP client without a proxy is used.
            if(proxyDetails != null && proxyDetails.has("proxyUri") && proxyDetails.has("proxyUser") && proxyDetails.has("proxyPassword")){
                URI  uri = new URI(proxyDetails.getString("proxyUri"));
                String user  = proxyDetails.getString("proxyUser");
                String password = proxyDetails.getString("proxyPassword");
                ProxyConfiguration proxy = ProxyConfiguration.builder().endpoint(uri).password(password).username(user).build();
                httpClient = ApacheHttpClient.builder().proxyConfiguration(proxy).build();
            }
            else{
                httpClient  = ApacheHttpClient.builder().build();
            }
            s3Client=S3Client.builder()
            .credentialsProvider(StaticCredentialsProvider.create(provider))
            .region(region).httpClient(httpClient)
            .build();
            }catch(URISyntaxException uriSyntaxException){
               // A malformed proxy URI is only logged here, so the constructor returns without
               // assigning s3Client.
               LOG.info("Proxy uri syntax incorrect",uriSyntaxException);
            }catch(S3Exception e){
                // logS3Exception logs and rethrows, so an S3 failure during construction still
                // reaches the caller.
                logS3Exception(e,"GET S3CLIENT");
            }
    }
    
    private  Region getRegion(String regionStr){
        if(regionStr==null){
            regionStr="ca-central-1";
        }
        // Null defaults to "ca-central-1"; Region.of accepts any id, so the search through
        // Region.regions() is what limits the result to ids the SDK lists, and an unknown id makes
        // get() throw NoSuchElementException.
        Region requested=Region.of(regionStr);
        Region region=Region.regions().stream()
        .filter(candidate -> requested.id().equals(candidate.id()))
        .findFirst().get();
        return region;
    }
    /**
    * Takes string of bucket names to create.It checks whether the same bucket is already created or not,
    *if created we can use it for put and get operations
    * param bucketNames [bucket1, bucket2]
    * throws S3Exception
    */
   public void createBuckets(String[] bucketNames)throws S3Exception
   {
        // Each name is handled in order: an already-owned bucket is logged and skipped, while a
        // name taken elsewhere, or any other S3 error, stops the loop by throwing, leaving earlier
        // buckets created.
        for (int i=0; i<bucketNames.length;i++)
        {
            String bucketName=bucketNames[i];
            try{
                // The location constraint is the store's own region id, so buckets are created in
                // the region the client talks to.
                CreateBucketRequest bucketRequest = CreateBucketRequest.builder()
                        .bucket(bucketName)
                        .createBucketConfiguration(CreateBucketConfiguration.builder()
                                .locationConstraint(region.id())
                                .build())
                        .build();
                s3Client.createBucket(bucketRequest);
            }
            catch(BucketAlreadyOwnedByYouException bucketAlreadyOwnedByYouException){
                LOG.info("Bucket "+ bucketName+"is already present and owned by you ..");
            }catch(BucketAlreadyExistsException bee){
                LOG.info("Bucket " + bucketName+ " already present please create bucket with different name.");
                // Rebuilt as a plain S3Exception carrying the same AWS error details, so callers
                // handle a single exception type.
                throw S3Exception.builder().awsErrorDetails(bee.awsErrorDetails()).cause(bee.getCause()).build();
            }
            catch(S3Exception e){
                logS3Exception(e,"CREATE BUCKET");
            }
        }
   }
   
    /**
    * The following method is used to read the object in S3,to which the given file is uploaded   
    *@param bucketName
    *@param key
    *@return The InputStream of object from S3
    */
   public InputStream getFile(String bucketName,String key) throws S3Exception {
        InputStream in=null;
        try{
            GetObjectRequest objectRequest = GetObjectRequest
            .builder()
            .key(key)
            .bucket(bucketName)
            .build();
            // ResponseTransformer.toInputStream streams the body as it is read, so the HTTP
            // connection stays open until the returned stream is closed.
            ResponseInputStream<GetObjectResponse> responseInputStream= s3Client.getObject(objectRequest, ResponseTransformer.toInputStream());
            return responseInputStream;
        }catch(S3Exception e){
            // logS3Exception rethrows, so a failed request surfaces as an S3Exception rather than
            // a null stream.
            logS3Exception(e,"FILE READ");
        }
        return in;
    }
   
    public Bucket [] listAllBuckets() throws S3Exception{
        Bucket [] buckets=null;
        try{
            // A single listBuckets call returns the buckets owned by the credentials; null is
            // returned only if the response carries no list.
            ListBucketsResponse response = s3Client.listBuckets();
            List<Bucket> bucketList= response.buckets();
            if(bucketList!=null){
                buckets=bucketList.toArray(new Bucket[bucketList.size()]);
            } 
        }
        catch(S3Exception s3Exception){
            logS3Exception(s3Exception,"LIST BUCKETS");
        }
        return buckets;
    }
    
    
    public S3Object [] listFiles(String bucketName,String prefix, String delimiter) throws S3Exception
    { 
        S3Object [] files= null;
        try{
            // Only bucket and prefix are sent, and the result is collected from every page of the listing.
            ListObjectsV2Request listObjectsV2Request=ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix).build();
            // The paginator fetches pages lazily as the stream is consumed, so every page request
            // happens inside toArray, and an S3Exception from any page is caught below.
            files=s3Client.listObjectsV2Paginator(listObjectsV2Request).contents().stream().toArray(S3Object[]::new);
        }catch(S3Exception s3Exception){
            LOG.info("Exception while listing files for bucket:", s3Exception);
            throw s3Exception;
        }
        return files;
    }
    
    /**
     * 
     * Closes the s3 client object.To be called when client object that is created is no longer needed
     */
    public void closeS3Client()
    {
        // Afterwards S3DFSClient.closeClient drops its reference to this store, so the next
        // operation builds a new one.
        s3Client.close();
    }
    
    /**
     * Always rethrows e after logging, so every catch block that calls it still ends its method
     * with the original exception.
     */
    private void logS3Exception(S3Exception e,String operation) throws S3Exception{
        // The label is joined directly to the error code, so "FILE READ" with code "NoSuchKey"
        // logs as "FILE READNoSuchKey".
        LOG.warn("Error while doing s3 operation:"+operation+e.awsErrorDetails().errorCode()+" "
                + e.awsErrorDetails().errorMessage(),e);
        throw e;
    }
    
    public boolean headObject(String bucketName,String key){
         HeadObjectRequest headObjectRequest=HeadObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build();
      try{
          // A HEAD request fetches only metadata, so existence is checked without downloading the
          // body.
          s3Client.headObject(headObjectRequest);
          return true;
      }catch(S3Exception e){
          // Only NoSuchKeyException counts as absent; every other S3 error is rethrown unchanged.
          if(e instanceof NoSuchKeyException){
              return false;
          }
          throw e;
      }
    }
    
    /**
     * Used to delete a file in s3

     * @param bucketname: Used to delete the specified file
     * @param key: Used to delete the specified file
     * @throws S3Exception 
     */
    public void  deleteFile(String bucketname, String key) throws S3Exception{
       try{ 
        DeleteObjectRequest deleteObjectRequest=DeleteObjectRequest.builder().bucket(bucketname).key(key).build();
         // Failures are logged with the label "FILE DELETE" and rethrown by logS3Exception.
         s3Client.deleteObject(deleteObjectRequest);
       }
       catch(S3Exception e){
           logS3Exception(e,"FILE DELETE");
       }
    }
    
   }
