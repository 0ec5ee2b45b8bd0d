/*
 * Tests the sonogram computation on a seeded synthetic trace, where a known tone must appear only
 * in its frequency row and its time columns. Also tests the sonogram factory's cache, which must
 * hand back the levels it computed, both for single traces and for station sonograms with an aux
 * site. The cache tests start SonoView on the knowledgebase and close the manager at the end.
 */
package edu.pritadex.sonoview;

import static org.junit.jupiter.api.Assertions.*;

import edu.pritadex.commons.model.SNS;
import edu.pritadex.commons.model.Site;
import edu.pritadex.commons.model.Trace;
import edu.pritadex.commons.suite.SuiteManager;
import edu.pritadex.commons.ui.sonogram.SonogramResult;
import edu.pritadex.commons.ui.sonogram.StationSonogram;
import edu.pritadex.commons.ui.sonogram.StationSonogramImpl;
import edu.pritadex.commons.util.SpectrumUtils;
import edu.pritadex.sonoview.display.TraceFactory;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Sonogram of synthetic traces, and the factory's cached paths against its computed paths. */
class SonogramTest {

	/** 20 Hz noise, 600 s, with a 2 Hz burst from 200 s to 260 s over it. */
	static Trace burst() {
		Trace t = new Trace();
		t.label = "XX-C-";
		t.channel = "HHZ";
		t.samplingRate = 20;
		t.startTime = 1715644800;
		float[] d = new float[12000];
		// Fixed seed, so the noise, and with it every asserted level, repeats from run to run.
		Random r = new Random(1);
		for (int i = 0; i < d.length; i++) {
			d[i] = (float) r.nextGaussian();
			// 2 Hz at 20 samples per second; samples 4000 to 5200 are 200 s to 260 s.
			if (i >= 4000 && i < 5200) d[i] += 10 * Math.sin(2 * Math.PI * 2.0 * i / 20);
		}
		t.setData(d);
		return t;
	}

	@Test
	void toneShowsInItsRowAndColumns() {
		Sonogram s = new Sonogram();
		int[][] pigment = s.computeSonogram(burst());
		assertEquals(100, s.width); // 12000 samples / 120 per column
		float[] f = SpectrumUtils.rowFrequencies(s.rows, s.fftSize, 2, 10);
		int toneRow = 0;
		// Picks the row whose frequency is nearest 2 Hz on a log scale, so rows at 1 Hz and at 4
		// Hz count as equally far.
		for (int r = 0; r < s.rows; r++)
			if (Math.abs(Math.log(f[r] / 2.0)) < Math.abs(Math.log(f[toneRow] / 2.0))) toneRow = r;
		// pigment row 0 is the highest frequency
		int[] line = pigment[s.rows - 1 - toneRow];
		for (int j = 0; j < s.width; j++) {
			// Column j holds samples 120j to 120j + 120, so the burst spans columns 4000/120 ≈
			// 33.3 to 5200/120 ≈ 43.3. Columns 34 to 42 lie wholly inside it, 32 to 44 are edge
			// columns left unchecked, and the rest must stay quiet.
			boolean inBurst = j >= 34 && j <= 42;
			boolean outside = j < 32 || j > 44;
			if (inBurst) assertTrue(line[j] >= 3, "burst column " + j);
			if (outside) assertTrue(line[j] <= 1, "quiet column " + j);
		}
		// Column 38 is mid-burst; only the tone row and its two neighbours may light up there.
		for (int r = 0; r < s.rows; r++)
			if (Math.abs(r - toneRow) > 1) assertTrue(pigment[s.rows - 1 - r][38] <= 1, "row " + r);
		String text = s.toText();
		assertTrue(text.startsWith("Sonogram XX-C-HHZ"), text);
		assertEquals(5 + s.rows, text.split("\n").length); // header 3, time labels, ruler, rows
	}

	@Test
	void cachedPathRendersTheComputedLevels() throws Exception {
		Fixture.start(false);
		// Seconds here, where the station test below passes milliseconds.
		double start = 1715644800 + 420, length = 300;
		for (int jBases : new int[] { 1, -1 }) {
			// A new provider for each pass, whose settings the pass changes before the first call.
			SonogramFactory.SonogramProvider p = (SonogramFactory.SonogramProvider) SonogramFactory.createProvider();
			Sonogram settings = settings(p);
			// The -1 pass switches hasJBases off; the other pass sets jBases to 1.
			if (jBases < 0) settings.hasJBases = false;
			else settings.jBases = jBases;
			SonogramResult computed = p.createTraceSonogram(start, length, "AL-C-HHZ");
			// The test takes a non-null settings model as the mark of a computation, and null as a
			// cache hit.
			assertNotNull(settings.model, "first call computes");
			SonogramResult cached = p.createTraceSonogram(start, length, "AL-C-HHZ");
			assertNull(settings.model, "second call is a cache hit");
			assertArrayEquals(levels(computed), levels(cached));
		}
		// a trace that starts at time 0 is kept as well
		Sonogram s = new Sonogram();
		Trace t = burst();
		t.startTime = 0;
		s.computeSonogram(t);
		// findNearest over 0 to 600 s must find the entry with its time set.
		assertTrue(s.sonogramHistory.findNearest("XX-C-HHZ", 0, 600).timeSet);
		SonoViewManager.getInstance().close();
	}

	@Test
	void cachedStationSonogramsLandInTheirSlotsBesideAnAuxSite() throws Exception {
		Fixture.start(false);
		long startMs = 1715644800000L + 420000, lengthMs = 300000;
		var stations = SuiteManager.INSTANCE.getKnowledgebase().snsRegistry;
		SNS alpha = stations.getSNSById("ALPHA"), bravo = stations.getSNSById("BRAVO");
		// ALPHA with an aux site on BRAVO's center trace, whose sonogram the provider already holds
		SNS withAux = new SNS("ALPHA", alpha.getCenter(), alpha.getNorth(), alpha.getEast(), alpha.getWest(),
				new Site[] { new Site(bravo.getCenter().getTraceZ(), null, null, Site.SiteLabel.YES), null, null, null });
		TraceFactory p = SonogramFactory.createProvider();
		// BRAVO first, so the provider already holds the sonogram of the trace the aux site uses.
		assertNotNull(p.createStationSonogram(startMs, lengthMs, bravo));
		StationSonogram computed = p.createStationSonogram(startMs, lengthMs, withAux);
		StationSonogram cached = p.createStationSonogram(startMs, lengthMs, withAux);
		var slots = StationSonogramImpl.class.getDeclaredField("sonograms");
		slots.setAccessible(true);
		// All four slots of the station sonogram, read by reflection, must match between the
		// computed and the cached result.
		for (int i = 0; i < 4; i++)
			assertArrayEquals(levels(((SonogramResult[]) slots.get(computed))[i]), levels(((SonogramResult[]) slots.get(cached))[i]));
		SonoViewManager.getInstance().close();
	}

	static Sonogram settings(Object provider) throws Exception {
		var f = provider.getClass().getDeclaredField("settings");
		f.setAccessible(true);
		return (Sonogram) f.get(provider);
	}

	static int[][] levels(SonogramResult r) throws Exception {
		var f = SonogramResult.class.getDeclaredField("levels");
		f.setAccessible(true);
		return (int[][]) f.get(r);
	}
}
