package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Adapter that forwards every Logger call to the static Log. All instances share the same output
 * and enabled state.
 */
public class SDKLoggerImpl implements Logger {

	@Override
	public boolean isEnabled() {
		return Log.isEnabled();
	}

	@Override
	public void echo(String str) {
		Log.echo(str);
	}

	@Override
	public void echoPrefix(String str) {
		Log.echoPrefix(str);
	}

	@Override
	public void echo() {
		Log.echo();
	}

	@Override
	public void error(Throwable th) {
		Log.error(th);
	}

	@Override
	public void errorEcho(Throwable th) {
		Log.errorEcho(th);
	}

	@Override
	public void log(String str) {
		Log.log(str);
	}

	/**
	 * Stop watches come from the same class-load statistics that runBytecodeProcessors uses.
	 */
	@Override
	public StopWatch createStopWatch(String str) {
		return ClassLoadStats.start(str);
	}

	@Override
	public void trace(String str) {
		Log.trace(str);
	}

	@Override
	public boolean isTraceEnabled() {
		return Log.isTraceEnabled();
	}

	@Override
	public void errorTrace(Throwable th) {
		Log.errorTrace(th);
	}

	@Override
	public Logger prefix(String str) {
		return new PrefixedLogger(this, str, false);
	}

	/**
	 * Differs from prefix only in the flag passed to PrefixedLogger.
	 */
	@Override
	public Logger productPrefix(String str) {
		return new PrefixedLogger(this, str, true);
	}
}
