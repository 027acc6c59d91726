/*
 * Turns a validated XML query tree into SQL text that selects holding_id from j_holding.
 * translateQuery prunes the tree and hands the root's first child to subQuery, which recurses.
 * "and" and "or" join their children's fragments, "and-not" subtracts its last child from its
 * first, footprint-query builds a spatial predicate, and leaf query nodes are sent by name to
 * builders that read their attributes. Identifiers are unwrapped through IDUnWrapper before use. A
 * footprint given by identifier reads its bounding coordinates from the gazbucket database. run
 * parses a file and only logs the resulting SQL.
 */
package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class to perform query translation duties: turns the XML
 * syntax of this protocol into SQL.
 */

public class QueryTranslator extends GenericQueryTranslator
{
	protected Logger log = 
		Logger.getLogger("edu.valvatra.adl.gaz.QueryTranslator");
    
	protected static FileUtils fu = new FileUtils();
	

	/**
	 * classQuery compares the thesaurus attribute with this name, ignoring case.
	 */
	public static final String THESAURUS = "ADL Feature Type Thesaurus";


	
	public QueryTranslator(GazConfig config, GazSystem system)  {
		this.config = config;
		this.system = system;
	}
	

	/**
	 * Returns "" for report-format, for comments and for unrecognized leaves, so callers can
	 * concatenate fragments without null checks.
	 */
	protected String subQuery (Node node) throws Exception
	{
		String nodename = node.getNodeName();

		if ("report-format".equals(nodename))
		{
			log.warn("*** Encountered report-format, skipping...");
			return "";
		}
		
		//vars
		String booleanOp = "";
		String querySql = "";
        
		//check
		if (node.getNodeType() == Node.COMMENT_NODE)  return "";
		if (node.hasChildNodes())
		{
			// Only the first and last children are used; any children between them are ignored.
			if (nodename.equals ("and-not"))
			{
				// see hint in sub
				Node firstchild = node.getFirstChild();
				Node lastchild = node.getLastChild();
				// For children A and B this gives "(A) AND (holding_id NOT IN (SELECT holding_id
				// FROM j_holding WHERE B))".
				querySql += "\n(" + subQuery (firstchild) + "\n) AND (\n";
				querySql += "holding_id NOT IN (SELECT holding_id FROM j_holding WHERE \n\t" + 
					subQuery (lastchild) + ")" + ")\n";
			}
			else
			{
				// Any other parent, such as footprint-query, leaves booleanOp empty, so its
				// fragments are separated only by newlines.
				if (nodename.equals ("and"))
					booleanOp = "and".toUpperCase();
				else if (nodename.equals ("or"))
					booleanOp = "or".toUpperCase();
				NodeList childNodes = node.getChildNodes();
				for (int ii = 0; ii < childNodes.getLength(); ii++)
				{
					Node child = childNodes.item(ii);
					// For three children under "or" this yields "(a) OR (b) OR (c)".
					if (ii > 0)
						querySql += "\n  " + booleanOp + "\n";
					// footprintQuery receives the footprint-query node itself, not the child,
					// because it reads that node's operator attribute.
					if (nodename.equals( "footprint-query"))
						querySql += "(" + footprintQuery (node) + ")\n";
					else
						querySql += "(" + subQuery (child) + ")\n";
				}
			}
		}
		else
		{
			// generate query for contains operators
			if (!isQueryOp(node.getNodeName())) {
				log.error ("fatal error after hasChildNodes() and isQueryOp()");
				log.error ("node name is -->"+node.getNodeName()+"<--"+node.getNodeValue()+"<-");
				return "";
			}
			
			// main query builder: gen SQL based on user criteria
			String queryType = node.getNodeName();
			// A leaf without attributes produces "".
			if (node.hasAttributes()) {
				// we have lots of options: RDBMS syntax depends on queryType.
				// query engine sel. primarily on nodename;
				// query logic built using node attribs.
				NamedNodeMap attrsMap = node.getAttributes();
				// Name, class and relationship builders return subselects wrapped in IN;
				// identifierQuery returns a direct predicate and is only parenthesised.
				String SQL_FRAG_1 = "  holding_id IN \n\t(";
				if (queryType.equals ("name-query"))
					querySql = SQL_FRAG_1 + nameQuery(attrsMap) + ")\n";
				else if (queryType.equals("identifier-query"))
					querySql = "(" + identifierQuery(attrsMap) + ")\n";
				else if (queryType.equals("class-query"))
					querySql = SQL_FRAG_1 + classQuery(attrsMap) + ")\n";
				else if (queryType.equals("relationship-query"))
					querySql = SQL_FRAG_1 + relationshipQuery(attrsMap) + ")\n";
				else
					log.warn("weird error after query operators: " + queryType + "<--");
			}
		}
		return querySql;
	}



    
	@Override
	public String translateQuery (Node parent) {
		// Returns null for an empty root instead of SQL.
		if (fu.isEmpty(parent)) return null;
		String retSql = null;
		// prune orphan nodes so that more request formats are accepted
		GenericQueryTranslator.pruneUselessNodes(parent, (short)0);
		pruneUselessNodes(parent, (short)0);

		retSql = "SELECT holding_id FROM j_holding WHERE \n";
		try{
			// Any exception from the recursion, including number parsing errors, is rethrown as
			// GazError 909.
			retSql += subQuery(parent.getFirstChild());
		} catch (Exception e) {
			e.printStackTrace();
			throw new GazError(909, "QueryTranslator: " + e.getMessage());
		}
		
		return retSql;
	}


