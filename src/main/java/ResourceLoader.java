/*
 * Loads images and raw bytes from the application's resources, reversing the byte swap. Images are
 * also resized from a 176x220 layout to the actual screen. setScreenSize must be called first,
 * because loadImage and scaleValue read the sizes and the scale it sets. Failures are printed and
 * return null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	private static float scale;
	private static int screenWidth;
	private static int screenHeight;
	public static Class loaderClass;

	public static final void setScreenSize(final int width, final int height) {
		ResourceLoader.screenWidth = width;
		ResourceLoader.screenHeight = height;
		// scale is the width ratio only; for example, 240 / 176 gives about 1.36, so
		// scaleValue(10) returns 13.
		ResourceLoader.scale = screenWidth / 176.0f;
	}

	public static final int scaleValue(final int value) {
		return (int) (ResourceLoader.scale * value);
	}

	public static final Image loadImage(final String name) {
		Image rgbImage = null;
		try {
			rgbImage = loadImageDecoded(name);
			// Images are drawn for a 176x220 screen; resize them for other screens
			if (ResourceLoader.screenWidth != 176 || ResourceLoader.screenHeight != 220) {
				final float scaleX = screenWidth / 176.0f;
				final float scaleY = screenHeight / 220.0f;
				final int width = rgbImage.getWidth();
				final int height = rgbImage.getHeight();
				final int[] pixels = new int[width * height];
				// Example: on a 352x440 screen both factors are 2, so an 88x110 image becomes
				// 176x220.
				final int[] scaled = new int[(int) (width * scaleX) * (int) (height * scaleY)];
				rgbImage.getRGB(pixels, 0, width, 0, 0, width, height);
				final int[] resample = resample(pixels, scaled, width, (int) (width * scaleX));
				// With processAlpha set to true, the decoded pixels keep their transparency.
				rgbImage = Image.createRGBImage(resample, (int) (width * scaleX), (int) (height * scaleY), true);
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rgbImage;
	}

	public static final int[] resample(final int[] source, final int[] target, final int sourceWidth, final int targetWidth) {
		final int sourceHeight = source.length / sourceWidth;
		final int targetHeight = target.length / targetWidth;
		for (int i = 0; i < targetWidth; ++i) {
			for (int j = 0; j < targetHeight; ++j) {
				// Nearest-neighbour sampling: target column i reads source column i * (sourceWidth
				// - 1) / (targetWidth - 1) in integer arithmetic, so the first and last columns
				// line up. For example, going from 88 to 120 columns maps i = 60 to 43 and i = 119
				// to 87. Rows are mapped the same way.
				target[i + j * targetWidth] = source[(int) Math.floor(i * (sourceWidth - 1) / (targetWidth - 1))
						+ (int) Math.floor(j * (sourceHeight - 1) / (targetHeight - 1)) * sourceWidth];
			}
		}
		return target;
	}

	public static final Image loadImageDecoded(final String name) {
		Image image = null;
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					((ResourceLoader.loaderClass == null) ? (ResourceLoader.loaderClass = classForName("ResourceLoader"))
							: ResourceLoader.loaderClass).getResourceAsStream(name));
			// The buffer is sized by available() and filled by one read call, so the whole
			// resource must be readable at once.
			final int available = dataInputStream.available();
			final byte[] data = new byte[available];
			dataInputStream.read(data, 0, available);
			dataInputStream.close();
			// Resources are stored with leading and trailing bytes swapped; swap them back
			int swapCount;
			if (available < 100) {
				// Example: a 150-byte resource uses 50 + 150 % 20 = 60, so its first 60 bytes
				// trade places with its last 60 in mirror order.
				swapCount = 10 + available % 10;
			} else if (available < 200) {
				swapCount = 50 + available % 20;
			} else if (available < 300) {
				swapCount = 80 + available % 20;
			} else {
				swapCount = 100 + available % 50;
			}
			for (int i = 0; i < swapCount; ++i) {
				final byte b = data[i];
				data[i] = data[available - i - 1];
				data[available - i - 1] = b;
			}
			image = Image.createImage(data, 0, available);
			System.gc();
		} catch (Exception ex) {
			// Any failure, including a missing resource, ends here, and the method returns null.
			System.out.println(new StringBuffer().append("Image ").append(name).append(" ist nicht verschl\u00fcsselt!")
					.toString());
		}
		return image;
	}

	public static final byte[] loadBytes(final String name) {
		byte[] data = null;
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					((ResourceLoader.loaderClass == null) ? (ResourceLoader.loaderClass = classForName("ResourceLoader"))
							: ResourceLoader.loaderClass).getResourceAsStream(name));
			final int available = dataInputStream.available();
			data = new byte[available];
			dataInputStream.read(data, 0, available);
			dataInputStream.close();
			// Resources are stored with leading and trailing bytes swapped; swap them back
			int swapCount;
			if (available < 100) {
				swapCount = 10 + available % 10;
			} else if (available < 200) {
				swapCount = 50 + available % 20;
			} else if (available < 300) {
				swapCount = 80 + available % 20;
			} else {
				swapCount = 100 + available % 50;
			}
			for (int i = 0; i < swapCount; ++i) {
				final byte b = data[i];
				data[i] = data[available - i - 1];
				data[available - i - 1] = b;
			}
		} catch (Exception ex) {
			data = null;
			System.out.println(new StringBuffer().append("Image ").append(name).append(" ist nicht verschl\u00fcsselt!")
					.toString());
		}
		return data;
	}

	public static final Class classForName(final String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException ex) {
			// A missing class is rethrown as an Error, so callers need no checked exception
			// handling.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
