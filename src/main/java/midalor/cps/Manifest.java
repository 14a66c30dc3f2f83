/*
 * Holds permission-name string constants for the midalor.cps package, grouped under a nested
 * permission class.
 */
package midalor.cps;

public final class Manifest {

    public final static class permission {
	    
	    public final static String C2D_MESSAGE = "midalor.cps.permission.C2D_MESSAGE";
	    
	    public final static String PushHandlerActivity = "midalor.cps.permission.PushHandlerActivity";
	    
    }
}
