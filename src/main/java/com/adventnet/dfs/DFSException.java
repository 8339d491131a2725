/*
 * Checked exception that carries an optional message, an optional cause and an integer error code,
 * which stays 0 unless a code-taking constructor or setErrorCode sets it. The cause is stored in a
 * field of its own as well as passed to Exception, and getException returns that field. Each
 * printStackTrace variant prints the cause's trace first and then this exception's own. Through
 * Throwable that second trace also lists the cause under "Caused by", so the cause shows up twice.
 */
package com.adventnet.dfs;

import java.io.PrintStream;
import java.io.PrintWriter;

/**

 *  DFSException is the superclass of those exceptions that can be thrown during the normal operation of DFS

 *
 */

public class DFSException
    extends Exception
{
    /** Embedded  throwable that caused this DFSException to be raised */
    private Throwable	    cause = null;
    private String errMessage = null;
    private int errorCode = 0;
    /**
     * Default constructor used for creating a DFSException object
     */
    public DFSException()
    {
        super();
    }

    /**
     * Constructor that sets a specified message string, which can later be retrieved by the getMessage method.
     * @param   message   The string that contains a detailed message
     */
    public DFSException( String message)
    {
        super(message);
        errMessage = message;
    }

    /**
     * Constructor that sets a specified message string and nested throwable cause, which can later be retrieved by the getMessage and getException methods respectively

     * @param   message   The string that contains a detailed message
     * @param   cause     The nested Throwable cause
     */
    public DFSException( String message, Throwable cause)
    {
        super(message, cause);
        this.cause = cause;
    }

    public DFSException(String message, int errorCode) {
        super(message);
        // Leaves cause null, so getException returns null for exceptions built this way.
        this.errorCode = errorCode;
    }

    public DFSException (String message , Throwable cause , int errorCode) {
        super(message, cause);
        this.cause = cause;
        this.errorCode = errorCode ;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode (int errorCode) {
    	this.errorCode = errorCode;
    }
    
    /**
     * Returns the nested Throwable cause of the exception
     * @return  The nested throwable cause
     */
    public Throwable getException()
    {
        // Reflects only a cause given to a constructor; a cause added later with initCause is
        // visible through getCause but not here.
        return cause;
    }

    @Override
    public String getMessage()
    {
        return super.getMessage();
    }

    @Override
    public void printStackTrace()
    {
        // The null check is needed because only the cause-taking constructors set this field.
        if (cause != null) {
            cause.printStackTrace();
        }
        super.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream ps)
    {
        if (cause != null) {
            cause.printStackTrace(ps);
        }
        super.printStackTrace(ps);
    }

    @Override
    public void printStackTrace(PrintWriter pw)
    {
        if (cause != null) {
            cause.printStackTrace(pw);
        }
        super.printStackTrace(pw);
    }


}
