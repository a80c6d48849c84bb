package com.meta.spatial.compose;

public final class R {
  private R() {}
}
