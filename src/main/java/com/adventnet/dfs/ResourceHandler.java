package com.adventnet.dfs;

import com.adventnet.dfs.util.InputValidationUtil;
import com.zoho.zdfs.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.apache.hadoop.dfs.DistributedFileSystem;

/**
 * Resource Handler is used to keep track of resource during write requests
 * Resource Handler will be available within ResponseObject (WriteResponse)
 * Once write is success, you can delete the older resources by using deleteOldResource API
 */
public class ResourceHandler {

    /**
     * Stays true unless setDeleteOldResource(false) is called, so a completed write removes the
     * old resource by default.
     */
    private boolean deleteOldResource = true;
    DFSClient client = null;
    FileMeta oldResourceMeta;
    FileMeta newResourceMeta;

    ResourceHandler(DFSClient dfsClient) {
        this.client = dfsClient;
    }
    String dateOfDeletion = null;

    /**
     * The stored path puts the block name between the parent and the file name; "/a/f.txt" with
     * block name "b" gives "/a/b/f.txt". A path with no parent directory throws
     * NullPointerException.
     */
    protected void setOldResource(String fullPath, String blockId) throws DFSException {
        FileMeta fileMeta = new FileMeta();
        Path filePath = Paths.get(fullPath);
        String parentPath = filePath.getParent().toString();
        String fileName = filePath.getFileName().toString();
        String blockName = InputValidationUtil.getBlkId(blockId);
        fileMeta.setFullPath(Paths.get(parentPath, blockName, fileName).toString());
        fileMeta.setBlockId(blockId);
        fileMeta.setGridId(InputValidationUtil.getGridId(blockId));
        fileMeta.setBlockName(blockName);
        this.oldResourceMeta=fileMeta;
    }

    protected void setNewResource(WriteResponse response, String blockId) {
        FileMeta fileMeta = new FileMeta();
        Path filePath = Paths.get(response.getFilePath());
        String blockName=null;
        // A bad block id is only logged, but blockName then stays null and Paths.get below throws
        // NullPointerException.
        try {
            blockName = InputValidationUtil.getBlkId(blockId);
        } catch (DFSException e) {
            client.logInfoMessage("BlockId is not set properly in writeResponse::"+ StringUtils.stringifyException(e));
        }
        String parentPath = filePath.getParent().toString();
        String fileName = filePath.getFileName().toString();
        fileMeta.setFullPath(Paths.get(parentPath, blockName, fileName).toString());
        fileMeta.setBlockId(blockId);
        fileMeta.setGridId(InputValidationUtil.getGridId(blockId));
        fileMeta.setBlockName(blockName);
        this.newResourceMeta=fileMeta;
    }

    // Delete Older Resource only if deleteOldResource is true.
    // By default, it is true.
    protected void deleteOldResource() {
        DistributedFileSystem dfs = null;
        // oldResourceMeta must have been set by setOldResource; otherwise the NullPointerException
        // is caught and only logged.
        if (!deleteOldResource) {
            client.logInfoMessage("Not deleting as deleteOldResource is set to false: " + oldResourceMeta);
            return;
        }
        try {
            dfs = DFSClientPool.getDFSConnection(oldResourceMeta.getGridId(), true);
            // delete the file path of the old resource
            com.zoho.zdfs.fs.Path path = new com.zoho.zdfs.fs.Path(this.oldResourceMeta.getFullPath());
            dfs.delete(path, true);
            // dateOfDeletion is set only when delete does not throw. The connection is closed in
            // finally either way.
            dateOfDeletion = LocalDate.now().toString();
        } catch (Exception e) {
            client.logInfoMessage("Exception while deleting old resource " + StringUtils.stringifyException(e));
        } finally {
            if (dfs != null) {
                try {
                    dfs.close();
                } catch (Exception e) {
                    client.logInfoMessage("Exception while closing dfs connection in resource handler " + StringUtils.stringifyException(e));
                }
            }
        }
    }

    // Set this flag to false, to keep both old and new resource.
    public void setDeleteOldResource(boolean deleteOldResource) {
        this.deleteOldResource = deleteOldResource;
    }
}
