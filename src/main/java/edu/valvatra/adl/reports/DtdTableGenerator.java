package edu.valvatra.adl.reports;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAny;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDCardinal;
import com.wutka.dtd.DTDChoice;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEmpty;
import com.wutka.dtd.DTDEnumeration;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDMixed;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDNotationList;
import com.wutka.dtd.DTDPCData;
import com.wutka.dtd.DTDParser;
import com.wutka.dtd.DTDSequence;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Produces a Java data table from the specified XML Document Type
 * Definition.  It reads the named DTD and determines the searching
 * engine parse tables required to recognize the structure of XML
 * documents belonging to that DTD.  It generates the Java source of
 * an <code>XmlDtd</code> subclass holding those tables.
 */
public final class DtdTableGenerator {

    // Used to display human-readable debugging output describing the
    // structure of the nondeterministic finite automata.
    private static final boolean DEBUG_NFA = false;

    // Used to display human-readable debugging output describing the
    // structure of the deterministic finite automata.
    private static final boolean DEBUG_DFA = false;

    private static String c_dtdFilename;
    private static DTD c_dtd;
    private static String c_packageName;
    private static String c_className;
    private static String[] c_elementNames;
    private static int c_numElements;
    private static Hashtable c_elementNameCodeMapping;
    private static byte[][] c_stateTable;
    private static int[] c_initialStates;
    private static boolean[] c_finalStates;
    private static PrintStream c_output;

    private DtdTableGenerator () { }

    private static class ProcessingException extends Exception {
        public ProcessingException (String msg) {
            super(msg);
        }
    }

    /**
     * Main method for <code>DtdTableGenerator</code> class.<p>
     * 
     * Command line: <code>java edu.valvatra.adl.reports.DtdTableGenerator
     * dtd-filename [package-name] class-name</code>
     */
    public static void main (String[] args)
        throws IOException, ProcessingException
    {
        if (args.length < 2 || args.length > 3) {
            System.err.println(
                "usage: java edu.valvatra.adl.reports.DtdTableGenerator "
                    + "dtd-file [package-name]");
            System.err.println(
                "    class-name");
            System.exit(1);
        }

        c_dtdFilename = args[0];
        c_dtd = new DTDParser(new FileReader(args[0])).parse(true);
        if (args.length == 2) {
            c_packageName = null;
            c_className = args[1];
        } else {
            c_packageName = args[1];
            c_className = args[2];
        }

        checkAttributeContentModels();
        assignElementCodes();
        cleanElementContentModels();
        processElementContentModels();

        c_output = new PrintStream(
            new FileOutputStream(c_className + ".java"));
        output();
    }

    private static void checkAttributeContentModels ()
        throws ProcessingException
    {
        // Enumerate element declarations.
        for (Enumeration e = c_dtd.elements.elements();
                e.hasMoreElements();) {
            DTDElement element = (DTDElement) e.nextElement();
            // Enumerate attribute declarations.
            for (Enumeration f = element.attributes.elements();
                    f.hasMoreElements();) {
                DTDAttribute attribute = (DTDAttribute) f.nextElement();
                // The only attribute content models allowed are #CDATA
                // and enumerations.  Throw an exception if any other
                // attribute content model is encountered.
                if (attribute.getType() instanceof DTDNotationList ||
                        (attribute.getType() instanceof String &&
                            !attribute.getType().equals("CDATA"))) {
                    throw new ProcessingException(
                        "unsupported attribute content model: "
                            + "element " + element.getName()
                            + ", attribute " + attribute.getName());
                }
                // We don't support #FIXED attributes.
                if (attribute.getDecl().equals(DTDDecl.FIXED)) {
                    throw new ProcessingException(
                        "#FIXED attribute declaration is unsupported");
                }
            }
        }
    }

    private static void assignElementCodes ()
    {
        c_numElements = c_dtd.elements.size();

        c_elementNames = new String[c_numElements];
        int eCode = 0;
        for (Enumeration e = c_dtd.elements.elements();
                e.hasMoreElements();)
            c_elementNames[eCode++] =
                ((DTDElement) e.nextElement()).getName();

        Arrays.sort(c_elementNames);

        c_elementNameCodeMapping = new Hashtable();
        for (eCode = 0; eCode < c_numElements; eCode++)
            c_elementNameCodeMapping.put(c_elementNames[eCode],
                new Integer(eCode));
    }

