/*
 * Lists the client kinds, each with a numeric value and a name-node id pattern returned by
 * getPrefix. getClientType maps a value back to a kind by scanning in declaration order.
 */
package com.adventnet.dfs;

public enum  ClientType {

    /**
     * DEFAULT and MAIN share value 1, so getClientType(1) returns DEFAULT.
     */
    DEFAULT(1, "^NN\\d+$"),
    MAIN(1, "^NN\\d+$"),
    SEARCH(2, "^NN_Search\\d*$"),
    REMOTE(3, "^NNRSB\\d*$"),
    /**
     * S3 and LOCAL carry the text "NA" instead of an anchored pattern.
     */
    S3(7, "NA"),
    LOCAL(8, "NA"),
    CRM_IMAP(9, "^NNCRMIMAP\\d+$"),
    NNG(10, "^NNG\\d+$"),
    IAM(11, "^NNIAM\\d+$"),
    TEMP_STORAGE(12, "^NNTEMP\\d+$"),
    COLD_STORAGE(13, "^NNCOLD\\d+$"),
    /**
     * Allows zero to two digits: "NNAMW" and "NNAMW12" match, but "NNAMW123" does not.
     */
    AMW(14, "^NNAMW[\\d]{0,2}$"),
    ECA(17, "^NNECA\\d+$"),
    ECB(18, "^NNECB\\d+$"),
    ECC(19, "^NNECC\\d+$"),
    ECD(20, "^NNECD\\d+$"),
    ECE(21, "^NNECE\\d+$"),
    ECF(22, "^NNECF\\d+$"),
    ECG(23, "^NNECG\\d+$"),
    ECH(24, "^NNECH\\d+$"),
    ECI(25, "^NNECI\\d+$"),
    ECJ(26, "^NNECJ\\d+$"),
    ECZ(27, "^NNECZ\\d+$"),
    STRATUS(16, "^NNSTRATUS\\d+$")

    ;

    private final int value;
    private final String prefix;

    public int getValue() {return value; }

    ClientType(int value, String prefix) {
        this.value = value;
        this.prefix = prefix;
    }

    public static ClientType getClientType(int value) {
        for(ClientType t : ClientType.values()) {
            if(t.getValue() == value) {
                return t;
            }
        }
        // Values no constant uses, such as 4 or 15, return null.
        return null;
    }

    public String getPrefix() {
        return prefix;
    }
}
