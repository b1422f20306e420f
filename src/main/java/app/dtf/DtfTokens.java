/*
 * Declares a shared constant array of eight placeholder strings of the form %_DTFn_%, numbered 1
 * to 8, readable by any class that uses this interface.
 */
package app.dtf;

public interface DtfTokens {
	public static final String[] tokens = new String[]{"%_DTF1_%",
	                                                   "%_DTF2_%",
	                                                   "%_DTF3_%",
	                                                   "%_DTF4_%",
	                                                   "%_DTF5_%",
	                                                   "%_DTF6_%",
	                                                   "%_DTF7_%",
	                                                   "%_DTF8_%"};
}