    private static void cleanElementContentModels ()
        throws ProcessingException
    {
        // Enumerate element declarations.
        for (Enumeration e = c_dtd.elements.elements();
                e.hasMoreElements();) {
            DTDElement element = (DTDElement) e.nextElement();
            // Create sequence to hold element content model.
            DTDSequence holder = new DTDSequence();
            holder.add(element.getContent());
            // Walk the content model comparing cardinalities on
            // enclosing containers with those on their subitems.
            walkContentModel(element.getContent(), holder, 0);
            // Replace the original content model with the cleaned
            // one.
            element.setContent(holder.getItem(0));
        }
    }

    private static void walkContentModel (DTDItem item,
            DTDContainer parent, int index)
        throws ProcessingException
    {
        if (item instanceof DTDContainer) {
            DTDContainer cItem = (DTDContainer) item;
            // Number of valid items in this container.
            int size = cItem.getItemsVec().size();
            // Compare the cardinalities on the subitems with those on
            // the container that holds them.
            if (size == 1) {
                DTDItem subitem = cItem.getItem(0);
                // A single-item container may or may not serve a
                // useful purpose.  If it does not contribute to the
                // matching quantifiers of the element content model,
                // then it can be eliminated from the content model
                // by preserving its cardinality, if any.
                if (cItem.getCardinal().equals(DTDCardinal.NONE) ||
                        subitem.getCardinal().equals(DTDCardinal.NONE)) {
                    if (!cItem.getCardinal().equals(DTDCardinal.NONE)) {
                        subitem.setCardinal(cItem.getCardinal());
                    }
                    // Replace the container by its subitem in the
                    // parent, at the same index.
                    parent.setItem(subitem, index);
                    walkContentModel(subitem, parent, index);
                } else
                    throw new ProcessingException(
                        "both 1-item container and subitem have "
                        + "non-unity cardinalities");
            } else {
                for (int i = 0; i < size; i++)
                    walkContentModel(cItem.getItem(i), cItem, i);
            }
        }
    }

    // --------------------------------------------------------------

    private static void processElementContentModels ()
        throws ProcessingException
    {
        // Create a nondeterministic state machine for each element
        // content model.
        NfaMachine[] nfaMachines = new NfaMachine[c_numElements + 1];
        if (c_dtd.rootElement == null)
            throw new ProcessingException(
                "unable to determine root element");
        // The following process also applies to the content model of
        // the root element, which behaves like a sequence of one item:
        // the root element.
        nfaMachines[0] = createNfa(
            new DTDName(c_dtd.rootElement.getName()));

        for (int eCode = 0; eCode < c_numElements; eCode++) {
            DTDElement element =
                (DTDElement) c_dtd.elements.get(c_elementNames[eCode]);
            nfaMachines[eCode + 1] = createNfa(element.getContent());
            if (DEBUG_NFA) {
                System.out.println();
                System.out.println(
                    "---------- NFA " + element.getName() + "\n");
                outputNfaMachine(nfaMachines[eCode + 1]);
            }
        }

        // Create a deterministic state machine to match the
        // nondeterministic state machines created above.
        DfaMachine[] dfaMachines = new DfaMachine[c_numElements + 1];
        for (int i = 0; i < c_numElements + 1; i++) {
            dfaMachines[i] = nfaToDfa(nfaMachines[i]);
            if (DEBUG_DFA) {
                String msg = "---------- DFA ";
                if (i == 0)
                    msg += "(document)";
                else
                    msg += c_dtd.elements.get(
                        c_elementNames[i - 1]).toString();
                System.out.println();
                System.out.println(msg + ", " +
                    Integer.toString(dfaMachines[i].numStates()) +
                    " states\n");
                outputDfaMachine(dfaMachines[i]);
            }
        }

        // Compute the total number of states in the combined state
        // table that combines all of the state machines.
        int numStates = 0;
        for (int i = 0; i < c_numElements + 1; i++) {
            if (!dfaMachines[i].isEmpty())
                numStates += dfaMachines[i].numStates();
        }

        // Create the combined transition table that combines all of
        // the state machines.  Also create an array of states at
        // which to start searching when the parser enters within
        // each element.
        c_stateTable = new byte[numStates][];
        c_initialStates = new int[c_numElements];
        c_finalStates = new boolean[numStates];
        int stateIndex = 0;
        for (int i = 0; i < c_numElements + 1; i++) {
            if (dfaMachines[i].isEmpty())
                c_initialStates[i - 1] = 1;
            else {
                Object[] result = dfaToTable(dfaMachines[i]);
                byte[][] table = (byte[][]) result[0];
                boolean[] finalStates = (boolean[]) result[1];
                if (i > 0)
                    c_initialStates[i - 1] = stateIndex;
                for (int j = 0; j < table.length; j++) {
                    c_stateTable[stateIndex] = table[j];
                    c_finalStates[stateIndex] = finalStates[j];
                    stateIndex++;
                }
            }
        }
    }

