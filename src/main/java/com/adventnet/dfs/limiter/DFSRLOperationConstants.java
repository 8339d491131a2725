/*
 * Enumerates the rate-limited operation kinds; each carries a name, a numeric code that
 * configuration lookups compare against, and a default per-period permit count that seeds the
 * configuration builder.
 */
package com.adventnet.dfs.limiter;

public enum DFSRLOperationConstants {

	WRITE("WRITE", 0, 2500),
	READ("READ", 1, 3000),
	DELETE("DELETE", 2, 800),
	LIST("LIST", 3, 800),
	OTHER("OTHER", 4, 800),
	ATOMIC("ATOMIC", 5, 50);

	public final String opName;
	public final int opCode;
	public final int defaultLimit;

	DFSRLOperationConstants(String opName, int opCode, int defaultLimit) {
		this.opName = opName;
		this.opCode = opCode;
		this.defaultLimit = defaultLimit;
	}

	public int getOpCode() {
		return this.opCode;
	}

	public String getOpName() {
		return this.opName;
	}

	public int getDefaultLimit() {
		return this.defaultLimit;
	}
  }
