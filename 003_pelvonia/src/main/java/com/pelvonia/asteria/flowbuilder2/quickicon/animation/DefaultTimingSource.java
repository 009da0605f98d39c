/*
 * Drives animation ticks from a Swing Timer. Each timer firing calls the inherited runPerTick(),
 * init() starts the timer and dispose() stops it. isDisposed() only reports whether the timer is
 * not running, so it reads true before init() as well as after dispose().
 */
package com.pelvonia.asteria.flowbuilder2.quickicon.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import org.jdesktop.core.animation.timing.TimingSource;

public class DefaultTimingSource extends TimingSource {

	private final Timer _timer;
	
    public DefaultTimingSource(long delay, TimeUnit unit) {
        int periodMillis = (int) unit.toMillis(delay);
        // Sub-millisecond delays, such as 500 microseconds, convert to 0 ms and are raised to 1
        // ms.
        if (periodMillis < 1) {
            periodMillis = 1;
        }
        _timer = new Timer(periodMillis, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				runPerTick();
			}
        	
        });
    }

    @Override
    public void init() {
        _timer.start();
    }

    public void dispose() {
    	_timer.stop();
    }

    public boolean isDisposed() {
        return !_timer.isRunning();
    }
}