    // ======================================================= //
    // Nondeterministic finite state automaton                 //
    // ======================================================= //

    // An NFA transition.
    private static final class NfaTransition {

        public String element;
        public NfaState target;

        public NfaTransition (String element, NfaState target) {
            this.element = element;
            this.target = target;
        }

    }

    // An NFA state.
    private static final class NfaState {

        public Vector transitions;

        public NfaState () {
            transitions = new Vector();
        }

        public NfaState (String element, NfaState target) {
            this();
            transitions.addElement(
                new NfaTransition(element, target));
        }

    }

    // An NFA machine.
    private static final class NfaMachine {

        public NfaState start;
        public NfaState end;

        public NfaMachine (NfaState start, NfaState end) {
            this.start = start;
            this.end = end;
        }

    }

    // --------------------------------------------------------------

    // Create an NFA machine for an element content model.  This
    // method is recursive.
    private static NfaMachine createNfa (DTDItem item)
        throws ProcessingException
    {
        // Handle allowable leaf node types: DTDPCData, DTDAny, or
        // DTDEmpty.
        if (item instanceof DTDPCData || item instanceof DTDAny ||
                item instanceof DTDEmpty) {
            if (item instanceof DTDPCData) {
                if (!item.getCardinal().equals(DTDCardinal.NONE) &&
                        !item.getCardinal().equals(DTDCardinal.ZEROMANY))
                    throw new ProcessingException(
                        "non-unity cardinality on #PCDATA, ANY, or EMPTY");
            } else {
                if (!item.getCardinal().equals(DTDCardinal.NONE))
                    throw new ProcessingException(
                        "non-unity cardinality on #PCDATA, ANY, or EMPTY");
            }
            // An empty transition on a single state.
            NfaState s = new NfaState();
            return new NfaMachine(s, s);
        }

        // Handle named elements.
        else if (item instanceof DTDName) {
            // An NFA created to recognize a single named element.
            NfaState s2 = new NfaState();
            NfaState s1 = new NfaState(((DTDName) item).getValue(), s2);
            return applyCardinality(new NfaMachine(s1, s2),
                item.getCardinal());
        }

        // Handle containers.
        else if (item instanceof DTDContainer) {
            DTDContainer cItem = (DTDContainer) item;
            int numItems = cItem.getItemsVec().size();
            NfaMachine[] machines = new NfaMachine[numItems];
            // Process each subitem individually.
            for (int i = 0; i < numItems; i++)
                machines[i] = createNfa(cItem.getItem(i));

            // Process sequences.
            if (item instanceof DTDSequence) {
                for (int i = 0; i < numItems - 1; i++)
                    // Add transition to next item in sequence.
                    machines[i].end.transitions.addElement(
                        new NfaTransition(null, machines[i + 1].start));
                return applyCardinality(
                    new NfaMachine(machines[0].start,
                                   machines[numItems - 1].end),
                    item.getCardinal());

            // Process choices.
            } else if (item instanceof DTDChoice) {
                // Create entry and exit states for the choice.
                NfaState start = new NfaState();
                NfaState end = new NfaState();
                // Add transitions between it and each of its
                // subitems.
                for (int i = 0; i < numItems; i++) {
                    start.transitions.addElement(
                        new NfaTransition(null, machines[i].start));
                    machines[i].end.transitions.addElement(
                        new NfaTransition(null, end));
                }
                return applyCardinality(new NfaMachine(start, end),
                    item.getCardinal());

            // Process mixed containers.
            } else if (item instanceof DTDMixed) {
                // #PCDATA must be first subitem and have ZEROMANY
                // cardinality.
                if (numItems < 2 ||
                        !(cItem.getItem(0) instanceof DTDPCData) ||
                        !item.getCardinal().equals(DTDCardinal.ZEROMANY))
                    throw new ProcessingException(
                        "malformed mixed element content model");
                // Create entry and exit states for the choice.
                NfaState start = new NfaState();
                NfaState end = new NfaState();
                // Add transitions between it and each of its
                // subitems; begin with the second subitem, not the
                // first, which is #PCDATA.
                for (int i = 1; i < numItems; i++) {
                    start.transitions.addElement(
                        new NfaTransition(null, machines[i].start));
                    machines[i].end.transitions.addElement(
                        new NfaTransition(null, end));
                }
                return applyCardinality(new NfaMachine(start, end),
                    item.getCardinal());
            }

            // There should be no other item types at /this/ level.
            else
                throw new ProcessingException(
                    "unrecognized item in element content model");
        }

        // There should be no other item types at /this/ level.
        else
            throw new ProcessingException(
                "unrecognized item in element content model");
    }

