/*
 * Runs two loads through BitmapLoader's shared instance under Robolectric: one for a file URL that
 * does not exist and one for a real PNG. Each result goes into mLoaded through mListener. The test
 * then checks that the missing file was reported as null and that no descriptor on the PNG stays
 * open.
 */
package com.lorrirex.android.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.lorrirex.android.AppTestSupport;
import com.lorrirex.android.GGApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Image loads as the photo, map and ad screens start them, from file URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
	private final Map<String, Bitmap> mLoaded = new HashMap<String, Bitmap>();
	/**
	 * HashMap.put also stores a null bitmap, so a failed load still adds a key and counts toward
	 * size().
	 */
	private final BitmapLoader.BitmapLoadListener mListener = mLoaded::put;

	/** This process's open descriptors on file. */
	private static long openHandles(File file) throws IOException {
		// Each entry in /proc/self/fd is a symlink to an open file. Entries that cannot be read,
		// for example ones closed during the listing, count as no match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file.toPath());
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void failedLoadDeliversNullAndLoadedImageIsClosed() throws Exception {
		((GGApplication) RuntimeEnvironment.getApplication()).onLowMemory();
		File image = File.createTempFile("photo", ".png");
		image.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", image);
		// A sibling of the temp file with a "missing-" prefix, which the test never creates.
		String missing = new File(image.getParentFile(), "missing-" + image.getName()).toURI().toString();
		BitmapLoader loader = BitmapLoader.getSharedBitmapLoader(RuntimeEnvironment.getApplication());
		loader.load(missing, mListener);
		loader.load(image.toURI().toString(), mListener);
		AppTestSupport.await(() -> mLoaded.size() == 2);
		assertNull(mLoaded.get(missing));
		// The canonical form is used because the fd links hold resolved paths.
		assertEquals(0, openHandles(image.getCanonicalFile()));
	}
}
