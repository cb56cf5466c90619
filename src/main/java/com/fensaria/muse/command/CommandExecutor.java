package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.widget.MuseWebViewController;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the command named by the host of a muse:// link.
 */
public class CommandExecutor {
	private static final String TAG = "CommandExecutor";

	private final Map<String, Command> commands = new HashMap<String, Command>();

	public void register(String name, Command command) {
		// Registering the same name again replaces the earlier command.
		commands.put(name, command);
	}

	public void execute(MuseWebViewController controller, Uri uri) throws UnsupportedCommandException {
		String name = uri.getHost();
		Command command = commands.get(name);

		// A host with no registered command throws, and so does a link that has no host.
		if (command == null)
			throw new UnsupportedCommandException(name);

		Log.v(TAG, "[execute] " + name);

		command.execute(controller, uri);
	}
}
