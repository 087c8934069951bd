/*
 * Plain stand-in for the phone's MascotCapsule Micro3D v3 renderer, so that 001_part runs in
 * MicroEmulator. It draws nothing and reads no model or texture files; only the members the
 * world clock calls are here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {

    public ActionTable(String name) throws IOException {
    }

    /** Reads no action data, so no action has frames. */
    public int getNumFrames(int action) {
        return 0;
    }
}
