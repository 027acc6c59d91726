/*
 * Runs one XML protocol request string and returns report arrays, optionally with an offset given
 * as an XML string that holds r and theta. The four-dimension overloads validate and parse the
 * request and dispatch on the first child of the root element. A capabilities request returns the
 * capability string. A query request selects a report class from the config by report format,
 * builds it by reflection and fills one report per identifier, up to the result limit. The
 * five-dimension overloads place that result into a slot of an outer array so several result sets
 * can be gathered by set number. Errors are logged and give null results.
 */
package edu.valvatra.adl.gaz;

import edu.colorado.greg.parse.offset.OffsetType;
import edu.colorado.museum.greg.util.Constants;
import edu.colorado.museum.greg.util.FileUtils;
import edu.colorado.museum.greg.xml.OffsetHandler;

import java.io.CharArrayReader;
import java.io.StringReader;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class NonXMLFrontend extends LowerFrontend implements Constants {

	/**
	 * Static, and replaced by every constructor, so all instances share the handler made by the
	 * most recent construction.
	 */
	protected static OffsetHandler oh = null;
    protected static FileUtils fu = new FileUtils();
	/**
	 * Passed to the report only when an offset with nonzero r is present; null selects the plain
	 * report.
	 */
	protected String[] exec_i = null;
	
	public NonXMLFrontend(String rootDir, String[] db_urls, String[] exec_i) {
		super (rootDir, db_urls);
		this.exec_i = exec_i;
		oh = new OffsetHandler();
	}
	
	/**
	 * Returns a new 101-slot outer array with the result only in slot 0; the other slots stay
	 * null.
	 */
	public Object[][][][][] processQuery (String reqStr, String offsetStr) {
		Object[][][][][] ret = new Object[101][][][][];
		
		if (fu.isEmpty (offsetStr)) {
			ret[0] = processQuery (reqStr);
			return ret;
		} 
		
		Double r = null;
		Double theta = null;
		
		//offset parsing
		InputSource is = new InputSource(new StringReader(offsetStr));
		try {
			// Parses the offset XML into an OffsetType and reads its r and theta.
			OffsetType ot = oh.getOffset(is);
			r = ot.getOffsetRtheta().getR();
			theta = ot.getOffsetRtheta().getTheta();
		} catch (JAXBException jbe) {
			// On an offset parse failure the query is not run and every slot of the returned array
			// is null.
			log.error(jbe.toString() + " :52");
			return ret;
		}

		ret[0] = processQuery(reqStr, r, theta);
		
		return ret;
	}
	
	/**
	 * Writes this request's result into results[set_num], so set_num must be below the array
	 * length (0 to 100 for arrays from the two-argument overload).
	 */
	public Object[][][][][] processQuery (String reqStr, String offsetStr, Integer set_num, Object[][][][][] results) {
		
		Object[][][][] results_append = null;
		
		if (fu.isEmpty (offsetStr)) {
			results_append = processQuery (reqStr);
			results[set_num.intValue()] = results_append;
			return results;
		}
	
	
		// When results is empty, a fresh outer array is returned with the result in slot 0, and
		// set_num is ignored.
		if (fu.isEmpty (results)) {
			//first time hit
			return processQuery (reqStr, offsetStr);   
		}
		
		// Index 0 takes the single result out of the fresh 101-slot wrapper.
		results_append = processQuery(reqStr, offsetStr)[0];
		results[set_num.intValue()] = results_append;
		
		return results;

	}
	
	/**
	 * Null r and theta make every identifier use the plain report.
	 */
	public Object[][][][] processQuery (String reqStr) {
		return processQuery(reqStr, null, null);
	}
	
	public Object[][][][] processQuery (String reqStr, Double r, Double theta) {
		int returnCode = 909;
		Object[][][][] results = null;
		try {
			log.debug ("Received request: ->" + reqStr + "<-");
			Validator v = new Validator(config);
			// Null from the validator is treated as a parse failure and raised as code 906.
			Document protocolDoc = v.validate(
						new CharArrayReader (reqStr.toCharArray()));
			if (protocolDoc == null) {
				throw new GazError (906, "Unable to parse XML document");
			}
			Element root = protocolDoc.getDocumentElement();
			if (log.isDebugEnabled()) // spew the tree:
				GenericQueryTranslator.spewTree(root);
	
			// gets rid of useless nodes
			GenericQueryTranslator.pruneUselessNodes(root, (short)0);
			// finds service requested
			Node service = root.getFirstChild();
			log.debug("-------------------");
			if (log.isDebugEnabled()) // spew the tree:
				GenericQueryTranslator.spewTree(root);

			if (service == null)
			{
				// need more error handling here
			}
			else
			{
				String serviceRequest = service.getNodeName ();
				log.info ( "Service requested: " + serviceRequest );
				if ("get-capabilities-request".equals(serviceRequest))
				{
					returnCode = 0;
					// The capability string is wrapped in a 1x1x1x1 array.
					results = new Object[][][][] {{{{gazCap.getCapString()}}}};
				}
				else if ("query-request".equals(serviceRequest))
				{
					String reportFormat = "";
					// Only the first report-format element counts; a missing element or empty text
					// leaves "", which ends in the unknown-format error.
					Node reportFormatE = protocolDoc.getElementsByTagName ("report-format").item(0);
					if (reportFormatE != null && reportFormatE.getFirstChild() != null)
						reportFormat = reportFormatE.getFirstChild().getNodeValue();

					// getAttribute returns "" for a missing version, and parseDouble then throws;
					// the general handler catches this and returns null.
					double version = Double.parseDouble (protocolDoc.getDocumentElement().
							getAttribute("version"));

		
					returnCode = 0;

					// run report
					String reportClass;

					log.debug ("*** Running reports...");
					String[] identifiers = null;
	
					identifiers = getIdentifiers (protocolDoc.getDocumentElement ());
	
					// retrieve RESULT_LIMIT
					int RESULT_LIMIT = config.getResultLimit();
					
					// report
					if (identifiers == null) identifiers = new String[0];
					if (reportFormat.equals( "extended" ) )
					{
						reportClass = config.getProperty("gaz.class.NonXMLExtendedReport");
					}
					else if (reportFormat.equals( "standard" ))
					{
						reportClass = config.getProperty("gaz.class.NonXMLStandardReport");
					}
					else
					{
						throw new GazError (906, "Unknown report format " + reportFormat);
					}
					if (reportClass == null)
					{
						throw new GazError (909, "No report class defined in config files");
					}
	
					// The configured class needs a public constructor taking GazSystem and must be
					// castable to ADLNonXMLStandardReport below, or the exception is caught and
					// null is returned.
					ReportBase rep = (ReportBase) Class.forName(reportClass).
						getConstructor(GazSystem.class).newInstance(system);
				
				// Only retrieve at most RESULT_LIMIT results; the offset report
				// is used only when a non-zero offset and exec strings are present.
				
					Integer dim = new Integer(Math.min(identifiers.length, RESULT_LIMIT));
					// For example, 250 identifiers with a limit of 100 give 100 entries from the
					// first 100 identifiers; a non-numeric identifier throws and yields null.
					results = new Object[dim.intValue()][][][];
					for (int ii = 0; ii < dim.intValue(); ii++) {
						
						if (r == null || theta == null || exec_i == null) {
							results[ii] = ((ADLNonXMLStandardReport)rep).
							getNonXMLReport(new Integer (identifiers[ii]), Double.valueOf(version));
						} else if (r.doubleValue() == 0.0) {
							results[ii] = ((ADLNonXMLStandardReport)rep).
							getNonXMLReport(new Integer (identifiers[ii]), Double.valueOf(version));
						} else {
							results[ii] = ((ADLNonXMLStandardReport)rep).
							getNonXMLReport(new Integer (identifiers[ii]), Double.valueOf(version), r, theta, exec_i);
						}
					}
					
				} // endif service request is a query-request
				else
				{
					throw new GazError (906, "Unrecognized request");
				}
			} // endif service request found in protocol packet
		} catch (GazError ge) {
			// The GazError's code becomes returnCode, and its message is escaped before it is
			// logged.
			int code = ge.getCode();
			returnCode = code;
			String msg = ge.getMessage();
			// xml-ify error message !!
			msg = msg.replaceAll("<", "&lt;");
			msg = msg.replaceAll(">", "&gt;");
			log.error("*** " + code + ": " + msg);
			results = null;
		} catch (Exception e) {
			log.error("Exception",e);
			results = null;
		} 
	  
		return results;
	}
}
