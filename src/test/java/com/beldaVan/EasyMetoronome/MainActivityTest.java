/*
 * Drives MainActivity under Robolectric as a user would, through its seek bar, spinners, buttons
 * and menu, and checks the numbers, colours, sounds, tempo and service state that follow. Before
 * each test a PdService is bound so the activity can reach it, and each test then launches the
 * activity through Host. Beats are observed by a text watcher on the beat number: each change
 * becomes a Beat holding the text, its colour, playback counts of two sounds and a timestamp.
 * await pumps the main looper in real time until enough beats have arrived. Private fields are
 * read by reflection where the screen shows no value.
 */
package com.beldaVan.EasyMetoronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.puredata.android.service.PdService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Bound afresh before each test; tests read its running flag and its last foreground
	 * notification.
	 */
	private PdService service;
	private MainActivity activity;

	/**
	 * Runs before any launch so that the activity's bindService connects to this service.
	 */
	@Before
	public void bind() {
		service = Host.bindPdService();
	}

	@Test
	public void startShowsTheFirstStateWithAudioRunningAndThePatchOpen() throws Exception {
		activity = Host.launch();
		assertEquals("60", text(R.id.TextViewBPM));
		assertEquals("4", spinner(R.id.spinnerSurat).getSelectedItem());
		assertEquals("4", spinner(R.id.spinnerMakhraj).getSelectedItem());
		assertEquals(1, spinner(R.id.spinnerNote).getSelectedItemPosition());
		assertEquals("Start", text(R.id.toggleButton_Start));
		assertEquals("Change Sound Pack\n~beep~", text(R.id.button_sound));
		// Masks the window flags: the screen must be kept on while the activity is shown.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(service.isRunning());
		// The foreground notification posted when audio starts must open MainActivity when tapped.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Startup leaves a plain file named path in the files directory; the extraction-failure
		// test blocks this name with a directory.
		assertTrue(new File(activity.getFilesDir(), "path").isFile());
	}

	@Test
	public void startAndStopTurnTheClockOnAndOff() throws Exception {
		activity = Host.launch();
		List<Beat> beats = record();
		// Progress 225 shows 230 BPM, the top of the range, so beats come quickly.
		select(R.id.seekBar1, 225);
		click(R.id.toggleButton_Start);
		await(beats, 2);
		click(R.id.toggleButton_Start);
		assertEquals("Start", text(R.id.toggleButton_Start));
		// Lets any beat already under way land before counting; the following second must add
		// none.
		Host.pump(300);
		int count = beats.size();
		Host.pump(1000);
		assertEquals(count, beats.size());
	}

	@Test
	public void eachBeatShowsItsNumberAndTheFirstIsBlueWithItsOwnSound() throws Exception {
		activity = Host.launch();
		List<Beat> beats = record();
		// Position 2 gives a three-beat measure, so the number runs 1, 2, 3, 1.
		select(R.id.spinnerSurat, 2);
		select(R.id.seekBar1, 225);
		click(R.id.toggleButton_Start);
		await(beats, 4);
		int blue = activity.getResources().getColor(R.color.blue);
		int[] colours = {blue, Color.WHITE, Color.WHITE, blue};
		// Counts are running totals read when the number changes, so a beat's own sound is already
		// counted: beat 0 has one beep2, beats 1 and 2 each add a beep1, and beat 3, which starts
		// the next measure, adds the second beep2.
		int[] firstSounds = {1, 1, 1, 2};
		int[] otherSounds = {0, 1, 2, 2};
		for (int i = 0; i < 4; i++) {
			Beat beat = beats.get(i);
			assertEquals(String.valueOf(i % 3 + 1), beat.text);
			assertEquals(colours[i], beat.colour);
			assertEquals(firstSounds[i], beat.firstSounds);
			assertEquals(otherSounds[i], beat.otherSounds);
		}
	}

	@Test
	public void tempoButtonsStepByOneOrFiveWithinTheirEnds() throws Exception {
		activity = Host.launch();
		// A click steps by one and a long click by five: 60, 61, 66, 65, 60.
		click(R.id.button_Inc);
		assertEquals("61", text(R.id.TextViewBPM));
		longClick(R.id.button_Inc);
		assertEquals("66", text(R.id.TextViewBPM));
		click(R.id.button_Dec);
		assertEquals("65", text(R.id.TextViewBPM));
		longClick(R.id.button_Dec);
		assertEquals("60", text(R.id.TextViewBPM));
		select(R.id.seekBar1, 225);
		click(R.id.button_Inc);
		assertEquals("230", text(R.id.TextViewBPM));
		// From 228 a long click would pass 230, so the step is skipped rather than clamped and 228
		// stays.
		select(R.id.seekBar1, 223);
		longClick(R.id.button_Inc);
		assertEquals("228", text(R.id.TextViewBPM));
		// Progress 5 shows 10, the bottom; neither step goes below it.
		select(R.id.seekBar1, 5);
		click(R.id.button_Dec);
		assertEquals("10", text(R.id.TextViewBPM));
		longClick(R.id.button_Dec);
		assertEquals("10", text(R.id.TextViewBPM));
	}

	@Test
	public void tempoBarShowsItsProgressPlusFive() throws Exception {
		activity = Host.launch();
		select(R.id.seekBar1, 100);
		assertEquals("105", text(R.id.TextViewBPM));
	}

	@Test
	public void noteValueChangesTheBeatRateByItsFactor() throws Exception {
		activity = Host.launch();
		select(R.id.seekBar1, 225);
		// Note position 0 has factor 1.5 against 1 at the start, so each interval becomes about
		// two thirds as long.
		assertEquals(1 / 1.5, intervalRatio(R.id.spinnerNote, 0), 0.15);
	}

	@Test
	public void meterChangesTheBeatsOfAMeasureAndTheUnitList() throws Exception {
		activity = Host.launch();
		// Meter 6 with makhraj position 2 offers three units; meter 2 leaves only one.
		select(R.id.spinnerMakhraj, 2);
		select(R.id.spinnerSurat, 5);
		assertEquals(3, spinner(R.id.spinnerUnit).getCount());
		select(R.id.spinnerSurat, 1);
		assertEquals(1, spinner(R.id.spinnerUnit).getCount());
		List<Beat> beats = record();
		click(R.id.toggleButton_Start);
		await(beats, 4);
		for (int i = 0; i < 4; i++) {
			assertEquals(String.valueOf(i % 2 + 1), beats.get(i).text);
		}
	}

	@Test
	public void makhrajChangesTheBeatRateByItsFactorAndTheUnitList() throws Exception {
		activity = Host.launch();
		select(R.id.spinnerSurat, 5);
		select(R.id.seekBar1, 225);
		assertEquals(1, spinner(R.id.spinnerUnit).getCount());
		// Makhraj position 2 doubles the factor of the starting position, halving the interval and
		// widening the unit list from one entry to three.
		assertEquals(0.5, intervalRatio(R.id.spinnerMakhraj, 2), 0.1);
		assertEquals(3, spinner(R.id.spinnerUnit).getCount());
	}

	@Test
	public void unitClicksOnlyTheBeatsOfItsNote() throws Exception {
		activity = Host.launch();
		select(R.id.spinnerMakhraj, 2);
		select(R.id.spinnerSurat, 5);
		select(R.id.seekBar1, 225);
		// With meter 6, the unit position sets which beats of the measure play beep1; a switch
		// while running shows by the next measure start, which clickedIndices waits for.
		select(R.id.spinnerUnit, 1);
		List<Beat> beats = record();
		click(R.id.toggleButton_Start);
		assertEquals(List.of(0, 2, 4), clickedIndices(beats));
		select(R.id.spinnerUnit, 2);
		assertEquals(List.of(0, 3), clickedIndices(beats));
	}

	@Test
	public void soundPackButtonCyclesThroughSevenPacks() throws Exception {
		activity = Host.launch();
		List<Beat> beats = record();
		click(R.id.button_sound);
		assertEquals("Change Sound Pack\n~Cow Bell~", text(R.id.button_sound));
		click(R.id.toggleButton_Start);
		await(beats, 1);
		// Checked by resource because the recorded counts follow only beep1 and beep2.
		assertTrue(Host.soundPool(activity).wasResourcePlayed(R.raw.cowbell2));
		// Six more clicks pass every other pack and return to Beep, capitalised here although the
		// label at launch reads beep.
		for (String pack : new String[] {"Hihat", "Ride Bell", "Rim", "Stick", "Tick Tock", "Beep"}) {
			click(R.id.button_sound);
			assertEquals("Change Sound Pack\n~" + pack + "~", text(R.id.button_sound));
		}
	}

	@Test
	public void menuOpensAboutAndExitFinishes() throws Exception {
		activity = Host.launch();
		shadowOf(activity).clickMenuItem(R.id.About);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		// Builds About from the started intent and reads the first text of the first group in its
		// layout.
		ViewGroup content = (ViewGroup) Robolectric.buildActivity(About.class, about).setup().get().findViewById(android.R.id.content);
		assertEquals("Easy Metronome", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void phoneCallStopsTheAudioAndIdleStartsItAgain() throws Exception {
		activity = Host.launch();
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		// The state change reaches the activity before the next assertion, with no pumping
		// between; ringing must stop the service audio and idle must restart it.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isRunning());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(service.isRunning());
	}

	@Test
	public void patchThatCannotBeExtractedToastsAndFinishes() throws Exception {
		// Making path/in-the-way turns path into a directory, so startup cannot leave the file it
		// writes there.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "path/in-the-way").mkdirs();
		activity = Host.launch();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in connection with audio resources"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noteAndMakhrajFactorsMultiply() throws Exception {
		activity = Host.launch();
		double[] noteFactors = {1.5, 1, 0.75, 0.5, 0.25};
		for (int note = 0; note < 5; note++) {
			for (int makhraj = 0; makhraj < 4; makhraj++) {
				select(R.id.spinnerNote, note);
				select(R.id.spinnerMakhraj, makhraj);
				// The expected factor is the note factor times 2 to the power of the makhraj
				// position minus one; note 0 with makhraj 3 gives 1.5 × 4 = 6, so 360 at 60 BPM.
				double expected = noteFactors[note] * Math.pow(2, makhraj - 1);
				assertEquals(60 * expected, realTempo(), 1e-9);
				click(R.id.button_Inc);
				assertEquals(61 * expected, realTempo(), 1e-9);
				// Steps back to 60 so the next pair starts from the same tempo.
				click(R.id.button_Dec);
			}
		}
	}

	@Test
	public void unitListsFollowMakhrajAndMeterInEitherOrder() throws Exception {
		activity = Host.launch();
		// Meter is position plus one; the two loop nests set the same pairs in opposite orders, so
		// the list must depend on both values, not on which changed last.
		for (int meter : new int[] {6, 4}) {
			select(R.id.spinnerSurat, meter - 1);
			for (int makhraj = 0; makhraj < 4; makhraj++) {
				select(R.id.spinnerMakhraj, makhraj);
				assertEquals(units(makhraj, meter), unitIcons());
			}
		}
		for (int makhraj = 0; makhraj < 4; makhraj++) {
			select(R.id.spinnerMakhraj, makhraj);
			for (int meter : new int[] {6, 4}) {
				select(R.id.spinnerSurat, meter - 1);
				assertEquals(units(makhraj, meter), unitIcons());
			}
		}
	}

	/**
	 * Expected unit icons: makhraj 2 and 3 list three icons only with meter 6, and every other
	 * case lists one; positions above 3 fall to the default.
	 */
	private static List<Integer> units(int makhraj, int meter) {
		switch (makhraj) {
		case 0:
			return List.of(R.drawable.sefid);
		case 1:
			return List.of(R.drawable.siyah);
		case 2:
			return meter == 6 ? List.of(R.drawable.chang, R.drawable.siyah, R.drawable.siyah_n) : List.of(R.drawable.chang);
		default:
			return meter == 6 ? List.of(R.drawable.do_la_chang, R.drawable.chang, R.drawable.chang_n)
					: List.of(R.drawable.do_la_chang);
		}
	}

	private List<Integer> unitIcons() {
		Spinner units = spinner(R.id.spinnerUnit);
		List<Integer> icons = new ArrayList<>();
		for (int i = 0; i < units.getCount(); i++) {
			// Each row is built with no view to reuse and must be an ImageView; the shadow gives
			// the resource its drawable was created from.
			ImageView row = (ImageView) units.getAdapter().getView(i, null, units);
			icons.add(shadowOf(row.getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	/** The beat indices of one whole measure, from its first beat on, that play the other sound. */
	private List<Integer> clickedIndices(List<Beat> beats) throws Exception {
		// Waits one beat at a time until the newest shows 1, so counting starts at a measure start
		// and beats under an earlier setting are passed over.
		do {
			await(beats, beats.size() + 1);
		} while (!beats.get(beats.size() - 1).text.equals("1"));
		int first = beats.size() - 1;
		await(beats, first + 7);
		// Beat 0 is counted as clicked without checking; beat i counts when the beep1 total rose
		// since beat i-1. The measure is taken as six beats, so callers use meter 6.
		List<Integer> clicked = new ArrayList<>(List.of(0));
		for (int i = 1; i < 6; i++) {
			if (beats.get(first + i).otherSounds > beats.get(first + i - 1).otherSounds) {
				clicked.add(i);
			}
		}
		return clicked;
	}

	/** Running, the mean beat interval after a spinner moves to position, over the one before. */
	private double intervalRatio(int spinnerId, int position) throws Exception {
		// Starts the clock, so it must be stopped on entry; beat 0 is left out of the first mean
		// of three gaps.
		List<Beat> beats = record();
		click(R.id.toggleButton_Start);
		await(beats, 5);
		double before = (beats.get(4).nanos - beats.get(1).nanos) / 3.0;
		select(spinnerId, position);
		// Skips one more beat after the change before averaging four gaps; a ratio of 0.5 means
		// beats now come twice as often.
		int from = beats.size() + 1;
		await(beats, from + 5);
		return (beats.get(from + 4).nanos - beats.get(from).nanos) / 4.0 / before;
	}

	/**
	 * One observed change of the beat number.
	 */
	private static class Beat {
		String text;
		int colour;
		/**
		 * Running total of beep2 playbacks at that change; otherSounds holds beep1's.
		 */
		int firstSounds;
		int otherSounds;
		long nanos;
	}

	/** Each number that the beat display shows, with its colour and the sounds played by then. */
	private List<Beat> record() throws Exception {
		// Each call adds another watcher; the list fills on the main looper while the test pumps.
		List<Beat> beats = new ArrayList<>();
		ShadowSoundPool sounds = Host.soundPool(activity);
		TextView number = (TextView) activity.findViewById(R.id.rythmeNumber);
		number.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Beat beat = new Beat();
				beat.text = s.toString();
				beat.colour = number.getCurrentTextColor();
				beat.firstSounds = sounds.getResourcePlaybacks(R.raw.beep2).size();
				beat.otherSounds = sounds.getResourcePlaybacks(R.raw.beep1).size();
				beat.nanos = System.nanoTime();
				beats.add(beat);
			}
		});
		return beats;
	}

	private static void await(List<Beat> beats, int count) throws Exception {
		// Waits in real time, up to ten seconds, pumping five milliseconds at a time, then fails
		// naming the count it waited for.
		for (long end = System.currentTimeMillis() + 10000; beats.size() < count && System.currentTimeMillis() < end;) {
			Host.pump(5);
		}
		assertTrue("fewer than " + count + " beats arrived", beats.size() >= count);
	}

	private double realTempo() throws Exception {
		// Reads the private realTempo field; renaming it breaks these tests with
		// NoSuchFieldException.
		Field field = MainActivity.class.getDeclaredField("realTempo");
		field.setAccessible(true);
		return field.getDouble(activity);
	}

	private void select(int id, int position) throws Exception {
		View view = activity.findViewById(id);
		// Any view that is not a SeekBar is cast to Spinner; the pump lets selection callbacks and
		// what they post run before the test reads anything.
		if (view instanceof SeekBar) {
			((SeekBar) view).setProgress(position);
		} else {
			((Spinner) view).setSelection(position);
		}
		Host.pump(50);
	}

	private void click(int id) {
		// No pumping here, so callers see only what the click handler does at once.
		activity.findViewById(id).performClick();
	}

	private void longClick(int id) {
		activity.findViewById(id).performLongClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}
}
