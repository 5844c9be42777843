package com.google.firebase.encoders;

import f5.a_2;

import java.io.IOException;

/**
 * Each method returns a c_2, so field writes can be chained on one call after another.
 */
public interface c_2 {
  c_2 f(a_2 field, Object value) throws IOException;

  c_2 a(a_2 field, int value) throws IOException;

  @Deprecated
  c_2 c(String field, int value) throws IOException;

  @Deprecated
  c_2 g(String field, Object value) throws IOException;

  c_2 b(a_2 field, long value) throws IOException;

  c_2 h(a_2 field, boolean value) throws IOException;
}
