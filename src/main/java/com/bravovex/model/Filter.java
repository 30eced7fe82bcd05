package com.bravovex.model;

import java.util.List;

/**
 * The getter and setter hand over the same list instance and make no copy.
 */
public class Filter {
  public List<University> school;
  
  /**
   * @return the school
   */
  public List<University> getSchool() {
    return school;
  }

  /**
   * @param school the school to set
   */
  public void setSchool(List<University> school) {
    this.school = school;
  }
}
