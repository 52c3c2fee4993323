/*
 * Configuration screen shown when a calendar widget is placed. It reads the widget id from the
 * launching intent and fills spinners for language, size and random mode, with labels localised
 * for Japanese, Chinese and Korean defaults. It tracks the chosen skin from a radio group and lets
 * the user pick a launcher activity. Pressing the confirm button maps spinner positions to stored
 * codes, writes them to shared preferences under keys suffixed with the widget id, returns
 * RESULT_OK with that id, starts the widget's update service and closes. The picked activity
 * arrives asynchronously through onActivityResult and is held in app_package until save.
 */
package brirovel.sakuracal;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;

import java.util.Locale;

public class SakuraConfig extends Activity {
	
	/**
	 * Widget id being configured, read once in onCreate and used as the suffix of every per-widget
	 * preference key and in the returned result; it keeps the field default 0 when the launching
	 * intent carries no extras.
	 */
	int mAppWidgetId;
	/**
	 * Skin code saved for the widget; it stays 0 until a radio button is chosen, and the radio
	 * listener's default branch also yields 0.
	 */
	int mSkin = 0;
	// Maps spinner positions to the stored language / random mode codes
	int[] mLang = {0,3,1,5,2,4,6};
	/**
	 * Identity mapping, so a random spinner position is stored unchanged, e.g. position 2 stores
	 * 2.
	 */
	int[] mRand = {0,1,2};
	int[] mClick = {0,1};
    Spinner spinner;
    Spinner srand;
    Spinner sclick;
    Spinner ssize;
    Button buy;
    Button sapp;
    /**
     * Flattened component name of the activity chosen through pickApp; it stays an empty string if
     * nothing is picked and is saved as-is under APP plus the widget id.
     */
    String app_package = "";
    /**
     * Request code that lets onActivityResult route the activity picker's result to
     * completeAddApplication.
     */
    private static final int REQUEST_PICK_APPLICATION = 6;
    private static final int REQUEST_PICK_SHORTCUT = 7;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        setContentView(R.layout.config);
        
