/*
 * Plain stand-in for the phone's MascotCapsule Micro3D v3 renderer, so that 001_part runs in
 * MicroEmulator. It draws nothing and reads no model or texture files; only the members the
 * world clock calls are here.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

    public Vector3D(int x, int y, int z) {
    }
}
