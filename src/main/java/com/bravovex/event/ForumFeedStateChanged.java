package com.bravovex.event;

/**
 * Posted when the forum or confession unread flag in Preference has changed.
 */
public class ForumFeedStateChanged {
}
