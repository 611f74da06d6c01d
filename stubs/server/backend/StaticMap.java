package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the static map image service that the activity detail shows, written from the
 * client's call: a plain PNG of the asked width and height with the marker drawn at its centre.
 * It draws no map.
 */
class StaticMap {

	static void register(Backend b) {
		// staticimage?zoom=..&width=..&height=..&markers=lng,lat&markerStyles=..
		b.page("staticimage", c -> {
			String[] marker = c.param("markers").split(",");
			if (marker.length != 2 || Activities.number(marker[0]) == -255 || Activities.number(marker[1]) == -255)
				throw new Backend.Fail("markers must be lng,lat");
			int width = Math.max(1, Math.min(c.intParam("width"), 1024));
			int height = Math.max(1, Math.min(c.intParam("height"), 1024));
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xeeeeee));
			g.fillRect(0, 0, width, height);
			g.setColor(new Color(0x00dd00));
			g.fillOval(width / 2 - 6, height / 2 - 6, 12, 12);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return new Backend.Upload("staticimage.png", png.toByteArray());
		});
	}
}
