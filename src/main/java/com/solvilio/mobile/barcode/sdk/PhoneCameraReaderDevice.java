/*
 * Reader device backed by the phone's camera. Each constructor passes the mode, the preview
 * options and, where given, a preview container and one or two extra strings to the matching
 * DataManSystem factory, then hands the result to initDMS. The device always reports itself
 * AVAILABLE and does no availability listening, and connectImpl simply connects that system.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.DataManSystem;

class PhoneCameraReaderDevice extends ReaderDevice {
		
        PhoneCameraReaderDevice(Context ctx, int mode, int previewOptions) {
            DataManSystem dms = DataManSystem.createDataManSystemOverCamera(ctx, mode, previewOptions);
            initDMS(dms);
        }

        PhoneCameraReaderDevice(Context ctx, int mode, int previewOptions, ViewGroup previewContainer) {
            DataManSystem dms = DataManSystem.createDataManSystemOverCamera(
                    ctx, mode, previewOptions, previewContainer);
            initDMS(dms);
        }

        PhoneCameraReaderDevice(Context ctx, int mode, int previewOptions,
                              ViewGroup previewContainer, String secret) {
            DataManSystem dms = DataManSystem.createDataManSystemOverCamera(
                    ctx, mode, previewOptions, previewContainer, secret);
            initDMS(dms);
        }

        PhoneCameraReaderDevice(Context ctx, int mode, int previewOptions,
                              ViewGroup previewContainer, String secret, String customSecret) {
            DataManSystem dms = DataManSystem.createDataManSystemOverCamera(
                    ctx, mode, previewOptions, previewContainer, secret, customSecret);
            initDMS(dms);
        }

        @Override
        public Availability getAvailability() {
            // A camera is taken as always present, so no check is made.
            return Availability.AVAILABLE;
        }

        @Override
        protected void connectImpl() {
            dms.connect();
        }

        @Override
        public boolean startAvailabilityListening() {
            // Returns false because there are no attach or detach events to listen for, and
            // stopAvailabilityListening has nothing to undo.
            return false;
        }

        @Override
        public void stopAvailabilityListening() {
        }
}
