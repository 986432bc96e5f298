/*
 * Declares a chainable field-writing contract: each method takes a field key, either a String name
 * or a FieldDescriptor, plus an object, int, long or boolean value, may throw IOException and
 * returns a c_2 so calls chain; the String-keyed forms are deprecated.
 */
package com.google.firebase.encoders;

import com.google.firebase.encoders.FieldDescriptor;

import java.io.IOException;

/** Allows encoding fields in the context of a single Object. */
public interface c_2 {

  @Deprecated
  c_2 i(String name, Object obj) throws IOException;

  @Deprecated
  c_2 f(String name, int i) throws IOException;

  @Deprecated
  c_2 e(String name, long i) throws IOException;

  @Deprecated
  c_2 d(String name, boolean flag) throws IOException;

  c_2 c(FieldDescriptor field, Object obj)
      throws IOException;

  c_2 b(FieldDescriptor field, int i) throws IOException;

  c_2 a(FieldDescriptor field, long i) throws IOException;

}
