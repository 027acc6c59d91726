package edu.valvatra.adl.gaz;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Base class for a class that generates XML report as an output 
 * from a list of feature IDs.
 */
public class ReportBase

{
    // database stuff
    /**
     * Connection to the 'source' database - i.e. the database that
     * retrieves the primary attributes of a feature.
     */
    protected Connection cn_report = null;
    /** Secondary report connection. */
    protected Connection cn_sreport = null;
    /**
     * Feature identifier (as seen in the database for the current record
     * being looked at.)
     */
    protected Integer id = null;
    /**
     * As currently implemented, this is an already-negotiated version
     * to which all reports must conform. */
    protected Double version = null;
    /**
     * Statement for retrieving the primary attributes of a feature. */
    protected Statement mainStatement = null;

    /**
     * Statement for retrieving secondary (i.e. join table) info. */
    protected Statement sStatement = null;

	protected Double d_r = null;
	protected Double d_theta = null;

	//offset values in disk coordinates
	protected Double d_x = null;
	protected Double d_y = null;

	//offset switch 
	protected Boolean b_offset = false;

	protected static String[] exec_i = null;

	/**
	 * Sets the exec strings passed down from the frontend.
	 * @param exec_i exec strings
	 */
	public void setExec_i (String[] exec_i)
	{
		this.exec_i = exec_i;
	}

	/**
	 * This class should be abstract. No code in here.
	 */
	public String getReport (String id, double version)
	{
		return null;
	}

	public static boolean isEmpty (String item)
	{
		return ((item == null) || (item.equals("")));
	}

}
