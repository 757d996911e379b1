/*
 * Checks the decoder's licence gate, session lifecycle and output under Robolectric, which
 * supplies the application whose default preferences the licence reads. Tests either leave those
 * preferences empty or seed an offline limit relative to now, then call Init, which must succeed
 * before SetStream, GetImage or the size getters work. Pictures come back as one planar array,
 * compared byte for byte with an expected fill or an earlier decode.
 */
package jp.co.selnelor.tmch264dec;

import static jp.co.selnelor.tmch264dec.TMCH264Dec.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TMCH264DecTest {

	private final TMCH264Dec dec = new TMCH264Dec(RuntimeEnvironment.getApplication());

	// Leaves the preferences as an earlier successful online check does, with an offline limit in seconds.
	private static void seedLicence(long limit) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tmc_flag1", true).putString("tmc_data1", "1a2b3c4d").putLong("tmc_data4", limit).commit();
	}

	private static long now() {
		// Seconds, the same unit as the limit stored by seedLicence.
		return System.currentTimeMillis() / 1000;
	}

	// 48x32 single-picture H.264 clips of one solid colour each.
	private static byte[] clip(String name) throws IOException {
		try (InputStream in = TMCH264DecTest.class.getResourceAsStream(name)) {
			// If the resource is missing, in is null and this throws NullPointerException.
			return in.readAllBytes();
		}
	}

	@Test
	public void licenceIsInForceOnAFreshInstall() {
		// With nothing seeded Init is refused, so SetStream reports an initialisation error
		// instead of decoding.
		assertEquals(TMCH264DEC_ERROR_LISENCE, dec.Init("LICENSE-ID"));
		assertEquals(TMCH264DEC_ERROR_INIT, dec.SetStream(new byte[8], 0, 8));
	}

	@Test
	public void expiredOfflineLimitIsRefused() {
		// A limit one minute past is refused even though the flag and data are present.
		seedLicence(now() - 60);
		assertEquals(TMCH264DEC_ERROR_LISENCE, dec.Init("LICENSE-ID"));
	}

	@Test
	public void decodesBehindTheOfflineLicence() throws IOException {
		seedLicence(now() + 3600);
		assertEquals(TMCH264DEC_STATUS_OK, dec.Init("LICENSE-ID"));
		byte[] red = clip("/red.h264");
		assertEquals(TMCH264DEC_STATUS_OUT_IMAGE, dec.SetStream(red, 0, red.length));
		assertEquals(48, dec.GetWidth());
		assertEquals(32, dec.GetHeight());
		// Luma is 48 x 32 = 1536 bytes and each chroma plane 24 x 16 = 384, giving offsets 1536
		// and 1920 and 2304 in all.
		byte[] yuv = new byte[48 * 32 * 3 / 2]; // red in BT.601: Y 81, U 90, V 240
		Arrays.fill(yuv, 0, 1536, (byte) 81);
		Arrays.fill(yuv, 1536, 1920, (byte) 90);
		Arrays.fill(yuv, 1920, 2304, (byte) 240);
		assertArrayEquals(yuv, dec.GetImage());
		dec.Final();
	}

	@Test
	public void initsOnceUntilFinal() throws IOException {
		seedLicence(now() + 3600);
		byte[] red = clip("/red.h264");
		assertEquals(TMCH264DEC_STATUS_OK, dec.Init("LICENSE-ID"));
		// A second Init before Final is refused.
		assertEquals(TMCH264DEC_ERROR_INIT, dec.Init("LICENSE-ID"));
		dec.Final();
		assertEquals(TMCH264DEC_ERROR_INIT, dec.SetStream(red, 0, red.length));
		assertEquals(TMCH264DEC_STATUS_OK, dec.Init("LICENSE-ID"));
		assertEquals(TMCH264DEC_STATUS_OUT_IMAGE, dec.SetStream(red, 0, red.length));
		dec.Final();
	}

	@Test
	public void setStreamDecodesOnlyItsPartOfTheBuffer() throws IOException {
		seedLicence(now() + 3600);
		assertEquals(TMCH264DEC_STATUS_OK, dec.Init("LICENSE-ID"));
		byte[] red = clip("/red.h264");
		byte[] blue = clip("/blue.h264");
		assertEquals(TMCH264DEC_STATUS_OUT_IMAGE, dec.SetStream(blue, 0, blue.length));
		byte[] alone = dec.GetImage();

		byte[] buffer = new byte[red.length + blue.length + red.length]; // red, blue, red
		System.arraycopy(red, 0, buffer, 0, red.length);
		System.arraycopy(blue, 0, buffer, red.length, blue.length);
		System.arraycopy(red, 0, buffer, red.length + blue.length, red.length);
		// Offset red.length and length blue.length select only the middle clip, so matching the
		// lone decode shows neither red neighbour is read.
		assertEquals(TMCH264DEC_STATUS_OUT_IMAGE, dec.SetStream(buffer, red.length, blue.length));
		assertArrayEquals(alone, dec.GetImage());
		dec.Final();
	}

	@Test
	public void versionIsTheDecoders() {
		// The major number sits above bit 16, so any 58.x version passes.
		assertTrue(dec.GetVersion() >>> 16 >= 58); // libavcodec's major version
	}
}
