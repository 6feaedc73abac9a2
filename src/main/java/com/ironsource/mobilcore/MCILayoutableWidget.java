package com.ironsource.mobilcore;

/**
 * A widget that places its own child views once they are built.
 */
interface MCILayoutableWidget {
	void layoutWidget();
}
