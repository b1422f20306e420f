package app.fad;

import app.response.SyncResponse.ResponseInfo;
import app.screens.ActionScreen;
import app.screens.DataFieldConfig;
import app.session.SessionState;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;

public class LengthBounds {

	/**
	 * In long form, the per-field bounds come from the entry's raw bytes (min) and hash bytes
	 * (max) at fieldIdx. In short form they come from the session ranges instead.
	 */
	private static Range resolveBounds(FadDocument fad, int formCursor, int fieldIdx) {
		// Returns null when no entry matches formCursor, and the dereferences below then throw.
		ResponseInfo ri = fad.findEntryById(formCursor);
		Range out = new Range();
		if (!fad.isShortForm()) {
			out.min = ri.getRawBytes()[fieldIdx];
			out.max = ri.getHashBytes()[fieldIdx];
		}
		else {
			SessionState session = AbstractCustomizationManager.getActiveProfile().getBackwardCompatibility();
			int globalMin = session.getRange().getStart();
			int globalMax = session.getRange().getEnd();
			// A single global range applies only when the entry's checksum is 1 and that range is
			// a fixed length; otherwise the per-field range at fieldIdx is used.
			if ((ri.getChecksum() == 1) && (globalMin == globalMax)) {
				out.min = globalMin;
				out.max = globalMax;
			}
			else {
				out.min = session.getRanges().get(fieldIdx).getStart();
				out.max = session.getRanges().get(fieldIdx).getEnd();
			}
		}
		return out;
	}

	/**
	 * Narrows raw bounds with the field config, where -1 means unset. If either narrowed bound
	 * falls outside raw, both revert to raw. Example: raw 4..8, config 6 and 10 gives 4..8 because
	 * 10 exceeds 8.
	 */
	private static Range clampBounds(Range raw, DataFieldConfig cfg) {
		Range out = new Range();

		// Start from configured bounds if present
		out.min = cfg.getMinLength() > -1 ? cfg.getMinLength() : raw.min;

		// Apply the configured maximum if not -1 (unset)
		int posMax = cfg.getMaxLength() > -1 ? cfg.getMaxLength() : raw.max;
		out.max = posMax;

		// Correct if outside allowed range
		if ((out.min < raw.min) || (out.max > raw.max)) {
			out.min = raw.min; out.max = raw.max;
		}

		return out;
	}
	
	/**
	 * Gets the maximum length of a field.
	 * 
	 * @param currentScreen The {@link ActionScreen} of the current challenge/response operation.
	 * @param fad The parsed FAD document.
	 * @param index The index of the requested field.
	 * @return The maximum length of a field.
	 */
	public static int maxLength(ActionScreen currentScreen, FadDocument fad, int index) {
		// Entry selected on the screen
		int formCursor = currentScreen.getSelectedIndex();
		// Bounds specified in the controller configuration
		DataFieldConfig dfc = currentScreen.getDataFields()[index];
		
		// Apply bounds from controller configuration
		return clampBounds(resolveBounds(fad, formCursor, index), dfc).max;
	}

	/**
	 * Gets the minimum length of a field.
	 * 
	 * @param currentScreen The {@link ActionScreen} of the current challenge/response operation.
	 * @param fad The parsed FAD document.
	 * @param index The index of the requested field.
	 * @return The minimum length of a field.
	 */
	public static int minLength(ActionScreen currentScreen, FadDocument fad, int index) {
		// Entry selected on the screen
		int formCursor = currentScreen.getSelectedIndex();
		// Bounds specified in the controller configuration
		DataFieldConfig dfc = currentScreen.getDataFields()[index];
		
		// Apply bounds from controller configuration
		return clampBounds(resolveBounds(fad, formCursor, index), dfc).min;
	}

	/**
	 * Checks if a given value is in the allowed range.
	 * 
	 * @param currentScreen The {@link ActionScreen} of the current challenge/response operation.
	 * @param fad The parsed FAD document.
	 * @param index The index of the corresponding field.
	 * @param value The value to be tested.
	 * @return True if the length of the given value is not in the allowed range.
	 */
	public static boolean isLengthOutOfRange(ActionScreen currentScreen, FadDocument fad, int index, String value) {
		// Each call resolves and clamps the bounds again.
		int min = minLength(currentScreen, fad, index);
		int max = maxLength(currentScreen, fad, index);
		int len;
		
		// A null value counts as length 0, so it fails whenever min is above 0.
		if (value == null) len = 0;
		else len = value.length();
		
		return (len < min) || (len > max);
	}
	
	/**
	 * Unlike maxLength, this returns the unclamped document bounds and ignores screen
	 * configuration.
	 */
	public static int maxLengthFor(int formCursor, FadDocument fad, int index) {
		return resolveBounds(fad, formCursor, index).max;
	}

	public static int minLengthFor(int formCursor, FadDocument fad, int index) {
		return resolveBounds(fad, formCursor, index).min;
	}

	// The names the callers use for the methods above.
	public static int getMaxLength(ActionScreen currentScreen, FadDocument fad, int index) {
		return maxLength(currentScreen, fad, index);
	}

	public static int getMinLength(ActionScreen currentScreen, FadDocument fad, int index) {
		return minLength(currentScreen, fad, index);
	}

	public static boolean isInvalid(ActionScreen currentScreen, FadDocument fad, int index, String value) {
		return isLengthOutOfRange(currentScreen, fad, index, value);
	}

}
