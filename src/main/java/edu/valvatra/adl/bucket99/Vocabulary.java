/*
 * Declares a vocabulary that reports a name and bucket string, checks terms, converts terms to
 * objects, and is destroyed.
 */
package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.middleware.InternalErrorException;

public interface Vocabulary {
  public String getName ();
  public String getBucket ();
  public boolean isValidTerm (String term) throws InternalErrorException;
  /**
   * The result is a plain Object, so callers must cast it to the type they expect.
   */
  public Object translateTerm (String term) throws InternalErrorException;
  public void destroy ();
}
