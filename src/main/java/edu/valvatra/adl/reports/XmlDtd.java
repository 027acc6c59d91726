package edu.valvatra.adl.reports;

import java.util.Hashtable;

/** The parse tables of an XML DTD, as DtdTableGenerator writes them.
 *  The document starts in state 0.  <code>stateTable[state][code]</code> is
 *  the offset from a state to the next one when an element of that code
 *  starts, or -128 where the element is not allowed.  An element's content
 *  starts in its initial state and may end only in a final state.
 *
 */

public class XmlDtd {

    /** Offset marking an element that is not allowed. */
    public static final byte NOT_ALLOWED = -128;

    /** An attribute declaration. */

    public static final class Attribute {
        final String name;
        final boolean required;
        // The allowed values as keys, or null for any value.
        final Hashtable values;
        // The default value, or null.
        final String defaultValue;

        public Attribute (String name, boolean required, Hashtable values,
                          String defaultValue) {
            this.name = name;
            this.required = required;
            this.values = values;
            this.defaultValue = defaultValue;
        }
    }

    /** An element declaration. */

    public static final class Element {
        final String name;
        final int initialState;
        // Whether character data may appear in the content.
        final boolean pcdata;
        // Whether any content is allowed.
        final boolean any;
        final Attribute[] attributes;

        public Element (String name, int initialState, boolean pcdata,
                        boolean any, Attribute[] attributes) {
            this.name = name;
            this.initialState = initialState;
            this.pcdata = pcdata;
            this.any = any;
            this.attributes = attributes;
        }
    }

    final Element[] elements;
    final Hashtable nameToCode;
    final byte[][] stateTable;
    final boolean[] finalStates;

    public XmlDtd (Element[] elements, Hashtable nameToCode,
                   byte[][] stateTable, boolean[] finalStates) {
        this.elements = elements;
        this.nameToCode = nameToCode;
        this.stateTable = stateTable;
        this.finalStates = finalStates;
    }

} // End XmlDtd.
