package com.bravovex.event;

import com.bravovex.model.Talk;

import java.util.List;

/**
 * Posted when a push brings new pair-success dialogs; talkList holds the talks just stored.
 */
public class PairSuccess {
	public List<Talk> talkList;

	public PairSuccess(List<Talk> talkList) {
		this.talkList = talkList;
	}
}
