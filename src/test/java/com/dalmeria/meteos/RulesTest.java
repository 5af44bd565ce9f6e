/*
 * Checks rules of MeteosCommon, AppActivity and WidgetServiceBig against fixed inputs: the nearest
 * place to a location, the felt temperature, the wind sector, day or night, and day names and
 * dates read from yyyyMMddHHmmss strings.
 */
package com.dalmeria.meteos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.Phone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	MeteosCommon common = new MeteosCommon(Phone.app());

	@Test
	public void nearestPlaceIsTheClosestWithin400KmElseBelgrade() throws Exception {
		// The nearest place comes from the stored places, so a first launch downloads the feed
		// before any lookup.
		Phone.install(true);
		ScreensTest.launch();
		Phone.locate(43.5, 21.7);
		assertEquals("Niš", common.getNearestCity().get("name"));
		Phone.locate(45.9, 19.9);
		assertEquals("Palić", common.getNearestCity().get("name"));
		// A point far from Niš and Palić; with no place near enough, the answer falls back to
		// Beograd.
		Phone.locate(48.85, 2.35);
		assertEquals("Beograd", common.getNearestCity().get("name"));
	}

	@Test
	public void subjectiveTemperatureWeighsHumidityAndWind() {
		assertEquals("18", new AppActivity().getSubjectiveTempFeel(20, 50, 2));
		assertEquals("-12", new AppActivity().getSubjectiveTempFeel(-5, 80, 6));
	}

	@Test
	public void windDirectionFallsInEightSectorsCentredOnTheCompassPoints() {
		// Each pair is degrees and the letters expected after the comma; the borders show sectors
		// 45° wide centred on 0, 45, 90 and so on: 22.4 is still S and 22.5 is SI, 292.4 is still
		// Z, and 359.9 is back to S.
		String[][] cases = { { "0", "S" }, { "22.4", "S" }, { "22.5", "SI" }, { "90.0", "I" }, { "157.0", "JI" },
				{ "157.5", "J" }, { "225.0", "JZ" }, { "292.4", "Z" }, { "337.4", "SZ" }, { "359.9", "S" } };
		for (String[] wind : cases) {
			// The degrees are the failure message, so a failing case names its input.
			assertEquals(wind[0], wind[1], common.getProperWindDirection(wind[0]).split(",")[1]);
		}
		assertEquals(R.drawable.wind_ic_si + ",JI", common.getProperWindDirection("135.0"));
	}

	@Test
	public void threeInTheAfternoonIsDayInALocaleWithItsOwnMarker() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Locale.setDefault(Locale.KOREAN);
		// Raw offset in ms that puts local time at 15:00: at 09:40 UTC, (15 − 9) × 60 − 40 = 320
		// minutes ahead; the Korean locale gives the AM/PM marker in Korean.
		TimeZone.setDefault(new SimpleTimeZone(((15 - now.get(Calendar.HOUR_OF_DAY)) * 60 - now.get(Calendar.MINUTE)) * 60000, "15:00"));
		try {
			assertEquals("day", common.dayNight());
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void dayNamesComeFromTheDateOfFourteenDigitTimes() {
		assertEquals("Subota", common.getDayName("20261212235900"));
		assertEquals("Nedelja", common.getDayName("20261213003000"));
		assertEquals("Nedelja", new WidgetServiceBig().getDayNameWidget("20261213183000"));
		assertEquals("sub, 12 dec 2026, 18:30", common.dealWithDate("20261212183000"));
	}
}
