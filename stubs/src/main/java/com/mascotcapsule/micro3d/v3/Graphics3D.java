/*
 * Plain stand-in for the phone's MascotCapsule Micro3D v3 renderer, so that 001_part runs in
 * MicroEmulator. It draws nothing and reads no model or texture files; only the members the
 * world clock calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public Graphics3D() {
    }

    public void bind(Graphics graphics) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }

    public void release(Graphics graphics) {
    }
}
