/*
 * Draws a home-screen calendar widget that shows today's month, day and weekday in one of several
 * languages, or the lunar date, over a chosen skin image. The provider's update callback starts
 * UpdateService. The service gathers every widget id of this provider and builds one RemoteViews
 * per id from shared preferences. Some settings are global: Day, Skin, Ver and newadd. Others are
 * per widget: Skin, Lang, Rand and Size followed by the id, and APP followed by the id. After
 * drawing, the service schedules a one-shot broadcast for just after the next midnight and stops
 * itself.
 */
package brirovel.sakuracal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ListIterator;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

public class SakuraCal extends AppWidgetProvider {
	
	/**
	 * Log tag for the service's Log.e calls.
	 */
	private static final String TAG = "scal";

	// Don't forget to update the version #
	private static final int VER = 22;
	/**
	 * Milliseconds of uptime, 600000 being ten minutes, compared with SystemClock.elapsedRealtime;
	 * random-per-boot skins are re-rolled only while uptime is below this.
	 */
	public static final long BOOTUP = 600000;

	// ////////////////////// Config part ////////////////////////
	public static String PREFS_NAME = "sakuralcal";
	/**
	 * Chinese numerals one to twelve, indexed by the zero-based Calendar month for the default
	 * header and by lm - 1 for lunar months.
	 */
	public static final String[] cm = { "一", "二", "三", "四", "五", "六",
			"七", "八", "九", "十", "十一", "十二" };
	
	public static final String[] tin = { "甲", "乙", "丙", "丁", "戊", "己",
			"庚", "辛", "壬", "癸" };
	
	public static final String[] din = { "子", "丑", "寅", "卯", "辰", "巳",
			"午", "未", "申", "酉", "戌", "亥" };
	
	/**
	 * Indexed by LunarDate.ydin, so that value must fall in 0..11.
	 */
	public static final String[] animal = { "鼠", "牛", "虎", "兔", "龍", "蛇",
			"馬", "羊", "猴", "雞", "狗", "豬" };
	
	/**
	 * Put in front of the lunar month name when the lunar month is a leap month.
	 */
	public static final String twleap = "+";
	
	public static final String[] fnm = { "JAN", "FEV", "MAR", "AVR",
			"MAI", "JUN", "JUI", "AOU", "SEP", "OCT", "NOV", "DEC" };

	/**
	 * Eight entries because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7; index 0 repeats Sunday
	 * so the raw value can index the array directly, as in the other week arrays.
	 */
	public static final String[] fnweek = { "DIM", "DIM", "LUN", "MAR",
			"MER", "JEU", "VEN", "SAM" };

