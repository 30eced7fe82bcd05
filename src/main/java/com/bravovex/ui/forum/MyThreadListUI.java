package com.bravovex.ui.forum;

/**
 * The list of the user's own threads, as far as other screens reach it: refresh asks it to load
 * again, set when one of the user's threads was deleted.
 */
public class MyThreadListUI {
	public static boolean refresh;
}
