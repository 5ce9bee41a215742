/*
 * Adds and removes SQL-callable Java functions by editing a static map held by a database class
 * that is found through reflection. Both registration methods scan this class's public static
 * methods for the HsqlFunction annotation. Each one uses the annotation name as the map key and
 * the Method as the value. ipAddressSortValue is the annotated function here, turning text matched
 * by IP_PATTERN into a formatted sort key.
 */
package com.alvavia.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hsqldb.lib.HashMap;

import unnamed.MessageStrings;

/**
 * Register functions in database
 */
public final class SqlFunctions {


	public static final String EMPTY = "";

	private static final Pattern IP_PATTERN = Pattern.compile("");


	/**
	 * Unregister functions from a database, reflection based
	 */
	public static void unregisterFunctions() throws Exception {

		Class<?> databaseClazz = Class.forName(MessageStrings.get(""));
		Field f = databaseClazz.getDeclaredField(MessageStrings.get(""));
		// setAccessible lets a non-public field be read, and null is the target because the field
		// must be static.
		f.setAccessible(true);
		HashMap map = (HashMap) f.get(null);

		Method[] methods = SqlFunctions.class.getMethods();
		for (Method method : methods) {
			int methodModifiers = method.getModifiers();
			if(!Modifier.isStatic(methodModifiers))
				continue;
			
			HsqlFunction hsqlFunction = method.getAnnotation(HsqlFunction.class);
			if(hsqlFunction == null)
				continue;
			// Removal is by name only, so whatever entry holds that name is removed.
			map.remove(hsqlFunction.name()); //unregister Function in database
		} // for methods
	} // unregisterFunctions()


	/**
	 * Register functions to a database, reflection based
	 */
	public static void registerFunctions() throws Exception {
		// get database class by reflection
		Class<?> databaseClazz = Class.forName(MessageStrings.get(""));
		Field f = databaseClazz.getDeclaredField(MessageStrings.get(""));
		f.setAccessible(true);
		HashMap map = (HashMap) f.get(null);

		Method[] methods = SqlFunctions.class.getMethods();
		for (Method method : methods) {
			int methodModifiers = method.getModifiers();
			if(!Modifier.isStatic(methodModifiers))           // not static function
				continue;

			HsqlFunction hsqlFunction = method.getAnnotation(HsqlFunction.class);
			if(hsqlFunction == null) 
				continue;
			// A later method with the same annotation name replaces an earlier one, since put
			// overwrites the entry.
			map.put(hsqlFunction.name(), method);     //register Function in database
		} // for methods
	} // registerFunctions()


	/**
	 * Runtime retention is required so that getAnnotation can see the annotation during the
	 * reflective scan.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface HsqlFunction {
		String name();
	}




	@HsqlFunction(name = "AirControl.getIpAddressSortValue")
	public static String ipAddressSortValue(
			String strValue) {                   

		if(strValue == null) return null; // avoid NPE if a string value is null 

		Matcher m;
		// The first four groups are each parsed with Integer.parseInt and passed to the format,
		// and unmatched text is returned unchanged.
		if((m = IP_PATTERN.matcher(strValue)).find())
			return String.format(MessageStrings.get(""), Integer.parseInt(m.group(1)),
					Integer.parseInt(m.group(2)), 
					Integer.parseInt(m.group(3)), 
					Integer.parseInt(m.group(4)));
		else
			return strValue;
	} 


}
