/*
 * History entry pairing a type string with a Pair model.
 */
package com.bravovex.model;

public class History {
  public String type;
  public Pair model;
}
