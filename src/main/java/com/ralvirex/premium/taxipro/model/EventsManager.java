/*
 * Polls the server for booking events on a dedicated looper thread and passes each new one to a
 * caller-supplied action. start launches the thread, which waits 10 seconds, then requests events
 * since lastDateTime. After each response it schedules the next request 30 seconds later, until
 * stop clears running. Events whose booking id and status DAL already holds are not delivered
 * again, and lastDateTime moves to the latest receive time seen. All state is static, so every
 * instance shares one thread, action and timestamp.
 */
package com.ralvirex.premium.taxipro.model;

import android.os.Handler;
import android.os.Looper;

import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.BookingEvent;
import com.ralvirex.premium.taxipro.model.requests.BookingEventsRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BookingEventsResponse;

import java.util.ArrayList;
import java.util.Calendar;

public class EventsManager {

	private static LoopingThread mThread;

	private static boolean running;

	private static LoopHandler mHandler = null;

	private static Action<BookingEvent> action;

	private static Calendar lastDateTime;

	public EventsManager() {
	}

	/**
	 * Does nothing while a loop is running; running becomes true only once the new thread starts
	 * executing.
	 */
	public void start(Action<BookingEvent> action) {
		if (!running) {
			this.action = action;
			mThread = new LoopingThread();
			mThread.start();
		}
	}

	public void stop() {
		if (mThread != null && running)
			mThread.quit();
	}

	public void Replace(Action<BookingEvent> action) {
		this.action = action;
	}

	/**
	 * Sends one request outside the 30-second loop; its response goes through the same filtering
	 * but schedules nothing.
	 */
	public void getBookingEvents() {
		final BookingEventsRequest req = new BookingEventsRequest();
		req.setFromDateTime(lastDateTime);
		ModelLibrary.getCommunicator().makeRequest(req, handleResponse);
	}

	private Action<BaseResponse> handleResponse = new Action<BaseResponse>() {

		@Override
		public void run(final BaseResponse value) {
			final BookingEventsResponse response = (BookingEventsResponse) value;
			if (response != null && response.isSuccess() && response.getBookingEvents() != null
					&& response.getBookingEvents().size() > 0) {
				final ArrayList<Integer> eventIds = new ArrayList<Integer>();
				for (final BookingEvent b : response.getBookingEvents()) {
					// Only the first occurrence of each event id within one response is
					// considered.
					if (!eventIds.contains(b.getEventId())) {
						eventIds.add(b.getEventId());
						if (b.getStatus() != null && !DAL.bookingEventExists(b)) {
							// The action runs before the event is stored; storing it afterwards
							// marks it as seen for later responses.
							if (action != null) action.run(b);
							DAL.bookingEventAdd(b);
						}
					}
					// Any event, repeated or not, can move lastDateTime forward, so the next
					// request asks only for events received after it.
					if (lastDateTime == null || b.getDateTimeReceived().after(lastDateTime)) {
						if (lastDateTime == null) lastDateTime = Calendar.getInstance();
						lastDateTime.setTime(b.getDateTimeReceived().getTime());
					}
				}
			}
		}
	};

	private class LoopAction implements Runnable {

		@Override
		public void run() {
			final BookingEventsRequest req = new BookingEventsRequest();
			req.setFromDateTime(lastDateTime);
			ModelLibrary.getCommunicator().makeRequest(req, responseAction);
		}
	}

	private final LoopAction loopAction = new LoopAction();

	private Action<BaseResponse> responseAction = new Action<BaseResponse>() {
		@Override
		public void run(BaseResponse response) {
			handleResponse.run(response);
			if (running)
				mHandler.postDelayed(loopAction, 30000L);
		}
	};

	private class LoopingThread extends Thread {
		private Looper looper = null;

		@Override
		public void run() {
			Looper.prepare();
			looper = Looper.myLooper();
			running = true;
			mHandler = new LoopHandler();
			// The first request covers the last three hours.
			lastDateTime = Calendar.getInstance();
			lastDateTime.add(Calendar.HOUR, -3);
			mHandler.postDelayed(loopAction, 10 * 1000); // first check after 10 secs
			Looper.loop();
		}

		/**
		 * Clearing running stops responseAction from rescheduling, and quitting the looper ends
		 * the thread's loop.
		 */
		public void quit() {
			running = false;
			if (this.looper != null)
				this.looper.quit();
		}
	}

	private static class LoopHandler extends Handler {

	}

}