	public static final String[] enm = { "JAN", "FEB", "MAR", "APR",
			"MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

	private static final String[] enweek = { "SUN", "SUN", "MON", "TUE",
		"WED", "THU", "FRI", "SAT" };
	
	private static final String[] cweek = {"日","日","一","二","三","四","五","六"};

	/**
	 * Indexed by the zero-based month, so March (2) gives 弥生.
	 */
	public static final String[] jpm = { "睦月", "如月", "弥生", "卯月",
			"皐月", "水無月", "文月", "葉月", "長月", "神無月", "霜月", "師走" };

	public static final String[] krm = { "1월", "2월", "3월", "4월", "5월",
			"6월", "7월", "8월", "9월", "10월", "11월", "12월" };
	
	public static final String[] krweek = {"일요일", "일요일", "월요일", "화요일", "수요일",
		"목요일", "금요일", "토요일"};
	
	public static final String[] week = {"日", "日", "月", "火", "水", "木", "金", "土"};
	
	// Skins and their respective title and day color
	public static final int[] Skin = { R.drawable.lunarbg, R.drawable.sakuracal,
		R.drawable.sgrad, R.drawable.hk, R.drawable.heart, R.drawable.event, R.drawable.leopard,
		R.drawable.sblue, R.drawable.sgreen, R.drawable.sorange, R.drawable.spurple,
		R.drawable.bread, R.drawable.biscuit, R.drawable.note, R.drawable.stamp,
		R.drawable.wood, R.drawable.film, R.drawable.coin, R.drawable.diamond,
		R.drawable.beer, R.drawable.ice, R.drawable.stamp2, R.drawable.egg,
		R.drawable.painting, R.drawable.curtain, R.drawable.syellow,
		R.drawable.apple, R.drawable.gapple, R.drawable.furry, R.drawable.latern,
		R.drawable.candy, R.drawable.muffin, R.drawable.coffee,
		R.drawable.honeymelon, R.drawable.rose, R.drawable.xmasball, 
		R.drawable.gingerbread, R.drawable.redflower, R.drawable.tulip, R.drawable.cherry };
	
	/**
	 * Indexed by the skin index used for Skin, so this array, colorDay and colorWeek each need at
	 * least Skin.length entries.
	 */
	public static final int[] colorTitle = { Color.WHITE, Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, 
		Color.WHITE, 0xFFFFA339, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, 
		0xFF704820, Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK, 
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE,
		Color.BLACK, Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK };
	
	/**
	 * Colour of the day number for each skin index.
	 */
	public static final int[] colorDay = { Color.BLACK, Color.BLACK, Color.WHITE, 
		Color.BLACK, Color.WHITE, Color.WHITE, 0xFFFFD200, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
		0xFFFCDE48, Color.BLACK, Color.WHITE, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.WHITE, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, 
		Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, 
		Color.BLACK, Color.BLACK, Color.BLACK, 0xFF095407, Color.WHITE, Color.BLACK,
		0xFFDC3D21, Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK };
	
	/**
	 * Colour of the weekday line for each skin index.
	 */
	public static final int[] colorWeek = { Color.BLACK, Color.BLACK, Color.BLACK, 
		Color.BLACK, Color.BLACK, Color.BLACK, 0xFFFFA339, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, 
		Color.WHITE, Color.BLACK, Color.WHITE, Color.BLACK, 
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, 
		Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK,
		0xFFfd9a19, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK, Color.BLACK,
		Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK };
	
	// //////////////////////////////////////////////////////////	
	
	public void reset(Context context)
	{
		// Zeroing Day here is later overwritten by buildUpdate, which stores the day it last drew.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Day", 0);
        editor.commit();
	}

	@Override
	public void onEnabled(Context context) {
		// Runs when the first instance of the widget is added.
		reset(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		String action = intent.getAction();

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			// A missing id extra falls back to INVALID_APPWIDGET_ID, and that case is skipped
			// below.
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}
	}

	/**
	 * Does the drawing outside the provider; its wake lock is static and shared, while appIds
	 * belongs to the running instance.
	 */
	public static class UpdateService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Adds only ids not yet recorded, so repeated starts keep appIds free of duplicates; ids
		 * stay recorded for the life of the service instance.
		 */
		public void requestUpdate(int[] appWidgetIds) {
			for (int i = 0; i < appWidgetIds.length; i++)
				if (!appIds.contains(appWidgetIds[i])) {
					appIds.add(appWidgetIds[i]);
					Log.e(TAG, "service id="+appWidgetIds[i]);
				}
		}

		/**
		 * Redraws every recorded widget and returns the views of the last one, or null when no ids
		 * are recorded.
		 */
		public RemoteViews buildUpdate(Context context, boolean trigger) {
			RemoteViews updateViews = null;
			AppWidgetManager gm = AppWidgetManager.getInstance(this);
			boolean update_fail = false;

			String app_package = "";
			// Time since boot, deep sleep included, used for the per-boot random skin.
			long uptime = SystemClock.elapsedRealtime();

			GregorianCalendar today = new GregorianCalendar();
			int newDay = today.get(Calendar.DAY_OF_MONTH);
			int newWeek = today.get(Calendar.DAY_OF_WEEK);
			int newMonth = today.get(Calendar.MONTH);
			int newYear = today.get(Calendar.YEAR);
			int newHour = today.get(Calendar.HOUR_OF_DAY);

			int Day = 0;

			// To record new status of the day
			int mSkin = 0;
			// Fallback for a widget with no saved language, so such widgets show English headers.
			int dLang = 0;
			int mLang = 0;
			int mRand = 0;
			int mAdd = 0;
			int mVer = 0;
			int mSize = 0;
			
			ListIterator<Integer> iter = appIds.listIterator();
			int current_appid;

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

			if (settings != null) {
				Day = settings.getInt("Day", 0);
				mSkin = settings.getInt("Skin", 0);
				mVer = settings.getInt("Ver", 0);
			}

			// A stored version that differs from VER zeroes Day; when no ids are recorded this
			// zero is the value written back.
			if (mVer != VER) {
				Day = 0;
			}

			while (iter.hasNext()) {
				current_appid = iter.next();

				if (settings != null) {
					Day = settings.getInt("Day", 0);
					// The global Skin value is the default for widgets without their own skin.
					int dSkin = settings.getInt("Skin", 0);
					app_package = settings.getString("APP" + current_appid, "");
					mSkin = settings.getInt("Skin" + current_appid, dSkin);
					mLang = settings.getInt("Lang" + current_appid, dLang);
					mRand = settings.getInt("Rand" + current_appid, 0);
					mSize = settings.getInt("Size" + current_appid, 0);
					// Global flag; while it is 1 no random skin is picked, and it is cleared after
					// the loop.
					mAdd = settings.getInt("newadd", 0);

					// Random Skin each time when drawable is updated
					if (mAdd!=1) {
					
						// Mode 1 picks a fresh skin on each build without saving it, so every
						// redraw may differ.
						if (mRand == 1) {
							Random ran = new Random(
									System.currentTimeMillis());
							// nextFloat lies in [0,1), so with 40 skins 0.5f gives index 20; the
							// modulo keeps the result below Skin.length.
							mSkin = (int) (ran.nextFloat() * Skin.length)
									% Skin.length;
						}
						// Mode 2 picks and saves a skin only during the first BOOTUP milliseconds
						// after boot; later builds read the saved Skin value back.
						if (mRand == 2 && uptime<BOOTUP) {
							Random ran = new Random(
									System.currentTimeMillis());
							mSkin = (int) (ran.nextFloat() * Skin.length)
									% Skin.length;
							
							SharedPreferences.Editor editor = settings.edit();
				            editor.putInt("Skin"+current_appid, mSkin);
				            editor.commit();
						}

					}
				}

				// Recorded as the last day drawn and saved once the loop ends.
				Day = newDay;
				
				// Size 0 uses the full layout; any other value uses the icon layout.
				if (mSize==0) {
					updateViews = new RemoteViews(context.getPackageName(),
							R.layout.main);
				}
				else {
					updateViews = new RemoteViews(context.getPackageName(),
							R.layout.icon);
				}
	
				// Default header for languages with no case below, such as 1, 2 and 5.
				String head = cm[newMonth] + "月";
				
				switch (mLang) {
	
				case 0:
					head = enm[newMonth];
					break;
	
				case 3:
					head = fnm[newMonth];
					break;
	
				case 4:
					head = jpm[newMonth];
					break;
				case 6:
					head = krm[newMonth];
					break;	
				}
				
				String week_str;

				// Default Japanese weekday text, kept for languages 2, 4 and 5.
				week_str = "("+ week[newWeek] +"曜日)";
				
				// Vary by language
				switch (mLang) {
	
				case 0:
					week_str = enweek[newWeek];
					break;
				case 1:
					week_str = "(星期"+ cweek[newWeek]+")";
					break;
	
				case 3:
					week_str = fnweek[newWeek];
					break;
				case 6:
					week_str = krweek[newWeek];
					break;
				}
				
				// LunarLite takes a one-based month, hence newMonth+1; a result with ld equal to 0
				// applies none of the lunar fields.
				if (mLang == 5) { // Lunar
					LunarLite lengine = new LunarLite();
					LunarDate ldate = lengine.transform(newYear, newMonth+1, newDay);
					if (ldate.ld!=0) {
						updateViews.setTextViewText(R.id.day, ldate.ld + "");
						// In lunar mode the weekday line shows the zodiac animal of the lunar
						// year.
						week_str = animal[ldate.ydin]+"年";
						
						String l_month="";
						if (ldate.leap!=0) l_month += twleap;
						// The one-based lunar month needs lm - 1; a leap fourth month gives "+四月".
						l_month += cm[ldate.lm - 1] + "月";
						head = l_month;
					}
				}
				
				// Update the color here
				updateViews.setImageViewResource(R.id.calbg, Skin[mSkin]);
				updateViews.setTextViewText(R.id.head, head);
	
				// Change week view
	
				updateViews.setTextViewText(R.id.week, week_str);
	
				// Lunar mode has already set the day text from the lunar day.
				if (mLang != 5) {
					updateViews.setTextViewText(R.id.day, newDay+"");
				}
				
				if (newWeek <= 1) {
					updateViews.setTextColor(R.id.day, colorDay[mSkin]);
				} else {
					updateViews.setTextColor(R.id.day, colorDay[mSkin]);
				}
				// Title and weekday colours come from the same skin index as the background.
				updateViews.setTextColor(R.id.head, colorTitle[mSkin]);
				updateViews.setTextColor(R.id.week, colorWeek[mSkin]);
	
				// Create an intent to launch Calendar / Watever has setup.
	
				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	
				// The saved launch target has the form "package/class", for example
				// "com.example/com.example.Main"; a value without a slash leaves the intent
				// without a component.
				if (app_package.length() > 3) {
					String[] name = app_package.split("/");
					if (name.length > 1)
						launchIntent.setClassName(name[0], name[1]);
				} else {
					// Check if Calendar.apk is available on device
					String file = "/system/app/Calendar.apk";
					// Tries to load the vendor calendar activity class from the system APK; on any
					// exception it falls back to the calendar whose APK is present.
					dalvik.system.PathClassLoader myClassLoader = new dalvik.system.PathClassLoader(
							file, ClassLoader.getSystemClassLoader());
					try {
						Class.forName(
								"com.htc.calendar.MonthActivity", true,
								myClassLoader);
						launchIntent.setClassName("com.htc.calendar",
								"com.htc.calendar.MonthActivity");
					} catch (Exception e) {
						// Check if Google Calendar exists or not.
						if ((new File("/system/app/CalendarGoogle.apk"))
								.exists())
							launchIntent.setClassName(
									"com.google.android.calendar",
									"com.android.calendar.LaunchActivity");
						else
							launchIntent.setClassName("com.android.calendar",
									"com.android.calendar.LaunchActivity");
					}
				}
	
				// With request code 0, widgets whose launch intents match share one PendingIntent,
				// and FLAG_UPDATE_CURRENT updates that shared one.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
	
				if (updateViews != null) {
					gm.updateAppWidget(current_appid, updateViews);
				}
	
				else
					update_fail = true;
	
			}
			
			// Clearing newadd lets random skin selection run again on the next build.
			if (mAdd!=0)
			{
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("newadd", 0);
				editor.commit();
			}
			
			// To remember data for later and only when whole update is successful
			if (!update_fail) {
				// Saves the day just drawn and the current VER, so the version check above passes
				// next time.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("Day", Day);
				editor.putInt("Ver", VER);
				editor.commit();
			}
			// onStart schedules the next alarm only when this is non-null, that is, when at least
			// one id was drawn.
			return updateViews;
		}

		/**
		 * Action of the broadcast that setOneTimeAlarm schedules.
		 */
		public static final String INTENT = "com.brirovel.sakuracal.ALARM";
		private Vector<Integer> appIds = new Vector<Integer>();
		/**
		 * Longest time, in milliseconds, the wake lock is held if it is never released.
		 */
		private static final long WAKE_LOCK_TIMEOUT = 60000;
		private static PowerManager.WakeLock mWakeLock;

		@Override
		public void onCreate() {
			super.onCreate();
			timer = new Timer();
		}

		@Override
		public void onStart(Intent intent, int startId) {
			// Created lazily and not reference counted, so a single release frees it however many
			// times it was acquired.
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCAL");
				mWakeLock.setReferenceCounted(false);
			}
			if (mWakeLock != null) {
				synchronized (mWakeLock) {
					// The timeout lets the lock expire on its own even if the release below is
					// never reached.
					if (!mWakeLock.isHeld())
						mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
				}
			}

			AppWidgetManager gm = AppWidgetManager.getInstance(this);
			int[] appWidgetIds = gm.getAppWidgetIds(new ComponentName(this,
					SakuraCal.class));

			// Registers every current widget id before drawing, so widgets added since the last
			// run are included.
			requestUpdate(appWidgetIds);
			RemoteViews updateViews = buildUpdate(this, false);

			if (mWakeLock != null) {
				synchronized (mWakeLock) {
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
				}
			}
			// When nothing was drawn, no alarm is set and the service keeps running.
			if (updateViews != null) {
				setOneTimeAlarm(this);
				stopSelf();
			}
		}

