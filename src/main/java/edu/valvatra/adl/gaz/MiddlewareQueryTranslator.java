/*
 * Translates an XML gazetteer query tree into the query string produced by a bucket99
 * PythonQueryTranslator, and also fetches that translator's vocabularies. getConstraint walks the
 * DOM recursively, mapping each query element to a Query.Constraint and nesting and/or elements as
 * BooleanConstraints. translateQuery wraps the result in a Query over the gaz collection with the
 * configured result limit and asks the translator for its text. The translator sits in a static
 * field: whichever of getTranslator or getVocabularies runs first creates it from bucket99.conf,
 * and every instance then shares it. Indirect footprint queries read a bounding box from the gaz99
 * database through the GazSystem passed to the constructor.
 */
package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.FileUtils;
import edu.valvatra.adl.bucket99.PythonQueryTranslator;
import edu.valvatra.adl.bucket99.Vocabulary;
import edu.valvatra.adl.middleware.InternalErrorException;
import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.Query;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MiddlewareQueryTranslator extends GenericQueryTranslator
{
    /**
     * Shared by all instances. Only the db_url given when it is first created takes effect; later
     * db_url arguments are ignored once it exists.
     */
    private static PythonQueryTranslator translator = null;
    private static final String CONFIG_FILE = "bucket99.conf";
    /**
     * Stays 100 unless the constructor receives a config that fu.isEmpty reports as non-empty.
     */
    private int RESULT_LIMIT = 100;
    private static String[] collection = {"gaz"};

  protected static FileUtils  fu = new FileUtils();

    public MiddlewareQueryTranslator(GazConfig config, GazSystem system)
    {
	// config and system are taken only when non-empty by fu.isEmpty; otherwise they keep their
	// null defaults. getVocabularies and getTranslator read config whenever they must create the
	// translator.
	if(!fu.isEmpty(config)){
	    this.config = config;
	    RESULT_LIMIT = config.getResultLimit();
	}
	if(!fu.isEmpty(system)){
	    this.system = system;
	}
    }

    protected PythonQueryTranslator getTranslator()
    {
      return(getTranslator(null));
    }

    /**
     * Creates the shared translator in the same way as getTranslator when none exists yet, then
     * returns its vocabularies. File and translator creation errors become GazError 909.
     */
    protected Vocabulary[] getVocabularies(String db_url)
    {
      if(translator==null){
        try{
          String filename = config.getProperty("gaz.rootDirectory") + "/conf/" + CONFIG_FILE;
          Properties propertyList = new Properties();
          FileInputStream stream = new FileInputStream(filename);
          propertyList.load(stream);
          stream.close();
          // This extra key tells the translator which file its properties came from.
          propertyList.setProperty("bucket99_configuration_file", filename);
          translator = PythonQueryTranslator.createTranslator(propertyList,db_url);
        }catch(FileNotFoundException notFound){
          throw new GazError(909,"Middleware config file not found (/conf/" + CONFIG_FILE+")");
        }catch(IOException ioError){
          throw new GazError(909,"IOException while making a MiddlewareQueryTranslator: "+ioError.getMessage());
        }catch(InternalErrorException internalError){
          throw new GazError(909,"InternalErrorException while making a MiddlewareQueryTranslator: "+internalError.getMessage());
        }
     }
     return translator.getVocabularies();
    }


    protected PythonQueryTranslator getTranslator(String db_url){
      if(translator == null){
          try{
              String filename=config.getProperty("gaz.rootDirectory") + "/conf/" + CONFIG_FILE;
              Properties propertyList = new Properties();
              FileInputStream stream = new FileInputStream(filename);
              propertyList.load(stream);
              stream.close();
              propertyList.setProperty("bucket99_configuration_file", filename);
              translator = PythonQueryTranslator.createTranslator(propertyList,db_url);
          }catch(FileNotFoundException notFound){
              throw new GazError(909,"Middleware config file not found (/conf/" + CONFIG_FILE+")");
          }catch(IOException ioError){
              throw new GazError(909,"IOException while making a MiddlewareQueryTranslator: "+ioError.getMessage());
          }catch(InternalErrorException internalError){
              throw new GazError(909,"InternalErrorException while making a MiddlewareQueryTranslator: "+internalError.getMessage());
          }
       }
      return translator;
    }

    public String translateQuery(Node queryRoot)
    {
	return(translateQuery(queryRoot,null));
    }

    public String translateQuery(Node queryRoot,String db_url)
    {
        try{
            Query.Constraint constraint = getConstraint(queryRoot);

            // An identifier query whose identifier is "debug", in any letter case, is not
            // translated. The marker "debug" is returned instead, and LowerFrontend answers it
            // without touching a database.
            if(constraint instanceof Query.IdentificationConstraint &&
                    ((Query.IdentificationConstraint) constraint).getIdentifier().equalsIgnoreCase("debug")){
                return("debug");
            } else{
                // The Query carries the single gaz collection, the constraint tree and
                // RESULT_LIMIT as its limit.
                return getTranslator(db_url).translate(new Query(collection,constraint,null,RESULT_LIMIT));
            }
        }catch(MiddlewareException e){
            // Translator failures surface as GazError 909 with the middleware message.
            throw new GazError(909,"MiddlewareQueryTranslator: "+e.getLocalizedMessage());
        }

    }

    /**
     * Every node reached must be an element, so text or comment nodes among the children make it
     * throw. Each constraint is named "gaz:" plus the element name. Attribute values are passed as
     * read, and a missing attribute arrives as the empty string that getAttribute returns.
     */
    protected Query.Constraint getConstraint(Node queryNode)
    {
        String query=queryNode.getNodeName();
        Element e=null;
        Query.Constraint c[], constraint=null;

        if(queryNode.getNodeType()!=Node.ELEMENT_NODE){
            throw new GazError(909,"MiddlewareQueryTranslator: Query node "+query+" is not a element");
        }else{

            e=(Element)queryNode;

            if(query.equals("identifier-query")){
                String id=e.getAttribute("identifier");
                constraint=new Query.IdentificationConstraint("gaz:"+query, null, "matches",
                        id, "ADL Gazetteer external identifier");
            }else if(query.equals("code-query")){
                constraint=new Query.IdentificationConstraint("gaz:"+query,
                        null, "matches", e.getAttribute("code"), e.getAttribute("scheme"));
            }else if(query.equals("place-status-query")){
                constraint=new Query.HierarchicalConstraint("gaz:"+query,
                        null, "is-a", e.getAttribute("status"), "ADL Gazetteer Protocol place status terms");
            }else if(query.equals("name-query")){
                constraint=new Query.TextualConstraint("gaz:"+query,
                        null, e.getAttribute("operator"), e.getAttribute("text"));
            }else if(query.equals("taxonomic-query")){
                constraint=new Query.TextualConstraint("gaz:"+query,
                        null, e.getAttribute("operator"), e.getAttribute("text"));
            }else if(query.equals("footprint-query")){
                String operator=e.getAttribute("operator");
                // Only "within" is renamed; any other operator goes to the constraint as it
                // stands.
                if(operator.equals("within")) {operator="is-contained-in"; }

                // The footprint form is chosen by the first child's name: gml:Box, gml:Polygon or
                // identifier.
                Node child = e.getFirstChild();
                String constraint_name = child.getNodeName();
                // gml:Box is matched case-sensitively, while gml:Polygon below ignores letter
                // case.
                if(constraint_name.equals("gml:Box")){
                    BoundingBox box = gmlNodeToBox(child);
                    constraint = new Query.SpatialConstraint("gaz:"+query,
			null, operator, box.getNorth(), box.getSouth(), box.getEast(), box.getWest());
                }else if(constraint_name.equalsIgnoreCase("gml:Polygon")){
                    Polygon poly= polygonNodeToPolygon(child);
                    Query.SpatialConstraint.Vertex[] vertex=new Query.SpatialConstraint.Vertex[poly.outerPoints.length];
                    for(int i=0;i<poly.outerPoints.length;i++){
                        vertex[i]=new Query.SpatialConstraint.Vertex();
                        vertex[i].latitude=poly.outerPoints[i].latitude;
                        vertex[i].longitude=poly.outerPoints[i].longitude;
                    }
                    throw new GazError(904,"Polygons are not supported yet.");
                }else if(child.getNodeName().equals("identifier")){
		    // indirect footprint queries
		    // retrieve the footprint of the place in the gaz99 database
		    ConnectionPool pool = system.getDatabase("gaz99");
		    Connection gaz99 = null;
		    String unwrapped = child.getFirstChild().getNodeValue();

		    // The child's text must be a wrapped id such as adlgaz-1-12345-<checksum>. A failed
		    // checksum gives null, and the query is rejected.
		    String sid = IDUnWrapper.unWrap(unwrapped);
		    if(sid == null){ 
			log.debug("****\nNULL id\n****");
			throw new GazError("Identifier checksum failed for indirect footprint.");
		    }
		    try{
			gaz99 = pool.reserveConnection();
			Statement stat = gaz99.createStatement();
			// The box is looked up in gaz99 by the unwrapped internal id.
			BoundingBox box = ADLNonXMLStandardReport.getBoundingBox(sid, stat);
			stat.close();
			if(box == null){
			    throw new GazError("No bounding box for indirect footprint "+unwrapped);
			}
			constraint = new Query.SpatialConstraint("gaz:"+query,
			    null, operator, box.getNorth(), box.getSouth(), box.getEast(), box.getWest());
		    }catch(SQLException e1){
		    	throw new GazError("SQL Error while getting box for indirect footprint query");
		    }finally{
			// Runs on every path out of the try, including the GazError for a missing box, so the
			// connection always goes back to the pool.
			pool.returnConnection(gaz99);
		    }
                }else{
                    // a footprint query without a supported constraint
                    throw new GazError(904,"Footprint query had no constraints ("+constraint_name+")");
                }
            }else if(query.equals("class-query")){
                constraint=new Query.HierarchicalConstraint("gaz:"+query, null, "is-a",
                        e.getAttribute("term"), e.getAttribute("thesaurus"));
            }else if(query.equals("relationship-query")){
               // The target identifier gets a gaz: prefix before it is passed on.
               constraint=new Query.RelationalConstraint("gaz:relationship-query",
                       null, e.getAttribute("relation"), "gaz:"+e.getAttribute("target-identifier"));
            }else if(query.equals("and")||query.equals("or")){

                NodeList l = e.getChildNodes();
                // One constraint per child node, in document order; an and or or element with no
                // children yields an empty array.
                c = new Query.Constraint[l.getLength()];
                for(int i=0;i<l.getLength();i++){
                    c[i] = getConstraint(l.item(i));
                }

                if(query.equals("and")){
                    constraint=new Query.BooleanConstraint(Query.BooleanConstraint.AND, c);
                }else if(query.equals("or")){
                    constraint=new Query.BooleanConstraint(Query.BooleanConstraint.OR, c);
                }else{
                    throw new GazError("MiddlewareQueryTranslator: Internal error: Boolean operator not found");
                }

            }else if(query.equals("gazetteer-service")||query.equals("query-request")
                                                           ||query.equals("gazetteer-query")){
                // Envelope elements add no constraint of their own. Only their first child is
                // followed, so the query element must come first.
                return getConstraint(e.getFirstChild());
            }else{
                throw new GazError("MiddlewareQueryTranslator: Query "+query+" not supported");
            }
        }
        return constraint;
    }

}