    // Apply the specified cardinality to the given NFA machine.
    // For each instance of ? cardinality, 0 or 1 instance of the item
    // is acceptable.  The machine need not iterate.  For each
    // instance of + cardinality, 1+ instances are acceptable.  The
    // machine needs to iterate between the single final state and the
    // initial state to return the matching process to the beginning
    // to look for the next instance of the item.  For each instance
    // of * cardinality, 0+ instances are acceptable.  The machine
    // needs to iterate and allow direct passage from the initial
    // state to the single final state.
    private static NfaMachine applyCardinality (NfaMachine machine,
            DTDCardinal cardinality)
    {
        if (cardinality.equals(DTDCardinal.ZEROMANY) ||
                cardinality.equals(DTDCardinal.ONEMANY)) {
            machine.end.transitions.addElement(
                new NfaTransition(null, machine.start));
        }
        if (cardinality.equals(DTDCardinal.OPTIONAL) ||
                cardinality.equals(DTDCardinal.ZEROMANY)) {
            NfaState end = new NfaState();
            machine.end.transitions.addElement(
                new NfaTransition(null, end));
            machine.end = end;
            machine.start.transitions.addElement(
                new NfaTransition(null, machine.end));
        }
        return machine;
    }

    // --------------------------------------------------------------

    // ======================================================= //
    // Deterministic finite state automaton                    //
    // ======================================================= //

    // A DFA transition.
    private static final class DfaTransition {

        public String element;
        public DfaState target;

        public DfaTransition (String element, DfaState target) {
            this.element = element;
            this.target = target;
        }

    }

    // A DFA state.
    private static final class DfaState {

        public Hashtable nfaStates;
        public boolean isFinal;
        public Vector transitions;

        public DfaState () {
            nfaStates = new Hashtable();
            isFinal = false;
            transitions = new Vector();
        }

    }

    // A DFA machine.
    private static final class DfaMachine {

        public DfaState start;

        public DfaMachine (DfaState start) {
            this.start = start;
        }

        public boolean isEmpty () {
            return (start.transitions.size() == 0);
        }

        public int numStates () {
            Hashtable states = new Hashtable();
            Stack todo = new Stack();
            todo.push(start);
            while (!todo.isEmpty()) {
                DfaState state = (DfaState) todo.pop();
                if (states.get(state) == null) {
                    states.put(state, "x");
                    for (int i = 0; i < state.transitions.size(); i++) {
                        DfaTransition t =
                            (DfaTransition) state.transitions.elementAt(i);
                        todo.push(t.target);
                    }
                }
            }
            return states.size();
        }

    }

    // --------------------------------------------------------------

    // Create a DFA machine from a given NFA machine.
    private static DfaMachine nfaToDfa (NfaMachine machine) {

        // This hashtable associates a set of equivalent NFA states to
        // each DFA state.
        Hashtable states = new Hashtable();

        // This is the list of DFA states left to process.
        Stack todo = new Stack();

        // Create the initial DFA state, which is defined in terms of
        // the NFA start state.
        DfaState start = new DfaState();
        addNfaState(start, machine.start, machine.end);
        states.put(start.nfaStates, start);
        todo.push(start);

        // Process each state on the todo list.  For each state,
        // determine the set of states accessible from that state by
        // alphabet element.  For each alphabet element, compute the
        // target state as the set of all states reachable by that
        // element.  If the target state is not recognized as the set
        // of an existing state, then add a transition to the
        // accessible state and place the accessible state on the todo
        // list.  Otherwise, add a transition to the existing state.
        while (!todo.isEmpty()) {
            DfaState state = (DfaState) todo.pop();

            // Build a list of alphabet elements in accessible states.
            Hashtable elements = new Hashtable();
            for (Enumeration e = state.nfaStates.keys();
                    e.hasMoreElements();) {
                NfaState s = (NfaState) e.nextElement();
                for (int i = 0; i < s.transitions.size(); i++) {
                    NfaTransition t =
                        (NfaTransition) s.transitions.elementAt(i);
                    if (t.element != null)
                        elements.put(t.element, "x");
                }
            }

            // For each element, take all of the NFA states reachable
            // via the element, and add them to a new state.
            for (Enumeration e = elements.keys(); e.hasMoreElements();) {
                String element = (String) e.nextElement();
                DfaState target = new DfaState();
                for (Enumeration f = state.nfaStates.keys();
                        f.hasMoreElements();) {
                    NfaState s = (NfaState) f.nextElement();
                    for (int i = 0; i < s.transitions.size(); i++) {
                        NfaTransition t =
                            (NfaTransition) s.transitions.elementAt(i);
                        if (t.element != null && t.element.equals(element))
                            addNfaState(target, t.target, machine.end);
                    }
                }

                // If this new state is not one that already exists,
                // then put the newly created DFA state on the todo
                // list.  Key the new DFA state under its NFA state set
                // in the states table.
                if (states.get(target.nfaStates) == null) {
                    states.put(target.nfaStates, target);
                    todo.push(target);
                } else
                    target = (DfaState) states.get(target.nfaStates);

                // Add the target state to the current state's list of
                // transitions.
                state.transitions.addElement(
                    new DfaTransition(element, target));
            }
        }

        return new DfaMachine(start);
    }

