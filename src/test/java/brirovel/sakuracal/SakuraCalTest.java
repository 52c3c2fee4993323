/*
 * Drives the widget from start to end under Robolectric. place creates a widget and opens its
 * config activity, and ok sets the spinners and skin, then presses OK. redraw runs UpdateService
 * by hand, because Robolectric only records a started service and does not run it. Each test then
 * reads the drawn views from the shadow widget manager and the values saved in the shared
 * preferences file that prefs opens. Expected dates come from today, so every test assumes the
 * date does not change during a run.
 */
package brirovel.sakuracal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SakuraCalTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private final SharedPreferences prefs = app.getSharedPreferences(SakuraCal.PREFS_NAME, Context.MODE_PRIVATE);
	/**
	 * Fixed when the test instance is built, and then compared against what the service draws
	 * later.
	 */
	private final Calendar today = new GregorianCalendar();

	/** Places a widget as the launcher does and opens the config screen it starts for it. */
	private SakuraConfig place() {
		// Each call gives a new widget id, so the per-id preference keys of different placements
		// do not mix.
		int id = shadowOf(widgets).createWidget(SakuraCal.class, R.layout.main);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(SakuraConfig.class, intent).setup().get();
	}

	/** Chooses spinner positions and a skin, presses OK and runs the service that OK starts. */
	private View ok(SakuraConfig config, int lang, int size, int rand, int skinButton) {
		((Spinner) config.findViewById(R.id.spinner)).setSelection(lang);
		((Spinner) config.findViewById(R.id.size_spinner)).setSelection(size);
		((Spinner) config.findViewById(R.id.spinner_rand)).setSelection(rand);
		// 0 leaves the radio group as the layout set it, which the last skin case relies on to
		// reach skin 0.
		if (skinButton != 0) ((RadioGroup) config.findViewById(R.id.skin)).check(skinButton);
		// Clearing first makes the check below see the service started by this click, not one left
		// from an earlier placement.
		shadowOf(app).clearStartedServices();
		config.findViewById(R.id.my_button).performClick();
		assertEquals(new ComponentName(app, SakuraCal.UpdateService.class),
				shadowOf(app).getNextStartedService().getComponent());
		return redraw(config.mAppWidgetId);
	}

	private View redraw(int id) {
		// Builds a fresh service instance for every redraw and starts it with flags 0 and start id
		// 1.
		Robolectric.buildService(SakuraCal.UpdateService.class).create().startCommand(0, 1);
		return shadowOf(widgets).getViewFor(id);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int skinOf(View widget) {
		// Skins are told apart by the resource id the background drawable was created from.
		return shadowOf(((ImageView) widget.findViewById(R.id.calbg)).getDrawable()).getCreatedFromResId();
	}

	private Intent tap(View widget) {
		widget.findViewById(R.id.widget).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void okSavesTheChoiceAndDrawsTodayInEachLanguage() {
		int month = today.get(Calendar.MONTH);
		int weekday = today.get(Calendar.DAY_OF_WEEK);
		// EEE in the US locale gives a short name such as Mon, and the widget is expected to show
		// it upper-cased, as MON.
		String english = new SimpleDateFormat("EEE", Locale.US).format(today.getTime()).toUpperCase(Locale.US);
		String japanese = "(" + "日月火水木金土".charAt(weekday - 1) + "曜日)";
		// Indexed by language spinner position, each row holding the head text and then the week
		// text; rows 2 and 4 share a head but differ in the week text.
		String[][] expected = {
				{ SakuraCal.enm[month], english },
				{ SakuraCal.fnm[month], SakuraCal.fnweek[weekday] },
				{ SakuraCal.cm[month] + "月", "(星期" + "日一二三四五六".charAt(weekday - 1) + ")" },
				null, // lunar: lunarWidgetShowsTheLunarDate
				{ SakuraCal.cm[month] + "月", japanese },
				{ SakuraCal.jpm[month], japanese },
				{ SakuraCal.krm[month], SakuraCal.krweek[weekday] } };
		// Spinner position and stored Lang code differ: for example, position 1 is saved as 3, and
		// position 3 is saved as 5.
		int[] codes = { 0, 3, 1, 5, 2, 4, 6 };
		for (int lang = 0; lang < expected.length; lang++) {
			if (expected[lang] == null) continue;
			SakuraConfig config = place();
			int id = config.mAppWidgetId;
			View widget = ok(config, lang, 0, 0, R.id.sblue);

			assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
			assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			assertTrue(config.isFinishing());
			assertEquals(codes[lang], prefs.getInt("Lang" + id, -1));
			// R.id.sblue is saved as skin 7, both under the widget's own key and under the unkeyed
			// Skin key.
			assertEquals(7, prefs.getInt("Skin" + id, -1));
			assertEquals(7, prefs.getInt("Skin", -1));
			assertEquals(0, prefs.getInt("Rand" + id, -1));
			assertEquals(0, prefs.getInt("Size" + id, -1));
			// When no app has been picked, an empty string is stored rather than the key being
			// left out.
			assertEquals("", prefs.getString("APP" + id, null));
			assertEquals(0, prefs.getInt("newadd", -1));
			assertEquals(today.get(Calendar.DAY_OF_MONTH), prefs.getInt("Day", -1));
			assertEquals(22, prefs.getInt("Ver", -1));

			assertEquals(expected[lang][0], text(widget, R.id.head));
			assertEquals(expected[lang][1], text(widget, R.id.week));
			assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(widget, R.id.day));
		}
	}

	@Test
	public void skinSetsImageAndColoursInBothSizes() {
		// Tulip is skin 38; with no skin checked the skin is 0.
		int[][] cases = { { R.id.Tulip, 38, 0 }, { R.id.hk, 3, 1 }, { 0, 0, 1 } };
		List<Float> daySizes = new ArrayList<>();
		for (int[] c : cases) {
			View widget = ok(place(), 0, c[2], 0, c[0]);
			int skin = c[1];
			assertEquals(SakuraCal.Skin[skin], skinOf(widget));
			assertEquals(SakuraCal.colorTitle[skin], ((TextView) widget.findViewById(R.id.head)).getCurrentTextColor());
			assertEquals(SakuraCal.colorDay[skin], ((TextView) widget.findViewById(R.id.day)).getCurrentTextColor());
			assertEquals(SakuraCal.colorWeek[skin], ((TextView) widget.findViewById(R.id.week)).getCurrentTextColor());
			daySizes.add(((TextView) widget.findViewById(R.id.day)).getTextSize());
		}
		// Size 0 draws layout main, anything else the smaller layout icon.
		assertTrue(daySizes.get(0) > daySizes.get(1));
		// Both size-1 cases draw the same layout, so their day text size is the same whatever the
		// skin.
		assertEquals(daySizes.get(1), daySizes.get(2));
	}

	@Test
	public void configLabelsFollowTheLocale() {
		// The default locale is global state, so it is put back in finally for the tests that run
		// later.
		Locale before = Locale.getDefault();
		// Korean is expected to fall back to the English labels, while the China and Taiwan
		// locales get different labels.
		Object[][] cases = { { Locale.JAPAN, "大", "オフ" }, { Locale.CHINA, "大", "关闭" },
				{ Locale.TAIWAN, "大", "關閉" }, { Locale.KOREA, "Large", "Off" }, { Locale.US, "Large", "Off" } };
		try {
			for (Object[] c : cases) {
				Locale.setDefault((Locale) c[0]);
				SakuraConfig config = place();
				Spinner size = config.findViewById(R.id.size_spinner);
				Spinner rand = config.findViewById(R.id.spinner_rand);
				assertEquals(c[1], size.getAdapter().getItem(0));
				assertEquals(c[2], rand.getAdapter().getItem(0));
				// The counts stay the same in every locale: three random modes and seven
				// languages.
				assertEquals(3, rand.getAdapter().getCount());
				assertEquals(7, ((Spinner) config.findViewById(R.id.spinner)).getAdapter().getCount());
			}
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void tapWithoutPickedAppOpensTheCalendar() {
		Intent opened = tap(ok(place(), 0, 0, 0, R.id.sblue));
		// With no app picked, a tap is expected to launch this calendar component explicitly.
		assertEquals(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"),
				opened.getComponent());
		assertEquals(Intent.ACTION_MAIN, opened.getAction());
	}

	@Test
	public void pickedAppIsShownSavedAndOpenedByTap() {
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
		// Registers a launcher activity with a label, so the config screen has a name to show once
		// it is picked.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
		SakuraConfig config = place();
		Button sapp = config.findViewById(R.id.sapp);

		sapp.performClick();
		// The pick request wraps a launcher-category intent in EXTRA_INTENT, which the next
		// assertions unwrap.
		Intent pick = shadowOf(config).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		Intent launchers = pick.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(launchers.hasCategory(Intent.CATEGORY_LAUNCHER));

		shadowOf(config).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(notes));
		assertEquals("Notes", sapp.getText().toString());
		// A cancelled result with no data must leave the earlier pick and its label in place.
		shadowOf(config).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("Notes", sapp.getText().toString());

		View widget = ok(config, 0, 0, 0, R.id.sblue);
		// The pick is stored as a flattened component string, package, then slash, then class.
		assertEquals("org.example.notes/org.example.notes.Main", prefs.getString("APP" + config.mAppWidgetId, null));
		assertEquals(notes, tap(widget).getComponent());
	}

	@Test
	public void lunarLiteGivesKnownDates() {
		// { year, month, day, lm, ld, leap, ydin }
		int[][] cases = { { 2024, 2, 10, 1, 1, 0, 4 }, { 2023, 3, 22, 2, 1, 1, 3 }, { 2023, 3, 21, 2, 30, 0, 3 } };
		for (int[] c : cases) {
			LunarDate date = new LunarLite().transform(c[0], c[1], c[2]);
			assertEquals(c[3], date.lm);
			assertEquals(c[4], date.ld);
			// Only whether leap is nonzero matters, so it is reduced to 0 or 1 before comparing.
			assertEquals(c[5], date.leap != 0 ? 1 : 0);
			assertEquals(c[6], date.ydin);
		}
	}

	@Test
	public void lunarWidgetShowsTheLunarDate() {
		View widget = ok(place(), 3, 0, 0, R.id.sblue);
		LunarDate date = new LunarLite().transform(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.DAY_OF_MONTH));
		// A leap month gets a leading plus; cm is indexed from 0, hence lm - 1.
		assertEquals((date.leap != 0 ? "+" : "") + SakuraCal.cm[date.lm - 1] + "月", text(widget, R.id.head));
		assertEquals(SakuraCal.animal[date.ydin] + "年", text(widget, R.id.week));
		assertEquals(String.valueOf(date.ld), text(widget, R.id.day));
	}

	@Test
	public void randomModesChangeTheSkin() throws InterruptedException {
		// Skin 7 is the one R.id.sblue selects.
		int blue = SakuraCal.Skin[7];
		SakuraConfig everyday = place();
		SakuraConfig reboot = place();
		// Right after OK, both random modes draw the chosen skin.
		assertEquals(blue, skinOf(ok(everyday, 0, 0, 1, R.id.sblue)));
		assertEquals(blue, skinOf(ok(reboot, 0, 0, 2, R.id.sblue)));

		// Every redraw rolls again, seeded by the wall clock, whose roll moves on within a second.
		boolean everydayChanged = false, rebootChanged = false;
		// Up to ten rounds, 300 ms apart, stopping once both have changed; only the everyday
		// widget is redrawn, but the reboot widget's stored skin is expected to change from the
		// same service runs.
		for (int i = 0; i < 10 && !(everydayChanged && rebootChanged); i++) {
			if (i > 0) Thread.sleep(300);
			everydayChanged |= skinOf(redraw(everyday.mAppWidgetId)) != blue;
			// Mode 2 is checked through its stored skin, and a default of 7 makes a missing key
			// count as unchanged.
			rebootChanged |= prefs.getInt("Skin" + reboot.mAppWidgetId, 7) != 7;
		}
		assertTrue(everydayChanged && rebootChanged);
		assertEquals("mode 1 does not store its roll", 7, prefs.getInt("Skin" + everyday.mAppWidgetId, -1));

		// Ten minutes after boot, mode 2 keeps the skin it stored.
		ShadowSystemClock.advanceBy(Duration.ofMillis(SakuraCal.BOOTUP));
		int stored = prefs.getInt("Skin" + reboot.mAppWidgetId, -1);
		// Each redraw is spaced far enough apart for a new clock seed, and every one must still
		// draw the stored skin.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(300);
			assertEquals(SakuraCal.Skin[stored], skinOf(redraw(reboot.mAppWidgetId)));
		}
		assertEquals(stored, prefs.getInt("Skin" + reboot.mAppWidgetId, -1));
	}

	@Test
	public void alarmAndDateChangeRedrawAndQueueOneMidnightAlarm() {
		// Only placed, not confirmed, so the broadcasts below are what draw this widget.
		int id = place().mAppWidgetId;
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Next midnight plus one second, compared with the queued alarm in whole seconds.
		Calendar midnight = new GregorianCalendar();
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 1);
		for (String action : new String[] { Intent.ACTION_DATE_CHANGED, SakuraCal.UpdateService.INTENT }) {
			// Day is zeroed so that the later Day check shows this broadcast rewrote it.
			prefs.edit().putInt("Day", 0).commit();
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(new Intent(action));
			// Broadcast receivers run on the main looper, which must be idled before any effect
			// can be seen.
			ShadowLooper.idleMainLooper();
			assertEquals(new ComponentName(app, SakuraCal.UpdateService.class),
					shadowOf(app).getNextStartedService().getComponent());
			assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), text(redraw(id), R.id.day));
			assertEquals(today.get(Calendar.DAY_OF_MONTH), prefs.getInt("Day", -1));

			List<ScheduledAlarm> queued = shadowOf(alarms).getScheduledAlarms();
			// There is exactly one alarm after each of the two rounds, so the second broadcast
			// replaces the earlier alarm instead of adding one.
			assertEquals(1, queued.size());
			assertEquals(AlarmManager.RTC, queued.get(0).getType());
			assertEquals(midnight.getTimeInMillis() / 1000, queued.get(0).getTriggerAtMs() / 1000);
			assertEquals(SakuraCal.UpdateService.INTENT, shadowOf(queued.get(0).operation).getSavedIntent().getAction());
		}
	}

	@Test
	public void proButtonOpensTheMarketPage() {
		SakuraConfig config = place();
		config.findViewById(R.id.buy_button).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://market.android.com/search?q=pname:brirovel.sakuracalpro", opened.getDataString());
	}

	@Test
	public void enabledResetsTheDayAndDeletedReachesOnDeleted() {
		prefs.edit().putInt("Day", 12).commit();
		List<Integer> deleted = new ArrayList<>();
		// The anonymous subclass records the ids onDeleted gets, showing that onReceive routes the
		// deleted broadcast there.
		SakuraCal provider = new SakuraCal() {
			@Override
			public void onDeleted(Context context, int[] ids) {
				deleted.add(ids[0]);
			}
		};
		// The enabled broadcast is expected to reset Day from 12 to 0.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(0, prefs.getInt("Day", -1));

		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
		assertTrue(deleted.contains(5));
	}
}
