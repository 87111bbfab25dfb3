package com.teldafen.vpn.preview;

import java.util.HashMap;
import java.util.Map;

public final class CLocalResourceHeaders {
  private CLocalResourceHeaders () {}

  /**
   * The headers of a locally served asset: only its content type.
   */
  public static Map <String, String> Create (String c_Type) {
    Map <String, String> c_Headers = new HashMap <> ();
    c_Headers.put ("Content-Type", c_Type);
    return c_Headers;
  }
}
