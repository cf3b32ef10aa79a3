/*
 * Maps command names to public methods of four command classes, found by reflection when the class
 * initialises, and runs them on request. execute calls invokeCommand, which finds the method,
 * picks arguments by parameter count and passes any non-void result to sendResult, which posts it
 * to the command's return URL. Any throwable except SetupException goes to sendFailure, which
 * posts a status code and body to a fixed failure path; errors raised while posting a failure are
 * only logged.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONValue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.methods.multipart.PartSource;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Dispatches command requests to specialized command classes that
 * contain the actual command implementation.
 */
public class CommandDispatcher {
	
    protected static final Logger log;
    
    /**
     * Maps each command name to its Method in insertion order; it is filled once during class
     * initialisation and only read afterwards.
     */
    private static final Map commands;
    
    static {
    	log = LoggerFactory.getInstance().prefix("LiveRebel: ");
    	// This runs before the class fields declared below it in the text. That works because
    	// those fields have no initialisers, so the classes that buildCommandMap caches in them
    	// are kept.
    	commands = buildCommandMap();
    }

    // Lazily resolved classes, looked up by name
    static Class systemCommandsClass;
    static Class applicationCommandsClass;
    static Class reloadCommandsClass;
    static Class logCommandsClass;
    static Class commandClass;
    static Class commandCenterClientClass;
    static Class commandExceptionClass;
    static Class statusExceptionClass;
    static {
    	(commandExceptionClass = commandExceptionClass == null ? loadClass("com.talnolio.javarebel.CommandException") : commandExceptionClass).getName();
    	(statusExceptionClass = statusExceptionClass == null ? loadClass("com.talnolio.javarebel.HttpStatusException") : statusExceptionClass).getName();
    }
    
    /**
     * Builds the command map, with command names as keys and the command methods as values.
     */
    private static Map buildCommandMap() {
    	Map map = new LinkedHashMap();
    	// Order matters because put replaces an existing key: a name declared in several command
    	// classes keeps the method from the class registered last, for instance LogCommands over
    	// SystemCommands.
    	registerCommands(map, systemCommandsClass == null ? (systemCommandsClass = loadClass("com.talnolio.javarebel.SystemCommands")) : systemCommandsClass);
    	registerCommands(map, applicationCommandsClass == null ? (applicationCommandsClass = loadClass("com.talnolio.javarebel.ApplicationCommands")) : applicationCommandsClass);
    	registerCommands(map, reloadCommandsClass == null ? (reloadCommandsClass = loadClass("com.talnolio.javarebel.lR")) : reloadCommandsClass);
    	registerCommands(map, logCommandsClass == null ? (logCommandsClass = loadClass("com.talnolio.javarebel.LogCommands")) : logCommandsClass);
        if (log.isTraceEnabled()) {
        	log.trace("Found commands: " + map.keySet());
        }
    	return map;
    }
    
    // Public methods taking nothing, a command, or a command and the client are registered as commands
    private static void registerCommands(Map commandMap, Class cls) {
        Method[] methods = cls.getDeclaredMethods();
        for (int q=0; q<methods.length; q++) {
            Method method = methods[q];
            if (Modifier.isPublic(method.getModifiers())) {
                String methodName = method.getName();
                Class[] parameterTypes = method.getParameterTypes();
                // Accepted: no parameters; one parameter of type Command or a subtype; or two, where
                // the second is exactly CommandCenterClient. Other public methods are logged and skipped.
                if (parameterTypes.length != 0
                		&& (!(commandClass == null ? commandClass = loadClass("com.talnolio.javarebel.Command") : commandClass).isAssignableFrom(parameterTypes[0]) 
                		|| (parameterTypes.length != 1 && (parameterTypes.length != 2 || !(commandCenterClientClass == null ? commandCenterClientClass = loadClass("com.talnolio.javarebel.CommandCenterClient") : commandCenterClientClass).equals(parameterTypes[1]))))) {
                    // For example, run(String) lands here because String is not assignable to
                    // Command. run(Command, String) lands here because its second parameter is not
                    // CommandCenterClient, and any method with three or more parameters is always
                    // rejected.
                    log.log("Found illegal method for command '" + methodName + "': " + method);
                }
                else {
                	// Overloads share a name, so when several overloads qualify, only the last one
                	// returned by getDeclaredMethods stays in the map.
                	commandMap.put(methodName, method);
                }
            }
        }
    }

    /**
     * At trace level every task is logged. Otherwise a task is logged only when logging is enabled
     * and the command is not downloadLogFile, so that command stays silent unless tracing is on.
     */
    private static boolean shouldLogTask(Command command) {
    	return log.isTraceEnabled() || (log.isEnabled() && !"downloadLogFile".equals(command.command));
	}

