/*
 * Shows a modal, non-cancelable dialog with a title, a scrollable message, an optional countdown
 * and one to three buttons, all built from layout, id and drawable resources looked up by name in
 * the host app's package. Callers fill a Builder, whose one params object is handed to the
 * constructor, and the constructor does all setup: it hides empty parts, picks the button layout
 * from which texts are set, and wires shared touch and click listeners. The countdown runs on a
 * Timer thread but posts each tick to the main looper, so remainingTime and the views change only
 * on the main thread. Pressing a button runs its listener, stops the timer and dismisses; the
 * count running out ends the process.
 */
package com.daldavel.module.hiveiap;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class HiveDialog extends Dialog
{
	/**
	 * The countdown's timer, or null without a countdown. A button that closes the dialog cancels
	 * it.
	 */
	private Timer timer = null;

	/**
	 * Holder for everything the Builder collects; the constructor reads it and also writes to it,
	 * lowering remainingTime on each tick and reassigning button3Listener in the one- and
	 * two-button layouts.
	 */
	private static class HiveDialogParams
	{
		protected Context						context					= null;
		
		protected CharSequence					title					= null;
		protected CharSequence					message					= null;
		/**
		 * Seconds left; -1 by default, and any value of zero or below means no countdown row is
		 * shown.
		 */
		protected int							remainingTime			= -1;
		
		
		/**
		 * The texts decide the layout: a non-empty button3Text gives three buttons, else a
		 * non-empty button2Text gives two, else one button showing button1Text.
		 */
		protected CharSequence					button1Text				= null;
		protected CharSequence					button2Text				= null;
		protected CharSequence					button3Text				= null;
		
		protected android.view.View.OnClickListener				button1Listener			= null;
		protected android.view.View.OnClickListener				button2Listener			= null;
		protected android.view.View.OnClickListener				button3Listener			= null;
		
		public HiveDialogParams(Context context) 
		{
			this.context = context;
		}
	}
	
	/**
	 * Each setter stores into the shared params and returns this for chaining; nothing is checked
	 * until the constructor runs.
	 */
	public static class Builder
	{
		private final HiveDialogParams	hiveDialogParams;
		
		public Builder(Context context) 
		{
			hiveDialogParams = new HiveDialogParams(context);
		} 
		
		/**
		 * The dialog gets this same params object, so a second create from the same Builder starts
		 * from whatever the first dialog changed, such as a partly spent countdown or a reassigned
		 * button3Listener.
		 */
		public HiveDialog create() 
		{
			
			return new HiveDialog(hiveDialogParams);
		}
		
		public Builder setButton1(CharSequence text, android.view.View.OnClickListener listener)
		{
			hiveDialogParams.button1Text = text;
			hiveDialogParams.button1Listener = listener;
			
			return this;
		}
		
		public Builder setButton2(CharSequence text, android.view.View.OnClickListener listener)
		{
			hiveDialogParams.button2Text = text;
			hiveDialogParams.button2Listener = listener;
			
			return this;
		}
		
		public Builder setButton3(CharSequence text, android.view.View.OnClickListener listener)
		{
			hiveDialogParams.button3Text = text;
			hiveDialogParams.button3Listener = listener;
			
			return this;
		}
		
		public Builder setMessage(CharSequence text)
		{
			hiveDialogParams.message = text;
			
			return this;
		}
		
		/**
		 * Takes seconds; zero or less leaves the timer row hidden.
		 */
		public Builder setTimer(int remainingTime)
		{
			hiveDialogParams.remainingTime = remainingTime;
			
			return this;
		}
		
		public Builder setTitle(CharSequence text)
		{
			hiveDialogParams.title = text;
			
			return this;
		}
	}
	
	
	/**
	 * Does all view setup once, and every view and drawable is found by resource name, so the host
	 * app must provide the hivedialog layout with these ids and drawables.
	 */
	protected HiveDialog(final HiveDialogParams params) 
	{
		super(params.context);
		
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Back presses and outside touches do not close the dialog; only a button or the countdown
		// does.
		setCancelable(false);
		// The transparent window background lets the layout's own drawables form the visible
		// shape, while the dim flag and dimAmount 0.8 darken the screen behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT ));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.dimAmount = 0.8f;
        getWindow().setAttributes(wl);
        
        // Resolved by name at run time, so a missing layout shows up only here and not at build
        // time.
        setContentView(getResourceId("layout", "hivedialog"));
        
        final TextView		tv_title		= (TextView)					findViewById( getResourceId("id", "hivedialog_title" ) );
        final ScrollView	sv_message		= (ScrollView)					findViewById( getResourceId("id", "hivedialog_message_scrollview" ) );
        final TextView		tv_message		= (TextView)					findViewById( getResourceId("id", "hivedialog_message" ) );
        final RelativeLayout timerLayout = (RelativeLayout)					findViewById( getResourceId("id", "hivedialog_timer_layout" ) );
        final TextView		tv_timer		= (TextView)					findViewById( getResourceId("id", "hivedialog_timer" ) );
        final RelativeLayout layout3button1 = (RelativeLayout)					findViewById( getResourceId("id", "hivedialog_3button_left_area_layout") );
		final RelativeLayout layout3button2 = (RelativeLayout)					findViewById( getResourceId("id", "hivedialog_3button_center_area_layout") );
		
        final TextView		tv_btn1  		= (TextView)					findViewById( getResourceId("id", "hivedialog_3button_1_left" ) );
        final ImageView		iv_btn1	 		= (ImageView)					findViewById( getResourceId("id", "hivedialog_3touch_1_left" ) );
        
        final TextView		tv_btn2	 		= (TextView)					findViewById( getResourceId("id", "hivedialog_3button_2_center" ) );
        final ImageView		iv_btn2	 		= (ImageView)					findViewById( getResourceId("id", "hivedialog_3touch_2_center" ) );
        
        final TextView		tv_btn3	 		= (TextView)					findViewById( getResourceId("id", "hivedialog_3button_3_right" ) );
        final ImageView		iv_btn3  		= (ImageView)					findViewById( getResourceId("id", "hivedialog_3touch_3_right" ) );
        
        // TextUtils.isEmpty treats null and zero-length alike, and GONE takes no space, so an
        // unset title leaves no blank row.
        if( TextUtils.isEmpty( params.title ) )
        {
        	tv_title.setVisibility( View.GONE );
        }
        else
        {
        	tv_title.setText( params.title );
        	// The bold flag is ORed in so the view's existing paint flags are kept.
        	tv_title.setPaintFlags(tv_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG); 	
        }
        
        if( TextUtils.isEmpty( params.message ) )
        {
        	// Hides the whole scroll container, not just the text, so no empty scroll area
        	// remains.
        	sv_message.setVisibility( View.GONE );
        }
        else
        {
        	tv_message.setText( params.message );
        }
        

        // Counts down once a second and closes the app when the time runs out
        if( params.remainingTime > 0 )
        {	
        	// Shows the full time first; the Timer then fires at once with delay 0 and every 1000
        	// ms after that.
        	tv_timer.setText( calTime( params.remainingTime ) );
			
			timer = new Timer();
			
			timer.schedule(	new TimerTask()
								{
									@Override
									public void run()
									{
										// TimerTask.run executes on the Timer's own thread, so the
										// work is posted to the main looper, where views may be
										// touched and where remainingTime is the only place it
										// changes.
										new Handler( Looper.getMainLooper() ).post( new Runnable()
																					{

																						@Override
																						public void run()
																						{
																							// With remainingTime 3 the label reads 00:00:03,
																							// then 00:00:02 at the immediate first tick, then
																							// 00:00:01 and 00:00:00; the tick after that takes
																							// this branch, cancels the timer, dismisses and
																							// calls System.exit.
																							if( params.remainingTime <= 0 )
																							{
																								params.remainingTime = 0;
																								
																								tv_timer.setText( calTime(params.remainingTime) );
																																
																								// Stops further ticks before the dialog closes and
																								// the process ends.
																								timer.cancel(); 
																								
																								HiveDialog.this.dismiss();
																								
																								System.exit(0);
																								
																							}
																							else
																							{
																								params.remainingTime -= 1;
																								
																								tv_timer.setText( calTime(params.remainingTime) );
																							}
																						}
																					}
														);
									}
				
								}
			, 0 , 1000);
        }
        else
        {
        	timerLayout.setVisibility( View.GONE );
        }
        
        // This branch wins whenever button3Text is set, even if texts 1 or 2 are empty, and each
        // of the three buttons gets its own left, centre or right drawable.
        if ( !TextUtils.isEmpty( params.button3Text) )
        {
			tv_btn1.setBackgroundResource( getResourceId("drawable", "hivedialog_3button_1_left" ) );
			iv_btn1.setBackgroundResource( getResourceId("drawable", "hivedialog_3touch_1_left" ) );
								
			tv_btn2.setBackgroundResource( getResourceId("drawable", "hivedialog_3button_2_center" ) );
			iv_btn2.setBackgroundResource( getResourceId("drawable", "hivedialog_3touch_2_center" ) );
								
			tv_btn3.setBackgroundResource( getResourceId("drawable", "hivedialog_3button_3_right" ) );
			iv_btn3.setBackgroundResource( getResourceId("drawable", "hivedialog_3touch_3_right" ) );
			
			tv_btn1.setText( params.button1Text );
			tv_btn2.setText( params.button2Text );
			tv_btn3.setText( params.button3Text );
        }
        else if ( !TextUtils.isEmpty( params.button2Text ) )
        {            				
            // Two buttons use the outer slots: the centre is hidden and tv_btn3 shows button2Text.
            // button3Listener is replaced by button2Listener because clicks on tv_btn3 dispatch to
            // button3Listener.
            tv_btn2.setVisibility( View.GONE );
            iv_btn2.setVisibility( View.GONE );
            layout3button2.setVisibility(View.GONE);
            
            tv_btn1.setBackgroundResource( getResourceId("drawable", "hivedialog_2button_1_left" ) );
            iv_btn1.setBackgroundResource( getResourceId("drawable", "hivedialog_2touch_1_left" ) );
            
            tv_btn3.setBackgroundResource( getResourceId("drawable", "hivedialog_2button_2_right" ) );
            iv_btn3.setBackgroundResource( getResourceId("drawable", "hivedialog_2touch_2_right" ) ); 
            
            tv_btn1.setText( params.button1Text );
 			tv_btn3.setText( params.button2Text );
            params.button3Listener = params.button2Listener;
        }
 
        else
        {
            // One button uses only the right slot; tv_btn3 shows button1Text, and button1Listener
            // is moved into button3Listener, so the click handler below needs no per-layout cases.
            tv_btn1.setVisibility( View.GONE );
            iv_btn1.setVisibility( View.GONE );
            layout3button1.setVisibility(View.GONE);

            tv_btn2.setVisibility( View.GONE );
            iv_btn2.setVisibility( View.GONE );
            layout3button2.setVisibility(View.GONE);
            
            tv_btn3.setBackgroundResource( getResourceId("drawable", "hivedialog_1button_1" ) );
            iv_btn3.setBackgroundResource( getResourceId("drawable", "hivedialog_1touch_1" ) );            

            tv_btn3.setText( params.button1Text );
            params.button3Listener = params.button1Listener;
        }
							
		// Shows the touched button's pressed overlay image on ACTION_DOWN and hides it on
		// ACTION_UP, telling buttons apart by view id.
		View.OnTouchListener onTouchListener = new View.OnTouchListener()
											{
												@Override
												@SuppressLint("ClickableViewAccessibility")
												public boolean onTouch(final View v, final MotionEvent event)
												{
													// The framework recycles the event after dispatch, so its action is read now.
													final int action = event.getAction();
													new Handler( Looper.getMainLooper() ).post( new Runnable()
																								{
																									@Override
																									public void run()
																									{
																										if( action == MotionEvent.ACTION_DOWN )
																										{
																											if( v.getId() == tv_btn1.getId() )
																											{
																												iv_btn1.setVisibility( View.VISIBLE );
																											}
																											else if( v.getId() == tv_btn2.getId() )
																											{
																												iv_btn2.setVisibility( View.VISIBLE );
																											}
																											else if( v.getId() == tv_btn3.getId() )
																											{
																												iv_btn3.setVisibility( View.VISIBLE );
																											}
																										}
																										else if( action == MotionEvent.ACTION_UP )
																										{
																											if( v.getId() == tv_btn1.getId() )
																											{
																												iv_btn1.setVisibility( View.INVISIBLE );
																											}
																											else if( v.getId() == tv_btn2.getId() )
																											{
																												iv_btn2.setVisibility( View.INVISIBLE );
																											}
																											else if( v.getId() == tv_btn3.getId() )
																											{
																												iv_btn3.setVisibility( View.INVISIBLE );
																											}
																										}
																									}
																								}
													);

													// Returning false leaves the event unconsumed, so
													// the view's own click handling still runs and
													// onClickListener fires.
													return false;
												}
											};
					
					// Runs the matching button's listener if one is set, then stops the countdown and
					// always dismisses the dialog.
					View.OnClickListener onClickListener =	new View.OnClickListener()
														{
															@Override
															public void onClick(final View v)
															{
																// Handled in a later main-thread message; within it
																// the caller's listener runs before the timer is
																// cancelled and the dialog dismissed.
																new Handler( Looper.getMainLooper() ).post( new Runnable()
																											{
																												@Override
																												public void run()
																												{
																													if( v.getId() == tv_btn1.getId() )
																													{
																														if( params.button1Listener != null )
																														{
																															params.button1Listener.onClick(v);
																														}
																													}
																													else if( v.getId() == tv_btn2.getId() )
																													{
																														if( params.button2Listener != null )
																														{
																															params.button2Listener.onClick(v);
																														}
																													}
																													else if( v.getId() == tv_btn3.getId() )
																													{
																														if( params.button3Listener != null )
																														{
																															params.button3Listener.onClick(v);
																														}
																													}			
																													
																														// timer stays null when no countdown was set.
																														if( timer != null )
																														{
																															timer.cancel();
																														}
																														HiveDialog.this.dismiss();
																												}
																											}
																);
															}
														};
														
					// All three buttons share one touch listener and one click listener, which
					// tell them apart by id; buttons set to GONE keep theirs but receive no
					// touches.
					tv_btn1.setOnTouchListener(onTouchListener);
					tv_btn1.setOnClickListener(onClickListener);

					tv_btn2.setOnTouchListener(onTouchListener);
					tv_btn2.setOnClickListener(onClickListener);

					tv_btn3.setOnTouchListener(onTouchListener);					
					tv_btn3.setOnClickListener(onClickListener);
				
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds, each zero-padded to at least two digits;
	 * 3725 gives hour 1, min (3725-3600)/60 = 2 and sec 5, so 01:02:05. Hours of 100 or more print
	 * all their digits.
	 */
	private String calTime(int _second)
	{
		int 	hour	= _second / 60 / 60;
		int 	min 	= ( _second - (hour * 60 * 60) ) / 60;
		int		sec 	= _second - (hour * 60 * 60) - (min * 60);
		
		String	time	= "";
		
		if( hour < 10 )
		{
			time += "0" + String.valueOf(hour) + ":";
		}
		else
		{
			time += String.valueOf(hour) + ":";
		}
		
		if( min < 10 )
		{
			time += "0" + String.valueOf(min) + ":";
		}
		else
		{
			time += String.valueOf(min) + ":";
		}
		
		if( sec < 10 )
		{
			time += "0" + String.valueOf(sec);
		}
		else
		{
			time += String.valueOf(sec);
		}

		return time;	
	}
	
	/**
	 * Finds a resource id by type and name in the app's package at run time;
	 * Resources.getIdentifier returns 0 when there is no match.
	 */
	private int getResourceId(String type, String name)
	{
		return getContext().getResources().getIdentifier( name, type, getContext().getPackageName() );
	}
}
