package com.bravovex.model;

public class University {
	public int id;
	public String name;

	public String getName() {
		return name;
	}
}