	/**
	 * Requires an operator attribute; the first child is either an identifier element holding a
	 * wrapped id or a GML geometry converted to a box.
	 */
	protected String footprintQuery (Node footprintNode)
	{
        String sql = "";
        String operator = "operator not found";
		// operators we recognize: contains, within, overlaps
		NamedNodeMap attrs = footprintNode.getAttributes();
		operator = attrs.getNamedItem("operator").getNodeValue();
		Node gml = footprintNode.getFirstChild();
		// must handle <gml:Box> case
		double north = -1;
		double south = -2;
		double east = 3;
		double west = 4; // in other words, minx miny maxx maxy (to conform w/ HG)
		//Begin <identifier> Handling
		if (gml.getNodeName().equals("identifier")) {
            String subIdSql = "";
            String s_hid = "";
            Node hid = gml.getFirstChild();
        
            s_hid = hid.getNodeValue();
        
            // unwrap processing
            String ts_hid = IDUnWrapper.unWrap(s_hid);
            // IDUnWrapper returns null when the identifier's checksum does not match.
            if (ts_hid == null) {
                // Debug
                log.debug("****\nNULL ts_hid\n****");
                throw new GazError ("identifier checksum failed in footprintQuery()");
            }
        
            subIdSql = "SELECT * FROM j_holding WHERE holding_id = ?";
        
            //retrieve footprint inlining subIdSql and get bounding_coords
            ConnectionPool gazbucket = system.getDatabase("gazbucket");
            Connection c_gazbucket = null;
            PreparedStatement st = null;
        
            try {
                c_gazbucket = gazbucket.reserveConnection ();
                st = c_gazbucket.prepareStatement(subIdSql);
                // The unwrapped id must parse as an int; otherwise the NumberFormatException
                // reaches translateQuery's wrapper.
                st.setInt(1, Integer.parseInt(ts_hid));
                ResultSet res = st.executeQuery();
            
                // Only the first matching row supplies the four bounding coordinates; no row
                // raises a GazError.
                if (res.next()) {
                    north = res.getDouble("n_bounding_coord");
                    south = res.getDouble("s_bounding_coord");
                    west = res.getDouble("w_bounding_coord");
                    east = res.getDouble("e_bounding_coord");
                }
                else throw new GazError("no footprint for identifier " + s_hid);
            
                // safely release res and st objects
                res.close();
                st.close();
            } catch (SQLException e) {
                e.printStackTrace();
                throw new GazError("FastTranslator.footprintQuery(): " + e.getMessage());
            } finally {
                // the statement and the connection are released on every path
                try {
                    if (st != null) st.close();
                } catch (SQLException e) {
                }
                // The reserved connection goes back to the pool, including when the query failed.
                if (c_gazbucket != null) gazbucket.returnConnection (c_gazbucket);
            }
        }
		// end
		else {
        
			BoundingBox box = gmlNodeToBox (gml);
			if (box == null) throw new RuntimeException ("Bad bounding box");
			west = box.getWest();
			south = box.getSouth();
			east = box.getEast();
			north = box.getNorth();
		}
		// omit ST_ prefix, put back before use !!
		String part2 = "( j_holding.footprint, HG_Box( " + west + "," +
                            south + "," + east + "," + north + "))";
		// now to attach operators
		if ( operator.equals ("contains") )
		{
			// With west -120, south 34, east -119, north 35 this gives "... WHERE ST_Contains(
			// j_holding.footprint, HG_Box( -120.0,34.0,-119.0,35.0))".
			sql += "SELECT holding_id FROM j_holding" + " WHERE ST_Contains" + part2;
		}
		else if ( operator.equals ("within") )
		{
			sql += "SELECT holding_id FROM j_holding"+ " WHERE ST_Within" + part2;
			
		}
		else if ( operator.equals ("overlaps") )
		{
			sql += "SELECT holding_id FROM j_holding"+ " WHERE ST_Overlaps" + part2;
			
		}
		else
		{
			// An unknown operator returns a marker string in place of SQL rather than throwing.
			return "*** INVALID FOOTPRINT OPERATOR: " + operator + " ***";
		}
        // Wrapped in IN here; subQuery adds the outer parentheses.
        sql = "holding_id IN \n\t(" + sql + ")\n";
        return sql;
    }

