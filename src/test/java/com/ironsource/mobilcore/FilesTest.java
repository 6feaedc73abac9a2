/*
 * Checks two file helpers under Robolectric. ZipUtils unpacks an archive into a folder named after
 * it and refuses an entry whose path climbs out. ReadFileAsyncTask copies a class-path resource
 * into the app's files directory and calls its listener on a thread other than the test's.
 */
package com.ironsource.mobilcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvatia.plugin.unity.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void zipIsExtractedIntoItsFolderAndAnEntryLeavingItIsRefused() throws Exception {
		File zip = new File(temp.getRoot(), "pack.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Each entry's content is its own name, so the read-back checks place and bytes together;
		// "../escaped.txt" would resolve from pack/ to the temporary root beside pack.zip.
		for (String name : new String[] { "img/a.png", "../escaped.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes());
			out.closeEntry();
		}
		out.close();

		// The call still returns true although one entry is refused; the missing escaped.txt then
		// shows the refusal.
		assertTrue(ZipUtils.zipFileToInternalMemory(temp.getRoot().getPath(), zip));
		assertEquals("img/a.png", new String(Files.readAllBytes(new File(temp.getRoot(), "pack/img/a.png").toPath())));
		assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void readFileAsyncTaskCopiesAClassPathFileIntoTheFilesDirOnItsOwnThread() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final AtomicReference<Thread> postedOn = new AtomicReference<Thread>();
		new ReadFileAsyncTask(new ReadFileAsyncTask.OnPostListener() {
			@Override
			public void onPostCalled() {
				postedOn.set(Thread.currentThread());
			}
		}, context, "classpath_sample.html").start();

		// waitFor idles the main looper between polls, so a callback posted there can run; the
		// thread check then shows it did not run on the test thread.
		Launcher.waitFor(() -> postedOn.get() != null);
		assertNotSame(Thread.currentThread(), postedOn.get());
		assertEquals("<p>copied from the class path</p>\n",
				new String(Files.readAllBytes(new File(context.getFilesDir(), "classpath_sample.html").toPath())));
	}
}
