/*
 * Reports whether a type string contains any TypeList entry as a case-sensitive substring.
 */
package com.soldania.cswiper4;

public class PhoneType {
	public static String[]  TypeList={"HTC ONE X 4","XIAOMI"};
	/**
	 * Returns true at the first match and false when none match.
	 */
	public static boolean mathes(String type)
	{
		boolean result=false;
		for(String m:TypeList)
		{
	         if(type.contains(m))
	        	 return true;
		}
		
		return result;
	}
}
