/*
 * Stand-in: MMAPI's VideoControl, which MicroEmulator 2.0.4 lacks. Only the members the browser
 * calls. The media device stand-in (stubs/javax/microedition/media) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Unlike MMAPI: no USE_GUI_PRIMITIVE, snapshot or size getters.
 */
public interface VideoControl extends Control
{
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    void setVisible(boolean visible);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;
}
