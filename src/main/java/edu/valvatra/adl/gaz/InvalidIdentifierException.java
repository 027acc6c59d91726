package edu.valvatra.adl.gaz;

/**
 * Signals that an identifier is invalid.
 */

class InvalidIdentifierException extends Exception
{
  /** The constructor.
   */
  public InvalidIdentifierException(){}
  
  /**
   * @return A text string describing the exception.
   */
  public String toString(){
    // The message is fixed and does not include the identifier.
    return new String("The identifier is invalid");
  }
}
