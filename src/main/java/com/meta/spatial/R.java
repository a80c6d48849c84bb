package com.meta.spatial;

public final class R {
  private R() {}
}
