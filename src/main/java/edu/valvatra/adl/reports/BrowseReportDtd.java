/*
 * Describes the ADL browse report grammar as static tables passed to XmlDtd: element codes,
 * element descriptions, a name-to-code map, a state transition table and its accepting states. The
 * element codes also serve as indices into the elements array and as column positions in every
 * stateTable row. So the constants, the array order, the name map and the table columns must
 * change together when an element is added. BrowseReportParser and BrowseReportValidator each
 * build an instance and hand it to ValidatingXmlParser.
 */
package edu.valvatra.adl.reports;

import java.util.Hashtable;

/** An XML DTD that represents ADL browse reports.
 *
 */

public final class BrowseReportDtd extends XmlDtd {

    // Element code definitions in alphabetical order.
    public static final int E_ADL_BROWSE_REPORT = 0;
    /**
     * Codes run from 0 to 7 in alphabetical name order, and each value is the index of its entry
     * in elements and of its column in stateTable.
     */
    public static final int E_FORMAT            = 1;
    public static final int E_HEIGHT            = 2;
    public static final int E_IDENTIFIER        = 3;
    public static final int E_IMAGE             = 4;
    public static final int E_TRANSFER_SIZE     = 5;
    public static final int E_URL               = 6;
    public static final int E_WIDTH             = 7;

    // Attribute code definitions for the 'transfer-size' tag.
    public static final int A_TRANSFER_SIZE_UNIT = 0;

    // The possible values for attribute 'transfer-size.unit'.
    private static Hashtable unitSymbols = new Hashtable();
    static {
        // The keys B and KB are the accepted values of the unit attribute; BrowseReportParser
        // multiplies a KB transfer size by 1024, so 3 KB becomes 3072 bytes.
        unitSymbols.put("B", "x");
        unitSymbols.put("KB", "x");
    }

    // Element descriptions.
    private static Element[] elements = new Element[] {
        /* 0 */ new Element("ADL-browse-report", 2, false, false, new Attribute[0]),
        /* 1 */ new Element("format",            1, true,  false, new Attribute[0]),
        /* 2 */ new Element("height",            1, true,  false, new Attribute[0]),
        /* 3 */ new Element("identifier",        1, true,  false, new Attribute[0]),
        /* 4 */ new Element("image",             4, false, false, new Attribute[0]),
        /* 5 */ new Element("transfer-size",     1, true,  false,
            new Attribute[] {
                new Attribute("unit", false, unitSymbols, "B")
            }
        ),
        /* 6 */ new Element("url",               1, true,  false, new Attribute[0]),
        /* 7 */ new Element("width",             1, true,  false, new Attribute[0])
    };

    // Mapping between element names and element codes.
    private static Hashtable elementNameCodeMapping = new Hashtable();
    static {
        // Names here must match those in elements exactly, because a name's code selects both its
        // description and its table column.
        elementNameCodeMapping.put("ADL-browse-report", new Integer(E_ADL_BROWSE_REPORT));
        elementNameCodeMapping.put("format",            new Integer(E_FORMAT           ));
        elementNameCodeMapping.put("height",            new Integer(E_HEIGHT           ));
        elementNameCodeMapping.put("identifier",        new Integer(E_IDENTIFIER       ));
        elementNameCodeMapping.put("image",             new Integer(E_IMAGE            ));
        elementNameCodeMapping.put("transfer-size",     new Integer(E_TRANSFER_SIZE    ));
        elementNameCodeMapping.put("url",               new Integer(E_URL              ));
        elementNameCodeMapping.put("width",             new Integer(E_WIDTH            ));
    }

    // Transition table.
    private static byte[][] stateTable = new byte[][] {
    /* ADL- browse report ------------- */
    /*                   format           
                             height          
                                identifier      
                                   image        
                                      transfer-size
                                         url          
                                            width */
    /* 0     */   new byte[] { 1, -128, -128, -128, -128, -128, -128, -128 },
    /* 1 ACC */   new byte[] { -128, -128, -128, -128, -128, -128, -128, -128 },
    /* 2     */   new byte[] { -128, -128, -128, 1, -128, -128, -128, -128 },
    /* 3 ACC */   new byte[] { -128, -128, -128, -128, 0, -128, -128, -128 },
    /* 4     */   new byte[] { -128, -128, -128, -128, -128, -128, 1, -128 },
    /* 5 ACC */   new byte[] { -128, 3, -128, -128, -128, 1, -128, 2 },
    /* 6 ACC */   new byte[] { -128, -128, -128, -128, -128, -128, -128, -128 },
    /* 7     */   new byte[] { -128, -128, 2, -128, -128, -128, -128, -128 },
    /* 8 ACC */   new byte[] { -128, -128, -128, -128, -128, -2, -128, -1 },
    /* 9 ACC */   new byte[] { -128, -128, -128, -128, -128, -3, -128, -128 }
    };

    /**
     * Holds one flag per stateTable row, ten in all, and its true entries are the rows marked ACC
     * in the table comments (1, 3, 5, 6, 8 and 9), so a new table row needs a flag here too.
     */
    private static boolean[] finalStates =
        new boolean[] { false, true, false, true, false, true, true, false, true, true };

    /** Constructor. */

    public BrowseReportDtd () {
        // All four arguments are static, so every BrowseReportDtd instance shares the same tables.
        super(elements, elementNameCodeMapping, stateTable, finalStates);
    }

} // End BrowseReportDtd.