       // The order must match mLang, since position i is stored as mLang[i]; e.g. 中文 at position 2
       // is stored as 1 and 日本語 at position 4 as 2.
       String[] items = new String[]{"English","Francais","中文","中文(中國農曆)","日本語","日本語 (天保暦-月の別称)","한국의"};
       String[] size = new String[]{"Large","Small"};
       String[] size_cn = new String[]{"大","小"};
       String[] size_tw = new String[]{"大","小"};
       String[] size_jp = new String[]{"大","小"};
       // The order must match mRand; only these label arrays are swapped by locale below, so
       // positions and stored codes are the same in every language.
       String[] rselect = new String[]{"Off","Random Everyday","Random Upon Reboot"};
       String[] rselect_jp = new String[]{"オフ","毎日ランダム","再起動時にランダム"};
       String[] rselect_tw = new String[]{"關閉","每日隨機","重啟後隨機"};
       String[] rselect_cn = new String[]{"关闭","每日随机","重启后随机"};
       String[] rselect_kr = new String[]{"Off","Random Everyday","Random Upon Reboot"};
       String[] calendarModes = {
    		   
    		   "Calendar: Month View",
    		   "Calendar: Day View"
    		   
    		   };
       String[] calendarModes1 = {
    		   
    		   "Calendar: Month View",
    		   "Calendar: Day View"
    		   
    		   };
       String[] calendarModes2 = {
    		   
    		   "Calendar: Month View",
    		   "Calendar: Day View"
    		   
    		   };
       String[] calendarModes3 = {
    		   
    		   "Calendar: Month View",
    		   "Calendar: Day View"
    		   
    		   };
       String[] calendarModes4 = {
    		   
    		   "Calendar: Month View",
    		   "Calendar: Day View"
    		   
    		   };
       spinner = findViewById(R.id.spinner);
       ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
    		   android.R.layout.simple_spinner_item, items);
               adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               spinner.setAdapter(adapter);
       // Language and country only: since Android 7 a Chinese default also carries its script.
       Locale locale = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
       // Each test accepts both the language-only locale and the country-specific one, e.g. ja or
       // ja_JP.
       if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
    	   rselect = rselect_jp;
    	   size = size_jp;
       }else if(locale.equals(Locale.CHINA) || locale.equals(Locale.SIMPLIFIED_CHINESE)) {
    	   rselect = rselect_cn;
    	   size = size_cn;
       }else if(locale.equals(Locale.TAIWAN) || locale.equals(Locale.TRADITIONAL_CHINESE)) {
    	   rselect = rselect_tw;
    	   size = size_tw;
       }else if(locale.equals(Locale.KOREAN) || locale.equals(Locale.KOREA)) {
    	   // For Korean only the random-mode labels are replaced, so the size spinner keeps the
    	   // English labels.
    	   rselect = rselect_kr;
       }
       
       ssize = findViewById(R.id.size_spinner);
       ArrayAdapter<String> sadapter = new ArrayAdapter<String>(this,
    		   android.R.layout.simple_spinner_item, size);
               sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               ssize.setAdapter(sadapter); 
       
       srand = findViewById(R.id.spinner_rand);
       ArrayAdapter<String> radapter = new ArrayAdapter<String>(this,
    		   android.R.layout.simple_spinner_item, rselect);
               radapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               srand.setAdapter(radapter);
               
        buy = findViewById(R.id.buy_button);
        buy.setOnClickListener(new OnClickListener() {
        	 public void onClick(View view) {
        		 Intent intent = new Intent(Intent.ACTION_VIEW, 
        				 Uri.parse("http://market.android.com/search?q=pname:brirovel.sakuracalpro"));
        		 // FLAG_ACTIVITY_NO_HISTORY keeps the opened store search page out of the back
        		 // stack once the user leaves it.
        		 intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        		 startActivity(intent);
             }
        }); 
        
        sapp = findViewById(R.id.sapp);
        sapp.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {
        		pickApp();
        	}
        });
        
        final RadioGroup rg = findViewById(R.id.skin);
        rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {

    
    		public void onCheckedChanged(RadioGroup group, int checkedId) {
    			
    		    // checkedId is the id of the newly selected button; the switch only updates mSkin,
    		    // and nothing is written until the confirm button saves it.
    		    RadioButton checkedRadioButton = findViewById(checkedId);	       
		    	switch(checkedRadioButton.getId()) {
		    	case R.id.syellow:
		    		mSkin = 25;
		            break;
		    	case R.id.sblue:
		    		mSkin = 7;
		            break;
		    	case R.id.sgreen:
		    		mSkin = 8;
		            break;
		    	case R.id.sorange:
		    		mSkin = 9;
		            break;
		    	case R.id.spurple:
		    		mSkin = 10;
		            break;
		    		case R.id.sakura:
		    			mSkin = 1;
		            break;
		    		case R.id.sgradbg:
		    			mSkin = 2;
		            break;
		    		case R.id.hk:
		    			mSkin = 3;
		            break;
		    		case R.id.heart:
		    			mSkin = 4;
		            break;
		    		case R.id.event:
		    			mSkin = 5;
		            break;
		    		case R.id.leopard:
		    			mSkin = 6;
		            break;
		    		case R.id.bread:
		    			mSkin = 11;
		            break;
		    		case R.id.biscuit:
		    			mSkin = 12;
		            break;
		    		case R.id.note:
		    			mSkin = 13;
		            break;
		    		case R.id.stamp:
		    			mSkin = 14;
		            break;
		    		case R.id.wood:
		    			mSkin = 15;
		            break;
		    		case R.id.film:
		    			mSkin = 16;
		            break;
		    		case R.id.coin:
		    			mSkin = 17;
		            break;
		    		case R.id.diamond:
		    			mSkin = 18;
		            break;
		    		case R.id.Beer:
		    			mSkin = 19;
		            break;
		    		case R.id.Ice:
		    			mSkin = 20;
		            break;
		    		case R.id.Stamp2:
		    			mSkin = 21;
		            break;
		    		case R.id.Egg:
		    			mSkin = 22;
		            break;
		    		case R.id.Painting:
		    			mSkin = 23;
		            break;
		    		case R.id.Curtain:
		    			mSkin = 24;
		            break;
		    		case R.id.Tulip:
		    			mSkin = 38;
		            break;
		    		// Any id not listed above falls back to skin code 0.
		    		default:
		    			mSkin = 0;
		    			break;
		            }
         
    		}

        });
        
        Button myButton = findViewById(R.id.my_button);
        myButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) {

                // Pass the app widget id back to the widget framework (which originally started our configurer Activity)
                Intent resultValue = new Intent();
                // The widget host keeps the new widget only when it receives RESULT_OK with this
                // id; leaving the screen any other way returns the default cancelled result.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                
                // Save the chosen settings for this widget and start the update service
                Context context = SakuraConfig.this;
                int lang = spinner.getSelectedItemPosition();
                int rand = srand.getSelectedItemPosition();
                int size = ssize.getSelectedItemPosition();
                // Convert spinner positions to stored codes; size is stored as the raw position, 0
                // for Large and 1 for Small.
                lang = mLang[lang];
                rand = mRand[rand];
                SharedPreferences settings = context.getSharedPreferences(SakuraCal.PREFS_NAME, MODE_PRIVATE);
         	    SharedPreferences.Editor editor = settings.edit();
         	    // Skin is written twice: once under an unsuffixed key that holds the latest choice
         	    // from any widget, and once under the per-widget key.
         	    editor.putInt("Skin", mSkin);
         	    editor.putInt("Skin"+mAppWidgetId, mSkin);
         	    editor.putInt("Lang"+mAppWidgetId, lang);
         	    editor.putInt("Rand"+mAppWidgetId, rand);
            	editor.putInt("Size"+mAppWidgetId, size);
            	editor.putString("APP"+mAppWidgetId, app_package);
            	editor.putInt("newadd", 1);
          	    editor.commit();
          	    
          	    // Day is reset to 0 in a separate commit after the per-widget values are stored.
          	    editor.putInt("Day", 0);
	    		editor.commit();
	    		
	    		// The service starts only after both commits, so it reads the settings just saved.
	    		context.startService(new Intent(SakuraConfig.this, SakuraCal.UpdateService.class));
	    		
	    		// Finishing hands the result set above back to the widget host.
	    		finish();
            }
        });
    }  
    
    private void pickApp() {
        // This launcher-main intent defines which activities the picker lists;
        // ACTION_PICK_ACTIVITY returns the chosen one as an intent with its component set.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent cI = new Intent(Intent.ACTION_PICK_ACTIVITY);
        cI.putExtra(Intent.EXTRA_INTENT, i);

        startActivityForResult(cI, REQUEST_PICK_APPLICATION);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored, so any earlier app_package and button label stay unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_PICK_APPLICATION:
                completeAddApplication(this, data);
                break;
            }
        }
    }

    void completeAddApplication(Context packageContext, Intent data) {

        String title="";
        ComponentName componentName = data.getComponent();
        // The picked intent is resolved only to obtain its label; if it resolves to nothing the
        // title stays empty and the button shows no text.
        final ResolveInfo resolveInfo = getPackageManager().resolveActivity(data, 0);
       
        
        if (resolveInfo != null) {
            title = (String)resolveInfo.activityInfo.loadLabel(getPackageManager());
        }

        sapp.setText(title);
        // flattenToString gives the package/class form that the confirm button stores under APP
        // plus the widget id.
        app_package = componentName.flattenToString();
        
        
    }	

    
   
}
