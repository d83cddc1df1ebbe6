/*
 * Static registry from each table name to the fully qualified name of its row class, filled by the
 * static block when the class loads.
 */
package com.soldania.android.db;

import java.util.HashMap;
import java.util.Map;

public final class DBBean {
	public static Map needInitTables = new HashMap(1);
	public static Map primaryKey = new HashMap(1);

	public final static String TB_PHONE_PARAMETER="TB_PHONE_PARAMETER";
	public final static String TB_AISHUAVERSION="TB_AISHUAVERSION";
	static {

		needInitTables.put(TB_PHONE_PARAMETER, "com.soldania.android.db.DBParameter");
		needInitTables.put(TB_AISHUAVERSION, "com.soldania.android.db.AISHUAVersion");
	}


}