		/**
		 * Sets a non-waking RTC alarm for 00:00:01 tomorrow, local time. For example, a call at
		 * 15:20 on the 9th fires at 00:00:01 on the 10th, with the current milliseconds kept. The
		 * FLAG_NO_CREATE probe only logs whether an alarm exists; FLAG_CANCEL_CURRENT then
		 * replaces it.
		 */
		public static void setOneTimeAlarm(Context context) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(ALARM_SERVICE);
			Intent timer_intent = new Intent(INTENT);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, timer_intent, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null)
				System.out.println("###### alarm is there! ");
			Calendar nowCal = Calendar.getInstance();
			// Adding a day rolls over month and year, so 31 December becomes 1 January.
			nowCal.add(Calendar.DAY_OF_MONTH,1);
			nowCal.set(Calendar.HOUR_OF_DAY,0);
			nowCal.set(Calendar.MINUTE, 0);
			nowCal.set(Calendar.SECOND, 1);
			pendingIntent = PendingIntent.getBroadcast(context, 0, timer_intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.RTC, nowCal.getTimeInMillis(), pendingIntent);

		}

	}

	/**
	 * Passes all work to UpdateService, which looks up every widget id itself rather than using
	 * the ids given here.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Intent updateIntent = new Intent(context, UpdateService.class);
		context.startService(updateIntent);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Set each time UpdateService is created.
	 */
	private static Timer timer = null;
}
