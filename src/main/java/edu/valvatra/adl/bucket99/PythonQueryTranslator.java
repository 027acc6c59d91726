/*
 * Turns a Query's constraint tree into one SQL SELECT of holding ids from j_holding. Each leaf
 * constraint becomes a condition, mostly an IN subquery, and boolean constraints become
 * parenthesised joins of their parts. createTranslator loads the term-to-type_id map of each of
 * the two fixed vocabularies from j_type into a TableVocabulary, and hierarchical constraints
 * later translate their terms through these maps. User text reaches the SQL through quote, and
 * regex escapes words so they match literally under PostgreSQL's case-insensitive ~* operator.
 */
package edu.valvatra.adl.bucket99;

import edu.valvatra.adl.middleware.InternalErrorException;
import edu.valvatra.adl.middleware.MiddlewareException;
import edu.valvatra.adl.middleware.Query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/** Translates gazetteer queries into PostgreSQL queries over the gazbucket
  * database, whose first column is the holding id.  Text matches ignore
  * case.  The vocabularies are read from the database when the translator
  * is created.
  */
public final class PythonQueryTranslator
  implements QueryTranslator
{
  /** The vocabularies, each with the bucket it serves. */
  private static final String[][] VOCABULARIES = {
    {"ADL Feature Type Thesaurus","gaz:class-query"},
    {"ADL Gazetteer Protocol place status terms","gaz:place-status-query"}};

  /**
   * These are in the same order as VOCABULARIES, so index 0 is the feature type thesaurus.
   */
  private Vocabulary[] m_vocabularies;

  private PythonQueryTranslator (Vocabulary[] vocabularies) {
    m_vocabularies = vocabularies;
  }

  /** Creates a translator on the database of 'query.database_url'. */
  public static PythonQueryTranslator createTranslator (Properties properties)
    throws InternalErrorException
  {
    return createTranslator(properties,null);
  }

  /** Creates a translator on the given database, or on that of
    * 'query.database_url' if dbUrl is null. */
  public static PythonQueryTranslator createTranslator (
    Properties properties, String dbUrl)
    throws InternalErrorException
  {
    // An explicit dbUrl overrides the property, which is read only when dbUrl is null.
    if (dbUrl == null) {
      dbUrl = QueryDriver.get(properties,"query.database_url");
    }
    Vocabulary[] vocabularies = new Vocabulary[VOCABULARIES.length];
    // One prepared statement is rebound for each vocabulary. The connection is closed once loading
    // ends, so the translator keeps no connection afterwards.
    try (Connection c = DriverManager.getConnection(dbUrl);
         PreparedStatement st = c.prepareStatement(
           "SELECT name, type_id FROM j_type WHERE vocabulary = ?")) {
      for (int i = 0;i < VOCABULARIES.length;i++) {
        Hashtable terms = new Hashtable();
        st.setString(1,VOCABULARIES[i][0]);
        try (ResultSet rs = st.executeQuery()) {
          while (rs.next()) {
            // If a name appears twice in one vocabulary, the later row's type_id replaces the
            // earlier one in the map.
            terms.put(rs.getString(1),Integer.valueOf(rs.getInt(2)));
          }
        }
        // A vocabulary with no rows gets an empty map instead of an error; its terms then fail in
        // translateTerm.
        vocabularies[i] = new TableVocabulary(
          VOCABULARIES[i][0],VOCABULARIES[i][1],terms);
      }
    }
    catch (SQLException e) {
      throw new InternalErrorException(
        "[edu.valvatra.adl.bucket99.PythonQueryTranslator.createTranslator]"+
        " error reading vocabularies: "+e.toString());
    }
    return new PythonQueryTranslator(vocabularies);
  }

  public Vocabulary[] getVocabularies () {
    return m_vocabularies;
  }

  public String translate (Query q) throws MiddlewareException {
    // The WHERE clause is the whole constraint tree, and the ids come back in ascending order.
    return "SELECT holding_id FROM j_holding WHERE "+
      condition(q.getConstraint())+" ORDER BY holding_id";
  }

  /** The SQL condition on j_holding for a constraint. */
  private String condition (Query.Constraint c) throws MiddlewareException {
    if (c instanceof Query.BooleanConstraint) {
      Query.BooleanConstraint b = (Query.BooleanConstraint)c;
      String op;
      // Only the AND and OR operator values are accepted; any other value fails the whole
      // translation.
      if (b.getOperator() == Query.BooleanConstraint.AND) { op = " AND "; }
      else if (b.getOperator() == Query.BooleanConstraint.OR) { op = " OR "; }
      else {
        throw error("unknown boolean operator "+b.getOperator());
      }
      StringBuffer s = new StringBuffer("(");
      // Each part is translated recursively and wrapped in parentheses, so nesting keeps its
      // meaning; AND over A and B gives "(A AND B)".
      for (int i = 0;i < b.getConstraints().length;i++) {
        s.append((i > 0 ? op : "")+condition(b.getConstraints()[i]));
      }
      return s.append(")").toString();
    }
    if (c instanceof Query.SpatialConstraint) {
      Query.SpatialConstraint s = (Query.SpatialConstraint)c;
      // The bounds are concatenated as given; the leading space separates each one from its
      // comparison operator.
      String n = " "+s.getNorth(), so = " "+s.getSouth();
      String e = " "+s.getEast(), w = " "+s.getWest();
      // "contains" selects holdings whose box encloses the query box on all four sides.
      if (s.getOperator().equals("contains")) {
        return "(w_bounding_coord <="+w+" AND e_bounding_coord >="+e+
          " AND s_bounding_coord <="+so+" AND n_bounding_coord >="+n+")";
      }
      // "is-contained-in" is the reverse: the holding's box lies inside the query box.
      if (s.getOperator().equals("is-contained-in")) {
        return "(w_bounding_coord >="+w+" AND e_bounding_coord <="+e+
          " AND s_bounding_coord >="+so+" AND n_bounding_coord <="+n+")";
      }
      // Overlap is tested as interval intersection on each axis; with query west 10 and east 20, a
      // holding spanning 15 to 30 passes, because 15 <= 20 and 30 >= 10.
      if (s.getOperator().equals("overlaps")) {
        return "(w_bounding_coord <="+e+" AND e_bounding_coord >="+w+
          " AND s_bounding_coord <="+n+" AND n_bounding_coord >="+so+")";
      }
      throw error("unknown operator '"+s.getOperator()+"' in "+s.getBucket());
    }
    if (c instanceof Query.TextualConstraint) {
      Query.TextualConstraint t = (Query.TextualConstraint)c;
      if (t.getBucket().equals("gaz:name-query")) {
        return "holding_id IN (SELECT holding_id FROM j_name WHERE "+
          textCondition("name",t)+")";
      }
      if (t.getBucket().equals("gaz:taxonomic-query")) {
        // Taxonomic text matches only type names in the first vocabulary, the feature type
        // thesaurus.
        return "holding_id IN (SELECT jht.holding_id FROM j_holding_type jht,"+
          " j_type jt WHERE jht.type_id = jt.type_id AND jt.vocabulary = "+
          quote(VOCABULARIES[0][0])+" AND "+textCondition("jt.name",t)+")";
      }
      throw error("unsupported bucket "+t.getBucket());
    }
    if (c instanceof Query.HierarchicalConstraint) {
      Query.HierarchicalConstraint h = (Query.HierarchicalConstraint)c;
      if (!h.getOperator().equals("is-a")) {
        throw error("unknown operator '"+h.getOperator()+"' in "+h.getBucket());
      }
      // The vocabulary is matched by its exact name, and translateTerm throws for a term it does
      // not hold. j_ancestor_type lets a broad term also find holdings typed with narrower terms.
      for (int i = 0;i < m_vocabularies.length;i++) {
        if (m_vocabularies[i].getName().equals(h.getVocabulary())) {
          // j_ancestor_type pairs each type with itself and each broader type.
          return "holding_id IN (SELECT jht.holding_id FROM j_holding_type jht,"+
            " j_ancestor_type jat WHERE jht.type_id = jat.type_id AND"+
            " jat.ancestor_type_id = "+
            m_vocabularies[i].translateTerm(h.getTerm())+")";
        }
      }
      throw error("unknown vocabulary '"+h.getVocabulary()+"'");
    }
    if (c instanceof Query.IdentificationConstraint) {
      Query.IdentificationConstraint d = (Query.IdentificationConstraint)c;
      if (!d.getOperator().equals("matches")) {
        throw error("unknown operator '"+d.getOperator()+"' in "+d.getBucket());
      }
      return "holding_id IN (SELECT holding_id FROM j_identifier WHERE"+
        " namespace = "+quote(d.getNamespace())+" AND identifier = "+
        quote(d.getIdentifier())+")";
    }
    if (c instanceof Query.RelationalConstraint) {
      Query.RelationalConstraint r = (Query.RelationalConstraint)c;
      // Everything up to the first colon is dropped, so "gaz:123" gives "123"; with no colon,
      // indexOf returns -1 and the whole string is kept.
      String target = r.getTarget().substring(r.getTarget().indexOf(':')+1);
      // Only digits are accepted, which is why the target can be placed into the SQL unquoted.
      if (!target.matches("[0-9]+")) {
        throw error("invalid relationship target '"+r.getTarget()+"'");
      }
      return "holding_id IN (SELECT holding_id FROM j_relationship WHERE"+
        " relation = "+quote(r.getRelation())+" AND related_holding_id = "+
        target+")";
    }
    // A null constraint is reported as "null" and not as a NullPointerException.
    throw error("unsupported constraint "+
      (c == null ? "null" : c.getClass().getName()));
  }

  /** The SQL condition on a text column for a textual constraint. */
  private static String textCondition (String column,
    Query.TextualConstraint t) throws MiddlewareException
  {
    String op = t.getOperator();
    if (op.equals("equals")) {
      // Both sides are lowered, so "Paris" equals "PARIS".
      return "lower("+column+") = lower("+quote(t.getText())+")";
    }
    if (op.equals("matches-pattern")) {
      // '*' matches any characters and '?' any one character.
      String p = t.getText().replaceAll("([\\\\%_])","\\\\$1");
      return column+" ILIKE "+quote(p.replace('*','%').replace('?','_'));
    }
    // The text is trimmed and split on runs of whitespace, so "  santa   barbara " yields two
    // words.
    String[] words = t.getText().trim().split("\\s+");
    String join;
    if (op.equals("contains-all-words")) { join = " AND "; }
    else if (op.equals("contains-any-words")) { join = " OR "; }
    else if (op.equals("contains-phrase")) {
      // A phrase is the words in order with any whitespace between them. \m and \M are
      // PostgreSQL's word-start and word-end anchors, so partial words do not match.
      return column+" ~* "+quote("\\m"+regex(words,"\\s+")+"\\M");
    }
    else {
      throw error("unknown operator '"+op+"' in "+t.getBucket());
    }
    StringBuffer s = new StringBuffer("(");
    for (int i = 0;i < words.length;i++) {
      // Each word is tested as its own anchored regex; "santa barbara" with contains-all-words
      // gives "(name ~* '\msanta\M' AND name ~* '\mbarbara\M')".
      s.append((i > 0 ? join : "")+column+" ~* "+
        quote("\\m"+regex(new String[] {words[i]},"")+"\\M"));
    }
    return s.append(")").toString();
  }

  /** The words as a regular expression matching them literally, joined by
    * the separator. */
  private static String regex (String[] words, String separator) {
    StringBuffer s = new StringBuffer();
    for (int i = 0;i < words.length;i++) {
      if (i > 0) { s.append(separator); }
      // Every character that is not a letter or digit gets a backslash, so "St." matches a literal
      // dot.
      s.append(words[i].replaceAll("([^\\p{L}\\p{N}])","\\\\$1"));
    }
    return s.toString();
  }

  /** An SQL string literal. */
  private static String quote (String s) {
    // Single quotes are doubled; "O'Neil" becomes 'O''Neil'.
    return "'"+s.replace("'","''")+"'";
  }

  /**
   * All messages carry the translate tag, including those raised from condition and textCondition.
   */
  private static MiddlewareException error (String msg) {
    return new MiddlewareException(
      "[edu.valvatra.adl.bucket99.PythonQueryTranslator.translate] "+msg);
  }

  /**
   * Clears each vocabulary's term map; there is no connection left to close.
   */
  public void destroy () {
    for (int i = 0;i < m_vocabularies.length;i++) {
      m_vocabularies[i].destroy();
    }
  }
}
