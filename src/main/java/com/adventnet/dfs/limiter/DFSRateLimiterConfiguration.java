/*
 * Holds one fixed set of per-operation permit counts and timing settings, built through Builder
 * from the enum defaults and optionally overridden by a JSON object. getLimit and the two
 * RateLimiterConfig factories choose a limit by comparing an operation code with each enum
 * constant's code, and any code that matches none of them gets the other limit. The remote
 * variants multiply the chosen limit by drLimitFactor. The factories turn that limit into a
 * resilience4j RateLimiterConfig, reading both the refresh period and the wait timeout as
 * milliseconds.
 */
package com.adventnet.dfs.limiter;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;

import java.time.Duration;

import org.json.JSONObject;

public class DFSRateLimiterConfiguration {
	/**
	 * Each limit is the number of permits allowed per limitRefreshTime window. limitRefreshTime
	 * and timedOutDuration are milliseconds, and drLimitFactor multiplies every limit for remote
	 * connections.
	 */
	public final int writeLimit;
	public final int readLimit;
	public final int deleteLimit;
	public final int listLimit;
	public final int otherLimit;
	public final int atomicLimit;
	public final int limitRefreshTime;
	public final int timedOutDuration;
	public final int drLimitFactor;

	public DFSRateLimiterConfiguration(int writeLimit, int readLimit, int deleteLimit, int listLimit,int otherLimit,int atomicLimit ,int limitRefreshTime, int timedOutDuration, int drLimitFactor){
		this.writeLimit = writeLimit;
		this.readLimit = readLimit;
		this.deleteLimit = deleteLimit;
		this.listLimit = listLimit;
		this.otherLimit = otherLimit;
		this.atomicLimit = atomicLimit;
		this.limitRefreshTime = limitRefreshTime;
		this.timedOutDuration = timedOutDuration;
		this.drLimitFactor = drLimitFactor;
	}

	/**
	 * The builder starts from the defaults, so callers override only what they need.
	 */
	public static Builder customRLValues(){
		return new Builder();
	}

	/**
	 * Produces write 2500, read 3000, delete, list and other 800, atomic 50, a 60000 ms refresh, a
	 * 0 ms timeout and a factor of 4.
	 */
	public static DFSRateLimiterConfiguration ofDefaultRLValues(){
		return new Builder().build();
	}

	public int getWriteLimit() {
		return writeLimit;
	}

	public int getReadLimit() {
		return readLimit;
	}

	public int getDeleteLimit() {
		return deleteLimit;
	}

	public int getListLimit() {
		return listLimit;
	}

	public int getOtherLimit() {
		return otherLimit;
	}

	public int getLimitRefreshTime() {
		return limitRefreshTime;
	}

	public int getTimedOutDuration() {
		return timedOutDuration;
	}

	@Override
	public String toString() {
		// drLimitFactor is not included in this text.
		return String.format("DFSRateLimiterConfiguration{write=%s,read=%s,delete=%s,list=%s,other=%s,atomic=%s,refresh=%s,timeout=%s}",
				writeLimit, readLimit, deleteLimit, listLimit, otherLimit, atomicLimit, limitRefreshTime, timedOutDuration);
	}
	