	/**
	 * Maps the protocol operator to a vts_contains prefix and quotes each whitespace-separated
	 * word of the text.
	 */
	protected String nameQuery (NamedNodeMap attrs)
	{
		if (fu.isEmpty(attrs)) return null;
        String text = "";
		String sqlOp = "";
		Boolean isEquals = false;
        String queryOp = "";
        String nameQuery = "";
		// this is the real deal, no need to iterate thru attrs
		queryOp = attrs.getNamedItem("operator").getNodeValue();   // oper name
		
		text = attrs.getNamedItem("text").getNodeValue();     // name value
		
		// convert protocol operators to vts_contains operators
		if (queryOp.equals("contains-all-words"))
			sqlOp = "<AND>";
		else if (queryOp.equals("contains-any-words"))
			sqlOp = "<OR>";
		else if (queryOp.equals("contains-phrase"))
			sqlOp = "<PHRASE>";
		else if (queryOp.equals("equals"))
		{
			sqlOp = "";
			isEquals = true;
		}
		else if (queryOp.equals("matches-pattern"))
			sqlOp = "<WILDCARD>";
		else 		
			throw new GazError ("There was an error in translating query operator: " + queryOp);
		
		// With contains-all-words and text "Santa Barbara" this builds "vts_contains( all_text,
		// '<AND>(\"Santa\", \"Barbara\")')".
		nameQuery = nameQuery + ("SELECT holding_id FROM j_holding WHERE vts_contains( all_text, '"+sqlOp+"(");
		
		StringTokenizer st = new StringTokenizer(text);
		while (st.hasMoreTokens()){
			log.debug("QueryTranslator being used");
			String word = st.nextToken().trim();
			// Single quotes are doubled for the SQL literal, and double quotes become spaces
			// because each word is wrapped in double quotes.
			word = word.replaceAll("'", "''");
			word = word.replaceAll("\"", " ");
			nameQuery = nameQuery + ("\""+word+"\"");
			if(st.hasMoreTokens()){				
				nameQuery = nameQuery + ", ";
			}
		}
		
	
		nameQuery = nameQuery+")')";
		// For equals, the term must also match the title, or appear as the first, a middle or the
		// last entry of topical_text's "; "-separated list.
		if(isEquals){
			String textInsensitive = case_insensitive(text).replaceAll("'", "''");
			nameQuery = nameQuery +
			" AND ( (all_text.title MATCHES '"+textInsensitive+"') OR "+
			" (all_text.topical_text MATCHES '"+textInsensitive+" ;*') OR" +
			" (all_text.topical_text MATCHES '*; "+textInsensitive+" ;*') OR"+
			" (all_text.topical_text MATCHES '*; "+textInsensitive+"'))";	
		}
		return nameQuery;
	}

