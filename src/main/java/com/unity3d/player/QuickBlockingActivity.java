/*
 * Shows a full-screen blocking screen when launched with a "blocked_package" extra, naming the
 * blocked app and offering a way back. onCreate and onNewIntent both turn the package into a
 * display name through getAppName, then rebuild the whole view tree with createBlockingUI.
 * getAppName asks PackageManager for the label and falls back to keyword matching on the package
 * string. The button, a tap on the background layout and the back key all call
 * returnToFocusFriend. That method launches the Unity player activity of this same package and
 * then finishes; if the launch throws, it opens the home screen instead.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Quick blocking activity - shows when trying to open blocked apps
 * Simple UI that appears instantly with just app name and return button
 */
public class QuickBlockingActivity extends Activity {
    private static final String TAG = "QuickBlockingActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Make it truly fullscreen
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        // Null when the launching intent has no such extra; getAppName turns that into the generic
        // phrase.
        String blockedApp = getIntent().getStringExtra("blocked_package");
        String appName = getAppName(blockedApp);
        
        Log.d(TAG, "Blocking activity started for: " + blockedApp + " (" + appName + ")");
        
        // Must run after super.onCreate and the window flags, since it ends in setContentView.
        createBlockingUI(appName);
    }
    
    /**
     * Resolves the installed app's label; flags 0 asks for no extra metadata. Null input yields
     * "this app" without touching PackageManager. An uninstalled package falls through to
     * getSimpleAppName, so it still gets a name if its string contains a known keyword.
     */
    private String getAppName(String packageName) {
        if (packageName == null) return "this app";
        
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not find app name for: " + packageName);
            return getSimpleAppName(packageName);
        }
    }
    
    /**
     * Checks lowercase substrings in the listed order and returns the first hit, so a package that
     * contains two keywords gets the earlier label. One branch accepts either of two keywords for
     * the same label. A package with no listed keyword, for example "com.example.notes", yields
     * "this app".
     */
    private String getSimpleAppName(String packageName) {
        // Fallback: extract a simple name from package
        if (packageName.contains("instagram")) return "Instagram";
        if (packageName.contains("twitter")) return "Twitter";
        if (packageName.contains("facebook")) return "Facebook";
        if (packageName.contains("snapchat")) return "Snapchat";
        if (packageName.contains("tiktok") || packageName.contains("musically")) return "TikTok";
        if (packageName.contains("youtube")) return "YouTube";
        if (packageName.contains("reddit")) return "Reddit";
        if (packageName.contains("whatsapp")) return "WhatsApp";
        if (packageName.contains("telegram")) return "Telegram";
        if (packageName.contains("discord")) return "Discord";
        
        return "this app";
    }
    
    /**
     * Builds the screen in code, with no layout resource, and installs it with setContentView,
     * which replaces any earlier tree; that is why onNewIntent can call it again to refresh the
     * name. Top to bottom: icon, 30 px gap, question, 40 px gap, subtitle, 50 px gap, button, 30
     * px gap, hint. Text sizes are in sp, while padding and spacer heights are raw pixels.
     */
    private void createBlockingUI(String appName) {
        // Create main layout
        RelativeLayout mainLayout = new RelativeLayout(this);
        mainLayout.setBackgroundColor(Color.parseColor("#1a237e")); // Dark blue
        
        // Create content container
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(60, 60, 60, 60);
        
        // Icon/Logo
        TextView iconText = new TextView(this);
        iconText.setText("\ud83c\udfaf");
        iconText.setTextSize(60);
        iconText.setGravity(Gravity.CENTER);
        content.addView(iconText);
        
        // Spacing
        View space1 = new View(this);
        // Empty views with a fixed pixel height act as vertical spacers between the text rows.
        space1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
        content.addView(space1);
        
        // Main message
        TextView messageText = new TextView(this);
        messageText.setText("Is " + appName + " distracting you?");
        messageText.setTextSize(24);
        messageText.setTextColor(Color.WHITE);
        messageText.setGravity(Gravity.CENTER);
        // Adds 10 px to each line and then multiplies by 1.2, so a long app name that wraps stays
        // readable.
        messageText.setLineSpacing(10, 1.2f);
        content.addView(messageText);
        
        // Spacing
        View space2 = new View(this);
        space2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 40));
        content.addView(space2);
        
        // Subtitle (smaller)
        TextView subtitleText = new TextView(this);
        subtitleText.setText("Stay focused on what matters");
        subtitleText.setTextSize(16);
        subtitleText.setTextColor(Color.parseColor("#bbbbbb"));
        subtitleText.setGravity(Gravity.CENTER);
        content.addView(subtitleText);
        
        // Spacing
        View space3 = new View(this);
        space3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        content.addView(space3);
        
        // Return button
        Button returnButton = new Button(this);
        returnButton.setText("Return to Focus Friend");
        returnButton.setTextSize(18);
        returnButton.setTextColor(Color.parseColor("#1a237e"));
        returnButton.setBackgroundColor(Color.WHITE);
        returnButton.setPadding(50, 25, 50, 25);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToFocusFriend();
            }
        });
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // In a vertical LinearLayout this gravity centers the wrap-content button horizontally
        // instead of leaving it at the left edge.
        buttonParams.gravity = Gravity.CENTER;
        returnButton.setLayoutParams(buttonParams);
        content.addView(returnButton);
        
        // Spacing
        View space4 = new View(this);
        space4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30));
        content.addView(space4);
        
        // Subtle hint text
        TextView hintText = new TextView(this);
        hintText.setText("Tap anywhere to continue");
        hintText.setTextSize(12);
        hintText.setTextColor(Color.parseColor("#888888"));
        hintText.setGravity(Gravity.CENTER);
        content.addView(hintText);
        
        // Position content in center
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The column is full width but only as tall as its content, so this rule places it in the
        // middle of the screen vertically.
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        content.setLayoutParams(contentParams);
        
        mainLayout.addView(content);
        
        // The background click listener is attached after this call; order does not matter because
        // the view object is the same. Children without click listeners do not consume taps, so
        // those taps reach the background.
        setContentView(mainLayout);
        
        // Make entire screen clickable to return
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToFocusFriend();
            }
        });
    }
    
    /**
     * Names the target by explicit class within this package rather than using the launcher
     * intent. NEW_TASK lets the launch leave this screen's task. CLEAR_TOP removes activities
     * stacked above an existing Unity activity in its task. finish runs after both the success
     * path and the home-screen fallback.
     */
    private void returnToFocusFriend() {
        try {
            // Create intent to launch the Unity activity specifically
            Intent mainIntent = new Intent();
            
            // Use the UnityPlayerActivity specifically, since that's what Unity uses
            String packageName = getPackageName();
            String unityActivityName = "com.unity3d.player.UnityPlayerActivity";
            
            mainIntent.setClassName(packageName, unityActivityName);
            mainIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            
            startActivity(mainIntent);
            Log.d(TAG, "Returned to Focus Friend");
            
        } catch (Exception e) {
            // startActivity throws, for example, when no activity with that class name is
            // declared; the user is then sent home instead of staying on this screen.
            Log.e(TAG, "Error returning to Focus Friend: " + e.getMessage());
            // Fallback: go to the home screen
            goHome();
        }
        finish();
    }
    
    /**
     * ACTION_MAIN with CATEGORY_HOME resolves to the device launcher.
     */
    private void goHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }
    
    /**
     * Replaces the default back behaviour without calling super, so back leads to the return path
     * rather than just closing this screen.
     */
    @Override
    public void onBackPressed() {
        returnToFocusFriend();
    }
    
    /**
     * Runs when an existing instance receives a new launch. It reads the extra from the parameter
     * because getIntent still returns the original launch intent here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Handle new blocking event while activity is already showing
        String blockedApp = intent.getStringExtra("blocked_package");
        String appName = getAppName(blockedApp);
        Log.d(TAG, "New blocking event for: " + blockedApp + " (" + appName + ")");
        
        createBlockingUI(appName);
    }
}