    // --------------------------------------------------------------

    // Add an NFA state to the set of NFA states for a given DFA
    // state.
    private static void addNfaState (DfaState dfaState,
            NfaState nfaState, NfaState finalNfaState) {

        Hashtable seenStates = new Hashtable();
        Stack todo = new Stack();
        todo.push(nfaState);
        while (!todo.isEmpty()) {
            NfaState state = (NfaState) todo.pop();
            if (seenStates.get(state) == null) {
                seenStates.put(state, "x");
                boolean isImportant = false;
                for (int i = 0; i < state.transitions.size(); i++) {
                    NfaTransition t =
                        (NfaTransition) state.transitions.elementAt(i);
                    if (t.element != null)
                        isImportant = true;
                    else
                        todo.push(t.target);
                }
                if (isImportant || state == finalNfaState)
                    dfaState.nfaStates.put(state, "x");
                if (state == finalNfaState)
                    dfaState.isFinal = true;
            }
        }
    }

    // --------------------------------------------------------------

    // Given a DFA, populate an array representation of the state
    // table that it implements.  The source DFA implements one
    // element as well as its descendant elements.  The state table is
    // composed of "rows", each of which is an array of "transition
    // codes".  For each state, we record the offset between it and
    // the state to which it transitions.  Byte codes are used, which
    // permits offsets in the range -127 through 127; -128 marks the
    // absence of a transition.
    private static Object[] dfaToTable (DfaMachine machine)
        throws ProcessingException {

        // We construct the table starting from the initial state.
        // Each /new/ table row is stored in a hashtable as a byte
        // array using the state number as the key.  Each table row is
        // built recursively by traversing the transitions out of the
        // given state.  The same is done for each target state.
        // Here states are identified by a numerical id so that the
        // offset between two entries can be computed and checked
        // against the bounds of a byte.
        Hashtable rows = new Hashtable();
        Hashtable finalStates = new Hashtable();
        Hashtable stateIds = new Hashtable();
        int[] nextId = new int[1];
        nextId[0] = 0;
        dfaStateToTableRow(machine.start,
            rows, finalStates, stateIds, nextId);

        byte[][] table = new byte[rows.size()][];
        boolean[] f = new boolean[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            table[i] = (byte[]) rows.get(new Integer(i));
            f[i] = ((Boolean) finalStates.get(new Integer(i))).booleanValue();
        }

        Object[] holder = new Object[2];
        holder[0] = table;
        holder[1] = f;
        return holder;
    }

    private static void dfaStateToTableRow (DfaState state,
            Hashtable rows, Hashtable finalStates, Hashtable stateIds,
            int[] nextId)
        throws ProcessingException {

        Integer id = (Integer) stateIds.get(state);
        if (id == null) {
            id = new Integer(nextId[0]++);
            stateIds.put(state, id);
        }
        byte[] row = new byte[c_numElements];
        for (int i = 0; i < c_numElements; i++)
            row[i] = Byte.MIN_VALUE;
        for (int i = 0; i < state.transitions.size(); i++) {
            DfaTransition t =
                (DfaTransition) state.transitions.elementAt(i);
            Integer targetId = (Integer) stateIds.get(t.target);
            if (targetId == null) {
                targetId = new Integer(nextId[0]++);
                stateIds.put(t.target, targetId);
            }
            int offset = targetId.intValue() - id.intValue();
            if (offset <= Byte.MIN_VALUE || offset > Byte.MAX_VALUE)
                throw new ProcessingException(
                    "state transition offset too large to fit in byte");
            int targetCode = ((Integer)
                c_elementNameCodeMapping.get(t.element)).intValue();
            row[targetCode] = (byte) offset;
        }
        rows.put(id, row);
        finalStates.put(id, new Boolean(state.isFinal));
        for (int i = 0; i < state.transitions.size(); i++) {
            DfaTransition t =
                (DfaTransition) state.transitions.elementAt(i);
            Integer targetId = (Integer) stateIds.get(t.target);
            if (rows.get(targetId) == null)
                dfaStateToTableRow(t.target,
                    rows, finalStates, stateIds, nextId);
        }
    }

