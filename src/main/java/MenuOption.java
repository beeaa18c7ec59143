/**
 * Plain holder tying an integer code and a kind byte to a label.
 */
final class MenuOption {
  int code;
  String label;
  byte kind;

  public MenuOption(int code, String label, byte kind) {
    this.code = code;
    this.label = label;
    this.kind = kind;
  }
}
