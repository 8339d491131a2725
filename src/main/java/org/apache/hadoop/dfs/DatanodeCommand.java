/*
 * Carries one datanode action as a Writable that serializes only the enum value.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableUtils;

class DatanodeCommand implements Writable {
    DatanodeProtocol.DataNodeAction action;

    static {                                      // register a ctor
        WritableFactories.setFactory(DatanodeCommand.class,() -> new DatanodeCommand());
    }

    /**
     * The no-argument form starts as DNA_UNKNOWN until readFields fills it in.
     */
    public DatanodeCommand() {
        this(DatanodeProtocol.DataNodeAction.DNA_UNKNOWN);
    }

    public DatanodeCommand(DatanodeProtocol.DataNodeAction action) {
        this.action = action;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Must stay in step with readFields, which reads the same single enum.
        WritableUtils.writeEnum(out, action);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        action = WritableUtils.readEnum(in, DatanodeProtocol.DataNodeAction.class);
    }
}
