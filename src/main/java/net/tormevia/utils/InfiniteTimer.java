/*
 * Repeats a callback at a fixed interval until no restart has come for stopAfter. restart either
 * extends the deadline of the running timer or, when it is disabled, replaces it with a new Timer,
 * and each tick checks the deadline and cancels its own timer once it has passed.
 */
package net.tormevia.utils;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

public class InfiniteTimer
{
	public interface Callback
	{
		void onTimer() throws Exception;
	}

	Timer timer;
	Callback callback;
	public final Duration interval; // время между вызовами
	public final Duration stopAfter; // время спустя которое отключаем таймер если ему прислали команду рестарта
	/**
	 * A value of 0 means the timer was never started or was stopped, and isDisabled treats that
	 * as disabled.
	 */
	long lastRestart = 0;
	
	public InfiniteTimer(Callback callback, Duration interval)
	{
		// Without a stopAfter the timer keeps running for 365 days after the last restart.
		this(callback, interval, Duration.ofDays(365));
	}

	public InfiniteTimer(Callback callback, Duration interval, Duration stopAfter)
	{
		this.callback = callback;
		this.interval = interval;
		this.stopAfter = stopAfter;
	}
	
	public synchronized void stop() {
		if (timer != null) timer.cancel();
		lastRestart = 0;
	}

	public synchronized boolean isDisabled() {
		return lastRestart == 0 || (System.currentTimeMillis() - lastRestart >= stopAfter.toMillis());
	}
	
	private void initializeTimer()
	{
		stop();
		
		lastRestart = System.currentTimeMillis();
		Timer own = new Timer();
		timer = own;
		own.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run()
			{
				if (System.currentTimeMillis() - lastRestart < stopAfter.toMillis()) {
					onTimer();
				}
				else {
					own.cancel();
					synchronized (InfiniteTimer.this) {
						// Clears the field only if it still holds this task's timer, so a timer
						// created by a later restart is not dropped.
						if (timer == own) timer = null;
					}
				}
			}
		}, interval.toMillis(), interval.toMillis());
	}
	
	boolean isRunning = false;
	
	public void onTimer()
	{
		if (isRunning) return; // not to run recursively
		
		// Exceptions from the callback are printed and swallowed, so one failing call does not
		// stop later ticks.
		try {
			isRunning = true;
			callback.onTimer();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			isRunning = false;
		}
	}
	
	public void runOnceAndStart()
	{
		onTimer();
		restart();
	}
	
	public void start()
	{
		restart();
	}
	
	public synchronized void restart()
	{
		if (isDisabled()) {
			initializeTimer();
		}
		else {
			lastRestart = System.currentTimeMillis();
		}
	}
}
