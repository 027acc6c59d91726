package edu.valvatra.adl.gaz;

import edu.colorado.museum.greg.util.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/** Normal usage: create instance / logger and call logAQuery or logARequest 
    from a frontend object.
    Free-text fields of the log entries are URL encoded so that separator
    characters inside a request can be told apart from the log format.
    */
public final class QueryLogger implements Constants
{

	static Logger log = Logger.getLogger ("QueryLogger");

	/**
	 * Log a subrequest made to the database.
	 * @param request OGC query protocol request
	 * @param sql The resulting SQL query, as used on the database
	 * @param num_results The total number of results returned from this subquery.
	 * @param startTime Time at which request entered server
	 * @param queryTime Time at which subrequest began processing db query.
	 * @param endTime Time at which subrequest finished.
	 * @param database name of database from which information was retrieved.
	 * @param classname Fully-qualified name of main frontend classname
	 * @param message Custom message associated with the xml node e.g. exception message, or status used in the response e.g. SUCCESS
	 */
	public void logAQuery(String request, String sql, int num_results, long startTime, long queryTime, long endTime, String database, String classname, String message) {
		StringBuffer logEntry = new StringBuffer();
		logEntry.append("!" + System.currentTimeMillis() + "|");
		logEntry.append("gaz_query|" + classname + "|");
		log.debug("database "+database.indexOf(";"));
		if(database.indexOf(";") > 0){
			database = database.substring(0, database.indexOf(";"));
		}
		logEntry.append(database + "|");
		logEntry.append(startTime + "|" + endTime + "|");
		
		//TODO change below to reflect number of items matched and number of items returned.
		logEntry.append(num_results+"|");
		logEntry.append(num_results+"|");
		logEntry.append(encode(message)+"|");
		logEntry.append(encode (request)+"|");
		logEntry.append("|" + encode (sql) + "|");
		log.info(logEntry.toString());
	}

	public void logARequest(String request, String remoteAddr, String classname) {
		StringBuffer logEntry = new StringBuffer();
		logEntry.append("!" + System.currentTimeMillis() + "|");
		logEntry.append("gaz_request" + "|" + classname + "|" + "gaz_protocol" + "|");
		logEntry.append (remoteAddr + "|" + encode (request) + "|");
		log.info(logEntry.toString());
	}
	
	 /**
     * Encodes a string with UTF-8 URL encoding, but only for the characters
     * reserved by the log format; all other characters are kept as they are.
     *  "!"= entry seperator
     *  "|" = field seperator
     *  "%" = escape character
     *  "\n", "\r" - newline characters
     *  
     * @param s - String to encode.
     * @return the encoded string
     */
	private static String encode(String s){
		StringBuffer b = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			String enc = ""+c;
			try {
				enc = URLEncoder.encode(""+c,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if(c == '\n' || c == '!' || c == '%' || c == '|' || c == '\r'){
				b.append(enc);
			}else{
				b.append(c);
			}
		}
		return b.toString();
	}
}
