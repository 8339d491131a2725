/*
 * Names S3 operations (client lookup, file write, read and delete, directory delete, bucket
 * creation and listing) as shared string constants.
 */
package com.adventnet.dfs.s3;

public interface S3OperationConstants {
     String GET_S3CLIENT="GET S3CLIENT";
     String UPLOAD = "FILE WRITE";
     String DOWNLOAD = "FILE READ";
     String DELETE  = "FILE DELETE";
     String DELETE_DIR = "DIRECTORY DELETE";
     String BUCKET_CREATION ="CREATE BUCKET";
     String BUCKETS_LISTING = "LIST BUCKETS";

}
