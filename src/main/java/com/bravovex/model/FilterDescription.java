package com.bravovex.model;

import java.util.List;

/**
 * One group of pair filter settings: its rows and the text shown under them.
 */
public class FilterDescription {
	public String footerText;
	public List<FilterRow> rows;

	public List<FilterRow> getRows() {
		return rows;
	}

	public void setRows(List<FilterRow> rows) {
		this.rows = rows;
	}
}
