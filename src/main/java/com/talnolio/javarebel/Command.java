/*
 * Parsed command from the Command Center: a required task id and command name, plus every other
 * JSON field as its parameters. It also builds the command's URLs and the task-id query map that
 * downloads send back.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Command {

  public final long taskId;
  public final String command;
  public final Map params;

  public Command(JSONObject json) {
    // json-simple parses whole numbers as Long, so taskId has to arrive as a JSON integer; a
    // missing field raises ReloadException through getRequiredField.
    this.taskId = ((Long) getRequiredField(json, "taskId")).longValue();
    this.command = (String) getRequiredField(json, "command");

    this.params = new HashMap();
    // Copies the JSON and then drops the two envelope fields, so handlers see only their own
    // arguments.
    this.params.putAll(json);
    this.params.remove("taskId");
    this.params.remove("command");
  }

  public String getReturnUrl() {
    return buildUrl("return");
  }

  public String buildUrl(String action) {
    return "/commandcenter/" + action + UrlUtils.encode(command);
  }

  public Map getTaskIdParam() {
    return new SingleEntryMap("taskId", new Long(taskId));
  }

  private Object getRequiredField(JSONObject params, String name) {
    Object result = params.get(name);
    if (result == null) {
      throw new ReloadException("Mssing '" + name + "'");
    }
    return result;
  }
}
