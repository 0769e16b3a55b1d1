/*
 * Checks the download and file-name helpers against the test server and a temporary folder.
 * Net.getFile saves a served file and refuses one that is already there or that the server lacks.
 * Net.getImage keeps images in per-kind folders and reads them back. FileUtil decides from the
 * files present whether a database or an installer package must still be fetched.
 */
package com.quavitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavitro.net.Net;
import com.quavitro.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelpersTest extends AppTestCase {
	/**
	 * JUnit makes a fresh empty folder before each test and deletes it afterwards, so files left
	 * by one test can't change the results of another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getFileSavesTheServersBytesOnceAndRefusesMissingFiles() throws Exception {
		// The helpers take the folder as a string, given here with a trailing separator.
		String dir = folder.getRoot() + "/";
		String url = "http://www.coupon-site.example/yhnj/img/coupon1.png";
		assertTrue(Net.getFile(dir, url, "coupon1.png"));
		// The saved file must equal the stubs/data copy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/img/coupon1.png").toPath()),
				Files.readAllBytes(new File(dir, "coupon1.png").toPath()));
		// The same call again returns false, because the file now exists.
		assertFalse(Net.getFile(dir, url, "coupon1.png"));
		// A file the server doesn't have gives false and leaves nothing behind on disk.
		assertFalse(Net.getFile(dir, "http://www.coupon-site.example/yhnj/img/none.png", "none.png"));
		assertFalse(new File(dir, "none.png").exists());
	}

	@Test
	public void getImageCachesTraderAndDatedCouponImagesAndSkipsMissingOnes() throws Exception {
		launch();
		assertNotNull(Net.getImage("img/logo_tea.png", ""));
		// With an empty date, the image goes under image/trader. Its name is the path with the
		// slash turned into an underscore and the extension dropped, so "img/logo_tea.png" becomes
		// "img_logo_tea".
		assertTrue(new File(sdDir("image/trader"), "img_logo_tea").exists());
		assertNotNull(Net.getImage("img/coupon3.png", "2099-06-30"));
		// With a date, the cached name is that date, then "@", then the same flattened path, and
		// the file goes under image/coupon.
		File cached = new File(sdDir("image/coupon"), "2099-06-30@img_coupon3");
		assertTrue(cached.exists());
		// With the server down the image still loads, so it must come from the cached file.
		// Restarting in finally keeps the later steps from running without a server.
		server.stop();
		try {
			assertNotNull(Net.getImage("img/coupon3.png", "2099-06-30"));
		} finally {
			startServer();
		}
		assertNull(Net.getImage("img/none.png", ""));
		assertFalse(new File(sdDir("image/trader"), "img_none").exists());
	}

	@Test
	public void needUpdateDbKeepsTheCurrentVersionAndDeletesAnOldOne() throws Exception {
		String dir = folder.getRoot() + "/";
		FileUtil fileUtil = new FileUtil();
		// With no database file in the folder, an update is needed.
		assertTrue(fileUtil.needUpdateDB(dir, "nj", "3"));
		File old = folder.newFile("nj2.db");
		// A file named for an older version, here "nj2.db" against version "3", still needs an
		// update and is deleted.
		assertTrue(fileUtil.needUpdateDB(dir, "nj", "3"));
		assertFalse(old.exists());
		folder.newFile("nj3.db");
		// A file whose name ends in the current version means no update.
		assertFalse(fileUtil.needUpdateDB(dir, "nj", "3"));
	}

	@Test
	public void needGetNewApkOnlyWithoutThatExactName() throws Exception {
		String dir = folder.getRoot() + "/";
		FileUtil fileUtil = new FileUtil();
		folder.newFile("app1.apk");
		// Only an exact file name counts: "app1.apk" being present does not satisfy a request for
		// "app2.apk".
		assertTrue(fileUtil.needGetNewApk(dir, "app2.apk"));
		assertFalse(fileUtil.needGetNewApk(dir, "app1.apk"));
	}
}
