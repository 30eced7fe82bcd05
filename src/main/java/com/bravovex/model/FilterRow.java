package com.bravovex.model;

/**
 * Fields are public, and the defaultValue accessors add no checks or conversion.
 */
public class FilterRow {
  public String name;
  public String type;
  public String key;
  public String defaultValue;
  
  /**
   * @param defaultValue the defaultValue to set
   */
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }
  
  /**
   * @return the defaultValue
   */
  public String getDefaultValue() {
    return defaultValue;
  }
}
