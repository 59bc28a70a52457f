/*
 * Holds at most one listener per event kind of a DataManSystem and hands each raised event to it
 * through the Handler given at construction, so listeners run on that handler's thread, not on the
 * thread that raised the event. Setters store or replace a listener, and null clears it. Each
 * raise method posts a Runnable only if a listener is set at that moment. The Runnable reads the
 * field again before it calls. Events are not stored, so a listener set later never sees events
 * raised before it was set, and posts to the one handler run in the order they were raised.
 */
package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.os.Handler;

class EventDispatcher {

	/**
	 * Every callback is posted here, so the handler's looper decides which thread runs listener
	 * code. A slow listener delays all later events of every kind.
	 */
	private Handler mHandler;

	/**
	 * One slot per event kind: a setter call replaces the previous listener rather than adding a
	 * second one, and a null slot makes the matching raise method post nothing.
	 */
	private DataManSystem.OnConnectedListener mOnConnectedListener;
	private DataManSystem.OnConnectionErrorListener mOnConnectionErrorListener;
	private DataManSystem.OnDisconnectedListener mOnDisconnectedListener;
	private DataManSystem.OnBinaryDataTransferProgressListener mOnBinaryDataTransferProgressListener;
	private DataManSystem.OnOffProtocolByteReceivedListener mOnOffProtocolByteReceivedListener;
	private DataManSystem.OnReadStringArrivedListener mOnReadStringArrivedListener;
	private DataManSystem.OnXmlResultArrivedListener mOnXmlResultArrivedListener;
	private DataManSystem.OnXmlStatisticsArrivedListener mOnXmlStatisticsArrivedListener;
	private DataManSystem.OnImageArrivedListener mOnImageArrivedListener;
	private DataManSystem.OnImageGraphicsArrivedListener mOnImageGraphicsArrivedListener;
	private DataManSystem.OnTrainingResultArrivedListener mOnTrainingResultArrivedListener;
	private DataManSystem.OnCodeQualityDataArrivedListener mOnCodeQualityDataArrivedListener;
	private DataManSystem.OnStatusEventArrivedListener mOnStatusEventArrivedListener;
	private DataManSystem.OnSystemWentOnlineListener mOnSystemWentOnlineListener;
	private DataManSystem.OnSystemWentOfflineListener mOnSystemWentOfflineListener;
	private DataManSystem.OnHeartbeatResponseMissedListener mOnHeartbeatResponseMissedListener;

