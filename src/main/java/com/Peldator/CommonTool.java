/*
 * Validates a yyyyMMddhhmmss time string for the encryption wrappers. It returns 0 when the string
 * is acceptable, or a negative code and appends a reason, tagged with the caller's method name, to
 * the given buffer.
 */
package com.Peldator;

final class CommonTool 
{
	private CommonTool()
	{
		
	}
	
	/**
	 * Checks run in order and stop at the first failure. null gives -4001 and a length other than
	 * 14 gives -4002; each later check (digits, year, month, day, hour, minute, second) leaves the
	 * default -4005. For example, month 02 with day 30 passes the 1–31 range check and then fails
	 * the February rule.
	 */
	public static int verifyTime(String timeStr,StringBuffer message,String method)
	{
		int ret = -4005;
		if(timeStr == null){
			message.append("time is null,"+method);
			ret = -4001;
		}
		else if(timeStr.length() > 14){
			message.append("the time str length too long, must be14 " + method);
			ret = -4002;
		}
		else if(timeStr.length() < 14){
			message.append("the time str length too short, must be14 " + method);
			ret = -4002;
		}
		else if(!IsAllDigit(timeStr)){
			message.append("the time str must be all digit number " + method);
		}
		else
		{
			// Parsing here always succeeds because the string is already known to be 14 digits, so
			// each fixed substring is numeric.
			int year = Integer.parseInt(timeStr.substring(0, 4));
			if(year < 1)
			{
				message.append("the year illegal in time str, check your time " + method);
			}
			else
			{
				int month = Integer.parseInt(timeStr.substring(4, 6));
				if( month<1 || month>12 )
				{
					message.append("the month illegal in time str, check your time " + method);
				}
				else
				{
					int day = Integer.parseInt(timeStr.substring(6, 8));
					if(day<1 || day>31)
					{
						message.append("the day illegal in time str, check your time " + method);
					}
					else
					{
						// A year divisible by 400, or by 4 but not 100, allows 29 February days; a
						// year divisible by 100 but not 400 allows only 28.
						boolean isLunarYear = (year%400==0) || (year%4==0 && year%100!=0);
						if(isLunarYear)
						{
							if(month==2 && day>29)
							{
								message.append("the day illegal in time str, check your time " + method);
								return ret;
							}
						}
						else
						{
							if(month==2&&day>28 )
							{
								message.append("the day illegal in time str, check your time " + method);
								return ret;
							}
						}
						
						if(month !=2)
						{
							// Per-month limit: since day is already at most 31, only the 30-day
							// branch can reject here, for example day 31 in month 04.
							if(month==1||month==3||month==5||month==7||month==8||month==10||month==12)
							{
								if(day>31)
								{
									message.append("the day illegal in time str, any month has not large 31 days  " + method);
									return ret;
								}
							}
							else
							{
								if(day>30)
								{
									
									message.append("the day illegal in time str, month 4,6,9,11 has not large 30 days  " + method);
									return ret;
								}
							}
						}
						
						
						int hour = Integer.parseInt(timeStr.substring(8, 10));
						if( hour<0 || hour>23 )
						{
							message.append("the  hour illegal in time str, 0-23 " + method);
						}
						else
						{
							int minute = Integer.parseInt(timeStr.substring(10, 12));
							if( minute<0 || minute>59 )
							{
								message.append("the  minute illegal in time str, 0-59 " + method);
							}
							else
							{
								int second = Integer.parseInt(timeStr.substring(12, 14));
								if( second<0 || second>59 )
								{
									message.append("the  second illegal in time str, 0-59 " + method);
								}
								else
								{
									ret = 0;
								}
							}
						}
					}
				}
				
			}
			
		}
		return ret;
	}
	
	/**
	 * True only for a non-empty string whose every character satisfies Character.isDigit; an empty
	 * string gives false.
	 */
	private static boolean IsAllDigit(String str)  
    {   
			boolean bDigit = false;
            int len = str.length();
            if(len > 0)
            {	
            	for(int i=0; i<len; ++i)
            	{
            		char c = str.charAt(i);		
            		if(!Character.isDigit(c)) return bDigit;	          	
            	}            	
            
            	return bDigit = true;	                   	
            }
            else
            {
            	return bDigit;
            }           
    }  
}
