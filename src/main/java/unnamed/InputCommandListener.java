/*
 * Reacts to commands on the text editor's screen. On the done command it copies the field's text
 * and caret position into the editor, and it sets textChanged when the text differs from
 * savedText. Every command, done or not, ends with GameCore.current.restoreDisplay().
 */
package unnamed;

import com.zalvano.core.GameCore;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class InputCommandListener
        implements CommandListener {
    private final TextEditor screen;

    InputCommandListener(final TextEditor screen) {
        this.screen = screen;
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.screen.doneCommand) {
            this.screen.setText(this.screen.textField.getString());
            this.screen.caretPos = this.screen.textField.getCaretPosition();
            if (!this.screen.savedText.equals(this.screen.textField.getString())) {
                this.screen.textChanged = true;
            }
        }
        GameCore.current.restoreDisplay();
    }
}
