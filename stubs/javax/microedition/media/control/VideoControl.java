// Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, missing from MicroEmulator 2.0.4: API surface only.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Unlike JSR-135, this stub lacks USE_DIRECT_VIDEO and the display methods.
 */
public interface VideoControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
