package expo.modules.fiveticket;

public final class R {
  private R() {}
}