	protected String identifierQuery (NamedNodeMap attrs) {
		if (fu.isEmpty(attrs) == null) return null;
		String identifier = "";
		String idQuery = "";
		// Produces "holding_id = " followed by the unwrapped id, and throws when the checksum
		// fails.
		identifier = attrs.getNamedItem("identifier").getNodeValue();
		String t_identifier = "";
		t_identifier = IDUnWrapper.unWrap(identifier);
		if (t_identifier == null) {
			throw new GazError ("identifier checksum failed in identifierQuery()");
		}
		idQuery += "holding_id = " + t_identifier;
		return idQuery;
	}
	
	protected String classQuery (NamedNodeMap attrs)
	{
		String thesaurus = "";
		String term = "";
		String classQuery = "";
		thesaurus = attrs.getNamedItem("thesaurus").getNodeValue();
		term = attrs.getNamedItem("term").getNodeValue();
		// An empty term or another thesaurus returns "", which subQuery still wraps in IN.
		if (term.length() > 0 && thesaurus.equalsIgnoreCase (THESAURUS))
		{

				
			// Selects holdings whose type has the named type as an ancestor in j_ancestor_type;
			// double quotes in the term are doubled.
			classQuery = 
				"SELECT DISTINCT holding_id FROM j_holding_type jht " + 
				"WHERE jht.type_id IN (\n" +
				"       SELECT jat.type_id FROM j_ancestor_type jat, j_type jt \n" +
				"       WHERE jat.ancestor_type_id = jt.type_id AND jt.name = \"" + term.replace("\"", "\"\"") + "\")";
			return classQuery;
		} else {
			return "";
		}
	}

	protected String relationshipQuery (NamedNodeMap attrs)
	{
		String relationship ="";
		String identifier = "";
		String relationship_query = "";
		relationship = attrs.getNamedItem("relationship").getNodeValue();
		identifier = attrs.getNamedItem("identifier").getNodeValue();
		String t_identifier = "";
		t_identifier = IDUnWrapper.unWrap(identifier);
		// A failed checksum throws only when an identifier was given; with an empty identifier the
		// query text is built but "" is returned.
		if (t_identifier == null && identifier.length() > 0) {
			throw new GazError ("identifier checksum failed in relationshipQuery()");
		}
		
		// returns the feature_id values of the related features
		relationship_query += "SELECT g99_grf.feature_id " +
		"FROM gaz99:g_related_feature g99_grf " +
		"WHERE g99_grf.relationship_type = \"" + relationship.replace("\"", "\"\"") + "\" AND " +
		"g99_grf.related_feature_id = " + t_identifier;
		
		// Both the relationship and the identifier must be non-empty for the related feature_id
		// subselect to be used.
		if (relationship.length() > 0 && identifier.length() > 0)
			return relationship_query;
		else
			return "";
	}
	
	@Override
	public void run(String fileName) throws Exception	{
        
		// parse to get document
		Validator v = new Validator (config);
		
		File file = new File(fileName);
		FileReader reader = new FileReader(file);
		InputSource input = new InputSource (reader);
		
		Document doc = v.validate (input);
		// The reader is closed once validation has consumed the input.
		reader.close();
		if (fu.isEmpty(doc)) {
            log.debug("Parse error, exiting...");
            System.exit(-1);
		}

		Element root = doc.getDocumentElement();
		// translate query
		String sql = translateQuery(root);
		
		log.debug("\n----- SQL QUERY -----\n"+sql+"\n--------");
        
	}
    
}
