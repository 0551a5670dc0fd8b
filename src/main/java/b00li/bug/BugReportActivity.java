/*
 * Shows a crash stack trace passed in the "stack_trace" intent extra and offers two ways out:
 * relaunching this package's launcher activity or opening the system settings. onCreate builds the
 * whole layout in code: a title, a scrolling green log, and a row of two buttons whose listeners
 * call restart and startSettings.
 */
package b00li.bug;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class BugReportActivity extends Activity {

	private TextView _log;
	private Button btnRestart;
	private Button btnSysSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView title = new TextView(this);
		title.setText("Crash Log");
		title.setFocusable(false);
		ll.addView(title, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		ScrollView sc = new ScrollView(this);
		// The log area has a fixed height of the screen height in pixels minus 200, which leaves
		// room for the title and button row; on a screen 1080 pixels high it is 880 pixels tall.
		ll.addView(sc,LayoutParams.MATCH_PARENT, this.getResources().getDisplayMetrics().heightPixels-200);
		
		_log = new TextView(this);
		sc.addView(_log, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_log.setTextColor(Color.GREEN);
		
		btnRestart = new Button(this);
		btnRestart.setText(" Restart  ");
		btnSysSet = new Button(this);
		btnSysSet.setText(" System Settings ");
		
		LinearLayout llBtns = new LinearLayout(this);
		llBtns.addView(btnRestart, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llBtns.addView(btnSysSet, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		ll.addView(llBtns, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		this.setContentView(ll);
		
		// Without the extra the log stays empty rather than showing null.
		String trace = this.getIntent().getStringExtra("stack_trace");
		if (trace != null) {
			_log.setText(trace);
		}
		
		btnRestart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				restart();
			}
		});
		
		btnSysSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSettings();
			}
		});
	}
	
    /**
     * Opens the system settings screen; if no activity can handle it, the exception is swallowed
     * and this screen stays as it is.
     */
    private void startSettings()  {
        Intent in = new Intent(Settings.ACTION_SETTINGS);
        try {
            this.startActivity(in);
        } catch (Exception e) {
        }
    }
    
    /**
     * Relaunches this package by looking up its launcher activity at run time rather than naming a
     * class, then closes this screen.
     */
    private void restart() {
        PackageInfo p;
    	String myPackName = getPackageName();
    	try{
            p = getPackageManager().getPackageInfo(myPackName, 0);
    	} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            p = null;
    	}
    	// If the package lookup fails, it returns before finish, so the crash screen stays open.
    	if(p==null) {
            return;
    	}
    	
    	Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
    	resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	resolveIntent.setPackage(p.packageName); 

    	// setPackage limits matches to this package's launcher activities; when several match the
    	// first in the list is started, and when none match nothing is launched.
    	List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(resolveIntent, 0);
    	final ResolveInfo resolveinfo = resolveInfoList.isEmpty() ? null : resolveInfoList.get(0);
    	if (resolveinfo != null) {
            final String pkgname = resolveinfo.activityInfo.packageName;
            final String classname = resolveinfo.activityInfo.name;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(pkgname, classname);

            intent.setComponent(cn);
            try {
                    this.startActivity(intent);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    	}
	
        // finish runs whether or not the launch succeeded, so a failed start still closes this
        // screen.
        this.finish();
    }
}