	/**
	 * Handles every outcome of the command itself, and the caller gets no exception back. The
	 * server receives a result or a failure post, except after SetupException, which is only
	 * logged and leaves the server with neither.
	 */
	public static void execute(Command command) {
        if (shouldLogTask(command)) {
        	log.log("Task " + command.taskId + " received: " + command.command + " " + command.params);
        }
        try {
        	invokeCommand(command);
        } catch (SetupException ex) {
        	log.log("Task " + command.taskId + " failed: " + ex.getMessage());
        } catch (Throwable ex) {
	    	try {
	    		sendFailure(command, ex);
	    	} catch (Throwable t) {
		    	if (t instanceof CategorizedException) {
		    		CategorizedException cx = (CategorizedException)t;
		    		log.log("Executing '" + cx.getCategory() + "' failed wtih status code " + cx.getCode() + ": " + cx.getMessage());
		    	} else if(t instanceof SetupException) {
		    		log.log(t.getMessage());		    	
		    	} else {
		    		log.error(t);
		    	}
	    	}
	    }
    }
    
    private static void invokeCommand(Command command) throws Throwable {
        Method method = (Method) commands.get(command.command);
        // Unknown names become HttpStatusException with code 404, which sendFailure sends as the status.
        if (method == null) {
            throw new HttpStatusException(404, "Unknown command '" + command.command + "'.");
        }
        Object result;
        try {
	        // invoke is given a null target, which works only for static methods. registerCommands
	        // admits only 0, 1 or 2 parameters, so the default branch should not be reached.
	        switch (method.getParameterTypes().length) {
	            case 0: result = method.invoke(null); break;
	            case 1: result = method.invoke(null, new Object[]{command}); break;
	            case 2: result = method.invoke(null, new Object[]{command, LiveRebelAgent.client}); break;
	            default: throw new AssertionError("Unexpected method " + method);
	        }
        } catch (InvocationTargetException ex) {
        	// Unwrapping passes on the command's own exception, so execute and sendFailure see,
        	// for example, a CommandException and choose 409 rather than the reflection wrapper,
        	// which would give 500.
        	throw ex.getTargetException();
        }
        // void methods post nothing back; a non-void method that returns null is still sent, as
        // the JSON text null.
        if (void.class.equals(method.getReturnType())) {
	        if (shouldLogTask(command)) {
	        	log.log("Task " + command.taskId + " finished.");
	        }
        	return;
        }
        if (shouldLogTask(command)) {
	        // Collections and maps are logged by size only, so a list of 3 elements logs 'finished
	        // with 3 results.'
	        if (result instanceof Collection) {
	        	log.log("Task " + command.taskId + " finished with " + ((Collection)result).size() + " results.");
	        } else if (result instanceof Map) {
	        	log.log("Task " + command.taskId + " finished with " + ((Map)result).size() + " results.");
	        } else {
	        	log.log("Task " + command.taskId + " finished: " + result);
	        }
        }
        sendResult(command, result);
    }    
    
    private static void sendResult(Command command, Object result) throws Throwable {
        // Files and PartSource go as a multipart upload. Anything else, null included, is sent
        // as JSON to the command's return URL.
        if (result instanceof File || result instanceof PartSource) {
            Map parameters = new HashMap();
            parameters.put("taskId", new Long(command.taskId));
            parameters.put("file", result);
            LiveRebelAgent.client.postMultipart(command.getReturnUrl(), parameters);
        }
        else {
            String output = JSONValue.toJSONString(result);
            LiveRebelAgent.client.postWithBody(command.getReturnUrl(), command.getTaskIdParam(), output);
        }
    }
    
    private static void sendFailure(Command command, Throwable e) {
        // Status mapping: CommandException gives 409, HttpStatusException gives its own code, and everything else gives 500.
        // Unclassified errors send their full stack trace as the body.
        int status = 500;
        String output;
        if (e instanceof CommandException) {
            status = 409;
            output = e.getMessage();
            log.log("Task " + command.taskId + " failed: " + output);
        }
        else if (e instanceof HttpStatusException) {
            status = ((HttpStatusException)e).getCode();
            output = e.getMessage();
            log.log("Task " + command.taskId + " failed with status " + status + ": " + output);
        }
        else if (e instanceof CategorizedException) {
        	CategorizedException cx = (CategorizedException)e;
        	output = "Executing '" + cx.getCategory() + "' failed wtih status code " + cx.getCode() + ": " + cx.getMessage();
        	log.log("Task " + command.taskId + " failed as executing '" + cx.getCategory() + "' failed wtih status code " + cx.getCode() + ": " + cx.getMessage());
        }
        else {
            // The full stack trace is rendered to a string so it can serve as the request body.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            output = sw.getBuffer().toString();
            log.log("Task " + command.taskId + " failed with status " + status + ":");
		    log.error(e);
        }
        // Failures always go to the same path rather than to the command's return URL, with task
        // id and status as parameters and the message or trace as the body.
        Map parameters = new HashMap();
        parameters.put("taskId", new Long(command.taskId));
        parameters.put("code", new Integer(status));
		LiveRebelAgent.client.postWithBody("/commandcenter/fail", parameters, output);
    }    

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the static blocks
     * need no try. Every lookup in this class runs during its initialisation, so a missing command
     * class makes CommandDispatcher fail to initialise.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
