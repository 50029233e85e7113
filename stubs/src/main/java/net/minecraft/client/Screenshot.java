// Stand-in for Minecraft's Screenshot: writes a blank PNG of the GUI size to screenshots/.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public final class Screenshot {
    private Screenshot() {
    }

    public static File grab(Minecraft minecraft, boolean unused) {
        File dir = new File(minecraft.gameDirectory, "screenshots");
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date()) + ".png");
        try {
            dir.mkdirs();
            // The PNG is blank because nothing is rendered, whereas Minecraft saves the
            // framebuffer's pixels.
            ImageIO.write(new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
