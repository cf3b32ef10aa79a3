/*
 * Invalidates FieldAccess caches on any class event, whatever its type. It clears the class's
 * declared and public-declared caches, plus the public-field cache of the class and of every
 * cached subtype, since those caches include inherited fields.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

import org.zeroturnaround.javarebel.ClassEventListener;

final class FieldCacheClearListener implements ClassEventListener {
	public void onClassEvent(int eventType, Class klass) {
		FieldAccess.globalClassToDeclaredFieldCache.remove(klass);
		FieldAccess.globalClassToPublicDeclaredFieldCache.remove(klass);
		// Taking a snapshot of the keys lets entries be removed during the loop.
		Object[] public_field_keys = Arrays.asList(FieldAccess.globalClassToPublicFieldCache.keySet().toArray()).toArray();
		for(int i = 0; i < public_field_keys.length; i++) {
			Class subClass = (Class)public_field_keys[i];
			if(klass.isAssignableFrom(subClass)) {
				FieldAccess.globalClassToPublicFieldCache.remove(subClass);
			}
		}
	}
	public int priority() {
		return Integer.MAX_VALUE;
	}

}
