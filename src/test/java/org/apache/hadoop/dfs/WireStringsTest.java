package org.apache.hadoop.dfs;

import com.zoho.zdfs.io.WritableFactories;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WireStringsTest {

    private static DataInputStream roundTrip(com.zoho.zdfs.io.Writable w) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        w.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void dnStatusInfoTravelsThroughTextAndSplitsTheInfoPort() throws IOException {
        DNStatusInfo sent = new DNStatusInfo("127.0.0.2:50010:8511", true, 3);
        sent.setAdminState("Décommissioned");
        DataInputStream in = roundTrip(sent);
        DNStatusInfo got = (DNStatusInfo) WritableFactories.newInstance(DNStatusInfo.class);
        got.readFields(in);
        assertEquals("127.0.0.2:50010", got.getHostName());
        assertEquals(8511, got.getInfoPort());
        assertEquals("Décommissioned", got.getAdminState());
        assertEquals(3, got.getNumBlocks());
        assertEquals(-1, in.read());
    }

    @Test
    void fileAttributeNameIsUtf8WithTheReadUtfFraming() throws IOException {
        DataInputStream in = roundTrip(new ZohoFileAttribute("dossier/été.txt", 42));
        assertEquals("dossier/été.txt", in.readUTF());
        assertEquals(42, in.readLong());
        ZohoFileAttribute got = new ZohoFileAttribute();
        got.readFields(roundTrip(new ZohoFileAttribute("dossier/été.txt", 42)));
        assertEquals("dossier/été.txt", got.getFileName());
        assertEquals(42, got.getFileLength());
    }
}
