package com.ibm.fiesta.commons;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains the default tuning parameters
 */
public class PerformanceUtils {

	/**
	 * Default amount of the time to allow before flagging a response as being slow.
	 */
	public static final long	DEFAULT_SLOW_RESPONSE_WARNING	= 10 * 1000;

	/**
	 * Generic profile method to handle simple timing.
	 * 
	 * @param log
	 * @param operation
	 * @param duration
	 * @param slowThreshold
	 * @param classname
	 * @param methodname
	 */
	public static void profile(Logger log, String operation, long duration, long slowThreshold, String classname,
					String methodname) {
		// Strictly greater, so a duration equal to the threshold is not slow. The default
		// threshold is 10 * 1000 = 10000 ms.
		if (duration > slowThreshold && log.isLoggable(Level.WARNING)) {
			log.logp(Level.WARNING, classname, methodname, "{0} is responding slowly.  {1} ms.", new Object[] {
							operation, duration });
		}

		// A slow call is logged again here at FINEST.
		if (log.isLoggable(Level.FINEST)) {
			log.logp(Level.FINEST, classname, methodname, "The request to {0} took {1} ms.", new Object[] {
							operation, duration });
		}
	}
}
