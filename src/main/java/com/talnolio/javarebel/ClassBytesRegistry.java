/*
 * Stores ClassBytes per Class in one static synchronized map; lookup returns null for classes
 * never registered.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClassBytesRegistry
{
	private static Map handlers = Collections.synchronizedMap(new HashMap());

	public static void register( Class clazz, ClassBytes bytes )
{
		// Registering the same class again replaces its earlier bytes.
		handlers.put(clazz, bytes);
	}

	public static ClassBytes lookup( Class clazz )
{
		return (ClassBytes) handlers.get(clazz);
	}
}
