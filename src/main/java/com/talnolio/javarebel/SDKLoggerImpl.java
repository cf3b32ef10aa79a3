/*
 * Exposes the static RebelLog through the plugin-facing Logger interface, taking stop watches from
 * StopWatchFactory and building prefixed views that wrap this logger.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Adapter that forwards every Logger call to the static RebelLog. All instances share the same output
 * and enabled state.
 */
public class SDKLoggerImpl implements Logger {

	@Override
	public boolean isEnabled() {
		return RebelLog.isEnabled();
	}

	@Override
	public void echo(String str) {
		RebelLog.echo(str);
	}

	@Override
	public void echoPrefix(String str) {
		RebelLog.echoPrefix(str);
	}

	@Override
	public void echo() {
		RebelLog.echo();
	}

	@Override
	public void error(Throwable th) {
		RebelLog.error(th);
	}

	@Override
	public void errorEcho(Throwable th) {
		RebelLog.errorEcho(th);
	}

	@Override
	public void log(String str) {
		RebelLog.log(str);
	}

	@Override
	public StopWatch createStopWatch(String str) {
		return StopWatchFactory.start2(str);
	}

	@Override
	public void trace(String str) {
		RebelLog.trace(str);
	}

	@Override
	public boolean isTraceEnabled() {
		return RebelLog.isTraceEnabled();
	}

	@Override
	public void errorTrace(Throwable th) {
		RebelLog.errorTrace(th);
	}

	/**
	 * prefix and productPrefix differ only in the boolean handed to PrefixedLogger; here it is
	 * false, while productPrefix passes true.
	 */
	@Override
	public Logger prefix(String str) {
		return new PrefixedLogger(this, str, false);
	}

	@Override
	public Logger productPrefix(String str) {
		return new PrefixedLogger(this, str, true);
	}
}
