package com.google.firebase.encoders;

import com.google.firebase.encoders.FieldDescriptor;

import java.io.IOException;

/**
 * Each method returns a c_2, so field writes can be chained on one call after another.
 */
public interface c_2 {
  c_2 f(FieldDescriptor field, Object value) throws IOException;

  c_2 a(FieldDescriptor field, int value) throws IOException;

  @Deprecated
  c_2 c(String field, int value) throws IOException;

  @Deprecated
  c_2 g(String field, Object value) throws IOException;

  c_2 b(FieldDescriptor field, long value) throws IOException;

  c_2 h(FieldDescriptor field, boolean value) throws IOException;
}
