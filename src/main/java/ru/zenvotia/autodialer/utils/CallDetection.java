/*
 * Watches window-content changes from every app for the in-call timer text, and treats "00:00" or
 * "00:01" as the moment a call is answered. It then reads the static flags in CallUtility to
 * decide whether to tell the shared CallStateTracker that the call started, that it should be
 * ended automatically, or both.
 */
package ru.zenvotia.autodialer.utils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

@SuppressLint("NewApi")
public class CallDetection extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		
		  AppLog.debug("myaccess after lock");
		  // Only content-change events are handled, which matches the single event type requested
		  // in onServiceConnected.
		  if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED){
			  AppLog.debug("myaccess in window changed");
			  AccessibilityNodeInfo info = event.getSource();
			  if(info!=null&&info.getText()!=null){
				  AppLog.debug("AAX_ myaccess info.getText()="+info.getText());
				  // Spaces are removed before comparing, so a node showing "00 : 01" becomes
				  // "00:01" and still matches.
				  String trimmed = info.getText().toString().replaceAll(" ", "").trim();
				  
				  // the in-call timer shows 00:00 or 00:01 right after the call is answered
				  String timerAtZero = String.format("%02d:%02d", 0,0);
				  String timerAtOne = String.format("%02d:%02d", 0,1);
				  
				AppLog.debug("myaccess after calculation - "+timerAtZero+" --- "+timerAtOne+" --- "+trimmed);
				
				if(timerAtZero.equals(trimmed)||
						(timerAtOne.equals(trimmed))){
					AppLog.debug("AAX_ myaccess call answered");
					CallStateTracker tracker = CallStateTracker.getInstance(this);
						// The two checks are independent, so when both flags are set both handlers
						// run for the same event.
						if(tracker!=null&&CallUtility.isCallStarted()){
							AppLog.debug("myaccess here1");
							tracker.handleCallStarted(this);
						}
						if(tracker!=null&&CallUtility.isAutoEndCall()){
							AppLog.debug("myaccess here2");
							tracker.handleAutoEndCall(this);
						}
				}
			  }
			  // The source node is recycled whether or not its text matched.
			  if(info!=null) info.recycle();
		  }
	}

	@Override
	public void onInterrupt() {
	}
	  
	@Override 
	protected void onServiceConnected() {
	    super.onServiceConnected();
	    Toast.makeText(this,"Service connected",Toast.LENGTH_SHORT).show();
	    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	    // A notificationTimeout of 0 delivers events as they happen, and a null package list
	    // accepts events from every app, including the dialer.
	    info.eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
	    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
	    info.notificationTimeout = 0;
	    info.packageNames = null;
	    setServiceInfo(info);
	 }
}
