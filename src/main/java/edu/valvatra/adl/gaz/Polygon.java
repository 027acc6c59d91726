package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;

import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to neatly encapsulate a polygon (outer rings + optional inner rings)
 * so it can be instantiated in polyline or other forms to suit 
 * the spatial database being used. 
 */
public class Polygon implements Constants
{
	
	static Logger log = 
		Logger.getLogger("edu.valvatra.adl.gaz.Polygon");
	
	static PrintStream out = System.out;
	
	CoordPair[] innerPoints = null; // null if no inner rings defined
	CoordPair[] outerPoints = null;

	public Polygon(CoordPair[] outer)
	{
		this.outerPoints = outer;
	}
	
	/**
	 * Finds a &lt;gml:LinearRing&gt; node, and returns
	 * an array of pairs in which x = latitude and y = longitude
	 */
	public static CoordPair[] linearRingToArray (Node ringNode)
	{    
		if (ringNode == null) throw new
			GazError("Null linearRing node handed to linearRingToArray().");
		if (!ringNode.getNodeName().equals("gml:LinearRing"))
			throw new GazError ("Bad linear ring in request: " + ringNode.getNodeName());
	
		String DECIMAL = "decimal";
		String COORD_SEP = "cs";
		String TUPLE_SEP = "ts";
		Vector storage = new Vector();
		
		String coordType = ringNode.getFirstChild().getNodeName();
		log.debug(coordType);
		if (coordType.equals("gml:coord"))
		{
			log.debug("3");
			NodeList coordNodes = ringNode.getChildNodes();
			for (int i=0; i < coordNodes.getLength(); i++ )
			{
				Node n = coordNodes.item(i);
				log.debug(n.getNodeName() + n.getNodeValue());
			}
		}
		else if (coordType.equals("gml:coordinates"))
		{
			Node coords = ringNode.getFirstChild();
			String coordText = coords.getFirstChild().getNodeValue();
			log.debug(coordText+"<-");
			
			NamedNodeMap attrs = coords.getAttributes();
			String decimal = attrs.getNamedItem(DECIMAL) == null ? null : attrs.getNamedItem(DECIMAL).getNodeValue();
			if (decimal==null || decimal.equals("")) decimal = ".";
			String coordSep = attrs.getNamedItem(COORD_SEP) == null ? null : attrs.getNamedItem(COORD_SEP).getNodeValue();
			if (coordSep==null || coordSep.equals("")) coordSep = ",";
			String tupleSep = attrs.getNamedItem(TUPLE_SEP) == null ? null : attrs.getNamedItem(TUPLE_SEP).getNodeValue();
			if (tupleSep==null || tupleSep.equals("")) tupleSep = " ";
			
			// now do some tokenizing
			// outer loop splits into coord pairs separated by TUPLE_SEP attr.
			StringTokenizer st = new StringTokenizer (coordText, tupleSep);
			while (st.hasMoreTokens())
			{
				String pair = st.nextToken();
				StringTokenizer cTokens = new StringTokenizer (pair, coordSep);
				if (cTokens.countTokens() != 2)
					throw new GazError (902,
							 "The server encountered malformed <gml:coordinates> content.");
				// finally: pull coord pair:
				CoordPair cPair = null;
				try
				{
					String latS = cTokens.nextToken();
					String longS = cTokens.nextToken();
					cPair = new CoordPair(latS,longS);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					throw new GazError(902, ("The coordinate string '" + pair +
						 "' could not be parsed into numbers."));
				}
				storage.add(cPair);
			}
		}
		
		CoordPair[] ret = new CoordPair[storage.size()];
		for (int i=0; i<ret.length; i++)
		{
			ret[i] = (CoordPair) storage.elementAt(i);
		}
		
		return ret;
	}
	
	public String getSWPolyline ()
	{
		StringBuffer sb = new StringBuffer("ST_Polyline(LIST{");
		for (int i=0; i<outerPoints.length; i++)
		{
			CoordPair c = outerPoints[i];
			sb.append ("ST_Point(" + c.latitude + ", " + c.longitude + ")");
			if (i != outerPoints.length - 1) sb.append (", ");
		}
		sb.append ("})"); // close polyline
		return sb.toString();
	}
	
	public boolean isBoundingBox()
	{
		
		return false;
	}
	
}
