package edu.valvatra.adl.gaz;

import java.util.StringTokenizer;

/** The IDUnWrapper is used to make the persistent gazetteer identifier a bit nicer
 * by prepending it with a domain and syntax identifier along with a checksum:
 *
 * original format:    12345
 * new wrapped format: adlgaz-1-12345-<checksum> (checksum computed with domain-syntax-12345)
 *
 * Note that this is just a wrapper and not true encryption.
 */

public class IDUnWrapper
{
  /** The domain for this class is adlgaz */
  public static final String DEFAULT_DOMAIN = "adlgaz";

  /** The syntax for this class is version 1 (no real version number, using the string 1) */
  public static final String DEFAULT_SYNTAX = "1";

  /** this needs to be a hardcoded constant to maintain wrapper integrity.
   * If the domain or syntax changes, a new wrapper needs tobe implemented */
  public static final String DEFAULT_DOMAIN_SYNTAX = "adlgaz-1";

  /** wrapID obfuscates the identifier.
   * NO BOUNDS CHECKING IS DONE TO EXISTANCE HERE. ONLY USE ON VALID IDs
   * @param domainSyntax the domain and syntax prefix, e.g. adlgaz-1; the default is used when null
   * @param identifier the sequential identifier of interest, e.g. 12345
   * @return the wrapped id. e.g. adlgaz-1-12345-<check_sum>
   */
  public static String wrapID(String domainSyntax, String identifier)
  {
    // A null identifier returns this message string rather than null.
    if(identifier == null) { return "Tried to wrap null identifier!"; }
    if(domainSyntax == null) { domainSyntax = DEFAULT_DOMAIN_SYNTAX; }
    String dsi = domainSyntax + "-" + identifier;
    String check_sum = computeChecksum(dsi);
    return domainSyntax + "-" + identifier + "-" + check_sum;
  }

  /** computeChecksum only makes sense when applied to a domain and syntax-aware identifier.
   * The domain, syntax, and identifier need to be hypenated together to be useful:
   * e.g. dsi = domain-syntax-identifier
   * e.g. adlgaz-1-12345
   * @param dsi the domain_syntax_identifier string.
   * @return the checksum
   */
  static String computeChecksum(String dsi)
  {
    int sum = 0;
    // Each character code is weighted by its 1-based position, then reduced mod 131. For example
    // "ab" gives 97*1 + 98*2 = 293, and 293 % 131 = 31, which is "1f".
    for(int index = 0; index < dsi.length(); index++ ){ sum = sum + ((index + 1) * dsi.charAt(index)); }
    sum = (sum % 131);
    String check_sum = Integer.toHexString(sum);
    // Results run from 0 to 130 (hex "0" to "82"), so padding keeps the checksum two characters,
    // e.g. 5 becomes "05".
    if(check_sum.length() == 1){ check_sum = "0" + check_sum; }
    return check_sum;
  }

  /** A wrapped ID is confirmed by checksumOk() if the hash of the domain, syntax,
   * and identifier equals the existing checksum.
   * Note that any changes to the algorithm used to generate checksums will result in comparison failures.
   *
   * @param domain the domain part of the identifier (must be adlgaz)
   * @param syntax the syntax part of the identifier (must be 1)
   * @param id the sequential identifier part.
   * @param checksum the checksum offered up by the user
   * @return true if the checksum matches the domain, syntax, and identifier
   */
  static boolean checksumOk(String domain, String syntax, String id, String checksum)
  {
    if(domain == null || syntax == null || id == null || checksum == null) { return false; }
    // Only the default domain and syntax are accepted. The comparison is case-sensitive, so the
    // checksum must be lowercase hex.
    if(!domain.equals(DEFAULT_DOMAIN) || !syntax.equals(DEFAULT_SYNTAX)) { return false; }
    String domain_syntax_internal = domain + "-" + syntax + "-" + id;
    String computed_check_sum = computeChecksum(domain_syntax_internal);
    if(computed_check_sum.equals(checksum)) { return true; }
    return false;
  }

  /** unWrap recovers the internal identifier from a wrapped one.
   * NO BOUNDS CHECKING IS DONE TO EXISTANCE HERE. ONLY USE ON VALID IDs
   * @param wrappedID
   * @return the internal representation seqenetial ID, or NULL on failure.
   */
  public static String unWrap(String wrappedID)
  {
    String domain = null;
    String syntax = null;
    String internalid = null;
    String checksum = null;

    // wrappedID must not be null. "debug" returns "-1" without any checksum check.
    if(wrappedID.equals("debug")) { return "-1"; }
    // Splitting on "-" means an identifier containing "-" cannot round-trip. Empty parts are
    // skipped, and tokens after the fourth are ignored.
    StringTokenizer st = new StringTokenizer(wrappedID, "-");
    if(st.hasMoreTokens()) { domain = st.nextToken(); }
    if(st.hasMoreTokens()) { syntax = st.nextToken(); }
    if(st.hasMoreTokens()) { internalid = st.nextToken(); }
    if(st.hasMoreTokens()) { checksum = st.nextToken(); }

    // With fewer than four parts, some values stay null and checksumOk rejects them.
    if(checksumOk(domain,syntax,internalid,checksum)){ return internalid; }
    return null;
  }

  /** Prints the wrapped and unwrapped forms of the identifier given as first argument. */
  public static void main(String[] args)
  {
    String identifier = args[0];
    String dsi = DEFAULT_DOMAIN_SYNTAX + "-" + identifier;
    String checksum = IDUnWrapper.computeChecksum(dsi);
    String idStr = dsi + "-" + checksum;

    System.out.println("checksum: " + checksum);
    System.out.println("idstring: " + idStr);
    System.out.println("using wrapID(): " + IDUnWrapper.wrapID(null,identifier));

    String result = IDUnWrapper.unWrap(idStr);
    System.out.println("unwrapped identifier: " + ((result != null) ? result : "unwrapping failed"));
  }
}
