package com.ralnorio.keyboard;

import android.content.Context;

/** FullLeftKey with the blocks swapped: number keys on the left, d-pad and soft keys on the right. */
public class FullRightKey extends FullLeftKey {
	private static final int[][] RIGHT_MAP = {
		{ 1, 2, 3, 17, -1, 18 },
		{ 4, 5, 6, -1, 12, -1 },
		{ 7, 8, 9, 14, 20, 15 },
		{ 10, 0, 11, 24, 13, 25 } };
	private static final String[][] RIGHT_LABELS = {
		{ "1", "2", "3", "SL", "", "SR" },
		{ "4", "5", "6", "", "\u4e0a", "" },
		{ "7", "8", "9", "\u5de6", "\u3007", "\u53f3" },
		{ "\uff0a", "0", "\uff03", "A", "\u4e0b", "B" } };

	public FullRightKey(Context context) {
		super(context, RIGHT_MAP, RIGHT_LABELS);
	}
}
