/*
 * Tests IndexSearch, a searchable store of enrolled fingers keyed by user id: adding, identifying,
 * removing, counting, clearing, and saving to and loading from a file. add enrolls the seed's
 * image from the glass and registers it; each enrolment holds two samples of the right index, so a
 * user adds two to the count. identify captures a noisy sample of a seed and searches at NORMAL
 * security. Counts and existence come back in Integer and Boolean objects passed to the call, and
 * found entries in FP_INFO or SAMPLE_INFO holders.
 */
package com.mivovex.SDK.BSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.mivovex.SDK.BSP.NBioBSPJNI.*;

import fingers.Fingers;

/** NBioBSPJNI.IndexSearch through the stand-in NBioBSPJNI library. */
@SuppressWarnings("removal")
public class IndexSearchTest extends ReaderCase {
	private static final int NONE = ERROR.NBioAPIERROR_NONE;

	/** Enrolls the finger of a seed (two samples) and adds it under id. */
	private void add(NBioBSPJNI.IndexSearch index, long seed, int id) throws Exception {
		// Enroll reads the finger from the glass, so the seed's image must be placed first; a null
		// payload enrolls without one.
		Fingers.place(glass, Fingers.image(seed, 0));
		FIR_HANDLE enrolled = bsp.new FIR_HANDLE();
		assertEquals(NONE, bsp.Enroll(enrolled, null));
		NBioBSPJNI.IndexSearch.SAMPLE_INFO info = index.new SAMPLE_INFO();
		assertEquals(NONE, index.AddFIR(input(enrolled), id, info));
		assertEquals(id, info.ID);
		assertEquals(2, info.SampleCount[FINGER_ID.RIGHT_INDEX]);
		// Adding under an id already present is refused.
		assertEquals(ERROR.NBioAPIERROR_INDEXSEARCH_DUPLICATED_ID, index.AddFIR(input(enrolled), id, info));
	}

	private int identify(NBioBSPJNI.IndexSearch index, long seed, NBioBSPJNI.IndexSearch.FP_INFO found) throws Exception {
		// Noise 6 makes the probe a varied sample, not the enrolled image.
		return index.Identify(input(capture(seed, 6, null)), FIR_SECURITY_LEVEL.NORMAL, found);
	}

	private int count(NBioBSPJNI.IndexSearch index) {
		// GetDBCount counts samples, not users.
		Integer count = new Integer(0);
		assertEquals(NONE, index.GetDBCount(count));
		return count;
	}

	@Test
	public void initInfo() {
		NBioBSPJNI.IndexSearch index = bsp.new IndexSearch();
		NBioBSPJNI.IndexSearch.INIT_INFO info = index.new INIT_INFO();
		info.PresearchRate = 50;
		assertEquals(NONE, index.SetInitInfo(info));
		NBioBSPJNI.IndexSearch.INIT_INFO read = index.new INIT_INFO();
		assertEquals(NONE, index.GetInitInfo(read));
		assertEquals(50, read.PresearchRate);
		read.PresearchRate = 101;
		// A presearch rate of 101 is rejected.
		assertEquals(ERROR.NBioAPIERROR_INIT_PRESEARCHRATE, index.SetInitInfo(read));
		index.dispose();
	}

	@Test
	public void addAndIdentify() throws Exception {
		NBioBSPJNI.IndexSearch index = bsp.new IndexSearch();
		add(index, 1, 100);
		add(index, 2, 200);
		NBioBSPJNI.IndexSearch.FP_INFO found = index.new FP_INFO();
		assertEquals(NONE, identify(index, 2, found));
		assertEquals(200, found.ID);
		assertEquals(FINGER_ID.RIGHT_INDEX, found.FingerID);
		assertEquals(NONE, identify(index, 1, found));
		assertEquals(100, found.ID);
		// Seed 3 was never added.
		assertEquals(ERROR.NBioAPIERROR_INDEXSEARCH_IDENTIFY_FAIL, identify(index, 3, found));
	}

	@Test
	public void removeAndCount() throws Exception {
		NBioBSPJNI.IndexSearch index = bsp.new IndexSearch();
		add(index, 1, 100);
		add(index, 2, 200);
		// Two users of two samples each give 4.
		assertEquals(4, count(index));
		NBioBSPJNI.IndexSearch.FP_INFO sample = index.new FP_INFO();
		sample.ID = 100;
		sample.FingerID = FINGER_ID.RIGHT_INDEX;
		// A sample is addressed by user id, finger and sample number.
		sample.SampleNumber = 1;
		Boolean exists = new Boolean(false);
		assertEquals(NONE, index.CheckDataExist(sample, exists));
		assertTrue(exists);
		assertEquals(NONE, index.RemoveData(sample));
		assertEquals(NONE, index.CheckDataExist(sample, exists));
		assertFalse(exists);
		// Removing one sample drops 4 to 3; RemoveUser then takes user 100's remaining sample,
		// leaving 2.
		assertEquals(3, count(index));
		assertEquals(NONE, index.RemoveUser(100));
		assertEquals(2, count(index));
		NBioBSPJNI.IndexSearch.FP_INFO found = index.new FP_INFO();
		// With user 100 gone, seed 1 is no longer found.
		assertEquals(ERROR.NBioAPIERROR_INDEXSEARCH_IDENTIFY_FAIL, identify(index, 1, found));
		assertEquals(NONE, index.ClearDB());
		assertEquals(0, count(index));
	}

	@Test
	public void saveAndLoad() throws Exception {
		NBioBSPJNI.IndexSearch index = bsp.new IndexSearch();
		add(index, 1, 100);
		add(index, 2, 200);
		Path db = folder.getRoot().toPath().resolve("index.db");
		assertEquals(NONE, index.SaveDB(db.toString()));
		index.ClearDB();
		assertEquals(NONE, index.LoadDB(db.toString()));
		// Loading after ClearDB restores all four samples, and they are searchable again.
		assertEquals(4, count(index));
		NBioBSPJNI.IndexSearch.FP_INFO found = index.new FP_INFO();
		assertEquals(NONE, identify(index, 2, found));
		assertEquals(200, found.ID);

		// Saving fails when the parent folder does not exist, and loading fails when the file does
		// not exist.
		assertEquals(ERROR.NBioAPIERROR_INDEXSEARCH_SAVE_DB, index.SaveDB(db + ".missing/index.db"));
		assertEquals(ERROR.NBioAPIERROR_INDEXSEARCH_LOAD_DB, index.LoadDB(db + ".missing"));
		Files.writeString(db, "no store");
		// A file that is not a saved store is reported as an unknown version.
		assertEquals(ERROR.NBioAPIERROR_INDEXSEARCH_UNKNOWN_VER, index.LoadDB(db.toString()));
	}
}
