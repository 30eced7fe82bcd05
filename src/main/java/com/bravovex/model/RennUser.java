package com.bravovex.model;

/**
 * A Renren user as the Renren friend list and the server's renrenUsers give it: id, name, the
 * avatars in several sizes and the schools.
 */
public class RennUser {
	public long id;
	public String name;
	public RennImage[] avatar;
	public Education[] education;

	public static class Education {
		public String name;
	}

	public String getName() {
		return name;
	}

	/** The first school, or null when none is known. */
	public String getSchool() {
		if (education != null && education.length > 0) {
			return education[0].name;
		}
		return null;
	}
}
