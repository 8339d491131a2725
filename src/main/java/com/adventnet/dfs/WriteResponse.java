package com.adventnet.dfs;

/**
 * Response object after the File upload
 * By default, the old resource is deleted at the end of write operation
 * (when the block id is read from a completed response).
 * inorder to disable that behaviour 
 * i.e when you want keep old resource after write requests
 * pls set resourceHandler.setDeleteOldResource(false) 
 *
 */
public class WriteResponse extends DFSResponse {

	private String resourceId;
	private String blockId;
	private String gridId;
	private String filePath;
	private ResourceHandler resourceHandler;

	private WriteResponse(WriteResponseBuilder builder) {
		this.filePath = builder.filePath;
		this.resourceId = builder.resourceId;
		this.blockId = builder.blockId;
		this.gridId = builder.gridId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getBlockId() {
		// On a completed request the id becomes "gridId:<id>" with any text up to and including
		// "blk_" dropped, unless it starts with "NN"; grid "g1" and "blk_42" give "g1:42".
		String id = blockId;
		if (isRequestComplete) {
			if (id != null) {
				if (!id.startsWith("NN")) {
					if (id.indexOf("blk_") == -1) {
						id = gridId + ":" + id;
					} else {
						id = gridId + ":" + id.substring(id.indexOf("blk_") + 4);
					}
				}
			}
			
			// The first completed read also records the new resource and deletes the old one.
			// Clearing the handler stops later calls from deleting again.
			if(resourceHandler != null) {
				resourceHandler.setNewResource(this, id);
				resourceHandler.deleteOldResource();
				resourceHandler=null;
			}
		}
		return id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public ResourceHandler getResourceHandler() {
		return resourceHandler;
	}

	protected void setResourceHandler(ResourceHandler resourceHandler) {
		this.resourceHandler = resourceHandler;
	}

	public static class WriteResponseBuilder {
		String resourceId;
		String blockId;
		String gridId;
		String filePath;

		/**
		 * @param gridId
		 *            grid of the file
		 * @param resourceId
		 *            id of the resource
		 * @param filePath
		 *            Path of the file in the DFS cluster
		 */
		public WriteResponseBuilder(String gridId, String resourceId, String filePath) {
			this.filePath = filePath;
			this.resourceId = resourceId;
			this.gridId = gridId;
		}

		public WriteResponse build() {
			return new WriteResponse(this);
		}
	}
}
