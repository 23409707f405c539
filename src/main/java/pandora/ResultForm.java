package pandora;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form showing a text message with a back command that returns to the game screen.
 */
public class ResultForm extends Form implements CommandListener {
    public Princess midlet;
    public PrincessGame returnScreen;
    public Command backCommand;

    /**
     * Creates a new result form.
     *
     * @param title The title of the form.
     * @param text  The message to display.
     */
    public ResultForm(String title, String text) {
        super(title);
        this.backCommand = new Command("返回", Command.BACK, 2);

        this.setCommandListener(this);

        this.addCommand(this.backCommand);

        try {
            this.append(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * midlet and returnScreen are never set here; the caller must assign both before the back
     * command can fire.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == this.backCommand) {
            this.removeCommand(this.backCommand);
            // The explicit showNotify restarts the frame thread stopped by hideNotify. If the
            // platform also calls showNotify, the running check makes the second call do nothing.
            Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
            this.returnScreen.showNotify();
        }
    }
}
