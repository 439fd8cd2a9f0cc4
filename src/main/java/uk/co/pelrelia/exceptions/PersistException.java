/*
 * Checked exception, optionally carrying a message, which callers must catch or declare.
 */
package uk.co.pelrelia.exceptions;

public class PersistException extends Exception{

	private static final long serialVersionUID = 12323L;
	
	public PersistException(){
		super();
	}

	public PersistException(String msg){
		super(msg);
	}
}
