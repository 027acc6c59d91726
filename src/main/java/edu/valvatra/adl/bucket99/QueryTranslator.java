package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.Query;

/** QueryTranslator interface for bucket99.  Translates a query into the
  * sql statement executed against the database.
  */
public interface QueryTranslator {
  /**
   * Returns SQL whose first result column holds item identifiers.
   */
  public String translate (
    Query q)
    throws MiddlewareException;

  public void destroy ();
}
