/*
 * Shared base for the gazetteer query translators. It holds the config and system that a subclass
 * fills in, and offers DOM helpers for query trees. pruneUselessNodes strips whitespace-only text
 * nodes and comments, so later getFirstChild calls and child loops see elements.
 * removeReportFormat drops the first report-format element. gmlNodeToBox and polygonNodeToPolygon
 * turn GML footprint elements into BoundingBox and Polygon values. isBooleanOp and isQueryOp test
 * names against fixed sets, case_insensitive builds a bracket pattern, and spewTree logs a tree
 * using a static indent shared by all calls.
 */
package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;
import edu.colorado.museum.greg.util.FileUtils;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class GenericQueryTranslator implements Constants
{
  protected static Logger log = Logger.getLogger("edu.valvatra.adl.gaz.GenericQueryTranslator");
  protected static FileUtils  fu = new FileUtils();

  /**
   * Left null here; MiddlewareQueryTranslator sets config and system from its constructor
   * arguments.
   */
  protected GazConfig config = null;
  protected GazSystem system = null;

  /** This method is implemented by the different query translators */
  abstract String translateQuery(Node n);
  public void run(String foo) throws Exception{}

  protected boolean isBooleanOp(String item)
  {
    if(fu.isEmpty(item)) { return false; }
    // Matching is exact and case-sensitive, so "AND" or " and" give false.
    if(!item.equals("and") && !item.equals("or") && !item.equals("and-not")) {
      return false;
    } else {
      return true;
    }
  }

  protected boolean isQueryOp(String item)
  {
    if(fu.isEmpty(item)) { return false; }


    // Eight element names count as query operators, compared exactly as in isBooleanOp.
    if (!item.equals("class-query") &&
	!item.equals("footprint-query") &&
	!item.equals("identifier-query") &&
	!item.equals("name-query") &&
	!item.equals("taxonomic-query") &&
	!item.equals("relationship-query") && 
	!item.equals("code-query") &&
        !item.equals("place-status-query")) {
      return false;    }
    else {
      return true;
    }
  }

  /**
   * Each letter or digit becomes a bracket pair of its lower- and upper-case forms, and every
   * other character becomes ?. For example, "ab-1" gives "[aA][bB]?[11]". An empty string gives an
   * empty result.
   */
  protected String case_insensitive(String str){
    String newstr = "";
    for (int i=0; i<str.length(); i++){
      if(Character.isLetterOrDigit(str.charAt(i)))
      {
        newstr += "[";
        newstr += Character.toLowerCase(str.charAt(i));
        newstr += Character.toUpperCase(str.charAt(i));
        newstr += "]";
      }
      else {newstr += "?";}
    }
    return newstr;
  }

  static int DEBUG = 0;

  /**
   * Grows by two spaces per level in spewTree and shrinks by two on return; being static, it is
   * shared by every spewTree call, including concurrent ones.
   */
  protected static String indent = "";

  protected static void spewTree(Node parent)
  {
    if(DEBUG > 3) { log.debug("spewTree: " + parent.getNodeName()); }
    indent = indent + "  ";
    NodeList childNodes = parent.getChildNodes();
    for(int i = 0; i < childNodes.getLength(); i++){
      Node n = childNodes.item(i);
      switch(n.getNodeType()){
        case Node.TEXT_NODE:
          if(!n.getNodeValue().trim().equals("") && n.getNodeValue() != null) {
            log.debug(indent + n.getNodeValue() + "<-");
          } else { log.debug(indent + "empty text node."); }
          break;
        default:
          log.debug(indent + n.getNodeName() + "||" + n.getNodeValue() + "<-");
          NamedNodeMap attribs = n.getAttributes();
          if(attribs != null){
            for(int j = 0; j < attribs.getLength(); j++){
              Node attrib = attribs.item(j);
              log.debug(indent + " " + attrib.getNodeName()  + "=" + attrib.getNodeValue());
            }
          }
          spewTree(n);
          break;
      }
    }
    if(indent.length() >= 2){ indent = indent.substring(2); }
  }

  /**
   * Walks the subtree depth first. Whitespace-only text nodes and comments are collected and
   * removed only after the loop, because removing them from the live NodeList while indexing it
   * would shift later children and skip some.
   */
  static void pruneUselessNodes(Node parent, short nodeType)
  {
    if(parent == null) { return; }
    Vector trash = new Vector();
    NodeList childNodes = parent.getChildNodes();
    for(int i = 0; i < childNodes.getLength(); i++){
      Node n = childNodes.item(i);
      switch(n.getNodeType()){
        case Node.TEXT_NODE:
          if(n.getNodeValue().trim().equals("") || n.getNodeValue() == null){
            trash.add(n);
          }
          break;
        case 254:
	  break;
        case Node.COMMENT_NODE:
          trash.add(n);
          break;
        default:
	  if(n.getNodeName().equals("report-format")) {
          }
          break;
      }
      // Every child is pruned recursively before this level removes its own collected nodes.
      pruneUselessNodes(n,nodeType);
    }

    Iterator it = trash.iterator();
    while(it.hasNext()){
      Node e = (Node) it.next();
      removeNode(parent, e);
    }// while
  }

  protected static void removeNode(Node parent, Node child)
  {
    try {
      // Only leaf nodes are removed; a node with children stays in place and no error is raised.
      if(child.hasChildNodes()) { return; }
      parent.removeChild(child);
    } catch(DOMException e) {
      // do nothing, it's safe to ignore if they try
      // to removeChild(null)
    }
  }

  /*
    Removes the first report-format node from the query document.
    @param Document query
  */
  static void removeReportFormat(Document query)
  {
    NodeList l = query.getElementsByTagName("report-format");
    // item(0) is null when there is no report-format, which takes the else branch; any later
    // report-format elements stay in the document.
    Node rfNode = l.item(0);
    if(rfNode != null){ rfNode.getParentNode().removeChild(rfNode); log.debug("removed report-format node"); }
    else { log.debug("no report-format found"); }
  }

  public static BoundingBox gmlNodeToBox(Node gml)
  {
    if(gml == null) { log.debug("WTF"); return null; }
    BoundingBox ret = null;
    // Expects the Box's first child to be the coordinates element, whose first child is its text,
    // so whitespace text nodes must already be gone.
    Node coordN = gml.getFirstChild();
    Node coordsText = coordN.getFirstChild();
    String data = coordsText.getNodeValue();
    double west = 0.0, south = 0.0, east = 0.0, north = 0.0;
    StringTokenizer corners = new StringTokenizer(data);
    try{
      // parse coordinates
      west = Double.parseDouble(corners.nextToken(", "));
      south = Double.parseDouble(corners.nextToken());
      east = Double.parseDouble(corners.nextToken());
      north = Double.parseDouble(corners.nextToken());
    }catch(NoSuchElementException e){
      e.printStackTrace();
      return null;
    }
    ret = new BoundingBox(north,south,east,west);
    return ret;
  }

  public static Polygon polygonNodeToPolygon(Node gml)
  {
    // The Polygon's first child's first child is taken as the outer linear ring, and only that
    // ring is converted.
    Node outerNode = gml.getFirstChild().getFirstChild();
    CoordPair[] outerPoints = Polygon.linearRingToArray(outerNode);
    return new Polygon(outerPoints);
  }
}
