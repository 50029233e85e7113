// Stand-in for Minecraft's Camera: the view point a frame is drawn from (nothing reads it without a renderer).
package net.minecraft.client;

public class Camera {
}