    // ======================================================= //

    private static void output ()
        throws ProcessingException
    {
        outputTopBoilerplate();
        outputElementConstants();
        outputAttributeConstants();
        outputAttributeValueHashtables();
        outputElements();
        outputElementNameCodeMapping();
        outputStateTable();
        outputFinalStates();
        outputBottomBoilerplate();
    }

    private static void outputTopBoilerplate ()
    {
        c_output.println(
            "// This file was automatically generated by class");
        c_output.println(
            "// edu.valvatra.adl.reports.DtdTableGenerator.  " +
                "Do not edit by hand!");

        if (c_packageName != null) {
            c_output.println();
            c_output.println(
                "package " + c_packageName + ";");
        }
        c_output.println();
        c_output.println(
            "import java.util.Hashtable;");
        if (c_packageName == null ||
                !c_packageName.equals("edu.valvatra.adl.reports")) {
            c_output.println();
            c_output.println(
                "import edu.valvatra.adl.reports.XmlDtd;");
        }
        c_output.println();
        c_output.println(
            "/**");
        c_output.println(
            " * DTD parse tables.");
        c_output.println(
            " * Input file: " + c_dtdFilename + ".");
        c_output.println(
            " */");
        c_output.println(
            "public final class " + c_className +
                " extends XmlDtd {");
    }

    private static void outputElementConstants ()
        throws ProcessingException
    {
        c_output.println();
        for (int i = 0; i < c_numElements; i++) {
            c_output.println(
                "    public static final int " +
                    encodeName("E_" + c_elementNames[i]) + " = " +
                    Integer.toString(i) + ";");
        }
    }

    private static void outputAttributeConstants ()
        throws ProcessingException
    {
        for (int i = 0; i < c_numElements; i++) {
            Hashtable attributes =
                ((DTDElement) c_dtd.elements.get(
                    c_elementNames[i])).attributes;
            if (attributes.size() > 0) {
                c_output.println();
                // Enumerate in the same order as when the element
                // hashtable is generated below.
                int aCode = 0;
                for (Enumeration e = attributes.keys();
                        e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    c_output.println(
                        "    public static final int " +
                            encodeName("A_" + c_elementNames[i] + "_" + name) +
                            " = " + Integer.toString(aCode++) + ";");
                }
            }
        }
    }

    private static void outputAttributeValueHashtables ()
    {
        for (int i = 0; i < c_numElements; i++) {
            int aCode = 0;
            for (Enumeration e =
                    ((DTDElement) c_dtd.elements.get(
                        c_elementNames[i])).attributes.elements();
                    e.hasMoreElements();) {
                DTDAttribute attribute = (DTDAttribute) e.nextElement();
                if (attribute.type instanceof DTDEnumeration) {
                    String[] values =
                        ((DTDEnumeration) attribute.type).getItems();
                    String tableName = "c_hashtable_" + Integer.toString(i)
                        + "_" + Integer.toString(aCode);
                    c_output.println();
                    c_output.println("    // <" + c_elementNames[i]
                        + " " + attribute.getName() + "=\"...\">");
                    c_output.println("    private static Hashtable " + tableName
                        + ";");
                    c_output.println("    static {");
                    c_output.println("        " + tableName
                        + " = new Hashtable();");
                    for (int j = 0; j < values.length; j++) {
                        c_output.println("        " + tableName
                            + ".put(\"" + values[j] + "\", \"x\");");
                    }
                    c_output.println("    }");
                }
                aCode++;
            }
        }
    }

