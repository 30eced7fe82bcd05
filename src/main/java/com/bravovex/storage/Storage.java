/*
 * Holds one process-wide DatabaseHelper that every storage subclass reaches through helper(),
 * created lazily and replaceable or closable by callers.
 */
package com.bravovex.storage;

import com.bravovex.model.User;

public class Storage {

    private static DatabaseHelper _helper;

    public static DatabaseHelper helper() {
        return helper(null);
    }

    public static DatabaseHelper helper(DatabaseHelper helper) {
        return helper(helper, false);
    }

    /**
     * Synchronized so concurrent first calls build one helper; isClear closes and drops it, a
     * non-null argument replaces it, otherwise it is built for the current user's id, or 0 with no
     * user.
     */
    public static synchronized DatabaseHelper helper(DatabaseHelper helper, boolean isClear) {
        if (isClear) {
            if (_helper != null) {
                _helper.close();
                _helper = null;
            }
            return null;
        } else {
            if (helper == null) {
                if (_helper == null) {
                	if (User.current() != null) {
                		_helper = new DatabaseHelper(User.current().getId());
                	} else {
                		_helper = new DatabaseHelper(0);
                	}
                }
            } else {
            	_helper = helper;
            }
            return _helper;
        }
    }

}
