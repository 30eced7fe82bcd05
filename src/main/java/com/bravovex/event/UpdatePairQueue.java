package com.bravovex.event;

import com.bravovex.model.Pair;

import java.util.List;

/**
 * Posted when the server changes the pair queue: pairs to add, and ids of pairs to drop. Either
 * may be null.
 */
public class UpdatePairQueue {
	public Pair[] pairs;
	public List<String> deleteIds;
}