    private static void outputElements ()
    {
        c_output.println();
        c_output.println(
            "    private static XmlDtd.Element[] c_elements = " +
                "new XmlDtd.Element[] {");
        for (int i = 0; i < c_numElements; i++) {
            DTDElement element =
                (DTDElement) c_dtd.elements.get(c_elementNames[i]);
            c_output.print(
                "        new XmlDtd.Element(" +
                    "\"" + c_elementNames[i] + "\", " +
                    Integer.toString(c_initialStates[i]) + ", ");
            if (element.getContent() instanceof DTDPCData ||
                    element.getContent() instanceof DTDMixed)
                c_output.print("true");
            else
                c_output.print("false");
            c_output.print(", ");
            if (element.getContent() instanceof DTDAny)
                c_output.print("true");
            else
                c_output.print("false");
            c_output.println(",");
            c_output.print(
                "            new XmlDtd.Attribute[] {");
            if (element.attributes.size() > 0) {
                c_output.println();
                int aCode = 0;
                for (Enumeration e = element.attributes.elements();
                        e.hasMoreElements();) {
                    DTDAttribute attribute = (DTDAttribute) e.nextElement();
                    c_output.print(
                        "                new XmlDtd.Attribute(" +
                            "\"" + attribute.name + "\", ");
                    if (attribute.decl.equals(DTDDecl.REQUIRED))
                        c_output.print("true");
                    else
                        c_output.print("false");
                    c_output.print(", ");
                    if (attribute.type instanceof DTDEnumeration) {
                        c_output.print("c_hashtable_" +
                            Integer.toString(i) + "_" +
                            Integer.toString(aCode));
                    } else
                        c_output.print("null");
                    c_output.print(", ");
                    if (attribute.defaultValue != null)
                        c_output.print("\"" + attribute.defaultValue.replace("\\", "\\\\")
                            .replace("\"", "\\\"") + "\"");
                    else
                        c_output.print("null");
                    c_output.print(")");
                    if (e.hasMoreElements())
                        c_output.print(",");
                    c_output.println();
                    aCode++;
                }
                c_output.println(
                    "            }");
            } else
                c_output.println("}");
            c_output.print(
                "        )");
            if (i < c_numElements - 1)
                c_output.print(",");
            c_output.println();
        }
        c_output.println(
            "    };");
    }

    private static void outputElementNameCodeMapping ()
        throws ProcessingException
    {
        c_output.println();
        c_output.println(
            "    private static Hashtable c_elementNameCodeMapping;");
        c_output.println("    static {");
        c_output.println(
            "        c_elementNameCodeMapping = new Hashtable();");
        for (int i = 0; i < c_numElements; i++)
            c_output.println(
                "        c_elementNameCodeMapping.put(" +
                    "\"" + c_elementNames[i] + "\", " +
                    "new Integer(" +
                    encodeName("E_" + c_elementNames[i]) + "));");
        c_output.println("    }");
    }

    private static void outputStateTable ()
    {
        c_output.println();
        c_output.println(
            "    private static byte[][] c_stateTable = new byte[][] {");
        c_output.println("        // document");
        int eCode;
        // Skip states that correspond to empty elements.
        for (eCode = 0; eCode < c_numElements &&
                c_initialStates[eCode] == 1; eCode++);
        for (int i = 0; i < c_stateTable.length; i++) {
            if (eCode < c_numElements && i == c_initialStates[eCode]) {
                c_output.println("        // <"
                    + c_elementNames[eCode++] + ">");
                // Skip states that correspond to empty elements.
                while (eCode < c_numElements && c_initialStates[eCode] == 1) {
                    eCode++;
                }
            }
            c_output.print("        new byte[] { ");
            for (int j = 0; j < c_numElements; j++) {
                if (j > 0)
                    c_output.print(",");
                c_output.print(
                    Integer.toString(c_stateTable[i][j]));
            }
            c_output.print(" }");
            if (i < c_stateTable.length - 1)
                c_output.print(",");
            c_output.println();
        }
        c_output.println(
            "    };");
    }

    private static void outputFinalStates ()
    {
        c_output.println();
        c_output.println(
            "    private static boolean[] c_finalStates = " +
                "new boolean[] {");
        c_output.println("        // document");
        int eCode;
        // Skip states that correspond to empty elements.
        for (eCode = 0; eCode < c_numElements &&
                c_initialStates[eCode] == 1; eCode++);
        for (int i = 0; i < c_stateTable.length; i++) {
            if (eCode < c_numElements && i == c_initialStates[eCode]) {
                c_output.println("        // <"
                    + c_elementNames[eCode++] + ">");
                // Skip states that correspond to empty elements.
                while (eCode < c_numElements && c_initialStates[eCode] == 1) {
                    eCode++;
                }
            }
            c_output.print("        ");
            c_output.print(new Boolean(c_finalStates[i]).toString());
            if (i < c_stateTable.length - 1)
                c_output.print(",");
            c_output.println();
        }
        c_output.println(
            "    };");
    }

