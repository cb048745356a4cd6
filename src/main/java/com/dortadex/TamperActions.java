/*
 * Static methods that each make the app fail a different way: arithmetic and null errors,
 * exceptions with rewritten stack traces, endless loops, recursion and thread creation, delayed
 * failures on the main looper, a Timer or an AsyncTask, and lifecycle callbacks that divide by
 * zero. Most failures depend on static fields left at their defaults unless a dontCallMe overload
 * sets them: divisor 0 and a null edit text, string and array. breakLifecycleMethods needs
 * initTamperActions to have stored an activity first.
 */
package com.dortadex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TamperActions 
{
	static EditText broken_edittext;
	static String broken_string;
	/**
	 * Divided in place by divideByZero and the lifecycle callbacks.
	 */
	static int numerator = 42;
	static int divisor;
	static float broken_array[];
	
	/**
	 * The overloads are chosen by argument type; each one overwrites a single static field.
	 */
	static void dontCallMe(final EditText broken_edittext) { TamperActions.broken_edittext = broken_edittext; }
	
	static void dontCallMe(final float broken_array[]) { TamperActions.broken_array = broken_array; }
	
	static void dontCallMe(final String broken_string) { TamperActions.broken_string = broken_string; }

	static void dontCallMe(final int divisor) { TamperActions.divisor = divisor; }

	/**
	 * While divisor is 0 the integer division throws ArithmeticException and numerator keeps its
	 * value.
	 */
	public static void divideByZero() { numerator /= divisor; }
	
	public static void fakeResourceError()
	{
		// The trace is replaced with three framework frames, so no frame from this class appears
		// when it is thrown.
		final Resources.NotFoundException te = new Resources.NotFoundException("assets/pinning.cert", null);
			te.setStackTrace(new StackTraceElement[] {
			    new StackTraceElement("java.lang.reflect.Method", "invoke", null, -2),
			    new StackTraceElement("com.android.internal.os.ZygoteInit$MethodAndArgsCaller", "run", "ZygoteInit.java", 321),
			    new StackTraceElement("com.android.internal.os.ZygoteInit", "main", "ZygoteInit.java", 747)
			});
		throw te;
	}
	
	public static void fakeException()
	{
		final NullPointerException ne = new NullPointerException();
		// All seven frames name looper and zygote methods, none from this class.
		ne.setStackTrace(new StackTraceElement[] {
			new StackTraceElement("android.os.Handler", "handleCallback", "Handler.java", 544),
			new StackTraceElement("android.os.Handler", "dispatchMessage", "Handler.java", 27),
			new StackTraceElement("android.os.Looper", "loop", "Looper.java", 453),
			new StackTraceElement("android.app.ActivityThread", "main", "ActivityThread.java", 4236),
			new StackTraceElement("java.lang.reflect.Method", "invoke", null, -2),
			new StackTraceElement("com.android.internal.os.ZygoteInit$MethodAndArgsCaller", "run", "ZygoteInit.java", 321),
			new StackTraceElement("com.android.internal.os.ZygoteInit", "main", "ZygoteInit.java", 747)
		});
		throw ne;
	}
	
	public static void hiddenException()
	{
		final NullPointerException ne = new NullPointerException();
		final StackTraceElement[] st = ne.getStackTrace();
		// Drops the five innermost captured frames; a 12-frame trace becomes 7 frames starting at
		// the original index 5.
		ne.setStackTrace(Arrays.copyOfRange(st, 5, st.length));
		throw ne;
	}
	
	public static void infiniteLoop()
	{
		do
		{
			// Yielding lets other threads run, but the loop never exits.
			Thread.yield();
		} while (true);
	}

	/**
	 * Each call adds a stack frame until StackOverflowError is thrown.
	 */
	public static void runawayRecursion() { runawayRecursion(); }

	public static void nullPointerError()
	{
		// Throws NullPointerException unless dontCallMe(EditText) set the field.
		broken_edittext.setText("OK");
	}
	
	public static void spawnThreads()
	{	
		final Thread t = new Thread()
		{
			public void run()
			{
				// Starts a new thread about every millisecond with no limit, each sleeping
				// forever, so the count grows by roughly 1000 per second.
				for (;;)
				{
					SystemClock.sleep(1);
					final Thread t = new Thread()
					{
						public void run()
						{
							do 
							{
								SystemClock.sleep(1000);
							}
							while (true);
						}
					};
					t.start();	
				}
			}
		};
		t.start();
	}
	
	public static void delayedCrash()
	{
		// Runs on the main thread after 2000 ms, where toUpperCase on a null broken_string throws
		// NullPointerException.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{	
			@Override
			public void run() 
			{
				another_string = broken_string.toUpperCase();
			}
		}, 2000);
		
		
	}
	
	static String another_string;
	
	public static void delayedCrash2()
	{
		Timer t = new Timer();
		// First run after 2000 ms, then every 1000 ms; sorting a null broken_array throws
		// NullPointerException on the timer thread.
		t.schedule(new TimerTask() 
		{	
			@Override
			public void run() 
			{
				Arrays.sort(broken_array);
			}
		}
		, 2000, 1000);
	}
	
	public static void delayedCrash3()
	{
		class AsyncTaskRunner extends AsyncTask <String, String, String>
		{
			@Override
			protected String doInBackground(String... params)
			{
				// Thrown on the AsyncTask worker thread, not on the caller's.
				throw new IllegalArgumentException();
			}

		}
		AsyncTaskRunner r = new AsyncTaskRunner();
		r.execute();
	}

	/**
	 * Set by initTamperActions and read by breakLifecycleMethods.
	 */
	static Activity s_activity = null;

	public static void initTamperActions(Activity activity)
	{
		s_activity = activity;
	}

	/**
	 * Three callbacks divide by the literal zero, so the next activity created, started or resumed
	 * throws ArithmeticException; the other four do nothing.
	 */
	public static void breakLifecycleMethods()
	{
		Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
		{
			@Override
			@SuppressLint({ "InlinedApi", "NewApi" })
			public void onActivityPaused(Activity activity)
			{
			}

			@SuppressLint({ "InlinedApi", "NewApi" })
			@Override
			public void onActivityDestroyed(Activity activity)
			{
			}

			@SuppressLint({ "InlinedApi", "NewApi" })
			@Override
			public void onActivityStopped(Activity activity)
			{
			}

			@Override
			@SuppressLint({ "InlinedApi", "NewApi" })
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
			{
			}

			@SuppressLint({ "InlinedApi", "NewApi" })
			@Override
			public void onActivityStarted(Activity activity)
			{
				TamperActions.numerator /= 0;
			}

			@SuppressLint({ "InlinedApi", "NewApi" })
			@Override
			public void onActivityResumed(Activity activity)
			{
				TamperActions.numerator /= 0;
			}

			@SuppressLint({ "InlinedApi", "NewApi" })
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
				TamperActions.numerator /= 0;
			}
		};

		// Throws NullPointerException if initTamperActions has not run.
		s_activity.getApplication().registerActivityLifecycleCallbacks( activityLifecycleCallbacks );
	}
}
