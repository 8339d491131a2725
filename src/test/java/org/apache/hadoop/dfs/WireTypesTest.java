/*
 * Checks the wire formats of several Writable types. written serialises a value to bytes and
 * returns a stream over them. roundTrip reads those bytes into a fresh instance that
 * WritableFactories makes for the given class, so each round trip depends on the type's factory
 * being registered. The tests cover a located block on the wire and through its JSON form, block
 * and plain data node commands, the data node status record and the file attribute, whose name is
 * checked against readUTF framing.
 */
package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.Writable;
import com.zoho.zdfs.io.WritableFactories;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WireTypesTest {

    static DataInputStream written(Writable w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        w.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static <T extends Writable> T roundTrip(Writable w, Class<T> c) throws IOException {
        // The empty instance comes from the factory for c rather than a constructor, so a missing
        // factory fails here.
        Writable read = WritableFactories.newInstance(c);
        read.readFields(written(w));
        return c.cast(read);
    }

    static DatanodeInfo dn(String name) {
        // Capacity 1000 and remaining 300 give the 700 of used space that the located block test
        // checks.
        return new DatanodeInfo(name, "DS-" + name, 50075, 1000, 300, "/rack1");
    }

    @Test
    void locatedBlockKeepsItsBlockAndLocationsOnTheWireAndInJson() throws Exception {
        // A negative id and the archived version. The round trip must keep the id's sign in the
        // block name, plus the size, the created time and the archived flag.
        LocatedBlock archived = new LocatedBlock(new Block(-7, 42, 1700000000000L, Block.ARCHIVED_VERSION),
                new DatanodeInfo[] {dn("127.0.0.2:50010"), dn("127.0.0.3:50010")});
        // A live block with no locations and an explicit block id string, covering an empty
        // location list in the JSON form.
        LocatedBlock live = new LocatedBlock(new Block(8, 5, 1, 1700000000001L), new DatanodeInfo[0], "blk_8");

        LocatedBlock read = roundTrip(archived, LocatedBlock.class);
        assertEquals("blk_-7", read.getBlock().getBlockName());
        assertEquals(42, read.getBlock().getNumBytes());
        assertEquals(1700000000000L, read.getBlock().getCreatedTime());
        assertTrue(read.getBlock().isArchived());
        assertEquals(2, read.getLocations().length);
        DatanodeInfo loc = read.getLocations()[1];
        assertEquals("127.0.0.3:50010", loc.getName());
        assertEquals("127.0.0.3", loc.getHost());
        assertEquals(50075, loc.getInfoPort());
        assertEquals("DS-127.0.0.3:50010", loc.getStorageID());
        // 1000 minus 300 from dn, checked as used space.
        assertEquals(700, loc.getCapacity() - loc.getRemaining());
        assertEquals("/rack1", loc.getNetworkLocation());

        // Both blocks go through one JSON string and come back in their order.
        LocatedBlock[] json = LocatedBlock.createLocatedBlocks(LocatedBlock.getJSONString(new LocatedBlock[] {archived, live}));
        assertEquals(archived.getBlock(), json[0].getBlock());
        assertTrue(json[0].getBlock().isArchived());
        assertEquals(archived.getLocations()[0].getName(), json[0].getLocations()[0].getName());
        assertFalse(json[1].getBlock().isArchived());
        assertEquals(1700000000001L, json[1].getBlock().getVersion());
        assertEquals("blk_8", json[1].getBlockId());
    }

    @Test
    void commandsComeFromTheirOwnFactoriesAndReadBackWhatWasWritten() throws Exception {
        BlockCommand transfer = new BlockCommand(new Block[] {new Block(1, 10), new Block(2, 20)},
                new DatanodeInfo[][] {{dn("127.0.0.2:50010"), dn("127.0.0.3:50010")}, {dn("127.0.0.4:50010")}});
        // The factory for the base command class must produce a DatanodeCommand.
        assertInstanceOf(DatanodeCommand.class, WritableFactories.getFactory(DatanodeCommand.class).newInstance());

        BlockCommand read = roundTrip(transfer, BlockCommand.class);
        assertEquals(DatanodeProtocol.DataNodeAction.DNA_TRANSFER, read.action);
        assertArrayEquals(transfer.getBlocks(), read.getBlocks());
        assertEquals(2, read.getTargets()[0].length);
        assertEquals("127.0.0.4:50010", read.getTargets()[1][0].getName());
        // The command was built without file-deletion info, which must come back as an empty array
        // rather than null.
        assertEquals(0, read.getFileDelInfo().length);

        DatanodeCommand plain = roundTrip(new DatanodeCommand(DatanodeProtocol.DataNodeAction.DNA_BLOCKSYNC), DatanodeCommand.class);
        assertEquals(DatanodeProtocol.DataNodeAction.DNA_BLOCKSYNC, plain.action);
    }

    @Test
    void dnStatusInfoTravelsThroughTextAndSplitsTheInfoPort() throws IOException {
        DNStatusInfo sent = new DNStatusInfo("127.0.0.2:50010:8511", true, 3);
        // A non-ASCII admin state checks that the text encoding survives the round trip.
        sent.setAdminState("Décommissioned");
        DataInputStream in = written(sent);
        DNStatusInfo got = (DNStatusInfo) WritableFactories.newInstance(DNStatusInfo.class);
        got.readFields(in);
        // The name written as host:port:infoPort comes back split, with the last part as the info
        // port.
        assertEquals("127.0.0.2:50010", got.getHostName());
        assertEquals(8511, got.getInfoPort());
        assertEquals("Décommissioned", got.getAdminState());
        assertEquals(3, got.getNumBlocks());
        // -1 shows that readFields consumed every written byte.
        assertEquals(-1, in.read());
    }

    @Test
    void fileAttributeNameIsUtf8WithTheReadUtfFraming() throws IOException {
        DataInputStream in = written(new ZohoFileAttribute("dossier/été.txt", 42));
        // The name is read with readUTF directly, so write must use the framing readUTF expects,
        // followed by the length as a long.
        assertEquals("dossier/été.txt", in.readUTF());
        assertEquals(42, in.readLong());
        ZohoFileAttribute got = new ZohoFileAttribute();
        // Fresh bytes are written because the stream above has already been consumed.
        got.readFields(written(new ZohoFileAttribute("dossier/été.txt", 42)));
        assertEquals("dossier/été.txt", got.getFileName());
        assertEquals(42, got.getFileLength());
    }
}
