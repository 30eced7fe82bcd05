/*
 * Abstract base for the app's Serializable models. Each subclass decides in insert whether and how
 * it persists itself. All subclasses share one Gson instance, built on first use, for JSON
 * conversion.
 */
package com.bravovex.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.reflect.Modifier;

public abstract class Model implements Serializable {
  
  private static final long serialVersionUID = 1L;

  public abstract boolean insert();
  
  private static Gson _gson;
  public static Gson gson() {
    if (null == _gson) {
      GsonBuilder builder = new GsonBuilder();
      // Static, transient and volatile fields are excluded from both serialization and parsing;
      // any field needing exclusion must carry one of these modifiers.
      builder.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE);
      _gson = builder.create();
    }
    return _gson;
  }
  
}
