/*
 * A bare checked exception; it adds only a serialization version id.
 */
package com.garlarex.hm.utils;

public class InvalidCredentialException extends Exception {
  private static final long serialVersionUID = 653055007367510838L;
}
