package com.ironsource.mobilcore;

/**
 * Whether the slider menu that holds a widget is open or closed.
 */
enum EVisiblityState {
	VISIBLE, HIDDEN
}
