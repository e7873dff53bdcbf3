/*
 * Text box that keeps the UiItem it edits; when its constraints equal PHONENUMBER exactly,
 * getString removes every character except digits, parentheses, '-', '+' and space.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneNumberBox extends TextBox {
  public UiItem owner;

  public PhoneNumberBox(String title, String text, int maxSize, int currentType, UiItem owner) {
    super(title, text, maxSize, currentType);
    this.owner = owner;
  }

  public final String getString() {
    String str = super.getString();
    if(str != null && str.length() != 0 && getConstraints() == TextField.PHONENUMBER) {
      StringBuffer sb = new StringBuffer(str);
      // i moves on only when a character stays, because deleteCharAt shifts the next one into
      // index i. Example: "+1 (555) x12" becomes "+1 (555) 12".
      for(int i = 0; i < sb.length();) {
        char ch;
        if(Character.isDigit(ch = sb.charAt(i)) ||
           ch == '(' || ch == ')' || ch == '-' || ch == '+' || ch == ' ') {
          i++;
        } else {
          sb.deleteCharAt(i);
        }
      }
      return new String(sb);
    }
    return str;
  }
}
