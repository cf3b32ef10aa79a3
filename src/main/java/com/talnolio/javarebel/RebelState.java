/*
 * Each public ThreadLocal hands every thread its own counter or set, so the enter, exit and
 * is-active methods track only the calling thread's nesting. Callers pair each enter with an exit,
 * and an is-active check returns true while the count is above zero. The unsuffixed enter, exit,
 * level and isActive methods all use the reflection counter.
 */
package com.talnolio.javarebel;

import java.util.Set;

/**
 * Per-thread nesting counters for JRebel's own activities, plus the set of classes being instrumented.
 */
public class RebelState {

  public static final ThreadLocal reflection = new ReflectionStateLocal();

  public static final ThreadLocal invoke = new InvokeStateLocal();

  public static final ThreadLocal resource = new ResourceStateLocal();

  public static final ThreadLocal resourceCache = new ResourceCacheStateLocal();

  public static final ThreadLocal instrument = new InstrumentSetLocal();

  public static final ThreadLocal genVerClass = new GenVerClassStateLocal();

  public static final ThreadLocal classModifier = new ClassModifierStateLocal();

  public static final ThreadLocal redefine = new RedefineStateLocal();

  public static boolean isInvokeActive() {
    return ((StateCounter) invoke.get()).count > 0;
  }

  public static void enterInvoke() {
    ((StateCounter) invoke.get()).count++;
  }

  public static void exitInvoke() {
    ((StateCounter) invoke.get()).count--;
  }

  public static boolean isActive() {
    return ((StateCounter) reflection.get()).count > 0;
  }

  public static void enter() {
    ((StateCounter) reflection.get()).count++;
  }

  /**
   * An exit without a matching enter drives the count negative, and isActive then stays false
   * until enough enters bring it above zero again.
   */
  public static void exit() {
    ((StateCounter) reflection.get()).count--;
  }

  public static int level() {
    return ((StateCounter) reflection.get()).count;
  }

  /**
   * Adds amount in one step: enter(3) from level 0 gives level 3, and exit(3) restores 0.
   */
  public static void enter(int amount) {
    ((StateCounter) reflection.get()).count += amount;
  }

  public static void exit(int amount) {
    ((StateCounter) reflection.get()).count -= amount;
  }

  public static boolean isResourceActive() {
    return ((StateCounter) resource.get()).count > 0;
  }

  public static void enterResource() {
    ((StateCounter) resource.get()).count++;
  }

  public static void exitResource() {
    ((StateCounter) resource.get()).count--;
  }

  public static boolean isClassModifierActive() {
    return ((StateCounter) classModifier.get()).count > 0;
  }

  public static void enterClassModifier() {
    ((StateCounter) classModifier.get()).count++;
  }

  public static void exitClassModifier() {
    ((StateCounter) classModifier.get()).count--;
  }

  public static boolean isRedefineActive() {
    return ((StateCounter) redefine.get()).count > 0;
  }

  public static void enterRedefine() {
    ((StateCounter) redefine.get()).count++;
  }

  public static void exitRedefine() {
    ((StateCounter) redefine.get()).count--;
  }

  /**
   * Unlike the counters, this is a set of class names. Entering the same class twice and exiting
   * once removes it, so repeated nesting on one name is not counted.
   */
  public static boolean isInstrumentActive(String className) {
    return ((Set) instrument.get()).contains(className);
  }

  public static void enterInstrument(String className) {
    ((Set) instrument.get()).add(className);
  }

  public static void exitInstrument(String className) {
    ((Set) instrument.get()).remove(className);
  }

  public static boolean isGenVerClassActive() {
    return ((StateCounter) genVerClass.get()).count > 0;
  }

  public static void enterGenVerClass() {
    ((StateCounter) genVerClass.get()).count++;
  }

  public static void exitGenVerClass() {
    ((StateCounter) genVerClass.get()).count--;
  }

  public static boolean isResourceCacheActive() {
    return ((StateCounter) resourceCache.get()).count > 0;
  }

  public static void enterResourceCache() {
    ((StateCounter) resourceCache.get()).count++;
  }

  public static void exitResourceCache() {
    ((StateCounter) resourceCache.get()).count--;
  }

}
