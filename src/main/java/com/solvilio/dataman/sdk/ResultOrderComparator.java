package com.solvilio.dataman.sdk;

import android.view.Surface;

import com.manateeworks.BarcodeScanner;

import java.util.Comparator;

/** The comparator class that is used to sort MWResult arrays */
class ResultOrderComparator implements Comparator<BarcodeScanner.MWResult> {

  /**
   * The compare method of class
   *
   * @param obj1 The first object
   * @param obj2 The second object
   * @return The order of the two results by their location, depending on the last frame orientation
   */
  @Override
  public int compare(BarcodeScanner.MWResult obj1, BarcodeScanner.MWResult obj2) {
    int val;

    // The sort key follows the last frame orientation. Orientation 1 sorts ascending by p1.y, 3
    // descending by p1.y, 2 descending by p4.x, and any other value ascending by p4.x.
    // Float.compare gives NaN a fixed place in that order.
    switch (PartialView.theLastFrameOrientation) {
      case Surface.ROTATION_90:
        val = Float.compare(obj1.locationPoints.p1.y, obj2.locationPoints.p1.y);
        break;

      case Surface.ROTATION_180:
        val = Float.compare(obj2.locationPoints.p4.x, obj1.locationPoints.p4.x);
        break;

      case Surface.ROTATION_270:
        val = Float.compare(obj2.locationPoints.p1.y, obj1.locationPoints.p1.y);
        break;

      default:
        val = Float.compare(obj1.locationPoints.p4.x, obj2.locationPoints.p4.x);
        break;
    }

    return val;
  }
}
