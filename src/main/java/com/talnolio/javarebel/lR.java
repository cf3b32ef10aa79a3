/*
 * Static commands, registered with CommandDispatcher by method name, that drive a managed
 * application's update in steps: prepare a version, activate it, then finish it by committing or
 * undo it. update chains prepare, activate and commit in one command. Each command looks up the
 * application by the appId parameter and accepts it only when it is registered, deployed and has a
 * live application; otherwise it throws CommandException. Each returns an ErrorReport's map, which
 * is sent back as JSON; finish, undo and update also add the application's deployment details
 * under 'info'.
 */
package com.talnolio.javarebel;

import java.util.Map;

@SuppressWarnings("unchecked")
class lR {
    
	/**
	 * Runs only the prepare step. The result is the report map. The two caught exception kinds are
	 * rethrown as CommandException, which CommandDispatcher sends with status 409.
	 */
	public static Object prepare(Command command) {
        // params values are cast to String, so a non-String value fails with ClassCastException,
        // which CommandDispatcher reports as status 500 with a stack trace.
        String app_path = (String)command.params.get("appId");
        String version = (String)command.params.get("verId");
        // appId is checked first, so a command missing both values reports only the missing id.
        if (app_path == null) {
            throw new CommandException("Application id must be provided.");
        } else if (version == null) {
            throw new CommandException("Application version must be provided.");
        }
        RebelApplication appd = ApplicationRegistry.getApplication(app_path);
        // An application that is registered but not deployed is treated the same as an unknown
        // one.
        ManagedApplication app = appd == null || !appd.isDeployed() ? null : appd.getLiveApplication();
        if (app == null) {
            throw new CommandException("Unknown application '" + app_path + "' for preparing (version '" + version + "').");
        }
        ErrorReport report = new ErrorReport();
        try {
        	// Only IllegalArgumentException and IllegalStateException are translated; other
        	// exceptions from prepare pass to CommandDispatcher unchanged.
        	app.prepare(version, report, command.params);
        } catch (IllegalArgumentException ex) {
        	throw new CommandException(ex.getMessage());
        } catch (IllegalStateException ex) {
        	throw new CommandException(ex.getMessage());
        }
        return report.toMap();
    }

    /**
     * Needs only appId; unlike prepare and update, it does not read verId.
     */
    public static Object activate(Command command) {
        String app_path = (String) command.params.get("appId");
        if (app_path == null) {
            throw new CommandException("Application id must be provided.");
        }
        RebelApplication appd = ApplicationRegistry.getApplication(app_path);
        ManagedApplication app = appd == null || !appd.isDeployed() ? null : appd.getLiveApplication();
        if (app == null) {
            throw new CommandException("Unknown application '" + app_path + "' for activating.");
        }
        ErrorReport report = new ErrorReport();
        try {        	
        	app.activate(report);
        } catch (IllegalArgumentException ex) {
        	throw new CommandException(ex.getMessage());
        } catch (IllegalStateException ex) {
        	throw new CommandException(ex.getMessage());
        }
        return report.toMap();
    }

    /**
     * Finishing calls commit on the live application, and the 'info' entry is read after commit,
     * so it shows the resulting deployment.
     */
    public static Object finish(Command command) {
        String app_path = (String)command.params.get("appId");
        if (app_path == null) {
            throw new CommandException("Application id must be provided.");
        }
        RebelApplication appd = ApplicationRegistry.getApplication(app_path);
        ManagedApplication app = appd == null || !appd.isDeployed() ? null : appd.getLiveApplication();
        if (app == null) {
            throw new CommandException("Unknown application '" + app_path + "' for finishing activation.");
        }
        ErrorReport report = new ErrorReport();
        try {
        	app.commit(report);
        } catch (IllegalArgumentException ex) {
        	throw new CommandException(ex.getMessage());
        } catch (IllegalStateException ex) {
        	throw new CommandException(ex.getMessage());
        }
        // The map returned by toMap is changed in place, so it has to be mutable.
        Map finishReport = report.toMap();
        finishReport.put("info", DeploymentMaps.toMap(app));
        return finishReport;
    }

    /**
     * Follows the same flow as finish but calls undo, so the 'info' entry describes the
     * application after undo.
     */
    public static Object undo(Command command) {
        String app_path = (String)command.params.get("appId");
        if (app_path == null) {
            throw new CommandException("Application id must be provided.");
        }
        RebelApplication appd = ApplicationRegistry.getApplication(app_path);
        ManagedApplication app = appd == null || !appd.isDeployed() ? null : appd.getLiveApplication();
        if (app == null) {
            throw new CommandException("Unknown application '" + app_path + "' for undoing activation.");
        }
        ErrorReport report = new ErrorReport();
        try {
        	app.undo(report);
        } catch (IllegalArgumentException ex) {
        	throw new CommandException(ex.getMessage());
        } catch (IllegalStateException ex) {
        	throw new CommandException(ex.getMessage());
        }
        Map undoReport = report.toMap();
        undoReport.put("info", DeploymentMaps.toMap(app));
        return undoReport;
    }

    /**
     * Runs prepare, activate and commit in one command, with the same parameter checks as prepare.
     */
    public static Object update(Command command) {
        String appPath = (String)command.params.get("appId");
        String version = (String)command.params.get("verId");
        if (appPath == null) {
            throw new CommandException("Application id must be provided.");
        } else if (version == null) {
            throw new CommandException("Application version must be provided.");
        }
        RebelApplication appd = ApplicationRegistry.getApplication(appPath);
        ManagedApplication app = appd == null || !appd.isDeployed() ? null : appd.getLiveApplication();
        if (app == null) {
        	throw new CommandException("Unknown application '" + appPath + "' for updating (version '" + version + "').");
        }
        ErrorReport report = new ErrorReport();
        try {
        	// each step only runs when the previous one succeeded
        	if (app.prepare(version, report, command.params) && app.activate(report)) {
        		// For example, if prepare returns false, activate and commit are skipped. The
        		// method still returns normally with the report and 'info', so the server sees a
        		// result rather than a failure.
        		app.commit(report);
        	}
        } catch (IllegalArgumentException ex) {
        	throw new CommandException(ex.getMessage());
        } catch (IllegalStateException ex) {
        	throw new CommandException(ex.getMessage());
        }
        Map updateReport = report.toMap();
        updateReport.put("info", DeploymentMaps.toMap(app));
        return updateReport;
    }
    
}
