/*
 * Reads and writes rows of the user_info table, keyed by username, through the shared
 * DatabaseManager. Every method selects with the same "username = ?" clause and logs its outcome.
 */
package com.norlemex.android.util;

import android.content.ContentValues;

import com.norlemex.android.bean.UserInfo;
import com.norlemex.android.database.DatabaseManager;
import com.norlemex.android.swiper.MainApp;

public class UserDbHelper {
    /**
     * Counts matching rows first, then either updates them or inserts a new row. The return value
     * is that earlier count, so 0 means the insert branch ran, not that nothing was written.
     */
    public static int saveOrUpdateUser(String username, ContentValues values) {
        int count = DatabaseManager.getInstance(MainApp.getInstance()).count("user_info", null,
                "username = ?", new String[] {username});

        if (count > 0) {
            DatabaseManager.getInstance(MainApp.getInstance()).update("user_info", values,
                    "username = ?", new String[] {username});
        } else {
            DatabaseManager.getInstance(MainApp.getInstance()).insert("user_info", values);
        }

        NorlemexLog.debug("user_info", "insert or update " + " username: " + username +
                (count > 0 ? " success" : " failed") + " !");
        return count;
    }

    /**
     * Writes only when a matching row exists and never inserts. It returns the number of matching
     * rows found before the update, not the number changed.
     */
    public static int updateUser(String username, ContentValues values) {
        int count = DatabaseManager.getInstance(MainApp.getInstance()).count("user_info", null,
                "username = ?", new String[] {username});

        if (count > 0) {
            DatabaseManager.getInstance(MainApp.getInstance()).update("user_info", values,
                    "username = ?", new String[] {username});
        }

        NorlemexLog.debug("user_info", "update" + " username: " + username + (count > 0 ? " success" : " failed") + " !");
        return count;
    }

    /**
     * Returns DatabaseManager's delete result, and the log reports success when that result is
     * above zero.
     */
    public static long deleteUser(String username) {
        long result = DatabaseManager.getInstance(MainApp.getInstance()).delete("user_info",
                "username = ?", new String[] {username});

        NorlemexLog.debug("user_info", "delete" + " username: " + username + (result > 0 ? " success" : " failed") + " !");
        return result;
    }

    /**
     * The result of queryObject is cast to UserInfo and logged only when it is not null.
     */
    public static UserInfo queryUser(String username) {
        UserInfo userInfo = (UserInfo) DatabaseManager.getInstance(MainApp.getInstance()).queryObject(UserInfo.class, "user_info", null,
                "username = ?", new String[] {username});

        if (userInfo != null) {
            NorlemexLog.debug("user_info", userInfo.toString());
        }
        return userInfo;
    }
}
