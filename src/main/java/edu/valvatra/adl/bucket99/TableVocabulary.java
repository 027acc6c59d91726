package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.middleware.InternalErrorException;

import java.util.Hashtable;

/** A vocabulary read from gazbucket's <tt>j_type</tt> table: each term
  * translates to its <tt>type_id</tt>.
  */
public final class TableVocabulary
  implements Vocabulary
{
  private String m_name;
  private String m_bucket;

  /** Maps each term to its Integer type id. */
  private Hashtable m_terms;

  public TableVocabulary (String name, String bucket, Hashtable terms) {
    m_name = name;
    m_bucket = bucket;
    m_terms = terms;
  }

  public String getName () { return m_name; }
  public String getBucket () { return m_bucket; }

  public boolean isValidTerm (String term) {
    return m_terms.containsKey(term);
  }

  /** Returns the term's type id, an Integer. */
  public Object translateTerm (String term) throws InternalErrorException {
    Object id = m_terms.get(term);
    if (id == null) {
      throw new InternalErrorException(
        "["+getClass().getName()+".translateTerm] unknown term '"+term+
        "' in vocabulary '"+m_name+"'");
    }
    return id;
  }

  public void destroy () {
    m_terms.clear();
  }
}
