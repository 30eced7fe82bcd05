package com.bravovex.event;

/**
 * Posted when the photo-wall unread flag in Preference has changed.
 */
public class PictureFeedStateChanged {
}