	/**
	 * The handler is not checked here; raise methods call post on it only when the matching
	 * listener is non-null, so a null handler fails only once an event with a listener is raised.
	 */
	EventDispatcher(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The last call wins, so two parts of the app cannot both listen to the connected event
	 * through this dispatcher.
	 */
	void setOnConnectedListener(DataManSystem.OnConnectedListener listener) {
		mOnConnectedListener = listener;
	}

	void setOnConnectionErrorListener(DataManSystem.OnConnectionErrorListener listener) {
		mOnConnectionErrorListener = listener;
	}

	void setOnDisconnectedListener(DataManSystem.OnDisconnectedListener listener) {
		this.mOnDisconnectedListener = listener;
	}

	void setOnBinaryDataTransferProgressListener(DataManSystem.OnBinaryDataTransferProgressListener listener) {
		this.mOnBinaryDataTransferProgressListener = listener;
	}

	void setOnOffProtocolByteReceivedListener(DataManSystem.OnOffProtocolByteReceivedListener listener) {
		this.mOnOffProtocolByteReceivedListener = listener;
	}

	void setOnReadStringArrivedListener(DataManSystem.OnReadStringArrivedListener listener) {
		this.mOnReadStringArrivedListener = listener;
	}

	void setOnXmlResultArrivedListener(DataManSystem.OnXmlResultArrivedListener listener) {
		this.mOnXmlResultArrivedListener = listener;
	}

	void setOnXmlStatisticsArrivedListener(DataManSystem.OnXmlStatisticsArrivedListener listener) {
		this.mOnXmlStatisticsArrivedListener = listener;
	}

	void setOnImageArrivedListener(DataManSystem.OnImageArrivedListener listener) {
		this.mOnImageArrivedListener = listener;
	}

	void setOnImageGraphicsArrivedListener(DataManSystem.OnImageGraphicsArrivedListener listener) {
		this.mOnImageGraphicsArrivedListener = listener;
	}

	void setOnTrainingResultArrivedListener(DataManSystem.OnTrainingResultArrivedListener listener) {
		this.mOnTrainingResultArrivedListener = listener;
	}

	void setOnCodeQualityDataArrivedListener(DataManSystem.OnCodeQualityDataArrivedListener listener) {
		this.mOnCodeQualityDataArrivedListener = listener;
	}

	void setOnStatusEventArrivedListener(DataManSystem.OnStatusEventArrivedListener listener) {
		this.mOnStatusEventArrivedListener = listener;
	}

	void setOnSystemWentOnlineListener(DataManSystem.OnSystemWentOnlineListener listener) {
		this.mOnSystemWentOnlineListener = listener;
	}

	void setOnSystemWentOfflineListener(DataManSystem.OnSystemWentOfflineListener listener) {
		this.mOnSystemWentOfflineListener = listener;
	}

	void setOnHeartbeatResponseMissedListener(DataManSystem.OnHeartbeatResponseMissedListener listener) {
		this.mOnHeartbeatResponseMissedListener = listener;
	}

	/**
	 * The DataManSystem argument is passed through unchanged, so the listener receives whichever
	 * instance raised the event.
	 */
	void raiseConnectedEvent(final DataManSystem dataManSystem) {

		// The listener is checked now, but run() reads the field again when the handler gets to
		// it. A listener replaced after posting therefore receives the event instead of the one
		// seen here, and one cleared after posting receives nothing.
		if (mOnConnectedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Copying the field into a local makes the null check and the call use the
					// same reference, even if a setter runs between the two on another thread.
					DataManSystem.OnConnectedListener listener = mOnConnectedListener;
					if (listener != null) listener.onConnected(dataManSystem);
				}
			});
		}

	}

	/**
	 * The exception object is handed over as given. Any inspection of it happens on the handler
	 * thread after the raising code has moved on.
	 */
	void raiseConnectionErrorEvent(final DataManSystem dataManSystem, final Exception exception) {

		if (mOnConnectionErrorListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnConnectionErrorListener listener = mOnConnectionErrorListener;
					if (listener != null) listener.onConnectionError(dataManSystem, exception);
				}
			});
		}

	}

	void raiseDisconnectedEvent(final DataManSystem dataManSystem) {

		if (mOnDisconnectedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnDisconnectedListener listener = mOnDisconnectedListener;
					if (listener != null) listener.onDisconnected(dataManSystem);
				}
			});
		}

	}

	/**
	 * Both counts are captured when the event is raised, so each post reports its own snapshot.
	 * Raising 1000/250 and then 1000/500 gives two callbacks in that order, never two with 500.
	 */
	void raiseBinaryDataTransferProgressEvent(final DataManSystem dataManSystem, final TransferDirection direction, final int totalDataSize, final int bytesTransferred) {

		if (mOnBinaryDataTransferProgressListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnBinaryDataTransferProgressListener listener = mOnBinaryDataTransferProgressListener;
					if (listener != null) listener.onBinaryDataTransferProgress(dataManSystem, direction, totalDataSize, bytesTransferred);
				}
			});
		}

	}

	/**
	 * Each byte gets its own post. A run of off-protocol bytes therefore becomes one callback per
	 * byte, delivered in order.
	 */
	void raiseOffProtocolByteReceivedEvent(final DataManSystem dataManSystem, final byte offProtocolByte) {

		if (mOnOffProtocolByteReceivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnOffProtocolByteReceivedListener listener = mOnOffProtocolByteReceivedListener;
					if (listener != null) listener.onOffProtocolByteReceived(dataManSystem, offProtocolByte);
				}
			});
		}

	}

	/**
	 * The id and string travel unchanged. Matching a read string to its request by id is left to
	 * the listener.
	 */
	void raiseReadStringArrivedEvent(final DataManSystem dataManSystem, final int id, final String readString) {

		if (mOnReadStringArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnReadStringArrivedListener listener = mOnReadStringArrivedListener;
					if (listener != null) listener.onReadStringArrived(dataManSystem, id, readString);
				}
			});
		}

	}

	/**
	 * The XML text is forwarded as a raw string; nothing here parses it.
	 */
	void raiseXmlResultArrivedEvent(final DataManSystem dataManSystem, final int id, final String xmlResult) {

		if (mOnXmlResultArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnXmlResultArrivedListener listener = mOnXmlResultArrivedListener;
					if (listener != null) listener.onXmlResultArrived(dataManSystem, id, xmlResult);
				}
			});
		}

	}

	/**
	 * Unlike the result event, there is no id here; only the system and the statistics string
	 * reach the listener.
	 */
	void raiseXmlStatisticsArrivedEvent(final DataManSystem dataManSystem, final String xmlStatistics) {

		if (mOnXmlStatisticsArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnXmlStatisticsArrivedListener listener = mOnXmlStatisticsArrivedListener;
					if (listener != null) listener.onXmlStatisticsArrived(dataManSystem, xmlStatistics);
				}
			});
		}

	}

	/**
	 * The same Bitmap reference given here reaches the listener; this class makes no copy, so the
	 * bitmap should not be recycled or changed before the posted Runnable has run.
	 */
	void raiseImageArrivedEvent(final DataManSystem dataManSystem, final int id, final Bitmap image) {

		if (mOnImageArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnImageArrivedListener listener = mOnImageArrivedListener;
					if (listener != null) listener.onImageArrived(dataManSystem, id, image);
				}
			});
		}

	}

	/**
	 * The graphics string and image id are forwarded separately from raiseImageArrivedEvent, so an
	 * image and its graphics reach the listener as two callbacks.
	 */
	void raiseImageGraphicsArrivedEvent(final DataManSystem dataManSystem, final int id, final String imageGraphics) {

		if (mOnImageGraphicsArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnImageGraphicsArrivedListener listener = mOnImageGraphicsArrivedListener;
					if (listener != null) listener.onImageGraphicsArrived(dataManSystem, id, imageGraphics);
				}
			});
		}

	}

	/**
	 * Follows the same check, post and re-read pattern with only the training result string as
	 * payload.
	 */
	void raiseTrainingResultArrivedEvent(final DataManSystem dataManSystem, final String trainingResult) {

		if (mOnTrainingResultArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnTrainingResultArrivedListener listener = mOnTrainingResultArrivedListener;
					if (listener != null) listener.onTrainingResultArrived(dataManSystem, trainingResult);
				}
			});
		}

	}

	/**
	 * Code quality data is forwarded as an uninterpreted string together with the system.
	 */
	void raiseCodeQualityDataArrivedEvent(final DataManSystem dataManSystem, final String codeQualityData) {

		if (mOnCodeQualityDataArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnCodeQualityDataArrivedListener listener = mOnCodeQualityDataArrivedListener;
					if (listener != null) listener.onCodeQualityDataArrived(dataManSystem, codeQualityData);
				}
			});
		}

	}

	/**
	 * Status event data is passed as a string; the listener receives it on the handler thread.
	 */
	void raiseStatusEventArrivedEvent(final DataManSystem dataManSystem, final String statusEventData) {

		if (mOnStatusEventArrivedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnStatusEventArrivedListener listener = mOnStatusEventArrivedListener;
					if (listener != null) listener.onStatusEventArrived(dataManSystem, statusEventData);
				}
			});
		}

	}

	/**
	 * Online, offline and missed-heartbeat events carry only the system, so a listener must query
	 * the system for any further state.
	 */
	void raiseSystemWentOnlineEvent(final DataManSystem dataManSystem) {

		if (mOnSystemWentOnlineListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnSystemWentOnlineListener listener = mOnSystemWentOnlineListener;
					if (listener != null) listener.onSystemWentOnline(dataManSystem);
				}
			});
		}

	}

	/**
	 * Offline and online go through separate slots, so one listener does not receive both unless
	 * it is set on both.
	 */
	void raiseSystemWentOfflineEvent(final DataManSystem dataManSystem) {

		if (mOnSystemWentOfflineListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnSystemWentOfflineListener listener = mOnSystemWentOfflineListener;
					if (listener != null) listener.onSystemWentOffline(dataManSystem);
				}
			});
		}

	}

	/**
	 * Each call posts one callback; repeated misses give repeated callbacks, with no merging here.
	 */
	void raiseHeartbeatResponseMissedEvent(final DataManSystem dataManSystem) {

		if (mOnHeartbeatResponseMissedListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DataManSystem.OnHeartbeatResponseMissedListener listener = mOnHeartbeatResponseMissedListener;
					// A missed-heartbeat listener cleared after posting is skipped here, like
					// every other kind.
					if (listener != null) listener.onHeartbeatResponseMissed(dataManSystem);
				}
			});
		}

	}

}
