/*
 * Each constant keeps its full command string, which getPrefix returns unchanged for the caller to
 * write to the engine.
 */
package com.ixrivan.lib.dev.barcode.honeywell;

/**
 * Honeywell serial commands: SYN, the command letter, CR.
 */
public enum HoneywellCommand {
	Menu("\u0016M\r"),
	TriggerActivate("\u0016T\r"),
	TriggerDeactivate("\u0016U\r");

	private final String prefix;

	HoneywellCommand(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
