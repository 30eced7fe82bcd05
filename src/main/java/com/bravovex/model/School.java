/*
 * School entry whose department, name and year are all strings.
 */
package com.bravovex.model;

public class School {
  public String department;
  public String name;
  public String year;
}
