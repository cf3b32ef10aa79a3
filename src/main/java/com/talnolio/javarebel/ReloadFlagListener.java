/*
 * Class event listener that marks its UsageStatsThread dirty on every event, whatever the event
 * type or class, with priority zero.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ReloadFlagListener implements ClassEventListener {

    private final UsageStatsThread owner;

    ReloadFlagListener(UsageStatsThread owner) {
        this.owner = owner;
    }

    public void onClassEvent(int eventType, Class klass) {
        owner.dirty = true;
    }

    public int priority() {
        return 0;
    }

}
