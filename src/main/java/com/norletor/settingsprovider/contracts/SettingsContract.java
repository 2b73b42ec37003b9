package com.norletor.settingsprovider.contracts;

import java.util.Set;

/**
 * What the settings app reads from a settings provider.
 */
public final class SettingsContract {
	private SettingsContract() {
	}

	public enum FieldFlag {
		Disabled, RequiresValidation;

		/**
		 * One bit per flag, at its ordinal.
		 */
		public static int encode(Set<FieldFlag> flags) {
			int bits = 0;
			for (FieldFlag flag : flags) {
				bits |= 1 << flag.ordinal();
			}
			return bits;
		}
	}
}
