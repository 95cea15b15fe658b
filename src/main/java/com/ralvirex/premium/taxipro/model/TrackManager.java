/*
 * Polls the server every 30 seconds for the car location of one booking on a dedicated Looper
 * thread, handing each successful result to a replaceable callback. start spawns the thread, which
 * posts the first request after 30 seconds; the next poll is scheduled only from the response
 * callback, and only while running is true. The thread, handler, booking id and callback are
 * static, so every TrackManager instance shares them.
 */
package com.ralvirex.premium.taxipro.model;

import android.os.Handler;
import android.os.Looper;

import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.CarLocation;
import com.ralvirex.premium.taxipro.model.requests.CarLocationRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.CarLocationResponse;

public class TrackManager {
	private static LoopingThread mThread;
	private static LoopHandler mHandler = null;
	private static boolean running = false;
	private static Action<CarLocation> action;
	private static int bookingId;
	private final LoopAction loopAction = new LoopAction(); 
	
	private class LoopingThread extends Thread {
	    private Looper looper = null;
	    @Override
	    public void run() {
	        Looper.prepare();
	        looper = Looper.myLooper();
	        running = true;
	        mHandler = new LoopHandler();
	        // The handler is created after Looper.prepare so it binds to this thread's looper; the
	        // first request waits the full 30 seconds.
	        mHandler.postDelayed(loopAction, 30000);
	        Looper.loop();
	    }
	    
	    public void quit(){
	    	running = false;
	    	// If quit runs before run has stored the looper, only the flag is cleared.
	    	if(this.looper != null) this.looper.quit();
	    }
	}
	
	
	private static class LoopHandler extends Handler {
		
	}
	
	
	private class LoopAction implements Runnable {

		@Override
		public void run() {
			CarLocationRequest req = new CarLocationRequest();
			req.setBookingId(bookingId);
			// The result comes back in responseAction; bookingId is read when the poll fires, so
			// it is the value stored by the latest start.
			ModelLibrary.getCommunicator().makeRequest(req, responseAction);
		}
	}
	
	
	private Action<BaseResponse> responseAction = new Action<BaseResponse>(){
		@Override
		public void run(BaseResponse response) {
			// A null or failed response skips the callback but still reschedules below.
			if(response != null && response.isSuccess()){
				CarLocationResponse details = (CarLocationResponse)response;
				if(TrackManager.action != null ) {
					TrackManager.action.run(details.getCarLocation());
				}
			}
			// if still running
    		if(TrackManager.running){

    			// run the loop again in 30 seconds
    			mHandler.postDelayed(loopAction, 30000);
    		}
		}
	};
	
	
	public void start(int bookingId, Action<CarLocation> action) {
		// only start a new thread if none is running
    	if(!running || mThread==null || !mThread.isAlive()){
    		TrackManager.bookingId = bookingId;
    		TrackManager.action = action;
    		mThread = new LoopingThread();
    		mThread.start();
    	}
	}
	
	public void stop() {
		if (mThread!=null && running) {
			running = false;
			// Clearing running first keeps a response that is already in flight from scheduling
			// another poll.
			mThread.quit();
		}
	}
	
	// replace the action without stopping the thread
	public void Replace(Action<CarLocation> action) {
	    TrackManager.action = action;
	}

	
}
