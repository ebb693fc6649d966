package org.quanorel.location;

public final class R {
  private R() {}
}
