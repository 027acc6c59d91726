/*
 * Builds XML access, browse and bucket reports for one holding, over a single JDBC connection that
 * createDriverInternal opens from the 'metadata.database_url' parameter. performMetadataService
 * first reads the holding's bounding coordinates from j_holding, which also confirms the holding
 * exists, and then builds the requested report. For name and term lists it calls column on the
 * same connection. performMetadataService and destroy are synchronized on the driver, so report
 * queries and closing the connection never overlap.
 */
package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.middleware.InternalErrorException;
import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.UnsupportedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/** Writes the access, browse and bucket reports of gazbucket holdings.
  * Item identifiers are "collection:holding_id".
  * <p>
  * It reads the parameter 'metadata.database_url', the connection URL of the
  * gazbucket database (a value '@x' stands for the value of parameter x).
  */
public final class MetadataDriver
{
  /** The database connection.  Null iff the driver has been destroy()ed. */
  private Connection m_connection;

  private MetadataDriver (Connection connection) {
    m_connection = connection;
  }

  /** Creates a driver from the 'metadata.' parameters. */
  public static MetadataDriver createDriverInternal (Properties properties)
    throws InternalErrorException
  {
    // The URL is read through QueryDriver.get; a failed connection becomes an
    // InternalErrorException that carries the URL and the SQL error text.
    String url = QueryDriver.get(properties,"metadata.database_url");
    try {
      return new MetadataDriver(DriverManager.getConnection(url));
    }
    catch (SQLException e) {
      throw new InternalErrorException(
        "[edu.valvatra.adl.bucket99.MetadataDriver.createDriverInternal]"+
        " error connecting to "+url+": "+e.toString());
    }
  }

  /** Returns the report of a holding.
    *
    * @param service "adl:access", "adl:browse" or "adl:bucket".
    * @param collection The collection of the holding.
    * @param id The holding id.
    */
  public synchronized String performMetadataService (String service,
    String collection, String id) throws MiddlewareException
  {
    // The identifier is built before the id is parsed, and both collection and id are escaped;
    // collection "gaz" and id "42" give <identifier>gaz:42</identifier>.
    String identifier = "<identifier>"+escape(collection+":"+id)+"</identifier>";
    try {
      // A non-numeric id throws NumberFormatException here, which the outer catch reports as an
      // unknown holding.
      int holding = Integer.parseInt(id);
      try (PreparedStatement st = m_connection.prepareStatement(
             "SELECT n_bounding_coord, s_bounding_coord, e_bounding_coord,"+
             " w_bounding_coord FROM j_holding WHERE holding_id = ?")) {
        st.setInt(1,holding);
        ResultSet rs = st.executeQuery();
        // A missing row throws NumberFormatException on purpose, so an absent holding and a
        // non-numeric id produce the same "unknown holding" error.
        if (!rs.next()) {
          throw new NumberFormatException();
        }
        if (service.equals("adl:access")) {
          // The title is the first name in the database's alphabetical order; a holding with no
          // names gets an empty title.
          String[] names = column(
            "SELECT name FROM j_name WHERE holding_id = ? ORDER BY name",holding);
          return "<ADL-access-report>"+identifier+"<title>"+
            (names.length > 0 ? escape(names[0]) : "")+
            "</title></ADL-access-report>";
        }
        if (service.equals("adl:browse")) {
          return "<ADL-browse-report>"+identifier+"</ADL-browse-report>";
        }
        if (service.equals("adl:bucket")) {
          StringBuffer s = new StringBuffer("<ADL-bucket-report>"+identifier);
          // getDouble returns 0 for SQL NULL, so this check keeps a box of zeros out of the report
          // when the north coordinate is NULL.
          if (rs.getObject(1) != null) {
            s.append("<bounding-box><north>"+rs.getDouble(1)+"</north><south>"+
              rs.getDouble(2)+"</south><east>"+rs.getDouble(3)+"</east><west>"+
              rs.getDouble(4)+"</west></bounding-box>");
          }
          String[] names = column(
            "SELECT name FROM j_name WHERE holding_id = ? ORDER BY name",holding);
          for (int i = 0;i < names.length;i++) {
            s.append("<name>"+escape(names[i])+"</name>");
          }
          // The vocabulary and the term name are joined with '|' so that one column carries both;
          // the results are ordered by that joined string.
          String[] terms = column(
            "SELECT jt.vocabulary || '|' || jt.name FROM j_holding_type jht,"+
            " j_type jt WHERE jht.type_id = jt.type_id AND jht.holding_id = ?"+
            " ORDER BY 1",holding);
          for (int i = 0;i < terms.length;i++) {
            // The string is split at its first bar, so "ADL Feature Type Thesaurus|populated
            // places" becomes the vocabulary attribute and the term text.
            int bar = terms[i].indexOf('|');
            s.append("<term vocabulary=\""+escape(terms[i].substring(0,bar))+
              "\">"+escape(terms[i].substring(bar+1))+"</term>");
          }
          return s.append("</ADL-bucket-report>").toString();
        }
        // Unknown services are rejected only after the holding lookup, so an unknown holding is
        // reported first even when the service name is also wrong.
        throw new UnsupportedException(
          "["+getClass().getName()+".performMetadataService] unsupported"+
          " metadata service "+service);
      }
    }
    catch (NumberFormatException e) {
      throw new InternalErrorException(
        "["+getClass().getName()+".performMetadataService] unknown holding "+
        collection+":"+id);
    }
    catch (SQLException e) {
      throw new InternalErrorException(
        "["+getClass().getName()+".performMetadataService] "+e.toString());
    }
  }

  /** The first column of a query on one holding. */
  private String[] column (String sql, int holding) throws SQLException {
    // The try-with-resources closes the statement, which also closes its result set. No rows gives
    // an empty array.
    Vector values = new Vector();
    try (PreparedStatement st = m_connection.prepareStatement(sql)) {
      st.setInt(1,holding);
      ResultSet rs = st.executeQuery();
      while (rs.next()) {
        values.addElement(rs.getString(1));
      }
    }
    String[] temp = new String[values.size()];
    values.copyInto(temp);
    return temp;
  }

  /**
   * '&' must be replaced first; otherwise the '&' in the entities added later would be escaped
   * again. For example, "A&B<" becomes "A&amp;B&lt;".
   */
  private static String escape (String s) {
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
      .replace("\"","&quot;");
  }

  /**
   * Errors from close are ignored. Setting the field to null makes a second call do nothing.
   */
  public synchronized void destroy () {
    if (m_connection != null) {
      try { m_connection.close(); } catch (SQLException e) { }
      m_connection = null;
    }
  }
}