    private static void outputBottomBoilerplate ()
    {
        c_output.println();
        c_output.println("    public " + c_className + " () {");
        c_output.println("        super(c_elements, c_elementNameCodeMapping, c_stateTable,");
        c_output.println("            c_finalStates);");
        c_output.println("    }");
        c_output.println();
        c_output.println("}");
    }

    // Encode a DTD element name as a legal Java symbol.
    private static Hashtable c_encodedNames = new Hashtable();

    private static String encodeName (String name)
        throws ProcessingException
    {
        StringBuffer b = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c))
                b.append(Character.toUpperCase(c));
            else
                b.append('_');
        }
        String eName = b.toString();
        String otherName =
            (String) c_encodedNames.put(eName, name);
        if (otherName != null && !otherName.equals(name))
            throw new ProcessingException(
                "collision of transformed names: " + eName);
        return eName;
    }

    // --------------------------------------------------------------

    private static void outputNfaMachine (NfaMachine machine) {
        // This hashtable associates numbers of states to each NFA
        // state.
        Hashtable stateIds = new Hashtable();
        // This hashtable tracks whether a given state has been
        // processed.
        Hashtable markedStates = new Hashtable();
        int[] nextId = new int[1];
        nextId[0] = 0;
        outputNfaState(machine.start, machine.end,
            markedStates, stateIds, nextId);
    }

    private static void outputNfaState (NfaState state,
            NfaState finalState, Hashtable markedStates,
            Hashtable stateIds, int[] nextId) {
        Integer id = (Integer) stateIds.get(state);
        if (id == null) {
            id = new Integer(nextId[0]++);
            stateIds.put(state, id);
        }
        System.out.print(id.toString());
        if (state == finalState)
            System.out.print("*");
        System.out.print(":");
        if (state.transitions.size() == 0)
            System.out.println();
        else {
            for (int i = 0; i < state.transitions.size(); i++) {
                NfaTransition t =
                    (NfaTransition) state.transitions.elementAt(i);
                System.out.print("\t");
                if (t.element == null)
                    System.out.print("(e)");
                else
                    System.out.print(t.element);
                System.out.print(" -> ");
                Integer targetId = (Integer) stateIds.get(t.target);
                if (targetId == null) {
                    targetId = new Integer(nextId[0]++);
                    stateIds.put(t.target, targetId);
                }
                System.out.println(targetId.toString());
            }
        }
        markedStates.put(state, "x");
        for (int i = 0; i < state.transitions.size(); i++) {
            NfaTransition t =
                (NfaTransition) state.transitions.elementAt(i);
            if (markedStates.get(t.target) == null)
                outputNfaState(t.target, finalState,
                    markedStates, stateIds, nextId);
        }
    }

    // --------------------------------------------------------------

    private static void outputDfaMachine (DfaMachine machine) {
        // This hashtable associates numbers of states to each DFA
        // state.
        Hashtable stateIds = new Hashtable();
        // This hashtable tracks whether a given state has been
        // processed.
        Hashtable markedStates = new Hashtable();
        int[] nextId = new int[1];
        nextId[0] = 0;
        outputDfaState(machine.start, markedStates, stateIds, nextId);
    }

    private static void outputDfaState (DfaState state,
            Hashtable markedStates, Hashtable stateIds, int[] nextId) {
        Integer id = (Integer) stateIds.get(state);
        if (id == null) {
            id = new Integer(nextId[0]++);
            stateIds.put(state, id);
        }
        System.out.print(id.toString());
        if (state.isFinal)
            System.out.print("*");
        System.out.print(":");
        if (state.transitions.size() == 0)
            System.out.println();
        else {
            for (int i = 0; i < state.transitions.size(); i++) {
                DfaTransition t =
                    (DfaTransition) state.transitions.elementAt(i);
                System.out.print("\t");
                System.out.print(t.element);
                System.out.print(" -> ");
                Integer targetId = (Integer) stateIds.get(t.target);
                if (targetId == null) {
                    targetId = new Integer(nextId[0]++);
                    stateIds.put(t.target, targetId);
                }
                System.out.println(targetId.toString());
            }
        }
        markedStates.put(state, "x");
        for (int i = 0; i < state.transitions.size(); i++) {
            DfaTransition t =
                (DfaTransition) state.transitions.elementAt(i);
            if (markedStates.get(t.target) == null) {
                outputDfaState(t.target,
                    markedStates, stateIds, nextId);
            }
        }
    }

}
