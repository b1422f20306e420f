/*
 * A button that carries a command id and discards touches while another window covers it.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;

public class CommandButton extends Button implements CommandIdProvider {

	private int commandId;

	public CommandButton(Context context, int commandId) {
		super(context);
		this.commandId = commandId;
		setFilterTouchesWhenObscured(true);
	}
	
	public int getCommandId()
	{
		return commandId;
	}

}
