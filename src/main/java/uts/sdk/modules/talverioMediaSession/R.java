package uts.sdk.modules.talverioMediaSession;

public final class R {
  private R() {
  }
}