	/**
	 * Returns equality rather than an ordering. drLimitFactor is not compared, so two
	 * configurations that differ only in that factor return true. A null argument throws when its
	 * fields are read.
	 */
	public boolean compareTo(DFSRateLimiterConfiguration otherDFSRLConfig) {
		if( this.writeLimit == otherDFSRLConfig.writeLimit && this.readLimit == otherDFSRLConfig.readLimit && this.deleteLimit == otherDFSRLConfig.deleteLimit && this.listLimit == otherDFSRLConfig.listLimit && this.otherLimit == otherDFSRLConfig.otherLimit && this.atomicLimit == otherDFSRLConfig.atomicLimit && this.timedOutDuration == otherDFSRLConfig.timedOutDuration && this.limitRefreshTime == otherDFSRLConfig.limitRefreshTime ) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * With the defaults, WRITE gives 2500 locally and 2500 * 4 = 10000 remotely. OTHER's code 4,
	 * or an unknown code such as 9, falls to the last branch and gives 800 locally or 3200
	 * remotely.
	 */
	public int getLimit(int opCode, boolean isRemoteConnection){
		if(opCode == DFSRLOperationConstants.WRITE.getOpCode()){
			return (isRemoteConnection) ? writeLimit * drLimitFactor : writeLimit;
		}else if(opCode == DFSRLOperationConstants.READ.getOpCode()){
			return (isRemoteConnection) ? readLimit * drLimitFactor : readLimit;
		}else if(opCode == DFSRLOperationConstants.DELETE.getOpCode()){
			return (isRemoteConnection) ? deleteLimit * drLimitFactor : deleteLimit;
		}else if(opCode == DFSRLOperationConstants.LIST.getOpCode()){
			return (isRemoteConnection) ? listLimit * drLimitFactor : listLimit;
		}else if(opCode == DFSRLOperationConstants.ATOMIC.getOpCode()){
			return (isRemoteConnection) ? atomicLimit * drLimitFactor : atomicLimit;
		}else {
			return (isRemoteConnection) ? otherLimit * drLimitFactor : otherLimit;
		}
	}

	/**
	 * Uses the same selection as the local branch of getLimit and builds a new config object on
	 * every call.
	 */
	public RateLimiterConfig getRLConfig(int opCode){
		if(opCode == DFSRLOperationConstants.WRITE.getOpCode()){
			return constructRateLimiterConfig(writeLimit, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.READ.getOpCode()){
			return constructRateLimiterConfig(readLimit, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.DELETE.getOpCode()){
			return constructRateLimiterConfig(deleteLimit, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.LIST.getOpCode()){
			return constructRateLimiterConfig(listLimit, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.ATOMIC.getOpCode()){
			return constructRateLimiterConfig(atomicLimit, limitRefreshTime, timedOutDuration);
		}else {
			return constructRateLimiterConfig(otherLimit, limitRefreshTime, timedOutDuration);
		}
	}

	/**
	 * With the defaults, READ gives 3000 * 4 = 12000 permits per 60000 ms window.
	 */
	public RateLimiterConfig getRemoteRLConfig(int opCode){
		if(opCode == DFSRLOperationConstants.WRITE.getOpCode()){
			return constructRateLimiterConfig(writeLimit * drLimitFactor, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.READ.getOpCode()){
			return constructRateLimiterConfig(readLimit * drLimitFactor, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.DELETE.getOpCode()){
			return constructRateLimiterConfig(deleteLimit * drLimitFactor, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.LIST.getOpCode()){
			return constructRateLimiterConfig(listLimit * drLimitFactor, limitRefreshTime, timedOutDuration);
		}else if(opCode == DFSRLOperationConstants.ATOMIC.getOpCode()){
			return constructRateLimiterConfig(atomicLimit * drLimitFactor , limitRefreshTime, timedOutDuration);
		}else {
			return constructRateLimiterConfig(otherLimit * drLimitFactor, limitRefreshTime, timedOutDuration);
		}
	}

	public static class Builder{
		private int writeLimit = DFSRLOperationConstants.WRITE.getDefaultLimit();
		private int readLimit = DFSRLOperationConstants.READ.getDefaultLimit();
		private int deleteLimit = DFSRLOperationConstants.DELETE.getDefaultLimit();
		private int listLimit = DFSRLOperationConstants.LIST.getDefaultLimit();
		private int otherLimit = DFSRLOperationConstants.OTHER.getDefaultLimit();
		private int atomicLimit = DFSRLOperationConstants.ATOMIC.getDefaultLimit();
		/**
		 * The default window is one minute. A 0 ms timeout means a resilience4j permission request
		 * does not wait for a permit to free up.
		 */
		private int limitRefreshTime = 60000;
		private int timedOutDuration = 0;
		private int drLimitFactor = 4;

		public Builder() {
		}

		public DFSRateLimiterConfiguration build(){
			return new DFSRateLimiterConfiguration(writeLimit,readLimit,deleteLimit,listLimit,otherLimit,atomicLimit,limitRefreshTime,timedOutDuration,drLimitFactor);
		}

		public Builder writeLimit(int writeLimit) {
			this.writeLimit = writeLimit;
			return this;
		}

		public Builder readLimit(int readLimit) {
			this.readLimit = readLimit;
			return this;
		}

		public Builder deleteLimit(int deleteLimit) {
			this.deleteLimit = deleteLimit;
			return this;
		}

		public Builder listLimit(int listLimit) {
			this.listLimit = listLimit;
			return this;
		}

		public Builder otherLimit(int otherLimit) {
			this.otherLimit = otherLimit;
			return this;
		}

		public Builder limitRefreshTime(int limitRefreshTime) {
			this.limitRefreshTime = limitRefreshTime;
			return this;
		}
		
		public Builder timedOutDuration(int timedOutDuration) {
			this.timedOutDuration = timedOutDuration;
			return this;
		}

		/**
		 * Only keys that are present replace the current value. For example,
		 * {"write":100,"refresh":1000} gives write 100 and a 1000 ms window and keeps every other
		 * default. Fields are assigned in order, so a non-numeric value makes getInt throw after
		 * the earlier fields have already changed.
		 */
		public Builder ofRLJSONConfig(JSONObject configJSON){
			this.writeLimit = (configJSON.has("write")) ? configJSON.getInt("write") : this.writeLimit;
			this.readLimit = (configJSON.has("read")) ? configJSON.getInt("read") : this.readLimit;
			this.deleteLimit = (configJSON.has("delete")) ? configJSON.getInt("delete") : this.deleteLimit;
			this.listLimit = (configJSON.has("list")) ? configJSON.getInt("list") : this.listLimit;
			this.otherLimit = (configJSON.has("other")) ? configJSON.getInt("other") : this.otherLimit;
			this.atomicLimit = (configJSON.has("atomic")) ? configJSON.getInt("atomic") : this.atomicLimit;
			this.limitRefreshTime = (configJSON.has("refresh")) ? configJSON.getInt("refresh") : this.limitRefreshTime;
			this.timedOutDuration = (configJSON.has("timeout")) ? configJSON.getInt("timeout") : this.timedOutDuration;
			this.drLimitFactor = (configJSON.has("drLimitFactor")) ? configJSON.getInt("drLimitFactor") : this.drLimitFactor;
			return this;
		}
	}

	/**
	 * limitForPeriod is the number of permits in each cycle, and both durations are converted from
	 * milliseconds.
	 */
	private RateLimiterConfig constructRateLimiterConfig(int limit, int limitRefreshTime, int timedOutDuration){
		return RateLimiterConfig.custom()
				.limitForPeriod(limit)
				.limitRefreshPeriod(Duration.ofMillis(limitRefreshTime))
				.timeoutDuration(Duration.ofMillis(timedOutDuration))
				.build();
	}
}
