package com.talnolio.javarebel;

/**
 * The agent locator under the name its other callers use.
 */
public class AgentLocation extends AgentLocator {
}
