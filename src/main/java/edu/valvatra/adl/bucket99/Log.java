package edu.valvatra.adl.bucket99;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.logging.Logger;

/** A log of bucket99 events, one line an entry:
  * <tt>!time|kind|class|field|...|</tt>, where the characters
  * <tt>!|%</tt> and line breaks inside a field are URL-encoded.
  */
public final class Log
{
  /** The file written to, or null when logging to a j2se logger. */
  private Writer m_writer;

  /** The j2se logger written to, or null when logging to a file. */
  private Logger m_logger;

  private Log (Writer writer, Logger logger) {
    m_writer = writer;
    m_logger = logger;
  }

  /** Opens a log.
    *
    * @param name "j2se-logger:NAME" for the java.util.logging logger NAME,
    *        else the name of a file to append to.
    */
  public static Log openLog (String name) throws IOException {
    if (name.startsWith("j2se-logger:")) {
      return new Log(null,Logger.getLogger(
        name.substring("j2se-logger:".length())));
    }
    return new Log(new FileWriter(name,true),null);
  }

  /** Writes one entry.
    *
    * @param kind The kind of event, e.g. "query".
    * @param className The class logging it.
    * @param fields The event's fields.
    */
  public synchronized void log (String kind, String className,
    String[] fields) throws IOException
  {
    StringBuffer entry = new StringBuffer();
    entry.append("!"+System.currentTimeMillis()+"|"+kind+"|"+className+"|");
    for (int i = 0;i < fields.length;i++) {
      String f = (fields[i] == null) ? "" : fields[i];
      for (int j = 0;j < f.length();j++) {
        char c = f.charAt(j);
        if (c == '!' || c == '|' || c == '%' || c == '\n' || c == '\r') {
          entry.append('%');
          if (c < 16) { entry.append('0'); }
          entry.append(Integer.toHexString(c).toUpperCase());
        }
        else {
          entry.append(c);
        }
      }
      entry.append('|');
    }
    if (m_logger != null) {
      m_logger.info(entry.toString());
    }
    else {
      m_writer.write(entry.toString()+"\n");
      m_writer.flush();
    }
  }

  public synchronized void close () throws IOException {
    if (m_writer != null) {
      m_writer.close();
    }
  }
}
