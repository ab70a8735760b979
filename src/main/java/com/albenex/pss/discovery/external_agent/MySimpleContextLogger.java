/*
 * Wraps a Log so that each message is prefixed with the current context string. The context is
 * <init> until one is set and becomes <cleanup> when it is set to null.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.util.ContextLogger;

public class MySimpleContextLogger implements ContextLogger {

	private final Log log;
	protected String context = "<init>";
	
	public MySimpleContextLogger(Log log) {
		this.log = log;
	}
	
	@Override
	public void setContext(String context) {
		if (context == null)
			context = "<cleanup>";
		this.context = context;
	}
	
	@Override
	public void flush() {
		// Flushes through the static Log.flush, not through the wrapped instance.
		Log.flush();
	}

	@Override
	public void close() {}

	@Override
	public void info(String msg) {
		log.info("%s: %s", context, msg);
	}
	
	@Override
	public void warn(String msg) {
		log.warn("%s: %s", context, msg);
	}
	
	@Override
	public void warn(String msg, Object... params) {
		// The context becomes the first argument and fills the leading %s, shifting the caller's
		// params by one; for example, context sync, msg x=%d and param 5 are passed as format %s:
		// x=%d with arguments sync and 5.
		Object[] allParams = new Object[1 + ((params == null)?0:params.length)];
		allParams[0] = context;
		if (params != null)
			System.arraycopy(params, 0, allParams, 1, params.length);
		log.warn("%s: " + msg, allParams);
	}

	@Override
	public void error(String msg) {
		log.error("%s: %s", context, msg);
	}

	@Override
	public void error(String msg, Object... params) {
		// Delegates with a null throwable so both varargs error overloads share one formatting
		// path.
		error((Throwable)null, msg, params);
	}

	@Override
	public void error(Throwable e) {
		log.error(e, "%s: %s", context, e.getMessage());
	}

	@Override
	public void error(Throwable e, String msg, Object... params) {
		Object[] allParams = new Object[1 + ((params == null)?0:params.length)];
		allParams[0] = context;
		if (params != null)
			System.arraycopy(params, 0, allParams, 1, params.length);
		log.error(e, "%s: " + msg, allParams);
	}

}
